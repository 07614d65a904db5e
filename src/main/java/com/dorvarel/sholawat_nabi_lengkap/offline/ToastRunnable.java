package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.widget.Toast;

/**
 * Closes dialog 3, then shows a long toast saying track info could not be fetched.
 */
final class ToastRunnable implements Runnable {
    final Audioplayer_Main audioplayer;

    ToastRunnable(Audioplayer_Main audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
