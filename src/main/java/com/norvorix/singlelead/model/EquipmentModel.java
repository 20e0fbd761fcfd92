/*
 * Plain holder for a name, a description, a resource id and an int status, with no logic.
 */
package com.norvorix.singlelead.model;

public class EquipmentModel {

    public String name;

    public String desc;

    public int resId;

    public int status;
}
