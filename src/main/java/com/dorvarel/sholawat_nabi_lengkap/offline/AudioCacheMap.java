/*
 * Keeps an access-ordered LinkedHashMap of CacheItem by key, bounded by the capacity given at
 * construction. Once the size exceeds that capacity, removeEldestEntry evicts the least recently
 * used entry, deleting its file when it is cached and notifying the delete listener. Mutators go
 * through itemFor, which creates missing entries, and through changeState, which reports only real
 * state changes to the status listener. Accessors are synchronized on the instance. mergeFrom
 * copies the other map under that map's lock before taking its own, so the two locks are never
 * held at once.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache by key (the audio url), least recently used first. Past its
 * capacity the least recently used item is dropped and its file deleted. The map is also the one
 * place that reads and writes a cache's index file: a line per item, with the key, the path and
 * the cached flag separated by tabs.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String filePath, boolean deleted);
    }

    /**
     * With capacity 0 every put makes the size 1, which is greater than 0, so the entry just added
     * is evicted at once and this map stays empty.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and are read once into a local before use, so a concurrent
     * reassignment cannot change them between the null check and the call.
     */
    public volatile AudioCacheStore.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, selects access order: get and put move an entry to the end, so
        // iteration starts at the least recently used entry. The 16 and 0.75 only size the hash
        // table; they are not the cache bound.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With capacity 2, adding a third key makes the size 3, which
                // is greater than 2, so the eldest entry is evicted and removed.
                if (size() <= capacity) return false;
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        // Items that are not cached, or that have an empty path, leave the map without any file
        // deletion or listener call.
        if (!item.cached || item.path.length() <= 0) return;
        boolean deleted = new File(item.path).delete();
        DeleteListener listener = deleteListener;
        // The listener is told whether File.delete succeeded and is called even when it did not.
        if (listener != null) listener.onDelete(key, item.path, deleted);
    }

    private CacheItem itemFor(String key) {
        // A get on an access-ordered map counts as use and moves the item to the most recent end.
        // A put of a new item may evict the eldest entry.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changeState(String key, CacheItem item, CacheItem.State status) {
        // Setting the state an item already has does nothing, so listeners hear only real
        // transitions.
        if (item.state == status) return;
        item.state = status;
        AudioCacheStore.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChange(key, status);
    }

    /**
     * Adds the other map's items; where both hold a key, a cached item wins over one that is not.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Each item is copied, so after the merge the two maps share no CacheItem objects.
        Map<String, CacheItem> others = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // && binds tighter than ||, so the other map's item is taken when this map lacks
                // the key, or when this map's item is uncached and the other's is cached. Every
                // put may evict the eldest entry when the map is over capacity.
                if (mine == null || !mine.cached && entry.getValue().cached) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Field-by-field copies let the caller read the items outside this lock, and later changes
     * here do not show through. Iterating entrySet does not change the access order.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = new CacheItem();
            item.path = entry.getValue().path;
            item.cached = entry.getValue().cached;
            item.state = entry.getValue().state;
            item.progress = entry.getValue().progress;
            copy.put(entry.getKey(), item);
        }
        return copy;
    }

    /**
     * This overload changes only the progress and fires no status callback; the overload with a
     * State also goes through changeState.
     */
    public synchronized void setItemProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public synchronized void setItemProgress(String key, int progress, CacheItem.State status) {
        CacheItem item = itemFor(key);
        item.progress = progress;
        changeState(key, item, status);
    }

    public synchronized void setItemStatus(String key, CacheItem.State status) {
        changeState(key, itemFor(key), status);
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        itemFor(key).cached = flag;
    }

    public synchronized void setPath(String key, String path) {
        // A null path is stored as "", so evict and getItemFile can call methods on the path
        // without a null check.
        itemFor(key).path = path != null ? path : "";
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    public String getDownloadPath(String key) {
        // The key's hashCode in hex is prefixed to the file name guessed from the URL, so two URLs
        // that end in the same file name get different names unless their hashes collide. The
        // items are not touched.
        String fileName = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getCacheDirectory(), fileName).getPath();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty() without creating an entry; a present key is moved
        // to the most recent end.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized CacheItem.State getItemState(String key) {
        return getItem(key).state;
    }

    /**
     * The offline copy of an item: its path when it is cached and the file is there, else "".
     */
    public synchronized String getItemFile(String key) {
        CacheItem item = getItem(key);
        // Both checks are needed: an item whose file was removed from disk still has the cached
        // flag set, but this returns "" for it.
        return item.cached && new File(item.path).isFile() ? item.path : "";
    }

    /**
     * Reads an index file into this map. A cached item is DOWNLOADED, any other READY.
     */
    public synchronized void load(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A limit of -1 keeps trailing empty fields, so "url\t\t0" splits into three
                // fields: "url", "" and "0".
                String[] fields = line.split("\t", -1);
                // A malformed line aborts the load with IOException, and the entries read before
                // that line stay in the map.
                if (fields.length != 3) throw new IOException("Bad cache index line: " + line);
                // Lines are merged into existing entries: a repeated key ends with the values of
                // its last line, and entries that are absent from the file are kept.
                CacheItem item = itemFor(fields[0]);
                item.path = fields[1];
                // Only the text "1" counts as cached; any other value in the third field means not
                // cached.
                item.cached = "1".equals(fields[2]);
                // The state is assigned directly, bypassing changeState, so loading fires no
                // status callbacks.
                item.state = item.cached ? CacheItem.State.DOWNLOADED : CacheItem.State.READY;
            }
        }
    }

    public synchronized void save(File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            // Entries are written in access order, least recently used first, so loading the file
            // rebuilds the same order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.path + "\t" + (item.cached ? "1" : "0") + "\n");
            }
        }
    }
}
