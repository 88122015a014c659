// Stand-in for MPAndroidChart 3.0 (not the real library): keeps data and listeners, draws nothing.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    /**
     * The text is dropped; the library keeps it and returns it from getText.
     */
    public void setText(String text) {}
}
