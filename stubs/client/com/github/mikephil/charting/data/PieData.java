// Stand-in for the MPAndroidChart library: a pie chart's slice names and data set.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieData {
    private final PieDataSet dataSet;

    /**
     * xVals are dropped, so no slice names ever reach the chart.
     */
    public PieData(List<String> xVals, PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }
}
