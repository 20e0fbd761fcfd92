/*
 * Carries a device name and a raw byte payload as an event.
 */
package com.norvorix.singlelead.event;

public class DeviceInfoEvent {

    public String name;

    public byte[] data;
}
