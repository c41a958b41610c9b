// Stand-in for MPAndroidChart, written for this project. Only the members the app uses.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The x labels of a pie chart and its single data set.
 */
public class PieData {

    private final List<String> mXVals;
    private final PieDataSet mDataSet;
    private boolean mDrawValues = true;

    public PieData(List<String> xVals, PieDataSet dataSet) {
        mXVals = xVals != null ? xVals : new ArrayList<String>();
        mDataSet = dataSet;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public PieDataSet getDataSet() {
        return mDataSet;
    }

    /**
     * Kept for the callers; this stand-in never draws values on the slices.
     */
    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }
}
