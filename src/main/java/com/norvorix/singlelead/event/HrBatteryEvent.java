/*
 * Carries hr and battery values, and toString labels the object HrBatteryModel, not
 * HrBatteryEvent.
 */
package com.norvorix.singlelead.event;

public class HrBatteryEvent {

    public int hr;

    public int battery;

    @Override
    public String toString() {
        return "HrBatteryModel{" +
                "hr=" + hr +
                ", battery=" + battery +
                '}';
    }
}
