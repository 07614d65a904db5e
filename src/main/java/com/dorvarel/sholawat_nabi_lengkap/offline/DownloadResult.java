package com.dorvarel.sholawat_nabi_lengkap.offline;

import java.io.File;

/**
 * What an asynchronous download ends with: the url asked for and the file it was written to.
 */
public class DownloadResult {
    public final String url;
    /**
     * Handed over whatever the status, so after a failure the file may be missing or partial.
     */
    public final File file;

    DownloadResult(String url, File file) {
        this.url = url;
        this.file = file;
    }
}
