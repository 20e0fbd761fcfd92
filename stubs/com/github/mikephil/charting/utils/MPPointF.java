/* Stand-in for MPAndroidChart's MPPointF: a point in pixels; instances are not pooled here. */
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float x;
    public float y;

    public static MPPointF getInstance(float x, float y) {
        MPPointF point = new MPPointF();
        point.x = x;
        point.y = y;
        return point;
    }

    /** Nothing to give back: instances are not pooled. */
    public static void recycleInstance(MPPointF instance) {
    }

    @Override
    public String toString() {
        return "MPPointF(" + x + ", " + y + ")";
    }
}
