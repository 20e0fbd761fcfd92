/*
 * Describes one device file with fixed-size raw fields of 8, 4, 4 and 16 bytes next to decoded
 * name, size and time. It is Serializable, so it can be stored in a Bundle.
 */
package com.norvorix.singlelead.event;

import java.io.Serializable;
import java.util.Arrays;

public class FileNameEvent implements Serializable {

    public byte[] fileName = new byte[8];

    public byte[] fileSize = new byte[4];

    public byte[] fileTime = new byte[4];

    public byte[] userId = new byte[16];

    public String name = "";

    public long size;

    public long time;

    public boolean exist = false;

    /**
     * Prints only fileName, fileSize, name and size, leaving out fileTime, userId, time and exist.
     */
    @Override
    public String toString() {
        return "FileNameEvent{" +
                "fileName=" + Arrays.toString(fileName) +
                ", fileSize=" + Arrays.toString(fileSize) +
                ", name='" + name + '\'' +
                ", size=" + size +
                '}';
    }
}
