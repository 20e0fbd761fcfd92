/*
 * Ten int readings, one per field from llV through v6V, plus the two raw bytes low and high.
 */
package com.norvorix.singlelead.event;

public class LeadInfoEvent {

    public int llV;
    public int laV;
    public int rlV;
    public int raV;
    public int v1V;
    public int v2V;
    public int v3V;
    public int v4V;
    public int v5V;
    public int v6V;
    public byte low;
    public byte high;
}
