package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class Audioplayer_1596785880_ff5504c56b_FailureRunnable implements Runnable {
   final Audioplayer_1596785880_ff5504c56b this$0;

   Audioplayer_1596785880_ff5504c56b_FailureRunnable(Audioplayer_1596785880_ff5504c56b audioplayer_1596785880_ff5504c56b) {
      this.this$0 = audioplayer_1596785880_ff5504c56b;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
