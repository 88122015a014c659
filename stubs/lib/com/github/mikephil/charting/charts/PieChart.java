// Stand-in for MPAndroidChart 3.0 (not the real library): keeps data and listeners, draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

public class PieChart extends Chart<PieData> {
    private CharSequence mCenterText = "";

    public PieChart(Context context) { super(context); }
    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setCenterText(CharSequence text) { mCenterText = text == null ? "" : text; }
    public CharSequence getCenterText() { return mCenterText; }
    /**
     * These setters ignore their arguments, unlike the library, where they change how the pie is
     * drawn.
     */
    public void setDrawCenterText(boolean enabled) {}
    public void setCenterTextTypeface(Typeface t) {}
    public void setCenterTextSize(float size) {}
    public void setCenterTextColor(int color) {}
    public void setDrawEntryLabels(boolean enabled) {}
    public void setHoleRadius(float percent) {}
    public void setHoleColor(int color) {}
    public void setTransparentCircleRadius(float percent) {}
    public void setRotationAngle(float angle) {}
    public void setRotationEnabled(boolean enabled) {}
}
