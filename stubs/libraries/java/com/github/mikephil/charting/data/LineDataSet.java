// Stand-in for MPAndroidChart: a small working replacement written for this project, not the real
// library; only the members this app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A line drawn as straight segments between its entries, in one colour and width. Circles, value
 * labels and curved modes are not drawn by this stand-in, and every line is drawn against the left
 * axis; the matching setters only accept the app's settings (which ask for none of those).
 */
public class LineDataSet implements ILineDataSet {

    public enum Mode { LINEAR }

    private final List<Entry> entries = new ArrayList<>();
    private int color = Color.BLUE;
    private float lineWidth = 1f;

    /**
     * @param entries the first entries, or null for none.
     * @param label   the name of the line, only shown in a legend, which this stand-in does not draw.
     */
    public LineDataSet(List<Entry> entries, String label) {
        if (entries != null) {
            for (Entry entry : entries) {
                addEntry(entry);
            }
        }
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    /**
     * Adds the entry after every entry whose x is not greater, so the entries stay in x order.
     */
    @Override
    public void addEntry(Entry entry) {
        int index = entries.size();
        while (index > 0 && entries.get(index - 1).getX() > entry.getX()) {
            index--;
        }
        entries.add(index, entry);
    }

    @Override
    public boolean removeEntry(Entry entry) {
        return entries.remove(entry);
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    /**
     * @param lineWidth the line width in dp.
     */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        // only the left axis exists here
    }

    public void setMode(Mode mode) {
        // only straight lines exist here
    }

    public void setCubicIntensity(float intensity) {
        // only used by curved modes
    }

    public void setDrawCircles(boolean enabled) {
        // circles are never drawn
    }

    public void setDrawValues(boolean enabled) {
        // value labels are never drawn
    }
}
