package com.dorvarel.sholawat_nabi_lengkap.offline;

/**
 * Fallback that opens the info dialog with only the item's title and location, leaving the other
 * fields blank.
 */
final class Audioplayer_1596785880_ff5504c56b_FallbackRunnable implements Runnable {
   final Audioplayer_1596785880_ff5504c56b this$0;
   final AudioItem val$a;

   Audioplayer_1596785880_ff5504c56b_FallbackRunnable(Audioplayer_1596785880_ff5504c56b audioplayer_1596785880_ff5504c56b, AudioItem item) {
      this.this$0 = audioplayer_1596785880_ff5504c56b;
      this.val$a = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // These helpers run before the fields are set, as in the callback path; the order there
      // differs, so keep both paths in step when changing them.
      Audioplayer_1596785880_ff5504c56b.access$5300(this.this$0);
      Audioplayer_1596785880_ff5504c56b.access$5500(this.this$0);
      this.this$0.infoTitle = this.val$a.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
      this.this$0.infoComment = "";
      this.this$0.infoLocation = this.val$a.url;
      Audioplayer_1596785880_ff5504c56b.access$5100(this.this$0);
      this.this$0.showingInfo = true;
      this.this$0.showDialog(2);
   }
}
