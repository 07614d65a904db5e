/*
 * Configures the shared Audioplayer_Main screen with its own playlist manager, name prefix and
 * string arrays, and routes loading, the current playlist and the base playlist to that manager's
 * static methods. Its track info callbacks come from the generic AudioDownloadListener,
 * AudioInfoListener, AudioReloadTask and AudioInfoFailedTask classes, each given this screen.
 * These report back through the static helpers here. startPlaying also plays the item whose info
 * was requested, then shows the filled fields.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.content.Intent;

/**
 * A player screen with its own playlist manager and tracks; its track info callbacks also start
 * the track and show its play status.
 */
public class Audioplayer_1596785857_9517f7a7c2 extends Audioplayer_Main {
    /** The track that this screen's callbacks fill, and the url whose info download failed */
    String failedUrl, trackUri, trackTitle, trackArtist, trackAlbum, trackComment, trackType;
    /**
     * Cleared by clearPlayerState before the track views are blanked.
     */
    boolean showPlayStatus;

    public Audioplayer_1596785857_9517f7a7c2() {
        managerClass = Audioplayer_1596785857_9517f7a7c2_PlaylistManager.class;
        // This manager names its prefix getNamePrefix; playlistReceiver's action filter is built
        // from it.
        managerPrefix = Audioplayer_1596785857_9517f7a7c2_PlaylistManager.getNamePrefix();
        // Must match the extras prefix this manager uses, or the receiver's playlist id and file
        // name checks never pass.
        extraPrefix = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.";
        filesResId = R.array.audioplayer_9517f7a7c2_files;
        titlesResId = R.array.audioplayer_9517f7a7c2_titles;
        descriptionsResId = R.array.audioplayer_9517f7a7c2_descriptions;
        trackTypesResId = R.array.audioplayer_9517f7a7c2_track_types;
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audioplayer_1596785857_9517f7a7c2_PlaylistManager.newLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1596785857_9517f7a7c2_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setBasePlaylist(Playlist playlist) {
        Audioplayer_1596785857_9517f7a7c2_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Downloader.Listener downloadListener(AudioItem item) {
        return new AudioDownloadListener(this, item);
    }

    @Override
    TrackInfoListener infoListener(AudioItem item) {
        return new AudioInfoListener(this, item);
    }

    @Override
    Runnable fallbackRunnable(AudioItem item) {
        return new AudioReloadTask(this, item);
    }

    @Override
    Runnable failureRunnable() {
        return new AudioInfoFailedTask(this);
    }

    static void onTrackDownloaded(Audioplayer_1596785857_9517f7a7c2 outer, AudioItem item, DownloadResult result) {
        // When the item's URL equals failedUrl the failure task runs; otherwise the tags are read
        // from the downloaded file.
        outer.onTrackResult(item, result, outer.failedUrl);
        // Cleared afterwards so that only one result is treated as failed.
        outer.failedUrl = null;
    }

    static void clearPlayerState(Audioplayer_1596785857_9517f7a7c2 outer) {
        outer.showPlayStatus = false;
        // With no fields, showTrack sets both the title and the details to empty.
        outer.showTrack();
    }

    /** Starts the track whose info was asked for, and shows it */
    static void startPlaying(Audioplayer_1596785857_9517f7a7c2 outer) {
        // play sends infoItem's path along, so a track with an offline copy plays from its file
        // instead of its URL.
        outer.play(outer.infoItem);
        updatePlayStatus(outer);
    }

    static void updatePlayStatus(Audioplayer_1596785857_9517f7a7c2 outer) {
        // trackTitle becomes the title; the non-empty fields among artist, album, comment and URI
        // become detail lines in that order.
        outer.showTrack(outer.trackTitle, outer.trackArtist, outer.trackAlbum, outer.trackComment, outer.trackUri);
    }
}
