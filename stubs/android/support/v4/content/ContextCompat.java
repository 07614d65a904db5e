/*
 * Stand-in for the support library's ContextCompat, which no registry serves: it hands on to the
 * platform's Context.startForegroundService.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        // Needs API 26; the library falls back to startService below it.
        context.startForegroundService(intent);
    }
}
