// Stand-in for MPAndroidChart 3.0 (not the real library): keeps data and listeners, draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

public class LineChart extends Chart<LineData> {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();

    public LineChart(Context context) { super(context); }
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public void setDrawBorders(boolean enabled) {}
    public void setDoubleTapToZoomEnabled(boolean enabled) {}
    public void setPinchZoom(boolean enabled) {}
    public void setAutoScaleMinMaxEnabled(boolean enabled) {}
    /**
     * Changes nothing here, unlike the library, which scales the viewport around the given point.
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {}
}
