/*
 * Pairs an int index with a text value and a checked flag; a plain holder with no logic.
 */
package com.norvorix.singlelead.model;

public class DataModel {

    public int index;

    public String arg1;

    public boolean checked;

    /**
     * With this constructor checked keeps Java's default of false.
     */
    public DataModel(int index, String arg1) {
        this.index = index;
        this.arg1 = arg1;
    }

    public DataModel(int index, String arg1, boolean checked) {
        this.index = index;
        this.arg1 = arg1;
        this.checked = checked;
    }
}
