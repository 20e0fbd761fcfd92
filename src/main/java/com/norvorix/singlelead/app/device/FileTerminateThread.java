/*
 * Replaces a file's whole content with the byte form of a length value. Opening without append
 * truncates the file first. IO errors are printed and not rethrown.
 */
package com.norvorix.singlelead.app.device;

import com.norvorix.singlelead.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileTerminateThread implements Runnable{
    private File file;
    private long length;

    public FileTerminateThread(File file, long length){
        this.file = file;
        this.length = length;
    }
    @Override
    public void run() {
        byte[] bytes = StringUtil.longToByteArray(length);
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
