package com.dorvarel.sholawat_nabi_lengkap.offline;

public interface TrackInfoListener {
    /**
     * TrackInfo.read gives null for untagged or unreadable files.
     */
    void onTrackInfo(TrackInfo info);
}
