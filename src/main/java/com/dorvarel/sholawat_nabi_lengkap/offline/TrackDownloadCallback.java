package com.dorvarel.sholawat_nabi_lengkap.offline;

/**
 * Records the URL only for status codes -3 and -1; any other error code leaves failedTrackUrl
 * unchanged.
 */
final class TrackDownloadCallback implements Downloader.Listener{final Audioplayer_Main audioplayer;final AudioItem item;TrackDownloadCallback(Audioplayer_Main ap,AudioItem itm){audioplayer=ap;item=itm;}@Override
public final void onComplete(DownloadResult result){Audioplayer_Main.handleTrackResult(audioplayer,item,result);}@Override
public final void onStatus(String url,int statusCode){if(statusCode==-3||statusCode==-1)audioplayer.failedTrackUrl=url;}}
