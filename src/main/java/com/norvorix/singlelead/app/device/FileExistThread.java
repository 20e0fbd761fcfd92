/*
 * Asks the server whether a device file exists for a user, and on a "200" result posts a
 * SERVER_DEVICE_FILE_EXISTS event carrying the same FileNameEvent.
 */
package com.norvorix.singlelead.app.device;

import com.norvorix.singlelead.event.FileNameEvent;
import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.http.HttpSubscriber;
import com.norvorix.singlelead.util.StringUtil;

import org.greenrobot.eventbus.EventBus;

public class FileExistThread implements Runnable{
    private FileNameEvent fileEvent;
    public FileExistThread(FileNameEvent event){
        this.fileEvent =event;
    }
    @Override
    public void run() {
        String fileName = fileEvent.name;
        // The user id bytes are sent as a hex string. run only issues the request; the answer is
        // handled in onNext.
        ApiRequest.isServerFileExists(StringUtil.byte2HexString(fileEvent.userId), fileName, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult result) {
                // Only a "200" result posts event SERVER_DEVICE_FILE_EXISTS carrying the original FileNameEvent. Any
                // other code posts nothing from here.
                if("200".equals(result.resultCode)){
                    EventBus.getDefault().post(new MsgEvent<>(EventAction.SERVER_DEVICE_FILE_EXISTS, fileEvent));
                }
            }
        });
    }
}
