package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Knows which store this build is for, and opens store links.
 */
public class MarketHelper {
    /** The store this build is for: "google", "amazon" or "alternate" */
    private static final String STORE = "google";

    public static boolean isAmazonBuild() {
        return "amazon".equals(STORE);
    }

    public static boolean isAlternateStoreBuild() {
        return "alternate".equals(STORE);
    }

    /**
     * @return the package of a "details?id=package" link, or "" when the link names none
     */
    public static String extractPackageName(String sublink) {
        // Example: "details?id=org.example.app&hl=en" gives "org.example.app". Without "&" the
        // rest of the link is taken, and without "details?id=" the result is "".
        int start = sublink.indexOf("details?id=");
        if (start < 0) return "";
        start += "details?id=".length();
        int end = sublink.indexOf('&', start);
        return end < 0 ? sublink.substring(start) : sublink.substring(start, end);
    }

    /**
     * The alternate store's page of the package the link names, or of this app.
     */
    public static String getAlternateStoreUri(Context context, String sublink) {
        String packageName = extractPackageName(sublink);
        // An empty package name falls back to this app's own page.
        return "market://details?id=" + (packageName.length() > 0 ? packageName : context.getPackageName());
    }

    /**
     * Views the uri; when nothing handles it, the fallback url; when nothing handles that either,
     * says so.
     */
    public static void openUri(Context context, String uri, String fallbackUrl) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
