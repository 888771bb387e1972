// Stand-in for MPAndroidChart: a small working replacement written for this project, not the real
// library; only the members this app calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/**
 * A line of a LineData: its entries, kept in x order, and how it is drawn.
 */
public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    void addEntry(Entry entry);

    boolean removeEntry(Entry entry);

    int getColor();

    /**
     * @return the line width in dp.
     */
    float getLineWidth();
}
