// Stand-in for MPAndroidChart 3.0 (not the real library): keeps data and listeners, draws nothing.
package com.github.mikephil.charting.components;

import java.util.Collections;
import java.util.List;

public class Legend extends ComponentBase {
    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
    public enum LegendForm { NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) {}
    public void setForm(LegendForm shape) {}
    public void setXEntrySpace(float space) {}
    public void setYEntrySpace(float space) {}
    public void setWordWrapEnabled(boolean enabled) {}
    /**
     * Always empty here, unlike the library, which fills it when laying out the legend.
     */
    public List<?> getCalculatedLineSizes() { return Collections.emptyList(); }
}
