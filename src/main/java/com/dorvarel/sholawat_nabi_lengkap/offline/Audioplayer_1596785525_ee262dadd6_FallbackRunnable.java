/*
 * Fills the owner's track fields from the item alone when no track info is available: it clears
 * and refreshes first, keeps only the item's title and path, and blanks artist, album, genre and
 * URL.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

final class Audioplayer_1596785525_ee262dadd6_FallbackRunnable implements Runnable {
    final Audioplayer_1596785525_ee262dadd6 owner;
    final AudioItem item;

    Audioplayer_1596785525_ee262dadd6_FallbackRunnable(Audioplayer_1596785525_ee262dadd6 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1596785525_ee262dadd6.clearTrackInfo(this.owner);
        Audioplayer_1596785525_ee262dadd6.refreshList(this.owner);
        this.owner.trackName = this.item.title;
        this.owner.artist = "";
        this.owner.album = "";
        this.owner.genre = "";
        this.owner.trackUrl = "";
        this.owner.trackPath = this.item.path;
        Audioplayer_1596785525_ee262dadd6.fillTrackViews(this.owner);
        // Marked ready only after the views are filled, and before dialog 2 is shown.
        this.owner.infoReady = true;
        this.owner.showDialog(2);
    }
}
