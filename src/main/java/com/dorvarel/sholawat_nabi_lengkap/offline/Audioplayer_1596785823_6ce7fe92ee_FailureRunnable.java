/*
 * Closes the player's dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * without starting playback.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.widget.Toast;

final class Audioplayer_1596785823_6ce7fe92ee_FailureRunnable implements Runnable {

	final Audioplayer_1596785823_6ce7fe92ee audioplayer;

	Audioplayer_1596785823_6ce7fe92ee_FailureRunnable(Audioplayer_1596785823_6ce7fe92ee audioplayer) {
		this.audioplayer = audioplayer;
	}

	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
