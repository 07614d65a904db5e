package com.dorvarel.sholawat_nabi_lengkap.offline;

/**
 * A player screen that shares the launcher's playlist manager but has its own tracks; its track
 * info callbacks also start the track.
 */
public class Audioplayer_1596785823_6ce7fe92ee extends Audioplayer_Main {
    /** The url whose info download failed, and whether track info is shown */
    String failedUrl;
    boolean trackInfoShown;

    /**
     * Only the resource arrays are set; the manager fields keep whatever the base screen gives
     * them.
     */
    public Audioplayer_1596785823_6ce7fe92ee() {
        filesResId = R.array.audioplayer_6ce7fe92ee_files;
        titlesResId = R.array.audioplayer_6ce7fe92ee_titles;
        descriptionsResId = R.array.audioplayer_6ce7fe92ee_descriptions;
        trackTypesResId = R.array.audioplayer_6ce7fe92ee_track_types;
    }

    @Override
    Downloader.Listener downloadListener(AudioItem item) {
        return new Audioplayer_1596785823_6ce7fe92ee_DownloadListener(this, item);
    }

    @Override
    TrackInfoListener infoListener(AudioItem item) {
        return new Audioplayer_1596785823_6ce7fe92ee_InfoListener(this, item);
    }

    @Override
    Runnable fallbackRunnable(AudioItem item) {
        return new Audioplayer_1596785823_6ce7fe92ee_FallbackRunnable(this, item);
    }

    @Override
    Runnable failureRunnable() {
        return new Audioplayer_1596785823_6ce7fe92ee_FailureRunnable(this);
    }

    void downloadCompleted(AudioItem item, DownloadResult result) {
        // The url recorded by onStatus goes with the result and is then cleared for the next
        // download.
        onTrackResult(item, result, failedUrl);
        failedUrl = null;
    }

    /** Takes the download progress away and resets the track state */
    void hideDownloadProgress() {
        // It removes dialog 3 itself, so the track callbacks are covered even when they do not
        // remove it first.
        removeDialog(3);
        trackInfoShown = false;
        showTrack();
    }

    void setupAudioItem() {
        updateTrackViews(this);
    }

    /** Starts the track whose info was asked for */
    void start() {
        // infoItem is the item whose info was asked for, not necessarily the track playing now.
        play(infoItem);
    }
}
