package com.dorvarel.sholawat_nabi_lengkap.offline;

/**
 * Forwards download results for one item to the player and keeps only selected status messages.
 */
final class Audioplayer_1596785823_6ce7fe92ee_DownloadListener implements Downloader.Listener {

	final Audioplayer_1596785823_6ce7fe92ee audioplayer;
	final AudioItem audioItem;

	Audioplayer_1596785823_6ce7fe92ee_DownloadListener(Audioplayer_1596785823_6ce7fe92ee audioplayer1, AudioItem audioItem1) {
		audioplayer = audioplayer1;
		audioItem = audioItem1;
	}

	@Override
	public final void onComplete(DownloadResult downloadresult) {
		audioplayer.downloadCompleted(audioItem, downloadresult);
	}

	@Override
	public final void onStatus(String message, int code)  {
		// Only codes -3 and -1 update the stored download message; every other code is ignored.
		if(code != -3 && code != -1) {
			return;
		} else {
			audioplayer.downloadMessage = message;
			return;
		}
	}
}
