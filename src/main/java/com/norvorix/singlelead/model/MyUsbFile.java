package com.norvorix.singlelead.model;

import me.jahnen.libaums.core.fs.UsbFile;

/**
 * A recording file on the USB drive, with the start time read from its header and whether the
 * server already holds it.
 */
public class MyUsbFile {
    public UsbFile usbFile;
    public String recordTime;
    public boolean isUpload;

    public MyUsbFile(UsbFile usbFile) {
        this.usbFile = usbFile;
    }
}
