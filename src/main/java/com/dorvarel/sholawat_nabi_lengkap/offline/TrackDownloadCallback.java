package com.dorvarel.sholawat_nabi_lengkap.offline;

/**
 * Records the URL only for a refused or failed download; any other status leaves failedTrackUrl
 * unchanged.
 */
final class TrackDownloadCallback implements Downloader.Listener {
    final Audioplayer_Main audioplayer;
    final AudioItem item;

    TrackDownloadCallback(Audioplayer_Main audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        Audioplayer_Main.handleTrackResult(audioplayer, item, result);
    }

    @Override
    public final void onStatus(String url, int statusCode) {
        if (statusCode == Downloader.STATUS_REFUSED || statusCode == Downloader.STATUS_FAILED) audioplayer.failedTrackUrl = url;
    }
}
