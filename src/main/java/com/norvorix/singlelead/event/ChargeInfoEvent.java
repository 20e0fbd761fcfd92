/*
 * Charging-state payload whose voltage keeps two raw bytes, undecoded here.
 */
package com.norvorix.singlelead.event;

public class ChargeInfoEvent {

    public boolean isCharging = false;

    public boolean isFull = false;

    public byte[] voltage = new byte[2];
}
