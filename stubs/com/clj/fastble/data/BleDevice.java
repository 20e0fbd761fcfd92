package com.clj.fastble.data;

/**
 * Stand-in for FastBLE's BleDevice (the FastBLE library is not served here): a peripheral found
 * by a scan or linked by MAC, with the name it advertises and its address.
 */
public class BleDevice {

    private final String name;
    private final String mac;

    public BleDevice(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }
}
