/*
 * Receives the track info for one item, closes the owner's dialog 3, and fills the info fields
 * before opening dialog 2. Title and location come from the item; artist, album and genre come
 * from the info.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

final class Audioplayer_1596785880_ff5504c56b_InfoListener implements TrackInfoListener {
   final Audioplayer_1596785880_ff5504c56b owner;
   final AudioItem item;

   Audioplayer_1596785880_ff5504c56b_InfoListener(Audioplayer_1596785880_ff5504c56b owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      Audioplayer_1596785880_ff5504c56b.clearTrackInfo(this.owner);
      this.owner.infoTitle = this.item.title;
      // A null info leaves artist, album and genre as empty strings, not null.
      if(info != null) {
         this.owner.infoArtist = info.artist;
         this.owner.infoAlbum = info.album;
         this.owner.infoGenre = info.genre;
      } else {
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
         this.owner.infoGenre = "";
      }

      this.owner.infoComment = "";
      this.owner.infoLocation = this.item.url;
      Audioplayer_1596785880_ff5504c56b.fillTrackViews(this.owner);
      this.owner.showingInfo = true;
      // Here the list is refreshed after the views are filled, whereas the fallback runnable
      // refreshes it before.
      Audioplayer_1596785880_ff5504c56b.refreshList(this.owner);
      this.owner.showDialog(2);
   }
}
