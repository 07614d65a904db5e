/*
 * Handles track info for one item with the same sequence as the fallback path: it closes dialog 3
 * and the download progress, takes title and URL from the item, sets up the item, starts playback
 * and shows dialog 2.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

final class Audioplayer_1596785823_6ce7fe92ee_InfoListener implements TrackInfoListener {

	final Audioplayer_1596785823_6ce7fe92ee audioplayer;
	final AudioItem audioItem;

	Audioplayer_1596785823_6ce7fe92ee_InfoListener(Audioplayer_1596785823_6ce7fe92ee audioplayer, AudioItem audioItem) {
		this.audioplayer = audioplayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)  {
		audioplayer.removeDialog(3);
		audioplayer.hideDownloadProgress();
		audioplayer.infoTitle = audioItem.title;
		// A null trackinfo leaves artist, album and genre empty, as in the fallback.
		if(trackinfo != null) {
			audioplayer.infoArtist = trackinfo.artist;
			audioplayer.infoAlbum = trackinfo.album;
			audioplayer.infoGenre = trackinfo.genre;
		} else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoGenre = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoUrl = audioItem.url;
		audioplayer.setupAudioItem();
		audioplayer.trackInfoShown = true;
		audioplayer.start();
		audioplayer.showDialog(2);
	}
}
