// Stand-in for MPAndroidChart, written for this project. Only the members the app uses.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of a pie chart, one slice per entry, with the slice colours.
 */
public class PieDataSet {

    private final List<Entry> mYVals;
    private final String mLabel;
    private List<Integer> mColors = new ArrayList<Integer>();
    private float mSliceSpace = 0f;

    public PieDataSet(List<Entry> yVals, String label) {
        mYVals = yVals != null ? yVals : new ArrayList<Entry>();
        mLabel = label;
        mColors.add(Color.GRAY);
    }

    public List<Entry> getYVals() {
        return mYVals;
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * Gap between neighbouring slices, in pixels at the rim.
     */
    public void setSliceSpace(float sliceSpace) {
        mSliceSpace = Math.max(0f, sliceSpace);
    }

    public float getSliceSpace() {
        return mSliceSpace;
    }

    /**
     * Colour i is used for entry i; the list repeats when there are more entries than colours.
     * An empty or null list keeps the current colours.
     */
    public void setColors(List<Integer> colors) {
        if (colors != null && !colors.isEmpty()) {
            mColors = new ArrayList<Integer>(colors);
        }
    }

    public List<Integer> getColors() {
        return mColors;
    }

    /**
     * The colour of entry index, cycling through the colour list.
     */
    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }
}
