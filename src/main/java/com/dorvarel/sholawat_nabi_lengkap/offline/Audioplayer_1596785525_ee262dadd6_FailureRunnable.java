/*
 * When run, removes dialog 3 from the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.widget.Toast;

final class Audioplayer_1596785525_ee262dadd6_FailureRunnable implements Runnable {
    final Audioplayer_1596785525_ee262dadd6 owner;

    Audioplayer_1596785525_ee262dadd6_FailureRunnable(Audioplayer_1596785525_ee262dadd6 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
