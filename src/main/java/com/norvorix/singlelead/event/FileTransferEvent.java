/*
 * Transfer payload holding raw and decoded progress, the file name and a data chunk.
 */
package com.norvorix.singlelead.event;

public class FileTransferEvent {

    public byte[] bProgress = new byte[4];

    public long progress;

    public String fileName;

    public byte[] data;
}
