// Stand-in for MPAndroidChart 3.0 (not the real library): keeps data and listeners, draws nothing.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    /**
     * Both widths are dropped; the library keeps them for axis layout.
     */
    public void setMinWidth(float minWidth) {}
    public void setMaxWidth(float maxWidth) {}
}
