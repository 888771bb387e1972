// Stand-in for MPAndroidChart: a small working replacement written for this project, not the real
// library; only the members this app calls.
package com.github.mikephil.charting.formatter;

/**
 * Turns an axis value into the label drawn next to the axis.
 */
public abstract class ValueFormatter {

    public abstract String getFormattedValue(float value);
}
