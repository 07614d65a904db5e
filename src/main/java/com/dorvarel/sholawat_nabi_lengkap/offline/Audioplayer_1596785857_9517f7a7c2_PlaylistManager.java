/*
 * An IntentService that loads, expands and saves playlists on its single worker thread, one intent
 * at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus in a volatile field and also under the key "STATUS" in private shared
 * preferences, which the static helpers read so other components can ask whether work is in
 * progress. A loaded or expanded playlist replaces the static current playlist, and an expand or
 * save acts on that playlist, so a load or setCurrentPlaylist must come first. Cancel intents act
 * in onStartCommand on the main thread by marking the running file or expander cancelled; the
 * worker checks those marks once its step returns.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596785857_9517f7a7c2_PlaylistManager extends IntentService {
   private static final String ACTION_SAVE = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785857_9517f7a7c2.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785857_9517f7a7c2.PlaylistManager.action.CANCEL";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785857_9517f7a7c2.PlaylistManager.broadcast.PLAYLIST_SAVED";
   /**
    * Also used as the shared preferences file name and, with a trailing dot, as the prefix
    * returned by getNamePrefix.
    */
   private static final String PREFS_NAME = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785857_9517f7a7c2.PlaylistManager";
   private static final String BROADCAST_PLAYLIST_LOADED = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785857_9517f7a7c2.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785857_9517f7a7c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785857_9517f7a7c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_ERROR = "com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785857_9517f7a7c2.PlaylistManager.broadcast.ERROR";
   private static final String EXTRA_FILENAME = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_PLAYLIST_ID = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_STATUS = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.STATUS";
   private static final String EXTRA_FILES_RES_ID = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * Static, so it outlives a single service instance and is the playlist every EXPAND and SAVE
    * intent works on.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because the worker thread assigns these and onStartCommand and onDestroy read them
    * on the main thread to cancel the work in progress.
    */
   private volatile Playlist.PlaylistFile playlistFile;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Set only by a cancel intent and never cleared in this class, so any LOAD or EXPAND handled
    * later by the same instance is reported as cancelled.
    */
   private volatile boolean cancelRequested;
   private LocalBroadcastManager broadcastManager;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audioplayer_1596785857_9517f7a7c2_PlaylistManager() {
      super("Audioplayer_1596785857_9517f7a7c2_PlaylistManager");
   }

   /**
    * Passes a max age of 0, which turns off the staleness check in loadPlaylist; an intent without
    * that extra gets one day instead.
    */
   static Intent newLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785857_9517f7a7c2.PlaylistManager.action.LOAD", null, context, Audioplayer_1596785857_9517f7a7c2_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns null when the load is cancelled, has failed, is stale, or the file is missing or
    * unreadable; the status is set in each case except cancel.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      // Stored in the field before loading so a cancel arriving on the main thread can mark this
      // file cancelled while load runs.
      this.playlistFile = new Playlist.PlaylistFile();
      Playlist.PlaylistFile file = this.playlistFile;
      Playlist playlist = null;
      if(file != null) {
         PlaylistStatus failureStatus;
         try {
            // The clock is read before the load, so the age is measured from when loading began.
            long now = System.currentTimeMillis();
            this.playlistFile.load(this, fileName);
            if(!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
               // Example: with a max age of 86400000 (one day) and a timestamp two days before
               // now, age is 172800000, which is greater, so the file is STALE and null is
               // returned.
               long age = now - this.playlistFile.timestamp;
               // A positive max age rejects files that are too old or dated in the future
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               // AudioService is told about the playlist here, before onHandleIntent broadcasts
               // the result.
               playlist = this.playlistFile.getPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
            }

            // A failure flagged by the file itself is an error too, so the status leaves LOADING
            if(this.playlistFile.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
         } catch (FileNotFoundException notFound) {
            failureStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException ioException) {
            ioException.printStackTrace();
            failureStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(failureStatus);
      }

      return playlist;
   }

   /**
    * Reads from preferences, not the field, so any component can call it; with no stored key the
    * result is UNKNOWN.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      return preferences != null && preferences.contains("STATUS") ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
   }

   public static String getNamePrefix() {
      return PREFS_NAME + ".";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String fileName) {
      // A null playlist or a null or empty file name skips the save and goes straight to
      // ERROR_SAVING with an error broadcast.
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         // Kept in the field so a cancel or onDestroy can reach the file being written.
         Playlist.PlaylistFile file = new Playlist.PlaylistFile(playlist);
         this.playlistFile = file;
         if(file == null) {
            return;
         }

         try {
            this.playlistFile.save(this, fileName);
            // A failed save falls out of the try to the ERROR_SAVING lines below.
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);
            return;
         } catch (IOException ioException) {
            ioException.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, (String)null);
   }

   /**
    * Updates the field used by this instance and the stored copy read by getStatus; callers rely
    * on both changing together.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.putStatus("STATUS", newStatus);
   }

   private void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra(EXTRA_FILENAME, fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * commit writes synchronously, so once setStatus returns, getStatus in another component sees
    * the new value.
    */
   private void putStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }

   }

   /**
    * The extras carry the status name, so receivers can tell a stale, missing, cancelled or failed
    * result apart; file name and playlist id are added only when not null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra(EXTRA_STATUS, this.status.name());
      if(fileName != null) {
         intent.putExtra(EXTRA_FILENAME, fileName);
      }

      if(playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as busy for both loading and saving, since an expand may end with a save.
    */
   static boolean isBusyLoading(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isBusySaving(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Must be set here because every broadcast method uses it and onCreate runs before any
      // intent is handled.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A file is not marked cancelled while the status is SAVING; otherwise a load or save still
      // in progress is.
      if(this.status != PlaylistStatus.SAVING) {
         Playlist.PlaylistFile file = this.playlistFile;
         if(file != null && (file.isLoading() || file.isSaving())) {
            file.state = Playlist.PlaylistFile.SaveState.CANCELLED;
         }
      }

      Playlist.PlaylistExpander expander = this.playlistExpander;
      if(expander != null && (expander.isQueued() || expander.isRunning())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785857_9517f7a7c2.PlaylistManager.action.LOAD".equals(action)) {
            // Stored before the extras are checked, so a missing file name still moves the status
            // from LOADING to ERROR_LOADING below.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is absent; newLoadIntent sends 0, which disables
            // the age check.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation wins over any result, including a cancel requested before this
               // intent was handled.
               if(this.cancelRequested || this.playlistFile != null && this.playlistFile.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, (String)null);
                  return;
               }

               if(loaded != null) {
                  Playlist playlist = loaded;
                  if(playlist != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     loadedIntent.addCategory("android.intent.category.DEFAULT");
                     // The static playlist is replaced before the broadcast so receivers that call
                     // getCurrentPlaylist get this one.
                     currentPlaylist = playlist;
                     loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                     loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     this.broadcastManager.sendBroadcast(loadedIntent);
                  }

                  return;
               }

               // Reached when loadPlaylist returned null without a cancel; the status it set
               // (STALE, NOT_FOUND or ERROR_LOADING) goes out in the extras.
               Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               notLoadedIntent.addCategory("android.intent.category.DEFAULT");
               notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
               notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
               this.broadcastManager.sendBroadcast(notLoadedIntent);
               return;
            }

            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, (String)null);
            return;
         }

         if("com.dorvarel.sholawat_nabi_lengkap.offline.Audioplayer_1596785857_9517f7a7c2.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist current = currentPlaylist;
            if(current != null) {
               // Captured here so both error broadcasts below carry the id of the playlist that
               // was being expanded.
               String playlistId = current.id;
               // A missing extra gives 0; getStringArray throws Resources.NotFoundException, not
               // caught here, for an id that names no array.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String fileName = intent.getStringExtra(EXTRA_FILENAME);
               boolean saveAfterExpanding = false;
               // A null file name still reads the save flag, and savePlaylist then ends in
               // ERROR_SAVING.
               if(!"".equals(fileName)) {
                  saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               }

               Playlist expanded;
               // A cancel that came before this intent stops the expand before any resources are
               // read, and is reported once.
               if(this.cancelRequested) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError((String)null, current.id);
                  expanded = null;
                  return;
               } else if(current != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     this.playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
                     if(this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = this.playlistExpander;
                        expander.artist = current.artist;
                        expander.coverArt = current.coverArt;
                        expander.album = current.album;
                        expander.genre = current.genre;
                        // The expander copies artist, cover art, album and genre from the current
                        // playlist, so the expanded playlist keeps them.
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // The expander may have been cancelled from the main thread while it built; that
               // case falls through to CANCELLED_EXPANDING.
               if(this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                  if(expanded != null) {
                     // The order is status, AudioService, static playlist, then broadcast, so the
                     // new playlist is current before receivers hear of it.
                     this.setStatus(PlaylistStatus.EXPANDED);
                     AudioService.onPlaylistExpanded(expanded);
                     if(expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                     }

                     if(saveAfterExpanding) {
                        // The save runs in the same intent, so the status moves on from EXPANDED
                        // to SAVING and then SAVED or ERROR_SAVING.
                        this.savePlaylist(expanded, fileName);
                     }
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError((String)null, playlistId);
                  }

                  return;
               }

               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError((String)null, playlistId);
               return;
            }

            // No current playlist exists, so the error broadcast carries neither file name nor
            // playlist id.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError((String)null, (String)null);
            return;
         }

         if(ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // A null current playlist makes savePlaylist report ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
         }

         // Cancellation is handled in onStartCommand
         ACTION_CANCEL.equals(action);
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread for every start, so a cancel reaches work the worker thread is
      // still doing.
      if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         this.cancelRequested = true;
         if(this.playlistFile != null) {
            this.playlistFile.state = Playlist.PlaylistFile.SaveState.CANCELLED;
         }

         Playlist.PlaylistExpander expander = this.playlistExpander;
         if(expander != null) {
            expander.cancel();
         }

         // The cancel intent is still passed to super and queued; onHandleIntent then does nothing
         // with it.
         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
