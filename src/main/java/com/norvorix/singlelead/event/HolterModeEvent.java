/*
 * Mode payload carrying an hours, minutes and seconds duration, each defaulting to zero.
 */
package com.norvorix.singlelead.event;

public class HolterModeEvent {

    public int mode;

    public int hours = 0;

    public int minutes = 0;

    public int seconds = 0;
}
