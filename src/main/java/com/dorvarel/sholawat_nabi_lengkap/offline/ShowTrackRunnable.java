/*
 * Shows the info dialog for a track with only its title and URL filled in. It closes dialog 3,
 * resets the track state, refreshes the playlist view, blanks the artist, album, genre and comment
 * fields, updates the track views, marks the info as available and opens dialog 2.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

final class ShowTrackRunnable implements Runnable {
    final Audioplayer_Main audioplayer;
    final AudioItem item;

    ShowTrackRunnable(Audioplayer_Main audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Audioplayer_Main.resetTrackState(audioplayer);
        Audioplayer_Main.refreshPlaylistView(audioplayer);
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoUrl = item.url;
        Audioplayer_Main.updateTrackViews(audioplayer);
        // Set only after updateTrackViews has run.
        audioplayer.infoAvailable = true;
        audioplayer.showDialog(2);
    }
}
