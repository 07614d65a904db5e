/*
 * Starts playback without fetched track details: it closes dialog 3 and the download progress,
 * fills title and URL from the item, blanks artist, album, genre and comment, then sets up the
 * item, starts playback and shows dialog 2.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

final class Audioplayer_1596785823_6ce7fe92ee_FallbackRunnable implements Runnable {

	final Audioplayer_1596785823_6ce7fe92ee audioplayer;
	final AudioItem audioItem;

	Audioplayer_1596785823_6ce7fe92ee_FallbackRunnable(Audioplayer_1596785823_6ce7fe92ee audioplayer, AudioItem audioItem) {
		this.audioplayer = audioplayer;
		this.audioItem = audioItem;
	}

	public final void run() {
		audioplayer.removeDialog(3);
		audioplayer.hideDownloadProgress();
		audioplayer.infoTitle = audioItem.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoGenre = "";
		audioplayer.infoComment = "";
		audioplayer.infoUrl = audioItem.url;
		audioplayer.setupAudioItem();
		audioplayer.trackInfoShown = true;
		// Playback starts once the item is set up, as in the info callback
		audioplayer.start();
		audioplayer.showDialog(2);
	}
}
