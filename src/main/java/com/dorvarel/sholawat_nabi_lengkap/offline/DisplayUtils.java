package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.content.Context;
import android.content.res.Configuration;

public class DisplayUtils {
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getScreenWidth(Context context) {
        // Width in the current orientation, so it changes on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
