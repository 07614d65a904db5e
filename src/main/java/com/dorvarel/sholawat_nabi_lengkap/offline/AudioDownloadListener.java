package com.dorvarel.sholawat_nabi_lengkap.offline;

/**
 * Forwards download results for one item to the player and records files that hit problem codes.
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
    public final void onStatus(String filename, int downloadStatus) {
        // Only codes -3 and -1 mark the file as the download problem; other statuses are ignored.
        if ( downloadStatus == -3 || downloadStatus == -1) {
            outer.downloadProblemFile = filename;
        }
    }
}
