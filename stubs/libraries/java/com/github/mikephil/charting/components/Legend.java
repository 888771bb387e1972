// Stand-in for MPAndroidChart: a small working replacement written for this project, not the real
// library; only the members this app calls.
package com.github.mikephil.charting.components;

/**
 * The legend of a chart. This stand-in never draws a legend, so it only accepts the app's setting.
 */
public class Legend {

    public void setEnabled(boolean enabled) {
        // no legend is drawn
    }
}
