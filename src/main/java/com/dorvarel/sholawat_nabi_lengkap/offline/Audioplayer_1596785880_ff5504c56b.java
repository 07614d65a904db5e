/*
 * Configures the shared Audioplayer_Main screen with its own playlist manager, action prefix and
 * string arrays, and routes loading through the manager's createLoadIntent. Per-item track info
 * callbacks come from this screen's own listener and runnable classes, which report back through
 * the static helpers. The helpers fill the views from the inherited info fields plus infoLocation.
 * onTrackDownloaded passes failedUrl on and then clears it, so a failure mark covers one result
 * only.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.content.Intent;

/**
 * A player screen with its own playlist manager, tracks and track info callbacks.
 */
public class Audioplayer_1596785880_ff5504c56b extends Audioplayer_Main {
    /** The track info that this screen's callbacks fill, beside the inherited fields */
    String failedUrl, infoLocation;
    /**
     * Cleared by clearTrackInfo before the track views are blanked.
     */
    boolean showingInfo;

    public Audioplayer_1596785880_ff5504c56b() {
        managerClass = Audioplayer_1596785880_ff5504c56b_PlaylistManager.class;
        // playlistReceiver's action filter is built from this prefix, so it must match the manager
        // that receives the load intents.
        managerPrefix = Audioplayer_1596785880_ff5504c56b_PlaylistManager.getActionPrefix();
        // This screen's extras prefix differs from the other screens' and must match what its
        // manager writes, or the receiver ignores every playlist broadcast.
        extraPrefix = "com.example.sholawat_nabi_lengkap.offline.PlaylistManager.extra.";
        filesResId = R.array.audioplayer_ff5504c56b_files;
        titlesResId = R.array.audioplayer_ff5504c56b_titles;
        descriptionsResId = R.array.audioplayer_ff5504c56b_descriptions;
        trackTypesResId = R.array.audioplayer_ff5504c56b_track_types;
    }

    @Override
    Intent loadIntent(String fileName) {
        // The load intent is built by this manager's createLoadIntent with the playlist file name
        // that onCreate passes.
        return Audioplayer_1596785880_ff5504c56b_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1596785880_ff5504c56b_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setBasePlaylist(Playlist playlist) {
        Audioplayer_1596785880_ff5504c56b_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Downloader.Listener downloadListener(AudioItem item) {
        return new Audioplayer_1596785880_ff5504c56b_DownloadListener(this, item);
    }

    @Override
    TrackInfoListener infoListener(AudioItem item) {
        return new Audioplayer_1596785880_ff5504c56b_InfoListener(this, item);
    }

    @Override
    Runnable fallbackRunnable(AudioItem item) {
        return new Audioplayer_1596785880_ff5504c56b_FallbackRunnable(this, item);
    }

    @Override
    Runnable failureRunnable() {
        return new Audioplayer_1596785880_ff5504c56b_FailureRunnable(this);
    }

    /** Handles the track result */
    static void onTrackDownloaded(Audioplayer_1596785880_ff5504c56b owner, AudioItem item, DownloadResult result) {
        // When the item's URL equals failedUrl the failure runnable runs; otherwise the tags are
        // read from the downloaded file, which is then deleted.
        owner.onTrackResult(item, result, owner.failedUrl);
        // Cleared afterwards so that the next result is not taken as failed.
        owner.failedUrl = null;
    }

    /** Resets the track state */
    static void clearTrackInfo(Audioplayer_1596785880_ff5504c56b owner) {
        owner.showingInfo = false;
        // With no fields, showTrack sets both the title and the details to empty.
        owner.showTrack();
    }

    /** Fills the track views from the fields */
    static void fillTrackViews(Audioplayer_1596785880_ff5504c56b owner) {
        // infoTitle becomes the title; the non-empty fields among artist, album, genre, comment
        // and location become detail lines, in that order.
        owner.showTrack(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoGenre, owner.infoComment, owner.infoLocation);
    }

    /** Refreshes the list */
    static void refreshList(Audioplayer_1596785880_ff5504c56b owner) {
        // Recomputes each item's offline path from the cache service and redraws the list.
        refreshPlaylistView(owner);
    }
}
