package com.dorvarel.sholawat_nabi_lengkap.offline;

/**
 * A track of a player screen's list.
 */
public class AudioItem {
    public final String title;
    public final String url;
    public final String description;
    public final String type;
    /** The track's offline copy, or "" when it has none */
    public String path = "";

    AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }

    /**
     * The track as the list shows it; an offline copy is marked.
     */
    @Override
    public String toString() {
        // path must not be null here; a non-empty path adds the offline marker after two spaces.
        return title + (path.length() > 0 ? "  [offline]" : "") + "\n" + description;
    }
}
