/*
 * Exercises the offline audio cache service end to end under Robolectric. Each test asks the
 * service to download, cancel, delete, save, load, switch or merge caches, lets the host run the
 * services that were started, then checks the broadcasts, item states, files on disk and the
 * tab-separated index file. The AppHost built in setUp serves tracks from a local HTTP server on
 * port 18080 and records cache and downloader broadcasts into two lists. Every test begins with
 * "a.cache" selected and the cache list empty. Tests that fetch from /slow/ set host.gate and
 * count it down only after acting while the download is still open.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes of the intent extras and of the cache service's and downloader's actions and
     * broadcasts: an action is the prefix plus "action.", a broadcast the prefix plus
     * "broadcast.", as cacheIntent and setUp build them.
     */
    static final String EXTRA = "com.example.sholawat_nabi_lengkap.offline.extra.";
    static final String CACHE = "com.example.sholawat_nabi_lengkap.offline.AudioCache.";
    static final String DOWNLOADER = "com.example.sholawat_nabi_lengkap.offline.FileDownloader.";
    /**
     * A track the local server serves; its downloaded body is expected to read "ID3 audio of "
     * followed by its path after the host.
     */
    static final String SONG = "http://localhost:18080/a/song.mp3";

    /**
     * Built fresh for each test; the two lists hold broadcasts in arrival order since they were
     * last cleared.
     */
    AppHost host;
    AudioCacheService service;
    List<Intent> cacheBroadcasts;
    List<Intent> downloaderBroadcasts;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().serve();
        service = host.cache.get();
        List<String> actions = new ArrayList<>();
        for (String name : new String[]{"DOWNLOADING", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            actions.add(CACHE + "broadcast." + name);
        }
        cacheBroadcasts = host.listen(actions.toArray(new String[0]));
        downloaderBroadcasts = host.listen(DOWNLOADER + "broadcast.DOWNLOADING", DOWNLOADER + "broadcast.PROGRESS",
                DOWNLOADER + "broadcast.DOWNLOADED", DOWNLOADER + "broadcast.CANCELLED", DOWNLOADER + "broadcast.ERROR");
        // Selecting a cache starts a load, and runServices runs it; clearing afterwards drops that
        // load's broadcasts, so each test asserts only its own.
        service.selectCache("a.cache");
        host.runServices();
        cacheBroadcasts.clear();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Builds an explicit intent to the cache service, e.g. "DELETE" becomes CACHE +
     * "action.DELETE".
     */
    Intent cacheIntent(String action) {
        return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
    }

    /**
     * Reads a cache's index file from app-private storage as UTF-8 text, so tests can look for a
     * URL, path and flag joined by tabs.
     */
    String index(String cacheName) throws Exception {
        return new String(Files.readAllBytes(host.app.getFileStreamPath(cacheName).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsATrackForOfflineUse() throws Exception {
        // A one-slot array lets the anonymous receiver store what it reads; each PROGRESS
        // broadcast overwrites it, so it ends holding the notification as of the last progress
        // step.
        final Notification[] progress = new Notification[1];
        IntentFilter filter = new IntentFilter(DOWNLOADER + "broadcast.PROGRESS");
        // An IntentFilter matches an intent only if it lists every category the intent carries, so
        // adding the default category lets PROGRESS broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress[0] = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }, filter);
        // download returns true when it queues work; runServices then runs the downloader it
        // started.
        assertTrue(service.download(SONG));
        host.runServices();

        // The downloader reports start, one progress step for this small file, then completion.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), AppHost.actions(downloaderBroadcasts));
        assertTrue(service.isCached(SONG));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(SONG).state);
        File file = new File(service.getPath(SONG));
        assertEquals("ID3 audio of /a/song.mp3", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(file.getPath(), service.getItemFile(SONG));
        // The last progress notification carries the whole byte count, so progress is counted in
        // bytes: a body of n bytes ends at n.
        assertEquals(file.length(), progress[0].extras.getInt(Notification.EXTRA_PROGRESS));
        // The last download ended: the index was saved and the service left the foreground
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), AppHost.actions(cacheBroadcasts));
        // The index line holds the URL, the local path and 1 for cached, separated by tabs.
        assertTrue(index("a.cache").contains(SONG + "\t" + file.getPath() + "\t1"));
        assertTrue(shadowOf(service).isForegroundStopped());

        cacheBroadcasts.clear();
        // Asking again for a cached track answers at once with ALREADY_IN_CACHE and starts no
        // downloader.
        host.run(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", SONG), true);
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), AppHost.actions(cacheBroadcasts));
        assertNull(shadowOf(host.app).getNextStartedService());
        // A request that queues nothing leaves the service out of the foreground
        assertFalse(service.download(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesAnHtmlPageAndAFailedDownload() {
        // The HTML page is refused for its content type and the missing file fails at the server;
        // each must leave an ERROR item and no file on disk.
        for (String url : new String[]{"http://localhost:18080/a/page.html", "http://localhost:18080/a/missing.mp3"}) {
            service.download(url);
            host.runServices();
            assertEquals(CacheItem.State.ERROR, service.getItem(url).state);
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getPath(url)).exists());
        }
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), AppHost.actions(downloaderBroadcasts));
        // Each failure is followed by SAVED, so the index is written after an error too; get(1) is
        // the first ERROR.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "SAVED", "DOWNLOADING", "ERROR", "SAVED"), AppHost.actions(cacheBroadcasts));
        // The error names the track and carries the downloader's message
        assertEquals("http://localhost:18080/a/page.html", cacheBroadcasts.get(1).getStringExtra(EXTRA + "FILE"));
        assertTrue(cacheBroadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void cancelsADownload() {
        String slow = "http://localhost:18080/slow/song.mp3";
        host.gate = new CountDownLatch(1);
        service.download(slow);
        // The started downloader intent is taken and run by hand, so the test can act before the
        // download ends.
        Intent download = shadowOf(host.app).getNextStartedService();
        host.run(download, false);
        // Acting before DOWNLOADING arrives would race the start of the download.
        AppHost.waitFor(() -> AppHost.actions(downloaderBroadcasts).contains("DOWNLOADING"));

        // A cancel older than the download is ignored
        Intent stale = new Intent(DOWNLOADER + "action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", slow).putExtra(EXTRA + "TIMESTAMP", 1L);
        // Its timestamp of 1 is older than any download started during the test, so this cancel
        // must be ignored.
        host.run(stale, false);
        AppHost.idle();
        assertFalse(AppHost.actions(downloaderBroadcasts).contains("CANCELLED"));

        // cancelDownload starts a CANCEL intent for the downloader; running it marks the item
        // CANCELLED while the body is still held back.
        service.cancelDownload(slow);
        host.run(shadowOf(host.app).getNextStartedService(), false);
        AppHost.idle();
        assertEquals(CacheItem.State.CANCELLED, service.getItem(slow).state);
        // Releasing the latch lets the held download finish; the item must stay CANCELLED and
        // uncached, so a late end does not undo the cancel.
        host.gate.countDown();
        host.runServices();
        assertFalse(service.isCached(slow));
        assertEquals(CacheItem.State.CANCELLED, service.getItem(slow).state);
    }

    @Test
    public void aDownloadThatEndsAfterACacheSwitchStillLeavesTheForeground() {
        String missing = "http://localhost:18080/a/missing.mp3";
        // The download intent is taken while a.cache is current and run after the switch to
        // b.cache, so its failure reaches a service whose current cache is another; the service
        // must still leave the foreground, and b.cache gains no entry.
        service.download(missing);
        Intent download = shadowOf(host.app).getNextStartedService();
        service.selectCache("b.cache");
        host.run(download, true);
        host.runServices();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.containsItem(missing));

        // A cancel that reaches the downloader after a switch
        String slow = "http://localhost:18080/slow/song.mp3";
        // Cleared so the wait below sees this download's DOWNLOADING, not the one from the first
        // half.
        downloaderBroadcasts.clear();
        host.gate = new CountDownLatch(1);
        service.download(slow);
        host.run(shadowOf(host.app).getNextStartedService(), false);
        AppHost.waitFor(() -> AppHost.actions(downloaderBroadcasts).contains("DOWNLOADING"));
        service.cancelDownload(slow);
        // The cancel intent is taken, then the cache switches to c.cache before that intent runs.
        Intent cancel = shadowOf(host.app).getNextStartedService();
        service.selectCache("c.cache");
        host.run(cancel, false);
        host.gate.countDown();
        host.runServices();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesAnOfflineCopy() {
        service.download(SONG);
        host.runServices();
        File file = new File(service.getPath(SONG));
        cacheBroadcasts.clear();

        // DELETE on a cached track removes the file and clears the stored path, so getItemFile
        // then returns an empty string.
        host.run(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", SONG), true);
        // Only the first broadcast is checked, once any has arrived; later ones are not asserted.
        AppHost.waitFor(() -> !cacheBroadcasts.isEmpty());
        assertEquals("DELETED", AppHost.actions(cacheBroadcasts).get(0));
        assertFalse(file.exists());
        assertFalse(service.isCached(SONG));
        assertEquals("", service.getItemFile(SONG));
    }

    @Test
    public void savesLoadsAndSwitchesCaches() throws Exception {
        // Two status changes mark the map as changed since its last save.
        service.setItemStatus(SONG, CacheItem.State.READY);
        service.setItemStatus(SONG, CacheItem.State.QUEUED);
        // Only if changed: a change since the last save is saved, then nothing more
        Intent onlyIfChanged = cacheIntent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.run(onlyIfChanged, true);
        host.runServices();
        assertTrue(index("a.cache").contains(SONG));
        host.run(onlyIfChanged, true);
        assertNull(shadowOf(host.app).getNextStartedService());

        // Switching saves the old cache and loads the new one; switching back loads the old one
        service.selectCache("b.cache");
        host.runServices();
        assertFalse(service.containsItem(SONG));
        // Dropping the registered map for a.cache makes the next select read it back from its
        // file, which shows that the switch saved it.
        AudioCacheService.registerCacheMap("a.cache", null);
        service.selectCache("a.cache");
        host.runServices();
        assertTrue(service.containsItem(SONG));

        // LOAD_CACHE reloads the current cache and ends with a LOADED broadcast.
        host.run(cacheIntent("LOAD_CACHE"), true);
        host.runServices();
        assertEquals("LOADED", AppHost.actions(cacheBroadcasts).get(cacheBroadcasts.size() - 1));

        // Once the service is gone, a cache it switched away from no longer calls it
        host.cache.destroy();
        List<Intent> changes = host.listen(CACHE + "broadcast.STATUS_CHANGE");
        // The map is taken before it is unregistered, so the test still holds it while the service
        // no longer does.
        AudioCacheMap older = AudioCacheService.getCacheMap("b.cache");
        AudioCacheService.registerCacheMap("b.cache", null);
        older.setItemStatus(SONG, CacheItem.State.QUEUED);
        AppHost.idle();
        assertTrue(changes.isEmpty());
    }

    @Test
    public void theFirstSelectedCacheKeepsTheItemsGatheredBefore() throws Exception {
        String other = "http://localhost:18080/b/other.mp3";
        // A map with capacity 8 and no eviction listener, saved as the file that the new service
        // will select.
        AudioCacheMap stored = new AudioCacheMap(8, null);
        stored.setItemFlag(other, true);
        stored.save(host.app.getFileStreamPath("first.cache"));
        // A second service built apart from the host, whose item is set before it has selected any
        // cache.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setItemStatus(SONG, CacheItem.State.QUEUED);
        // Selecting the first cache merges its file into the items gathered so far instead of
        // replacing them.
        fresh.selectCache("first.cache");
        host.runServices();
        assertTrue(fresh.containsItem(SONG));
        assertTrue(fresh.isCached(other));
    }

    @Test
    public void mergesAnotherCacheAndDeletesIt() throws Exception {
        String other = "http://localhost:18080/b/other.mp3";
        AudioCacheMap old = new AudioCacheMap(8, null);
        // The entry has a path and the cached flag, as a downloaded one would.
        old.setPath(other, "/music/other.mp3");
        old.setItemFlag(other, true);
        old.save(host.app.getFileStreamPath("old.cache"));
        service.setItemStatus(SONG, CacheItem.State.QUEUED);

        // Merging loads old.cache into the current map; the file is then deleted, which the wait
        // below observes.
        service.loadAndMerge("old.cache");
        host.runServices();
        AppHost.waitFor(() -> !host.app.getFileStreamPath("old.cache").exists());
        assertTrue(service.containsItem(SONG));
        assertTrue(service.isCached(other));
        // Marked not found: it is not loaded again
        service.loadAndMerge("old.cache");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentGoesToItsOwnFile() throws Exception {
        // The download intent is taken while a.cache is current and run after the switch to
        // b.cache.
        service.download(SONG);
        Intent download = shadowOf(host.app).getNextStartedService();
        service.selectCache("b.cache");
        host.run(download, true);
        host.runServices();

        assertFalse(service.containsItem(SONG));
        // The expected path is computed for the URL by a separate map.
        String path = new AudioCacheMap(1, null).getDownloadPath(SONG);
        // The result lands in a.cache's index although b.cache is current, and b.cache stays
        // without it.
        assertTrue(index("a.cache").contains(SONG + "\t" + path + "\t1"));
        assertTrue(AppHost.actions(cacheBroadcasts).contains("DOWNLOADED"));
    }

    @Test
    public void aLoadForACacheNoLongerCurrentIsIgnored() throws Exception {
        AudioCacheMap stored = new AudioCacheMap(8, null);
        stored.setItemFlag(SONG, true);
        stored.save(host.app.getFileStreamPath("c.cache"));
        service.selectCache("c.cache");
        // The load intent for c.cache is taken before the switch to b.cache and run after; its
        // items must not enter b.cache.
        Intent load = shadowOf(host.app).getNextStartedService();
        service.selectCache("b.cache");
        host.run(load, true);
        host.runServices();
        assertFalse(service.containsItem(SONG));
    }

    @Test
    public void evictsTheLeastRecentlyUsedPastCapacityAndMergesBothMaps() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each evicted key, with " deleted" appended when its
        // file was removed.
        AudioCacheMap map = new AudioCacheMap(2, (key, filePath, wasDeleted) -> deleted.add(key + (wasDeleted ? " deleted" : "")));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("track", ".mp3");
            map.setPath("k" + i, files[i].getPath());
            map.setItemFlag("k" + i, true);
            // Reading k0 after k1 is added makes k1 the least recently used, so adding k2, the
            // third item over a capacity of two, evicts k1 and not k0.
            if (i == 1) map.getItem("k0");
        }
        assertEquals(Arrays.asList("k1 deleted"), deleted);
        assertFalse(files[1].exists());
        assertTrue(map.containsItem("k0") && map.containsItem("k2"));

        // The target holds x, which the source lacks, and k0 marked uncached; after the merge x is
        // kept and the source's cached flags win for k0 and k2.
        AudioCacheMap merged = new AudioCacheMap(8, null);
        merged.setItemStatus("x", CacheItem.State.QUEUED);
        merged.setItemFlag("k0", false);
        merged.mergeFrom(map);
        assertArrayEquals(new boolean[]{true, true, true},
                new boolean[]{merged.containsItem("x"), merged.isCached("k0"), merged.isCached("k2")});
    }
}
