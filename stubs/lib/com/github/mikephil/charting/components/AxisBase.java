// Stand-in for MPAndroidChart 3.0 (not the real library): keeps data and listeners, draws nothing.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private IAxisValueFormatter mAxisValueFormatter;

    public void setValueFormatter(IAxisValueFormatter f) { mAxisValueFormatter = f; }
    /**
     * Returns null until a formatter is set, whereas the library hands back a default formatter.
     */
    public IAxisValueFormatter getValueFormatter() { return mAxisValueFormatter; }
    public void setGridColor(int color) {}
    public void setDrawGridLines(boolean enabled) {}
    public void setDrawAxisLine(boolean enabled) {}
    public void setDrawLabels(boolean enabled) {}
}
