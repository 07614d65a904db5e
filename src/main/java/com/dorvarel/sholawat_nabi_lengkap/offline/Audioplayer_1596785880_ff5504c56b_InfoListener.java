package com.dorvarel.sholawat_nabi_lengkap.offline;

/**
 * On a track-info result, closes dialog 3 and shows dialog 2 filled with the item's title and
 * location and with any tag fields.
 */
final class Audioplayer_1596785880_ff5504c56b_InfoListener implements TrackInfoListener {
   final Audioplayer_1596785880_ff5504c56b this$0;
   final AudioItem val$a;

   Audioplayer_1596785880_ff5504c56b_InfoListener(Audioplayer_1596785880_ff5504c56b audioplayer_1596785880_ff5504c56b, AudioItem item) {
      this.this$0 = audioplayer_1596785880_ff5504c56b;
      this.val$a = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      Audioplayer_1596785880_ff5504c56b.access$5300(this.this$0);
      this.this$0.infoTitle = this.val$a.title;
      if(info != null) {
         this.this$0.infoArtist = info.artist;
         this.this$0.infoAlbum = info.album;
         this.this$0.infoGenre = info.genre;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoGenre = "";
      }

      this.this$0.infoComment = "";
      this.this$0.infoLocation = this.val$a.url;
      Audioplayer_1596785880_ff5504c56b.access$5100(this.this$0);
      this.this$0.showingInfo = true;
      Audioplayer_1596785880_ff5504c56b.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
