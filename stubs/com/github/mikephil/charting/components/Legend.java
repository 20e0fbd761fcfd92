/* Stand-in for MPAndroidChart's Legend: the data sets' colours and labels, drawn at the bottom left when enabled. */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
