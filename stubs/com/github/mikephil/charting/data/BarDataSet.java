/* Stand-in for MPAndroidChart's BarDataSet: a list of bars with their colours (the label is not shown here). */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet implements IBarDataSet {

    private final List<BarEntry> values;
    private int[] colors = {Color.rgb(140, 234, 255)};
    private int highLightAlpha = 120;

    /**
     * The label is dropped, whereas the library keeps it for the legend and getLabel().
     */
    public BarDataSet(List<BarEntry> values, String label) {
        this.values = values;
    }

    /** Entries carry no icons here, so there are none to draw. */
    public void setDrawIcons(boolean enabled) {
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    public void setHighLightAlpha(int alpha) {
        highLightAlpha = alpha;
    }

    @Override
    public int getHighLightAlpha() {
        return highLightAlpha;
    }

    public List<BarEntry> getValues() {
        return values;
    }

    public boolean removeEntry(BarEntry entry) {
        return values.remove(entry);
    }

    public void clear() {
        values.clear();
    }

    @Override
    public boolean addEntry(Entry entry) {
        return values.add((BarEntry) entry);
    }

    @Override
    public int getEntryCount() {
        return values.size();
    }

    @Override
    public BarEntry getEntryForIndex(int index) {
        return values.get(index);
    }

    @Override
    public int getColor(int index) {
        return colors[index % colors.length];
    }
}
