/*
 * Starts playing one AudioItem without any track info. Dialog 3 is closed and the player state
 * cleared, then updatePlayStatus runs before the new fields are set. The item's URL and type are
 * set with empty title, artist, album and comment, then startPlaying runs and dialog 2 is shown.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

final class AudioReloadTask implements Runnable {

    final AudioItem item;
    final Audioplayer_1596785857_9517f7a7c2 outer;

    AudioReloadTask(final Audioplayer_1596785857_9517f7a7c2 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run () {

        outer.removeDialog(3);

        Audioplayer_1596785857_9517f7a7c2.clearPlayerState(outer);

        Audioplayer_1596785857_9517f7a7c2.updatePlayStatus(outer);

        outer.trackUri = item.url;

        outer.trackTitle = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackComment = "";

        outer.trackType = item.type;

        Audioplayer_1596785857_9517f7a7c2.startPlaying(outer);

        outer.showPlayStatus = true;
        outer.showDialog(2);

    }
}
