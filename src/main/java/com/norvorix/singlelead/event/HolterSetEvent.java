/*
 * Carries two integers, mode and status, as an event.
 */
package com.norvorix.singlelead.event;

public class HolterSetEvent {

    public int mode;

    public int status;
}
