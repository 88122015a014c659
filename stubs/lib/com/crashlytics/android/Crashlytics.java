// Stand-in for Crashlytics (not the real library): logs nothing.
package com.crashlytics.android;

public class Crashlytics {
    /**
     * The message is dropped; the real library keeps it for crash reports.
     */
    public static void log(String msg) {}
}
