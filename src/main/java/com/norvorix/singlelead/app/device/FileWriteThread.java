/*
 * Writes one block of bytes to a FileOutputStream supplied by the caller and flushes it, printing
 * any IOException. The stream stays open, so successive blocks land one after another in the order
 * their tasks run.
 */
package com.norvorix.singlelead.app.device;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Appends one block of a transferred file to its output stream.
 */
public class FileWriteThread implements Runnable {
    private FileOutputStream outputStream;
    private byte[] data;

    public FileWriteThread(FileOutputStream outputStream, byte[] data) {
        this.outputStream = outputStream;
        this.data = data;
    }

    @Override
    public void run() {
        try {
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
