/*
 * Forwards download callbacks for one audio item to its owner: completion goes to the owner
 * class's static onTrackDownloaded along with the item and result, and a refused or failed status
 * stores the URL in the owner's failedUrl.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

final class Audioplayer_1596785525_ee262dadd6_DownloadListener implements Downloader.Listener {
    final Audioplayer_1596785525_ee262dadd6 owner;
    final AudioItem item;

    Audioplayer_1596785525_ee262dadd6_DownloadListener(Audioplayer_1596785525_ee262dadd6 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        Audioplayer_1596785525_ee262dadd6.onTrackDownloaded(this.owner, this.item, result);
    }

    @Override
    public final void onStatus(String url, int code) {
        // Only a refused or failed download records the URL; every other code is ignored here.
        if (code == Downloader.STATUS_REFUSED || code == Downloader.STATUS_FAILED) {
            this.owner.failedUrl = url;
        }

    }
}
