package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String genre;

    /**
     * @return the file's tags, or null when it has none
     */
    static TrackInfo read(String path) {
        // close() may throw IOException, which is caught below.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // A file with no tags at all gives null, so callers never get an empty TrackInfo.
            if (info.title == null && info.artist == null && info.album == null && info.genre == null) return null;
            return info;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
