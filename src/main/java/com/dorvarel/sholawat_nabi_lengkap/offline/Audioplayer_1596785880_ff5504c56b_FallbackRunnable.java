/*
 * A runnable that closes the owner's dialog 3, clears and refreshes its track info, and then fills
 * the info views using only the item's title and URL. Artist, album, genre and comment are left
 * blank before dialog 2 opens with showingInfo set.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

final class Audioplayer_1596785880_ff5504c56b_FallbackRunnable implements Runnable {
   final Audioplayer_1596785880_ff5504c56b owner;
   final AudioItem item;

   Audioplayer_1596785880_ff5504c56b_FallbackRunnable(Audioplayer_1596785880_ff5504c56b owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audioplayer_1596785880_ff5504c56b.clearTrackInfo(this.owner);
      Audioplayer_1596785880_ff5504c56b.refreshList(this.owner);
      // These fields must be set before fillTrackViews, which copies them into the views.
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
      this.owner.infoComment = "";
      this.owner.infoLocation = this.item.url;
      Audioplayer_1596785880_ff5504c56b.fillTrackViews(this.owner);
      this.owner.showingInfo = true;
      this.owner.showDialog(2);
   }
}
