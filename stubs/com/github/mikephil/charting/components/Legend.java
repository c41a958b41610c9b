// Stand-in for MPAndroidChart, written for this project. Only the members the app uses.
package com.github.mikephil.charting.components;

/**
 * How a chart lays out its legend. Sizes are in pixels, as given.
 */
public class Legend {

    public enum LegendPosition {
        /** A column of entries to the right of the chart, centred on it vertically. */
        RIGHT_OF_CHART_CENTER
    }

    private LegendPosition mPosition = LegendPosition.RIGHT_OF_CHART_CENTER;
    private float mXEntrySpace = 12f;
    private float mYEntrySpace = 8f;
    private float mTextSize = 20f;
    private float mFormSize = 16f;

    public void setPosition(LegendPosition position) {
        mPosition = position;
    }

    public LegendPosition getPosition() {
        return mPosition;
    }

    /**
     * Horizontal space between the chart and the legend, and between a form and its label.
     */
    public void setXEntrySpace(float space) {
        mXEntrySpace = space;
    }

    public float getXEntrySpace() {
        return mXEntrySpace;
    }

    /**
     * Vertical space between legend entries.
     */
    public void setYEntrySpace(float space) {
        mYEntrySpace = space;
    }

    public float getYEntrySpace() {
        return mYEntrySpace;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }

    /**
     * Side of the coloured square drawn before each label.
     */
    public void setFormSize(float size) {
        mFormSize = size;
    }

    public float getFormSize() {
        return mFormSize;
    }
}
