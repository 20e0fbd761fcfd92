package com.norvorix.singlelead.view;

/**
 * One ECG sample for a wave view: the lead it belongs to and its value in device counts.
 */
public class EcgWaveData {
    public int type;
    public float value;

    public EcgWaveData(int type, float value) {
        this.type = type;
        this.value = value;
    }
}
