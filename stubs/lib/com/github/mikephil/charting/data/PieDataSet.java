// Stand-in for MPAndroidChart 3.0 (not the real library): keeps data and listeners, draws nothing.
package com.github.mikephil.charting.data;

import android.content.Context;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {
    public PieDataSet(List<PieEntry> yVals, String label) { super(yVals, label); }

    /**
     * The colors are dropped; the library resolves these resource ids through the context.
     */
    public void setColors(int[] colors, Context c) {}
    public void setSelectionShift(float shift) {}
}
