// Stand-in for MPAndroidChart 3.0 (not the real library): keeps data and listeners, draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<?>> extends View {
    private T mData;
    private OnChartValueSelectedListener mSelectionListener;
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();

    public Chart(Context context) { super(context); }
    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setData(T data) { mData = data; }
    public T getData() { return mData; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { mSelectionListener = l; }

    // As a touch would: tells the listener which entry the highlight selects, or that none is.
    public void highlightValue(Highlight high, boolean callListener) {
        // Unlike the library, no highlight is stored and nothing is redrawn; only the listener
        // call follows.
        Entry e = high == null || mData == null ? null : mData.getEntryForHighlight(high);
        if (!callListener || mSelectionListener == null) return;
        if (e == null) mSelectionListener.onNothingSelected();
        else mSelectionListener.onValueSelected(e, high);
    }

    public Description getDescription() { return mDescription; }
    public Legend getLegend() { return mLegend; }
    /**
     * From here on, setters ignore their arguments, while the library stores them, for example the
     * no-data text it draws.
     */
    public void setNoDataText(String text) {}
    public void setNoDataTextColor(int color) {}
    public void setTouchEnabled(boolean enabled) {}
    public void setMinOffset(float minOffset) {}
    public void setExtraBottomOffset(float offset) {}
    public void animateX(int durationMillis) {}
}
