/*
 * A runnable that closes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.widget.Toast;

final class Audioplayer_1596785880_ff5504c56b_FailureRunnable implements Runnable {
   final Audioplayer_1596785880_ff5504c56b owner;

   Audioplayer_1596785880_ff5504c56b_FailureRunnable(Audioplayer_1596785880_ff5504c56b owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
