/*
 * Carries two integer storage figures, all and left, as an event.
 */
package com.norvorix.singlelead.event;

public class StorageInfoEvent {

    public int all;

    public int left;
}
