/*
 * Receives track info for one item and copies it into the owner: it removes dialog 3, clears the
 * old info, takes title and path from the item and artist, album and genre from the info, then
 * fills the views, marks the info ready, refreshes the list and shows dialog 2.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

final class Audioplayer_1596785525_ee262dadd6_InfoListener implements TrackInfoListener {
    final Audioplayer_1596785525_ee262dadd6 owner;
    final AudioItem item;

    Audioplayer_1596785525_ee262dadd6_InfoListener(Audioplayer_1596785525_ee262dadd6 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Audioplayer_1596785525_ee262dadd6.clearTrackInfo(this.owner);
        this.owner.trackName = this.item.title;
        // With null info the three fields become empty strings, so fillTrackViews never receives
        // nulls from this path.
        if (info != null) {
            this.owner.artist = info.artist;
            this.owner.album = info.album;
            this.owner.genre = info.genre;
        } else {
            this.owner.artist = "";
            this.owner.album = "";
            this.owner.genre = "";
        }

        this.owner.trackUrl = "";
        this.owner.trackPath = this.item.path;
        Audioplayer_1596785525_ee262dadd6.fillTrackViews(this.owner);
        this.owner.infoReady = true;
        // Unlike the fallback path, the list is refreshed after the views are filled and the info
        // is marked ready.
        Audioplayer_1596785525_ee262dadd6.refreshList(this.owner);
        this.owner.showDialog(2);
    }
}
