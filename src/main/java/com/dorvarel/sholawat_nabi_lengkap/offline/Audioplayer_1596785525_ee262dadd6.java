/*
 * Configures the shared Audioplayer_Main screen for its own playlist. The constructor points it at
 * its own playlist manager class, action prefix and string arrays. The overrides route loading,
 * the current playlist and the base playlist to that manager's static methods. Track info
 * callbacks are built per item from this screen's listener and runnable classes, which report back
 * through the static helpers using the fields declared here. onTrackDownloaded passes failedUrl on
 * and then clears it, so a failure mark applies to one result only.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.content.Intent;

/**
 * A player screen with its own playlist manager, tracks and track info callbacks.
 */
public class Audioplayer_1596785525_ee262dadd6 extends Audioplayer_Main {
    /** The track info that this screen's callbacks fill */
    String failedUrl, trackName, artist, album, genre, trackUrl, trackPath;
    /**
     * Cleared by clearTrackInfo before the track views are blanked.
     */
    boolean infoReady;

    public Audioplayer_1596785525_ee262dadd6() {
        managerClass = Audioplayer_1596785525_ee262dadd6_PlaylistManager.class;
        // playlistReceiver filters on actions that start with this prefix, so it must be the
        // prefix of the manager that receives the load intents.
        managerPrefix = Audioplayer_1596785525_ee262dadd6_PlaylistManager.getActionPrefix();
        // Must match the extras prefix the manager uses for PLAYLIST_ID and FILENAME; otherwise
        // playlistReceiver ignores every broadcast.
        extraPrefix = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.";
        filesResId = R.array.audioplayer_ee262dadd6_files;
        titlesResId = R.array.audioplayer_ee262dadd6_titles;
        descriptionsResId = R.array.audioplayer_ee262dadd6_descriptions;
        trackTypesResId = R.array.audioplayer_ee262dadd6_track_types;
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audioplayer_1596785525_ee262dadd6_PlaylistManager.newLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1596785525_ee262dadd6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setBasePlaylist(Playlist playlist) {
        Audioplayer_1596785525_ee262dadd6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Downloader.Listener downloadListener(AudioItem item) {
        return new Audioplayer_1596785525_ee262dadd6_DownloadListener(this, item);
    }

    @Override
    TrackInfoListener infoListener(AudioItem item) {
        return new Audioplayer_1596785525_ee262dadd6_InfoListener(this, item);
    }

    @Override
    Runnable fallbackRunnable(AudioItem item) {
        return new Audioplayer_1596785525_ee262dadd6_FallbackRunnable(this, item);
    }

    @Override
    Runnable failureRunnable() {
        return new Audioplayer_1596785525_ee262dadd6_FailureRunnable(this);
    }

    /** Handles the track result */
    static void onTrackDownloaded(Audioplayer_1596785525_ee262dadd6 owner, AudioItem item, DownloadResult result) {
        // When the item's URL equals failedUrl the failure runnable runs; otherwise the tags are
        // read from the downloaded file, which is then deleted.
        owner.onTrackResult(item, result, owner.failedUrl);
        // Cleared afterwards so that the next result is not taken as failed.
        owner.failedUrl = null;
    }

    /** Resets the track state */
    static void clearTrackInfo(Audioplayer_1596785525_ee262dadd6 owner) {
        owner.infoReady = false;
        // showTrack with no fields sets both the title and the details to empty.
        owner.showTrack();
    }

    /** Fills the track views from the fields */
    static void fillTrackViews(Audioplayer_1596785525_ee262dadd6 owner) {
        // showTrack skips null or empty fields: trackName "A", artist null and album "B" give the
        // title A and the details "B".
        owner.showTrack(owner.trackName, owner.artist, owner.album, owner.genre, owner.trackUrl, owner.trackPath);
    }

    /** Refreshes the list */
    static void refreshList(Audioplayer_1596785525_ee262dadd6 owner) {
        // Recomputes each item's offline path from the cache service and redraws the list.
        refreshPlaylistView(owner);
    }
}
