package com.dorvarel.sholawat_nabi_lengkap.offline;

/**
 * Forwards download results for one item to the player and records the URL of a refused or failed
 * download.
 */
final class Audioplayer_1596785823_6ce7fe92ee_DownloadListener implements Downloader.Listener {

	final Audioplayer_1596785823_6ce7fe92ee audioplayer;
	final AudioItem audioItem;

	Audioplayer_1596785823_6ce7fe92ee_DownloadListener(Audioplayer_1596785823_6ce7fe92ee audioplayer, AudioItem audioItem) {
		this.audioplayer = audioplayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onComplete(DownloadResult downloadresult) {
		audioplayer.downloadCompleted(audioItem, downloadresult);
	}

	@Override
	public final void onStatus(String url, int code)  {
		// Only a refused or failed download records the URL; every other code is ignored.
		if(code != Downloader.STATUS_REFUSED && code != Downloader.STATUS_FAILED) {
			return;
		} else {
			// This overwrites any earlier failed url until downloadCompleted uses and clears it.
			audioplayer.failedUrl = url;
			return;
		}
	}
}
