// Stand-in for the MPAndroidChart library: one value of a chart, at an x index.
package com.github.mikephil.charting.data;

public class Entry {
    private final float val;

    /**
     * xIndex is dropped, unlike MPAndroidChart, which keeps it.
     */
    public Entry(float val, int xIndex) {
        this.val = val;
    }

    public float getVal() {
        return val;
    }
}
