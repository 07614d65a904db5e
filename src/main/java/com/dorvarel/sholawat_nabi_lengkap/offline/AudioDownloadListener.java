package com.dorvarel.sholawat_nabi_lengkap.offline;

/**
 * Forwards download results for one item to the player and records the URL of a refused or failed
 * download.
 */
final class AudioDownloadListener implements Downloader.Listener {

    final AudioItem item;
    final Audioplayer_1596785857_9517f7a7c2 outer;

    AudioDownloadListener(final Audioplayer_1596785857_9517f7a7c2 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        Audioplayer_1596785857_9517f7a7c2.onTrackDownloaded (outer, item, result);
    }

    @Override
    public final void onStatus(String url, int downloadStatus) {
        // Only a refused or failed download is recorded; other statuses are ignored.
        if ( downloadStatus == Downloader.STATUS_REFUSED || downloadStatus == Downloader.STATUS_FAILED) {
            outer.failedUrl = url;
        }
    }
}
