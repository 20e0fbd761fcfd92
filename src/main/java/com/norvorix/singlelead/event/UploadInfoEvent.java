/*
 * Upload status payload with percent and count. auto starts true unless a sender clears it.
 */
package com.norvorix.singlelead.event;

public class UploadInfoEvent {

    public boolean auto = true;

    public int percent;

    public int count;

    @Override
    public String toString() {
        return "UploadInfoEvent{" +
                "percent=" + percent +
                ", count=" + count +
                ", auto=" + auto +
                '}';
    }
}
