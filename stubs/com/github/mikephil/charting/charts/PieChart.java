// Stand-in for MPAndroidChart, written for this project. Only the members the app uses.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

/**
 * A pie chart with its legend to the right.
 * <p/>
 * Geometry, inside the view's padding (content width cw, height ch, top-left (left, top)):
 * <ul>
 * <li>The circle fills a square of side d = min(cw / 2, ch) at the left of the content, centred
 * vertically, leaving at least half the width to the legend: centre (left + d/2, top + ch/2),
 * radius d/2. With no padding and a view at least twice as wide as it is tall, that is centre
 * (h/2, h/2) and radius h/2.</li>
 * <li>Entry i gets a filled slice of sweep 360 * value_i / total degrees (total is the sum of the
 * values; negative values count as 0), in the data set's colour i (cycling). The first slice
 * starts at 12 o'clock (-90 degrees in Canvas angles) and slices follow one another clockwise in
 * entry order.</li>
 * <li>With a slice space s and more than one slice, each slice is trimmed by s / radius radians
 * in all, half at each edge, leaving the background in the gaps.</li>
 * <li>With the hole enabled (the default), a white circle of radius d/4 covers the centre.</li>
 * <li>The legend is a column to the right of the circle, starting at x = left + d + xEntrySpace,
 * centred on the circle vertically: per entry a square of the form size in the slice colour,
 * then xEntrySpace, then the entry's x label.</li>
 * </ul>
 * Nothing but the legend is drawn when the total is 0. Values are never drawn on the slices.
 */
public class PieChart extends View {

    private PieData mData;
    private final Legend mLegend = new Legend();
    private boolean mDrawHole = true;
    private boolean mTouchEnabled = true;
    private String mDescription = "";

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(PieData data) {
        mData = data;
        invalidate();
    }

    public PieData getData() {
        return mData;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /**
     * Text drawn at the bottom right of the view; empty for none.
     */
    public void setDescription(String description) {
        mDescription = description != null ? description : "";
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mTouchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getDataSet() == null) {
            return;
        }

        float left = getPaddingLeft();
        float top = getPaddingTop();
        float cw = getWidth() - getPaddingLeft() - getPaddingRight();
        float ch = getHeight() - getPaddingTop() - getPaddingBottom();
        float d = Math.min(cw / 2, ch);
        if (d <= 0) {
            return;
        }
        float radius = d / 2f;
        float cx = left + radius;
        float cy = top + ch / 2f;

        PieDataSet dataSet = mData.getDataSet();
        List<Entry> entries = dataSet.getYVals();

        drawSlices(canvas, dataSet, entries, cx, cy, radius);
        drawLegend(canvas, dataSet, entries, left + d + mLegend.getXEntrySpace(), cy);

        if (mDescription.length() > 0) {
            mPaint.setColor(Color.BLACK);
            mPaint.setTextSize(mLegend.getTextSize());
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom() - mPaint.descent(), mPaint);
            mPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private void drawSlices(Canvas canvas, PieDataSet dataSet, List<Entry> entries,
                            float cx, float cy, float radius) {
        float total = 0f;
        int slices = 0;
        for (Entry entry : entries) {
            if (entry.getVal() > 0) {
                total += entry.getVal();
                ++slices;
            }
        }
        if (total <= 0) {
            return;
        }

        float gap = 0f;
        if (slices > 1 && dataSet.getSliceSpace() > 0) {
            gap = (float) Math.toDegrees(dataSet.getSliceSpace() / radius);
        }

        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mPaint.setStyle(Paint.Style.FILL);

        float angle = -90f;
        for (int i = 0; i < entries.size(); ++i) {
            float value = entries.get(i).getVal();
            if (value <= 0) {
                continue;
            }
            float sweep = 360f * value / total;
            mPaint.setColor(dataSet.getColor(i));
            if (slices == 1) {
                canvas.drawCircle(cx, cy, radius, mPaint);
            } else if (sweep > gap) {
                canvas.drawArc(mOval, angle + gap / 2f, sweep - gap, true, mPaint);
            }
            angle += sweep;
        }

        if (mDrawHole) {
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius / 2f, mPaint);
        }
    }

    private void drawLegend(Canvas canvas, PieDataSet dataSet, List<Entry> entries,
                            float x, float cy) {
        int count = entries.size();
        if (count == 0) {
            return;
        }

        float formSize = mLegend.getFormSize();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(mLegend.getTextSize());
        float textHeight = mPaint.descent() - mPaint.ascent();
        float rowHeight = Math.max(formSize, textHeight);
        float ySpace = mLegend.getYEntrySpace();

        float rowTop = cy - (count * rowHeight + (count - 1) * ySpace) / 2f;
        List<String> xVals = mData.getXVals();

        for (int i = 0; i < count; ++i) {
            float rowCentre = rowTop + rowHeight / 2f;

            mPaint.setColor(dataSet.getColor(i));
            canvas.drawRect(x, rowCentre - formSize / 2f, x + formSize,
                    rowCentre + formSize / 2f, mPaint);

            int xIndex = entries.get(i).getXIndex();
            String label = xIndex >= 0 && xIndex < xVals.size() ? xVals.get(xIndex) : null;
            if (label != null) {
                mPaint.setColor(Color.BLACK);
                canvas.drawText(label, x + formSize + mLegend.getXEntrySpace(),
                        rowCentre - (mPaint.ascent() + mPaint.descent()) / 2f, mPaint);
            }

            rowTop += rowHeight + ySpace;
        }
    }
}
