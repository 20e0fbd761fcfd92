/*
 * Holds an int item code, a resource id and a display name, all set by its one constructor.
 */
package com.norvorix.singlelead.model;

public class SettingModel {

    public int item;

    public int resId;

    public String settingName;

    public SettingModel(int item, int resId, String settingName) {
        this.item = item;
        this.resId = resId;
        this.settingName = settingName;
    }
}
