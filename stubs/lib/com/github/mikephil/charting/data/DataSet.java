// Stand-in for MPAndroidChart 3.0 (not the real library): keeps data and listeners, draws nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    protected List<T> mValues;
    private String mLabel;
    private IValueFormatter mValueFormatter;

    public DataSet(List<T> values, String label) { mValues = values; mLabel = label; }

    public String getLabel() { return mLabel; }
    public int getEntryCount() { return mValues.size(); }
    public T getEntryForIndex(int index) { return mValues.get(index); }

    /**
     * Scans every entry and keeps the first one with the smallest x distance, ignoring closestToY,
     * which the library uses to choose among entries with equal x.
     */
    public T getEntryForXValue(float xValue, float closestToY) {
        T closest = null;
        for (T e : mValues) {
            if (closest == null || Math.abs(e.getX() - xValue) < Math.abs(closest.getX() - xValue)) closest = e;
        }
        return closest;
    }

    public void setValueFormatter(IValueFormatter f) { mValueFormatter = f; }
    public IValueFormatter getValueFormatter() { return mValueFormatter; }
    public void setAxisDependency(YAxis.AxisDependency dependency) {}
    public void setDrawValues(boolean enabled) {}
    public void setHighlightEnabled(boolean enabled) {}
    public void setColor(int color) {}
}
