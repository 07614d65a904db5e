/*
 * Fills the track info fields from a TrackInfo result and opens the info dialog. It closes dialog
 * 3, resets the track state, copies the title and URL from the item and the artist, album and
 * genre from the result, updates the views, marks the info as available, refreshes the playlist
 * and shows dialog 2.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_Main audioplayer;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_Main audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        audioplayer.removeDialog(3);
        Audioplayer_Main.resetTrackState(audioplayer);
        audioplayer.infoTitle = item.title;
        // A null result leaves the artist, album and genre blank, so the dialog opens with only
        // the title and URL.
        if (result != null) {
            audioplayer.infoArtist = result.artist;
            audioplayer.infoAlbum = result.album;
            audioplayer.infoGenre = result.genre;
        } else {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoUrl = item.url;
        Audioplayer_Main.updateTrackViews(audioplayer);
        audioplayer.infoAvailable = true;
        Audioplayer_Main.refreshPlaylistView(audioplayer);
        audioplayer.showDialog(2);
    }
}
