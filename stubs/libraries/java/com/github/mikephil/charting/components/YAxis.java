// Stand-in for MPAndroidChart: a small working replacement written for this project, not the real
// library; only the members this app calls.
package com.github.mikephil.charting.components;

/**
 * A y axis. Its labels are evenly spaced from the bottom to the top of the axis range. The range is
 * the axis minimum/maximum when set, otherwise the data's.
 */
public class YAxis extends AxisBase {

    /** Only the left axis is drawn here. */
    public enum AxisDependency { LEFT }

    // NaN means not set: the chart uses the data's bound instead
    private float axisMinimum = Float.NaN;
    private float axisMaximum = Float.NaN;
    private int labelCount = 6;
    private float minWidth = 0;

    public boolean isAxisMinimumSet() {
        return !Float.isNaN(axisMinimum);
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void resetAxisMinimum() {
        axisMinimum = Float.NaN;
    }

    public boolean isAxisMaximumSet() {
        return !Float.isNaN(axisMaximum);
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public void resetAxisMaximum() {
        axisMaximum = Float.NaN;
    }

    public int getLabelCount() {
        return labelCount;
    }

    /**
     * @param count number of labels, at least 2.
     * @param force ignored: the labels are always spread evenly over the whole range.
     */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, count);
    }

    public float getMinWidth() {
        return minWidth;
    }

    /**
     * @param minWidth the least width, in dp, of the label column left of the plot area.
     */
    public void setMinWidth(float minWidth) {
        this.minWidth = minWidth;
    }
}
