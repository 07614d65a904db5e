package com.dorvarel.sholawat_nabi_lengkap.offline;

/**
 * One entry of the audio cache: where its file is kept, whether that file is cached, and the
 * state and progress of its download.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Empty until a file is known, never null.
     */
    public String path = "";
    public boolean cached;
    public State state = State.READY;
    public int progress;

    /**
     * Returns a new instance each call, so a caller may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
