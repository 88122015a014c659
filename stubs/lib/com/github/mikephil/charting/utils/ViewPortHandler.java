// Stand-in for MPAndroidChart 3.0 (not the real library): keeps data and listeners, draws nothing.
package com.github.mikephil.charting.utils;

/**
 * Empty here. MPAndroidChart's ViewPortHandler holds the chart's content area and transform
 * matrices.
 */
public class ViewPortHandler {
}
