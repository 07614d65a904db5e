/*
 * Closes dialog 3 on the player activity and shows the unable_to_get_track_info string as a long
 * toast, all in one Runnable step.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.widget.Toast;

final class AudioInfoFailedTask implements Runnable {

    final Audioplayer_1596785857_9517f7a7c2 outer;

    AudioInfoFailedTask (final Audioplayer_1596785857_9517f7a7c2 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
