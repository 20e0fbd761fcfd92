/*
 * A Runnable queued by OtgFileCopyActivity. run makes sure the destination folder exists, replaces
 * any old copy with an empty file, and streams the USB file into it in 1 KB chunks through
 * copyFileUsingStream. copyFileUsingStream posts a percent after every chunk, and results reach
 * the UI only as EventBus events.
 */
package com.norvorix.singlelead.oss;

import com.norvorix.singlelead.event.EventAction;
import com.norvorix.singlelead.event.MsgEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import me.jahnen.libaums.core.fs.UsbFile;
import me.jahnen.libaums.core.fs.UsbFileInputStream;

import org.greenrobot.eventbus.EventBus;

/**
 * Copies one USB file into dirPath under its lowercased name. Posts EVENT_ACTION_COPY_PROGRESS for
 * progress, EVENT_ACTION_COPY_COUNT on success, and EVENT_ACTION_COPY_ERROR with the destination
 * file on IOException.
 */
public class OtgFileCopyThread implements Runnable{

    private UsbFile usbFile;
    private String dirPath;

    public OtgFileCopyThread(UsbFile usbFile, String dirPath){
        this.usbFile = usbFile;
        this.dirPath = dirPath;
    }

    @Override
    public void run() {
        String fileName = usbFile.getName();//获取文件名称
        UsbFileInputStream usbFileInputStream = new UsbFileInputStream(usbFile);//获取文件输入流
        //获取手机内部储存文件目录
        File dir = new File(dirPath);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        // The copy is saved under the lowercased name; for example, "REC.ECG" becomes "rec.ecg".
        File toFile = new File(dir.getAbsolutePath(), fileName.toLowerCase());//保存到手机的文件
        // Try-with-resources on an existing variable closes the USB stream whether the copy
        // succeeds or throws.
        try (usbFileInputStream) {
            // Deleting and then creating the file means every copy starts from an empty file.
            if (toFile.exists()) {
                toFile.delete();
            }
            toFile.createNewFile();
            copyFileUsingStream(usbFileInputStream, toFile);
            EventBus.getDefault().post(new MsgEvent<>(EventAction.EVENT_ACTION_COPY_COUNT, toFile.length()));
        } catch (IOException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new MsgEvent<>(EventAction.EVENT_ACTION_COPY_ERROR, toFile));
        }
    }

    private void copyFileUsingStream(UsbFileInputStream is, File dest) throws IOException {
        try (OutputStream os = new FileOutputStream(dest)) {
            byte[] buffer = new byte[1024];
            int length;
            long count = 0;
            // Reads until read returns 0 or -1.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
                count += length;
                System.out.println(100*count/usbFile.getLength());
                // The percentage is 100*count/total in long arithmetic; for example, 2048 of 4096
                // bytes gives 50.
                EventBus.getDefault().post(new MsgEvent<>(EventAction.EVENT_ACTION_COPY_PROGRESS, 100*count/usbFile.getLength()));
            }
        }
    }

}
