package com.dorvarel.sholawat_nabi_lengkap.offline;

/**
 * Passes track results on to the outer activity; status codes -3 and -1 also store the message.
 */
final class Audioplayer_1596785880_ff5504c56b_DownloadListener implements Downloader.Listener {
   final Audioplayer_1596785880_ff5504c56b this$0;
   final AudioItem val$a;

   Audioplayer_1596785880_ff5504c56b_DownloadListener(Audioplayer_1596785880_ff5504c56b audioplayer_1596785880_ff5504c56b, AudioItem item) {
      this.this$0 = audioplayer_1596785880_ff5504c56b;
      this.val$a = item;
   }

   @Override
   public final void onComplete(DownloadResult result) {
      Audioplayer_1596785880_ff5504c56b.access$3300(this.this$0, this.val$a, result);
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only these two codes change the status message; other codes are ignored.
      if(code == -3 || code == -1) {
         this.this$0.statusMessage = message;
      }

   }
}
