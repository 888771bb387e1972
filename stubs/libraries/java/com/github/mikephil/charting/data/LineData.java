// Stand-in for MPAndroidChart: a small working replacement written for this project, not the real
// library; only the members this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of a LineChart, in the order they were added.
 */
public class LineData {

    private final List<ILineDataSet> dataSets = new ArrayList<>();

    public LineData() {
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /**
     * @return the data set at that index, or null when there is none (for example index -1).
     */
    public ILineDataSet getDataSetByIndex(int index) {
        if (index < 0 || index >= dataSets.size()) {
            return null;
        }
        return dataSets.get(index);
    }

    public void addDataSet(ILineDataSet dataSet) {
        dataSets.add(dataSet);
    }

    /**
     * Adds the entry to the data set at that index; does nothing when there is no such data set.
     */
    public void addEntry(Entry entry, int dataSetIndex) {
        ILineDataSet dataSet = getDataSetByIndex(dataSetIndex);
        if (dataSet != null) {
            dataSet.addEntry(entry);
        }
    }

    /**
     * @return true when the data set at that index held the entry and it was removed.
     */
    public boolean removeEntry(Entry entry, int dataSetIndex) {
        ILineDataSet dataSet = getDataSetByIndex(dataSetIndex);
        return dataSet != null && entry != null && dataSet.removeEntry(entry);
    }
}
