package com.norvorix.singlelead.oss;

import com.norvorix.singlelead.event.MsgEvent;
import com.norvorix.singlelead.http.ApiRequest;
import com.norvorix.singlelead.http.HttpResult;
import com.norvorix.singlelead.http.HttpSubscriber;
import com.norvorix.singlelead.model.MyUsbFile;
import com.norvorix.singlelead.util.StringUtil;

import java.io.IOException;
import java.util.Locale;

import me.jahnen.libaums.core.fs.UsbFileInputStream;

import org.greenrobot.eventbus.EventBus;

/**
 * The USB drive's FileIfUploadThread: reads the header for the user id and start time, fills
 * recordTime and posts 832, then posts 823 (with the MyUsbFile) when the server already has the file.
 */
public class OtgFileCheckThread implements Runnable {
    // The header lies within this many bytes: both MDP-MSS block lengths use only 16 bits.
    private static final int HEADER_MAX = 2 * 65536 + 64;
    private final MyUsbFile myUsbFile;

    public OtgFileCheckThread(MyUsbFile myUsbFile) {
        this.myUsbFile = myUsbFile;
    }

    @Override
    public void run() {
        byte[] fileBytes = new byte[(int) Math.min(myUsbFile.usbFile.getLength(), HEADER_MAX)];
        try (UsbFileInputStream in = new UsbFileInputStream(myUsbFile.usbFile)) {
            int read, count = 0;
            while (count < fileBytes.length && (read = in.read(fileBytes, count, fileBytes.length - count)) > 0) {
                count += read;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        byte[] startTimeBytes = new byte[6];
        byte[] userIdBytes = new byte[16];
        // Same layouts as FileIfUploadThread: MDP-MSS 1.1 keeps the id at code5[7..22] and the time at
        // code1[10..15]; the plain format at 16 and 8.
        if ("MDP-MSS".equals(new String(fileBytes, 0, 8).trim())) {
            if (fileBytes[12] == 1 && fileBytes[13] == 1) {
                int code5Length = ((fileBytes[21] << 8) & 0xff00) | (fileBytes[20] & 0xff);
                System.arraycopy(fileBytes, 24 + 7, userIdBytes, 0, userIdBytes.length);
                System.arraycopy(fileBytes, 30 + code5Length + 10, startTimeBytes, 0, startTimeBytes.length);
            }
        } else {
            System.arraycopy(fileBytes, 16, userIdBytes, 0, userIdBytes.length);
            System.arraycopy(fileBytes, 8, startTimeBytes, 0, startTimeBytes.length);
        }
        myUsbFile.recordTime = String.format(Locale.US, "20%02d/%02d/%02d %02d:%02d", startTimeBytes[5],
                startTimeBytes[4], startTimeBytes[3], startTimeBytes[2], startTimeBytes[1]);
        EventBus.getDefault().post(new MsgEvent<>(832, myUsbFile));
        // The copy on the phone, which is what gets uploaded, has the lower-cased name (OtgFileCopyThread).
        String fileName = myUsbFile.usbFile.getName().toLowerCase();
        ApiRequest.isServerFileExists(StringUtil.byte2HexString(userIdBytes), fileName, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult result) {
                if ("200".equals(result.resultCode)) {
                    EventBus.getDefault().post(new MsgEvent<>(823, myUsbFile));
                }
            }
        });
    }
}
