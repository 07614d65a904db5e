package com.dorvarel.sholawat_nabi_lengkap.offline;

/**
 * Passes track results on to the outer activity; a refused or failed download also stores its URL.
 */
final class Audioplayer_1596785880_ff5504c56b_DownloadListener implements Downloader.Listener {
   final Audioplayer_1596785880_ff5504c56b owner;
   final AudioItem item;

   Audioplayer_1596785880_ff5504c56b_DownloadListener(Audioplayer_1596785880_ff5504c56b owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   /**
    * Runs on the download thread, not the UI thread. onTrackResult posts all UI work itself.
    */
   @Override
   public final void onComplete(DownloadResult result) {
      Audioplayer_1596785880_ff5504c56b.onTrackDownloaded(this.owner, this.item, result);
   }

   @Override
   public final void onStatus(String url, int code) {
      // Only a refused or failed download records the URL; other codes are ignored.
      if(code == Downloader.STATUS_REFUSED || code == Downloader.STATUS_FAILED) {
         this.owner.failedUrl = url;
      }

   }
}
