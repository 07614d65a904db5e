package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * A playlist: its details, and its tracks as four arrays of the same length (the file or url of
 * each track, its title, its description and its type).
 */
public class Playlist {
    /**
     * The four track arrays must be kept the same length: save() takes the count from files and
     * indexes the other three by it.
     */
    public String id;
    public String title;
    public String artist;
    public String coverArt;
    public String album;
    public String genre;
    /**
     * Empty rather than null, so a new playlist saves with a count of 0.
     */
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    /**
     * A playlist saved in, or loaded from, a file in the app's files folder. The file is a
     * properties file: the details, the save time, the track count and each track's four values.
     */
    public static class PlaylistFile {
        /**
         * A failed load goes back to IDLE, but a failed save ends at FAILED.
         */
        public enum SaveState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load or a save */
        public volatile SaveState state = SaveState.IDLE;
        /** When the playlist was saved, in milliseconds since the epoch */
        public long timestamp;
        private Playlist playlist;

        /**
         * For load(): getPlaylist returns null until a load gets past the cancel check.
         */
        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String name) throws IOException {
            // The file is read in full before the first cancel check.
            state = SaveState.LOADING;
            Properties properties = new Properties();
            try (InputStream in = context.openFileInput(name)) {
                properties.load(in);
                // A cancel here keeps the previous playlist and leaves the state at CANCELLED.
                if (state == SaveState.CANCELLED) return;
                Playlist loaded = new Playlist();
                loaded.id = properties.getProperty("id");
                loaded.title = properties.getProperty("title");
                loaded.artist = properties.getProperty("artist");
                loaded.coverArt = properties.getProperty("coverArt");
                loaded.album = properties.getProperty("album");
                loaded.genre = properties.getProperty("genre");
                // A missing count means no tracks. A count that is not a number throws
                // NumberFormatException, which is rethrown below as an IOException.
                int count = Integer.parseInt(properties.getProperty("count", "0"));
                loaded.files = new String[count];
                loaded.titles = new String[count];
                loaded.descriptions = new String[count];
                loaded.trackTypes = new String[count];
                for (int i = 0; i < count && state != SaveState.CANCELLED; i++) {
                    // Keys are numbered from 0, e.g. the third track's file is under "file.2"; a
                    // missing key gives a null entry.
                    loaded.files[i] = properties.getProperty("file." + i);
                    loaded.titles[i] = properties.getProperty("title." + i);
                    loaded.descriptions[i] = properties.getProperty("description." + i);
                    loaded.trackTypes[i] = properties.getProperty("trackType." + i);
                }
                // A file without a save time reads as 0.
                timestamp = Long.parseLong(properties.getProperty("timestamp", "0"));
                // The playlist is replaced only once every value has been read, so a failed load
                // keeps the one held before.
                playlist = loaded;
            } catch (IOException | IllegalArgumentException e) {
                // The exception reports the failure; the file is no longer being read
                if (state != SaveState.CANCELLED) state = SaveState.IDLE;
                // Passed on unchanged, so a missing file still reaches the caller as
                // FileNotFoundException.
                if (e instanceof IOException) throw (IOException) e;
                // Properties.load reports a malformed escape as IllegalArgumentException; callers
                // see only IOException.
                throw new IOException("Unreadable playlist " + name, e);
            }
            if (state != SaveState.CANCELLED) state = SaveState.DONE;
        }

        public void save(Context context, String name) throws IOException {
            state = SaveState.SAVING;
            Properties properties = new Properties();
            // Null values are left out, since Properties rejects null; they load back as null.
            put(properties, "id", playlist.id);
            put(properties, "title", playlist.title);
            put(properties, "artist", playlist.artist);
            put(properties, "coverArt", playlist.coverArt);
            put(properties, "album", playlist.album);
            put(properties, "genre", playlist.genre);
            // titles, descriptions and trackTypes must be at least this long, or the loop throws
            // ArrayIndexOutOfBoundsException.
            properties.setProperty("count", Integer.toString(playlist.files.length));
            for (int i = 0; i < playlist.files.length; i++) {
                put(properties, "file." + i, playlist.files[i]);
                put(properties, "title." + i, playlist.titles[i]);
                put(properties, "description." + i, playlist.descriptions[i]);
                put(properties, "trackType." + i, playlist.trackTypes[i]);
            }
            // The time is taken even if the save is then cancelled.
            timestamp = System.currentTimeMillis();
            properties.setProperty("timestamp", Long.toString(timestamp));
            // Cancelling is checked only here: once the file is open, the save runs to the end.
            if (state == SaveState.CANCELLED) return;
            // MODE_PRIVATE replaces any file of the same name.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                properties.store(out, null);
            } catch (IOException e) {
                state = SaveState.FAILED;
                throw e;
            }
            state = SaveState.DONE;
        }

        private static void put(Properties properties, String key, String value) {
            if (value != null) properties.setProperty(key, value);
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isLoading() {
            return state == SaveState.LOADING;
        }

        public boolean isSaving() {
            return state == SaveState.SAVING;
        }

        public boolean isCancelled() {
            return state == SaveState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == SaveState.FAILED;
        }
    }

    /**
     * Builds a playlist from another's details and tracks added to it.
     */
    public static class PlaylistExpander {
        public String artist;
        public String coverArt;
        public String album;
        public String genre;
        public String[] files = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];
        /**
         * Fixed at construction; the other details are set through the public fields before
         * build().
         */
        private final String id;
        private final String title;
        private volatile boolean queued;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks after those the expander already has; they are taken up by build().
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Pass four arrays of the same length, none null. A null array already held counts as
            // empty.
            this.files = append(this.files, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, trackTypes);
            // Stays true until the next build().
            queued = true;
            return this;
        }

        private static String[] append(String[] first, String[] second) {
            if (first == null) first = new String[0];
            // e.g. 2 held and 3 added give 5, with the new ones at indexes 2 to 4.
            String[] all = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, all, first.length, second.length);
            return all;
        }

        /**
         * @return the playlist, or null when cancelled
         */
        public Playlist build() {
            // Cleared first, so tracks added while building stay queued for the next build.
            queued = false;
            running = true;
            Playlist playlist = null;
            if (!cancelled) {
                playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.artist = artist;
                playlist.coverArt = coverArt;
                playlist.album = album;
                playlist.genre = genre;
                // The arrays are shared, not copied. addTracks always makes new arrays, so it
                // never changes a playlist that was already built.
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
            }
            running = false;
            // Checked again, so a cancel that arrives while building still returns null.
            return cancelled ? null : playlist;
        }

        /**
         * There is no way to undo a cancel; every later build() returns null.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isQueued() {
            return queued;
        }
    }
}
