// Stand-in for MPAndroidChart 3.0 (not the real library): keeps data and listeners, draws nothing.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public abstract class ComponentBase {
    /**
     * Every setter drops its value, where the library stores it for drawing.
     */
    public void setEnabled(boolean enabled) {}
    public void setTextColor(int color) {}
    public void setTextSize(float size) {}
    public void setTypeface(Typeface tf) {}
    public void setYOffset(float yOffset) {}
}
