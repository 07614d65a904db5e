/*
 * Robolectric tests that drive six playlist manager services through intents and check the
 * broadcasts they send, the status they report and the static current playlist they hold. Each
 * service is wrapped in a Manager record, so one loop can run the same expand, save, load and
 * cancel steps against all of them. The record holds the service class, its action prefix, its
 * extras key prefix and its static readers. listen must run before any intent is sent, because it
 * replaces the broadcasts list that later assertions read. Tests clear that list between steps. A
 * fresh AppHost is built before each test and stopped after it.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** One of the six managers: its service, names and static readers */
    static class Manager {
        final Class<? extends Service> type;
        /**
         * The text put before "action." in intent actions and before "broadcast." in the broadcast
         * names the test listens for.
         */
        final String prefix;
        /**
         * The prefix for extras keys, which differs between managers. For "com.dorvarel" the file
         * name key becomes
         * "com.dorvarel.sholawat_nabi_lengkap.offline.PlaylistManager.extra.FILENAME".
         */
        final String extras;
        /**
         * The static getter and setter of the manager's current playlist, and its status reader,
         * which takes the app as its context.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends Service> type, String prefix, String extrasPackage, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type;
            this.prefix = prefix;
            this.extras = extrasPackage + ".sholawat_nabi_lengkap.offline.PlaylistManager.extra.";
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
        }

        Intent intent(AppHost host, String action) {
            // An explicit intent aimed at this manager's service class, with no data URI. For the
            // verb "LOAD" the action is the prefix followed by "action.LOAD".
            return new Intent(prefix + "action." + action, null, host.app, type);
        }
    }

    /**
     * MAIN is also used alone by the tests that call its own static helpers, such as
     * isLoadingOrExpanding.
     */
    static final Manager MAIN = new Manager(Audioplayer_Main_PlaylistManager.class,
            Audioplayer_Main_PlaylistManager.getActionPrefix(), "com.sampledev",
            Audioplayer_Main_PlaylistManager::getCurrentPlaylist, Audioplayer_Main_PlaylistManager::setCurrentPlaylist,
            Audioplayer_Main_PlaylistManager::getStatus);
    /**
     * The other five managers expose their prefix, current playlist and status under different
     * method names (getPrefix, getKeyPrefix, getLoadedPlaylist, readStatus). This array maps them
     * all onto the same three functions.
     */
    static final Manager[] ALL = {MAIN,
            new Manager(Audioplayer_1596785525_9b24849314_PlaylistManager.class,
                    Audioplayer_1596785525_9b24849314_PlaylistManager.getPrefix(), "com.dorvarel",
                    Audioplayer_1596785525_9b24849314_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1596785525_9b24849314_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1596785525_9b24849314_PlaylistManager::readStatus),
            new Manager(Audioplayer_1596785525_ee262dadd6_PlaylistManager.class,
                    Audioplayer_1596785525_ee262dadd6_PlaylistManager.getActionPrefix(), "com.dorvarel",
                    Audioplayer_1596785525_ee262dadd6_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1596785525_ee262dadd6_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1596785525_ee262dadd6_PlaylistManager::readStatus),
            new Manager(Audioplayer_1596785836_a393427009_PlaylistManager.class,
                    Audioplayer_1596785836_a393427009_PlaylistManager.getKeyPrefix(), "com.dorvarel",
                    Audioplayer_1596785836_a393427009_PlaylistManager::getLoadedPlaylist,
                    Audioplayer_1596785836_a393427009_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1596785836_a393427009_PlaylistManager::readStatus),
            new Manager(Audioplayer_1596785857_9517f7a7c2_PlaylistManager.class,
                    Audioplayer_1596785857_9517f7a7c2_PlaylistManager.getNamePrefix(), "com.dorvarel",
                    Audioplayer_1596785857_9517f7a7c2_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1596785857_9517f7a7c2_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1596785857_9517f7a7c2_PlaylistManager::getStatus),
            new Manager(Audioplayer_1596785880_ff5504c56b_PlaylistManager.class,
                    Audioplayer_1596785880_ff5504c56b_PlaylistManager.getActionPrefix(), "com.example",
                    Audioplayer_1596785880_ff5504c56b_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1596785880_ff5504c56b_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1596785880_ff5504c56b_PlaylistManager::readStatus)};

    AppHost host;
    /**
     * Replaced on each listen call, so assertions see only what was caught since the last listen
     * or clear.
     */
    List<Intent> broadcasts;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    void listen(Manager manager) {
        broadcasts = host.listen(manager.prefix + "broadcast.PLAYLIST_LOADED", manager.prefix + "broadcast.PLAYLIST_NOT_LOADED",
                manager.prefix + "broadcast.PLAYLIST_EXPANDED", manager.prefix + "broadcast.PLAYLIST_SAVED",
                manager.prefix + "broadcast.ERROR");
    }

    Intent expand(Manager manager, String fileName) {
        // The four resource arrays give the tracks to expand into the current playlist. Because
        // SAVE_AFTER_EXPANDING is true, a successful expand is expected to broadcast both
        // PLAYLIST_EXPANDED and PLAYLIST_SAVED.
        return manager.intent(host, "EXPAND")
                .putExtra(manager.extras + "FILES_RES_ID", R.array.audioplayer_main_files)
                .putExtra(manager.extras + "TITLES_RES_ID", R.array.audioplayer_main_titles)
                .putExtra(manager.extras + "DESCRIPTIONS_RES_ID", R.array.audioplayer_main_descriptions)
                .putExtra(manager.extras + "TRACK_TYPES_RES_ID", R.array.audioplayer_main_track_types)
                .putExtra(manager.extras + "FILENAME", fileName)
                .putExtra(manager.extras + "SAVE_AFTER_EXPANDING", true);
    }

    Intent load(Manager manager, String fileName, long maxAge) {
        // The loadAStale cases below show how maxAge is used: with 0, a file stamped 1 still loads
        // as FRESH, while with 60000 the same file is STALE.
        return manager.intent(host, "LOAD").putExtra(manager.extras + "FILENAME", fileName)
                .putExtra(manager.extras + "MAX_AGE_MILLISECS", maxAge);
    }

    static Playlist base(String id) {
        // A playlist with the given id and the title "Base". Artist and genre are set so the tests
        // can see whether those details survive an expand and a reload.
        Playlist playlist = new Playlist.PlaylistExpander(id, "Base").build();
        playlist.artist = "Artist";
        playlist.genre = "Genre";
        return playlist;
    }

    void write(String fileName, String text) throws Exception {
        // Mode 0 is MODE_PRIVATE, so an existing file is overwritten. The file lands where load
        // looks up plain file names.
        try (OutputStream out = host.app.openFileOutput(fileName, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsItsPlaylist() {
        for (Manager manager : ALL) {
            listen(manager);
            // Expand needs a current playlist to build on. Without one it fails, as
            // anExpandWithoutAPlaylistFails shows.
            manager.setCurrent.accept(base("list"));
            host.run(expand(manager, "list.playlist"), true);
            host.runServices();
            assertEquals(manager.prefix, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), AppHost.actions(broadcasts));
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(host.app));
            // The player follows the expanded playlist
            assertSame(manager.prefix, manager.current.get(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

            // Clearing the current playlist makes sure the values checked next can only have come
            // from the saved file.
            manager.setCurrent.accept(null);
            // Cleared so only the load's broadcasts are compared.
            broadcasts.clear();
            // The file was just written, so it is well within 60000 ms and should load as FRESH.
            host.run(load(manager, "list.playlist", 60000), true);
            host.runServices();
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), AppHost.actions(broadcasts));
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(host.app));
            Playlist loaded = manager.current.get();
            assertEquals("list", loaded.id);
            assertEquals("Base", loaded.title);
            // 9b24849314 carries the base playlist's tracks over, not its details
            boolean details = manager.type != Audioplayer_1596785525_9b24849314_PlaylistManager.class;
            assertEquals(manager.prefix, details ? "Artist" : null, loaded.artist);
            assertEquals(details ? "Genre" : null, loaded.genre);
            assertArrayEquals(host.app.getResources().getStringArray(R.array.audioplayer_main_files), loaded.files);
            assertArrayEquals(host.app.getResources().getStringArray(R.array.audioplayer_main_titles), loaded.titles);
            assertEquals("audio", loaded.trackTypes[2]);
            // Every manager reuses "list.playlist", so the file is removed before the next manager
            // runs.
            host.app.deleteFile("list.playlist");
        }
    }

    @Test
    public void aCancelBeforeAnExpandEndsItOnceAsCancelled() {
        for (Manager manager : ALL) {
            listen(manager);
            Playlist base = base("list");
            manager.setCurrent.accept(base);
            // The cancel is sent first, so the expand that follows must end as cancelled. It
            // should send exactly one ERROR broadcast, and the current playlist must stay the same
            // base object.
            host.run(manager.intent(host, "CANCEL"), false);
            host.run(expand(manager, "list.playlist"), true);
            assertEquals(manager.prefix, Arrays.asList("ERROR"), AppHost.actions(broadcasts));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(host.app));
            assertSame(base, manager.current.get());
        }
    }

    @Test
    public void mainManagerSavesTheCurrentPlaylist() {
        listen(MAIN);
        MAIN.setCurrent.accept(base("saved"));
        // SAVE writes the current playlist under the FILENAME extra.
        host.run(MAIN.intent(host, "SAVE").putExtra(MAIN.extras + "FILENAME", "saved.playlist"), true);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), AppHost.actions(broadcasts));
        assertTrue(host.app.getFileStreamPath("saved.playlist").isFile());

        // Without a file name nothing is saved
        host.run(MAIN.intent(host, "SAVE"), true);
        // Index 1, because the list was not cleared and still holds the first PLAYLIST_SAVED. The
        // ERROR broadcast carries the status name in its STATUS extra.
        assertEquals("ERROR", AppHost.actions(broadcasts).get(1));
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), broadcasts.get(1).getStringExtra(MAIN.extras + "STATUS"));
    }

    @Test
    public void aCancelStopsARunningLoad() throws Exception {
        listen(MAIN);
        File fifo = host.app.getFileStreamPath("slow.playlist");
        // The files directory may not exist yet, and mkfifo does not create parents.
        fifo.getParentFile().mkdirs();
        // A named pipe blocks its reader until some writer opens it, so the load stays in LOADING
        // until the test writes. This needs a mkfifo command on the machine running the tests,
        // which must exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        ServiceController<? extends Service> manager = host.run(load(MAIN, "slow.playlist", 0), false);
        // Polls until the service has reached the blocking read.
        AppHost.waitFor(() -> Audioplayer_Main_PlaylistManager.getStatus(host.app) == PlaylistStatus.LOADING);
        // LOADING counts as loading-or-expanding but not as saving-or-expanding.
        assertTrue(Audioplayer_Main_PlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(Audioplayer_Main_PlaylistManager.isSavingOrExpanding(host.app));

        // The cancel must arrive before the pipe gets data. Once unblocked, the read gets a valid
        // playlist, yet the test expects ERROR with CANCELLED_LOADING rather than PLAYLIST_LOADED.
        host.run(MAIN.intent(host, "CANCEL"), false);
        try (OutputStream out = new FileOutputStream(fifo)) {
            out.write("id=slow\ncount=0\ntimestamp=1\n".getBytes(StandardCharsets.UTF_8));
        }
        host.finish(manager);
        AppHost.idle();
        assertEquals(Arrays.asList("ERROR"), AppHost.actions(broadcasts));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, MAIN.status.apply(host.app));
    }

    @Test
    public void aLoadTellsStaleMissingAndUnreadableFilesApart() throws Exception {
        listen(MAIN);
        // One day ahead, since 86400000 ms is 24 hours.
        long tomorrow = System.currentTimeMillis() + 86400000L;
        write("old.playlist", "id=old\ncount=0\ntimestamp=1\n");
        write("future.playlist", "id=future\ncount=0\ntimestamp=" + tomorrow + "\n");
        // "many" is not a number, so this file cannot be read.
        write("bad.playlist", "id=bad\ncount=many\n");
        // Each row gives the file, the max age in ms, the one broadcast expected and the expected
        // status name. old.playlist is FRESH with no limit but STALE at 60000. future.playlist is
        // STALE even though it is newer. A missing file gives NOT_FOUND. An unreadable one gives
        // ERROR_LOADING.
        String[][] cases = {{"old.playlist", "0", "PLAYLIST_LOADED", "FRESH"},
                {"old.playlist", "60000", "PLAYLIST_NOT_LOADED", "STALE"},
                {"future.playlist", "60000", "PLAYLIST_NOT_LOADED", "STALE"},
                {"none.playlist", "0", "PLAYLIST_NOT_LOADED", "NOT_FOUND"},
                {"bad.playlist", "0", "PLAYLIST_NOT_LOADED", "ERROR_LOADING"}};
        for (String[] c : cases) {
            broadcasts.clear();
            host.run(load(MAIN, c[0], Long.parseLong(c[1])), true);
            assertEquals(c[0], Arrays.asList(c[2]), AppHost.actions(broadcasts));
            // The file name is used as the failure message, so a failing row can be identified.
            assertEquals(c[0], c[3], MAIN.status.apply(host.app).name());
        }
    }

    @Test
    public void anExpandWithoutAPlaylistFails() {
        listen(MAIN);
        MAIN.setCurrent.accept(null);
        // With no current playlist the expand should fail with ERROR_EXPANDING. It should leave no
        // expanding state and no current playlist, and write no file even though saving after
        // expanding was asked for.
        host.run(expand(MAIN, "list.playlist"), true);
        assertEquals(Arrays.asList("ERROR"), AppHost.actions(broadcasts));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, MAIN.status.apply(host.app));
        assertFalse(Audioplayer_Main_PlaylistManager.isExpanding(host.app));
        assertNull(MAIN.current.get());
        assertFalse(host.app.getFileStreamPath("list.playlist").exists());
    }
}
