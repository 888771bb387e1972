// Stand-in for MPAndroidChart: a small working replacement written for this project, not the real
// library; only the members this app calls.
package com.github.mikephil.charting.components;

/**
 * A text drawn in the lower right corner of the plot area; empty text draws nothing.
 */
public class Description {

    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
