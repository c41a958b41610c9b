// Stand-in for MPAndroidChart, written for this project. Only the members the app uses.
package com.github.mikephil.charting.data;

/**
 * One value of a data set, tied to the x label at xIndex.
 */
public class Entry {

    private final float mVal;
    private final int mXIndex;

    public Entry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal() {
        return mVal;
    }

    /**
     * Index of this entry's label in PieData's x values.
     */
    public int getXIndex() {
        return mXIndex;
    }
}
