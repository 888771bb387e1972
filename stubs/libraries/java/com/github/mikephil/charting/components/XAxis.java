// Stand-in for MPAndroidChart: a small working replacement written for this project, not the real
// library; only the members this app calls.
package com.github.mikephil.charting.components;

/**
 * The x axis, drawn below the plot area.
 */
public class XAxis extends AxisBase {

    /** Only the bottom position exists here. */
    public enum XAxisPosition { BOTTOM }

    private boolean avoidFirstLastClipping = false;

    public void setPosition(XAxisPosition position) {
        // the labels are always drawn at the bottom
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return avoidFirstLastClipping;
    }

    /**
     * @param enabled true to shift labels that would stick out of the view back inside it.
     */
    public void setAvoidFirstLastClipping(boolean enabled) {
        this.avoidFirstLastClipping = enabled;
    }
}
