/* Stand-in for MPAndroidChart's Description: the chart's description; it has no text here, so nothing is drawn. */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
