// Stand-in for MPAndroidChart 3.0 (not the real library): keeps data and listeners, draws nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    public enum Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    public LineDataSet(List<Entry> yVals, String label) { super(yVals, label); }

    /**
     * These style setters store nothing, unlike the library, which keeps them for drawing.
     */
    public void setMode(Mode mode) {}
    public void setCubicIntensity(float intensity) {}
    public void setLineWidth(float width) {}
    public void setDrawCircles(boolean enabled) {}
    public void setDrawFilled(boolean filled) {}
    public void setFillColor(int color) {}
    public void setFillAlpha(int alpha) {}
    public void setHighLightColor(int color) {}
}
