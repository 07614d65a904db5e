/*
 * Plays one track at a time with a MediaPlayer in a started service. When a track completes, it
 * advances along the playlist last handed over through onPlaylistLoaded or onPlaylistExpanded.
 * onStartCommand plays on ACTION_PLAY and stops the service for any other intent, including a null
 * one. Each play releases the previous player first, and playback begins only when asynchronous
 * preparation ends in onPrepared.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.Arrays;

/**
 * Plays the track a player screen asks for and, when it ends, the next track of the playlist that
 * the playlist managers handed over.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    public static final String ACTION_PLAY = "com.dorvarel.sholawat_nabi_lengkap.offline.AudioService.action.PLAY";
    public static final String ACTION_STOP = "com.dorvarel.sholawat_nabi_lengkap.offline.AudioService.action.STOP";
    /** The url of the track, and the path of its offline copy, which is played when given */
    public static final String EXTRA_URL = "com.dorvarel.sholawat_nabi_lengkap.offline.AudioService.extra.URL";
    public static final String EXTRA_PATH = "com.dorvarel.sholawat_nabi_lengkap.offline.AudioService.extra.PATH";

    /**
     * Static and volatile: playlist managers set it from other threads, and onCompletion reads it.
     */
    private static volatile Playlist playlist;

    private MediaPlayer player;
    /**
     * The URL is kept rather than the path so that the next track can be found among the
     * playlist's files.
     */
    private String currentUrl;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_PATH));
        } else {
            stop();
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void play(String url, String path) {
        release();
        currentUrl = url;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            // A non-empty path wins, so a track with an offline copy plays from its file;
            // otherwise it streams from the URL.
            player.setDataSource(path != null && path.length() > 0 ? path : url);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist tracks = playlist;
        // The lookup uses equals on the URL; when currentUrl is not in the files, index is -1 and
        // playback stops.
        int index = tracks != null ? Arrays.asList(tracks.files).indexOf(currentUrl) : -1;
        if (index >= 0 && index + 1 < tracks.files.length) {
            // With files a, b, c and current b, c plays next; after c the service stops. The path
            // passed is empty, so later tracks always stream from their URL.
            play(tracks.files[index + 1], "");
        } else {
            stop();
        }
    }

    private void stop() {
        release();
        // stopSelf leads to onDestroy, whose second release finds the player already null and does
        // nothing.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
