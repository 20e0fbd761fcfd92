/*
 * Plain holder for a device's name, its MAC text and an online flag, with no logic.
 */
package com.norvorix.singlelead.model;

public class NorvorixDevice {

    public String name;

    public String mac;

    public boolean online;
}
