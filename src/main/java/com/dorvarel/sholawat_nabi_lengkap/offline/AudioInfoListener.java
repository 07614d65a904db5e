/*
 * Starts playing one AudioItem on the player activity once its track info arrives. Dialog 3 is
 * closed and the player state cleared, then the item's URL and type and the info's title, artist
 * and album are set before startPlaying; dialog 2 follows. Null info leaves those three fields as
 * empty strings.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

final class AudioInfoListener implements TrackInfoListener {

    final AudioItem item;
    final Audioplayer_1596785857_9517f7a7c2 outer;

    AudioInfoListener(final Audioplayer_1596785857_9517f7a7c2 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        outer.removeDialog(3);

        Audioplayer_1596785857_9517f7a7c2.clearPlayerState(outer);

        outer.trackUri = item.url;

        if (trackInfo != null) {
            outer.trackTitle = trackInfo.title;
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;

        } else {
            outer.trackTitle = "";
            outer.trackArtist = "";
            outer.trackAlbum = "";
        }

        outer.trackComment = "";
        outer.trackType = item.type;

        Audioplayer_1596785857_9517f7a7c2.startPlaying(outer);

        outer.showPlayStatus = true;
        Audioplayer_1596785857_9517f7a7c2.updatePlayStatus(outer);
        outer.showDialog(2);
    }
}
