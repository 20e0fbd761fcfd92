/* Stand-in for MPAndroidChart's XAxis: the bottom axis; the spaces widen the x range beyond the first and last bar. */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    private float spaceMin = 0.5f;
    private float spaceMax = 0.5f;

    /** Space before the first entry, in x units. */
    public void setSpaceMin(float space) {
        spaceMin = space;
    }

    /** Space after the last entry, in x units. */
    public void setSpaceMax(float space) {
        spaceMax = space;
    }

    public float getSpaceMin() {
        return spaceMin;
    }

    public float getSpaceMax() {
        return spaceMax;
    }
}
