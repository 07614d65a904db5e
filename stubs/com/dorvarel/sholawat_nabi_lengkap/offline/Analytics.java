/*
 * Stand-in for the analytics service, which cannot be had here: each event is written to the log.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.util.Log;

public class Analytics {
    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + ": " + action + (label != null ? " (" + label + ")" : ""));
    }
}
