/* Stand-in for MPAndroidChart's IBarDataSet: what the BarChart and BarData stand-ins read of a set of bars. */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;

public interface IBarDataSet {

    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    boolean addEntry(Entry entry);

    /** The colour of the bar at index (the colours repeat). */
    int getColor(int index);

    int getHighLightAlpha();
}
