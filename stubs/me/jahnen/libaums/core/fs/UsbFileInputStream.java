/* Stand-in for libaums' UsbFileInputStream: reads a file of the USB drive stand-in; opened at first read. */
package me.jahnen.libaums.core.fs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Delegates reads to a FileInputStream over the backing local file; reading a directory throws
 * IOException.
 */
public class UsbFileInputStream extends InputStream {

    private final UsbFile usbFile;
    private InputStream in;

    public UsbFileInputStream(UsbFile usbFile) {
        this.usbFile = usbFile;
    }

    private InputStream in() throws IOException {
        if (usbFile.isDirectory()) {
            throw new IOException("is a directory: " + usbFile.getName());
        }
        if (in == null) {
            in = new FileInputStream(usbFile.file);
        }
        return in;
    }

    @Override
    public int read() throws IOException {
        return in().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in().read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }
}
