/* Stand-in for libaums' UsbFile: a file or folder on the USB drive stand-in (a file on this machine). */
package me.jahnen.libaums.core.fs;

import java.io.File;
import java.io.IOException;

public class UsbFile {

    final File file;

    UsbFile(File file) {
        this.file = file;
    }

    public UsbFile[] listFiles() throws IOException {
        File[] files = file.listFiles();
        if (files == null) {
            throw new IOException("not a readable directory: " + file);
        }
        UsbFile[] result = new UsbFile[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new UsbFile(files[i]);
        }
        return result;
    }

    public String getName() {
        return file.getName();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public long lastModified() {
        return file.lastModified();
    }

    public long getLength() {
        return file.length();
    }
}
