/*
 * Drives the player screens under Robolectric as a user would, by starting them, tapping tracks
 * and choosing option and long-press menu items. It checks the playlist each screen builds, what
 * the audio service plays, the track info dialogs and the offline copies. AppHost starts
 * activities and services and serves tracks from a local server; after each action the test runs
 * the services the screen started, so their effects show. Long presses are simulated by calling
 * onContextItemSelected with a menu item that reports a list position.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().serve();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * A menu item whose menu info gives the list position as both position and id, with no view,
     * which is what onContextItemSelected reads to find the track.
     */
    static MenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /**
     * The screen's track URLs in list order.
     */
    List<String> urls(Audioplayer_Main screen) {
        List<String> urls = new ArrayList<>();
        for (AudioItem item : screen.items) urls.add(item.url);
        return urls;
    }

    void assertPlaying(String source) {
        // The player is read through reflection from the audio service's private field, so that
        // field must keep the name "player".
        MediaPlayer player = ReflectionHelpers.getField(host.services.get(AudioService.class).get(), "player");
        // Both sides go through DataSource.toDataSource, so a URL or a file path compares the same
        // way the shadow recorded it.
        assertEquals(DataSource.toDataSource(source), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void theLauncherExpandsItsPlaylistOnceThenLoadsIt() {
        // The first start expands the bundled playlist into 3 tracks and saves it as
        // Audioplayer_Main.playlist.
        Audioplayer_Main first = host.start(Audioplayer_Main.class).get();
        assertEquals(3, first.items.size());
        assertEquals("Track 2", first.items.get(1).title);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_Main_PlaylistManager.getStatus(host.app));
        assertTrue(host.app.getFileStreamPath("Audioplayer_Main.playlist").isFile());

        // A second start reads that file instead, so its status is FRESH and the tracks come in
        // the same order.
        Audioplayer_Main next = host.start(Audioplayer_Main.class).get();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_Main_PlaylistManager.getStatus(host.app));
        assertEquals(urls(first), urls(next));
    }

    @Test
    public void eachScreenOpensFromTheMenuWithItsOwnPlaylist() {
        Audioplayer_Main main = host.start(Audioplayer_Main.class).get();
        // Index 0 is the launcher itself, so menu ids start at 1, and each id opens the entry of
        // SCREENS at that index.
        for (int i = 1; i < Audioplayer_Main.SCREENS.length; i++) {
            main.onOptionsItemSelected(new RoboMenuItem(i));
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Audioplayer_Main.SCREENS[i].getName(), intent.getComponent().getClassName());
            // The started intent is built into an activity by hand, since Robolectric only records
            // it.
            Audioplayer_Main screen = (Audioplayer_Main) Robolectric.buildActivity(
                    Audioplayer_Main.SCREENS[i].asSubclass(Activity.class), intent).setup().get();
            host.runServices();
            assertEquals(host.app.getString(Audioplayer_Main.SCREEN_TITLES[i]), screen.getTitle().toString());
            // Each screen's tracks match its own string array, in order.
            assertArrayEquals(host.app.getResources().getStringArray(AppHost.TRACK_ARRAYS[i]), urls(screen).toArray());
            assertTrue(host.app.getFileStreamPath(screen.getClass().getSimpleName() + ".playlist").isFile());
        }
        // Opening the other screens leaves the launcher's list unchanged.
        assertEquals(3, main.items.size());
    }

    @Test
    public void aTappedTrackPlaysAndTheNextFollows() {
        // On the first start (an expanded playlist) and on the next (a loaded one)
        for (int start = 0; start < 2; start++) {
            Audioplayer_Main screen = host.start(Audioplayer_Main.class).get();
            // Tapping row 0 starts the audio service with track 0.
            shadowOf((ListView) screen.findViewById(R.id.track_list)).performItemClick(0);
            host.runServices();
            assertPlaying(screen.items.get(0).url);

            // After 1500 ms of main looper time the first track has ended and the next must be
            // playing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertPlaying(screen.items.get(1).url);
        }
    }

    /** The text that dialog 2 shows, once it shows */
    String infoDialog() {
        // ProgressDialog extends AlertDialog, so it is excluded in order to wait past the loading
        // dialog for the result.
        AppHost.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dismissed before it is read, so the next call waits for a new dialog to show.
        dialog.dismiss();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void eachScreenShowsTrackInfoThroughItsOwnCallbacks() {
        // What each screen's fallback shows of track 1: title and location
        String[] fallbacks = {"Track 1\n%s", "Track 1", "Track 1\n%s", "%s", "Track 1\n%s"};
        for (int i = 0; i < Audioplayer_Main.SCREENS.length; i++) {
            Audioplayer_Main screen = (Audioplayer_Main) host.start(Audioplayer_Main.SCREENS[i].asSubclass(Activity.class)).get();
            ShadowDialog.reset();
            AudioItem track = screen.items.get(0);
            // Tags are registered for the file track_info in the screen's cache directory, the
            // path the info lookup is expected to read.
            String info = new File(screen.getCacheDir(), "track_info").getPath();
            ShadowMediaMetadataRetriever.addMetadata(info, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
            ShadowMediaMetadataRetriever.addMetadata(info, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
            ShadowMediaMetadataRetriever.addMetadata(info, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged album");
            screen.onContextItemSelected(contextItem(Audioplayer_Main.MENU_TRACK_INFO, 0));
            // A progress dialog shows while the tags are read.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            String tagged = infoDialog();
            assertTrue(tagged, tagged.contains("Tagged artist\nTagged album"));
            // Two screens also start the track
            if (i == 2 || i == 3) {
                Intent play = shadowOf(host.app).getNextStartedService();
                assertEquals(track.url, play.getStringExtra(AudioService.EXTRA_URL));
            }

            // With no tags registered, each screen falls back to its own text, e.g. "Track 1\n%s"
            // with the URL filled in.
            ShadowMediaMetadataRetriever.reset();
            screen.onContextItemSelected(contextItem(Audioplayer_Main.MENU_TRACK_INFO, 0));
            String plain = infoDialog();
            // The class name is the failure message, naming the screen that differs.
            assertEquals(screen.getClass().getSimpleName(), String.format(fallbacks[i], track.url), plain);

            // A fourth row, at index 3 after the three tracks, points at a URL the server does not
            // serve, so the lookup fails with a toast.
            screen.items.add(new AudioItem("Gone", "http://localhost:18080/missing.mp3", "", "audio"));
            ShadowToast.reset();
            screen.onContextItemSelected(contextItem(Audioplayer_Main.MENU_TRACK_INFO, 3));
            AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // Runs any service the screen started before the next screen opens.
            host.runServices();
        }
    }

    @Test
    public void downloadsCancelsAndDeletesOfflineCopiesFromTheLongPressMenu() {
        Audioplayer_Main screen = host.start(Audioplayer_Main.class).get();
        AudioItem first = screen.items.get(0);
        screen.onContextItemSelected(contextItem(Audioplayer_Main.MENU_DOWNLOAD, 0));
        host.runServices();
        // A non-empty path means the item now points at its downloaded copy, and its label gains
        // [offline].
        assertTrue(first.path.length() > 0);
        assertTrue(screen.adapter.getItem(0).toString().contains("[offline]"));

        // The offline copy is what plays
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf((ListView) screen.findViewById(R.id.track_list)).performItemClick(0);
        host.runServices();
        assertPlaying(first.path);

        screen.onContextItemSelected(contextItem(Audioplayer_Main.MENU_DELETE, 0));
        host.runServices();
        // The path clears once the delete finishes, and then the label loses [offline].
        AppHost.waitFor(() -> first.path.isEmpty());
        assertFalse(screen.adapter.getItem(0).toString().contains("[offline]"));

        String second = screen.items.get(1).url;
        // Holds the second download open so that it can be cancelled midway.
        host.gate = new CountDownLatch(1);
        screen.onContextItemSelected(contextItem(Audioplayer_Main.MENU_DOWNLOAD, 1));
        host.run(shadowOf(host.app).getNextStartedService(), false);
        // Cancelling before the DOWNLOADING state would not exercise a running download.
        AppHost.waitFor(() -> screen.cacheService.getItem(second).state == CacheItem.State.DOWNLOADING);
        screen.onContextItemSelected(contextItem(Audioplayer_Main.MENU_CANCEL_DOWNLOAD, 1));
        host.run(shadowOf(host.app).getNextStartedService(), false);
        AppHost.idle();
        assertEquals(CacheItem.State.CANCELLED, screen.cacheService.getItem(second).state);
        // Once the held download is released, it must leave no offline copy.
        host.gate.countDown();
        host.runServices();
        assertFalse(screen.cacheService.isCached(second));
    }
}
