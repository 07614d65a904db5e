/*
 * Runs downloads one at a time on the IntentService worker thread and reports each stage through
 * local broadcasts that also carry the caller's own extras. onHandleIntent reads the source URI
 * and the target path. download then holds a Wi-Fi lock while Downloader fetches the file, and a
 * ProgressListener relays progress and the cancel flag. A cancel intent is handled on the main
 * thread in onStartCommand. It sets the shared cancelled flag, which the worker checks once the
 * transfer returns. fromUri and timestamp record the current download so that a cancel can be
 * matched to it.
 */
package com.dorvarel.sholawat_nabi_lengkap.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Asynchronous file downloader.
 */
public class FileDownloader extends IntentService {
    /**
     * Written by the worker in onHandleIntent and read on the main thread in onStartCommand, hence
     * volatile.
     */
    private volatile String  fromUri;
    private volatile long    timestamp;
    /**
     * Set on the main thread by a cancel or by onDestroy and read by the worker; it is only ever
     * set to true here.
     */
    private volatile boolean cancelled;

    /*== Background service =================================*/
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancels are acted on here, on the main thread, because onHandleIntent would reach
            // them only after the current download finished.
            if (action != null && action.equals("com.example.sholawat_nabi_lengkap.offline.FileDownloader.action.CANCEL")) {
                final String  cancelUri       = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.FROM_URI");
                final long    cancelTimestamp = intent.getLongExtra("com.example.sholawat_nabi_lengkap.offline.extra.TIMESTAMP", 0L);
                // A zero timestamp on either side skips the age check; otherwise a cancel older
                // than the running download is ignored. For example, with a download at 500, a
                // cancel at 400 is ignored and a cancel at 600 is accepted.
                final boolean validTimestamp  = cancelTimestamp == 0L || timestamp == 0L || cancelTimestamp >= timestamp;

                // Cancels when no URI is given, or when a non-empty URI equals the running fromUri
                // and the timestamp check passes; an empty URI never cancels.
                if (cancelUri == null || (!(cancelUri.length() <= 0 || !cancelUri.equals(fromUri)) && validTimestamp)) {
                    cancelled = true;
                    // The listener's own flag stops its progress broadcasts and is returned to the
                    // downloader at its next callback.
                    if (progressListener != null)
                        progressListener.cancelled = true;

                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel included, still goes to the superclass so that it is queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Marks any running transfer as cancelled when the service is torn down.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    /*== Downloader ========================================*/
    ProgressListener progressListener;
    /**
     * Bridges Downloader callbacks to progress broadcasts, using the request intent it was given
     * so that each broadcast carries the caller's extras.
     */
    final class ProgressListener implements Downloader.DownloadListener {
        private String fromUri;
        private Intent intent;
        private long   totalBytes;

        boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent  = intent;
        }

        @Override
        public final void setTotalBytes(long size) {
            totalBytes = size;
        }

        @Override
        public final int getBufferSize() {
            // Returns at least 2 MiB, or 5% of the total when that is larger. 100,000,000 bytes
            // gives 5,000,000, while 10,000,000 bytes gives 500,000 and so 2,097,152. Before
            // setTotalBytes the total is 0, so the floor applies.
            return Math.max((int)(totalBytes * 0.05d), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            // Progress is broadcast only while not cancelled; the flag itself is returned to the
            // downloader at each callback.
            return cancelled;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; queued here, it has nothing left to do.
        if ("com.example.sholawat_nabi_lengkap.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Stored in fields so that a cancel arriving on the main thread can be matched to this
        // download.
        fromUri = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.example.sholawat_nabi_lengkap.offline.extra.TIMESTAMP", 0L);

        final String              toPath               = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.TO_PATH");
        final String              acceptHeader         = intent.getStringExtra("com.example.sholawat_nabi_lengkap.offline.extra.ACCEPT_HEADER");
        final ArrayList<String>   unacceptableMimeType = intent.getStringArrayListExtra("com.example.sholawat_nabi_lengkap.offline.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true; the MIME list and the accept header are null when absent.
        final boolean             overwrite            = intent.getBooleanExtra("com.example.sholawat_nabi_lengkap.offline.extra.OVERWRITE", true);

        // A missing source or target is reported as an error broadcast, and no file is touched.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File downloaded = download(fromUri, toPath, acceptHeader, unacceptableMimeType, overwrite, intent);

        // Checked before the result, so a cancelled transfer reports CANCELLED even if a file was
        // returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Null means the download failed and its error was already broadcast. When overwrite is
        // false and the file exists, download returns it untouched, and this still reports
        // DOWNLOADED with its path.
        if (downloaded != null) {
            broadcastDownloaded(fromUri, downloaded.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the target file, or null when a parameter is null or an IOException occurs; a
     * directory target with no guessable name throws IllegalArgumentException out of
     * onHandleIntent.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeType, boolean overwrite, Intent intent) {
        File toFile = null;
        if (fromUri != null && toPath != null) {
            toFile = new File(toPath);
            // For a directory target, a name guessed by URLUtil.guessFileName from toPath is
            // appended.
            if (toFile.isDirectory()) {
                final String filename = URLUtil.guessFileName(toPath, null, null);
                if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                toFile = new File(toFile, filename);
            }
            // Skips the transfer when the file already exists and overwrite is false.
            if (overwrite || !toFile.exists()) {
                WifiManager.WifiLock lock = null;
                try {
                    lock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                            .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                    if (lock != null) {
                        // Not reference-counted, so the single release in finally frees it.
                        lock.setReferenceCounted(false);
                        try {
                            // A failed acquire is logged and the download proceeds without the
                            // lock.
                            lock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            ex.printStackTrace();
                        }
                    }

                    final String toFilePath = toFile.getAbsolutePath();
                    // Announced before any bytes move, with the resolved absolute path.
                    broadcastDownloading(fromUri, toFilePath, intent);
                    // The listener gets a copy of the intent and is kept in a field so that
                    // onStartCommand and onDestroy can flag it.
                    progressListener = new ProgressListener(fromUri, new Intent(intent));
                    Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeType, progressListener);
                } catch (final IOException error) {
                    error.printStackTrace();
                    broadcastError(fromUri, error.getMessage(), intent);
                    // a failed download yields no file
                    toFile = null;
                } finally {
                    // Runs for an IOException and for any other exception, and releases only a
                    // lock that is still held.
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }
            }
        }
        return toFile;
    }

    /**
     * Starts from all of the request's extras so that receivers can tell requests apart, then
     * overwrites the keys it reports; the methods below follow the same pattern.
     */
    private void broadcastProgress(String fromUri, long progress, long total, Intent intent) {
        Intent result = new Intent();

        result.setAction("com.example.sholawat_nabi_lengkap.offline.FileDownloader.broadcast.PROGRESS");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            result.putExtras(intent.getExtras());
        result.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FROM_URI",       fromUri);
        result.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.PROGRESS_BYTES", progress);
        result.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.TOTAL_BYTES",    total);

        broadcastManager.sendBroadcast(result);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent result = new Intent();

        result.setAction("com.example.sholawat_nabi_lengkap.offline.FileDownloader.broadcast.DOWNLOADING");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            result.putExtras(intent.getExtras());
        result.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FROM_URI", fromUri);
        result.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.TO_PATH",  toPath);

        broadcastManager.sendBroadcast(result);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent result = new Intent();

        result.setAction("com.example.sholawat_nabi_lengkap.offline.FileDownloader.broadcast.DOWNLOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            result.putExtras(intent.getExtras());
        result.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FROM_URI", fromUri);
        result.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(result);
    }

    /**
     * When called from onStartCommand, the intent is the cancel request, so its extras are the
     * ones copied, while fromUri is the running download's.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent result = new Intent();

        result.setAction("com.example.sholawat_nabi_lengkap.offline.FileDownloader.broadcast.CANCELLED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            result.putExtras(intent.getExtras());
        result.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FROM_URI",        fromUri);

        broadcastManager.sendBroadcast(result);
    }

    /**
     * The message may be null, as getMessage is for an exception without one.
     */
    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent result = new Intent();

        result.setAction("com.example.sholawat_nabi_lengkap.offline.FileDownloader.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            result.putExtras(intent.getExtras());
        result.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.FROM_URI",       fromUri);
        result.putExtra("com.example.sholawat_nabi_lengkap.offline.extra.ERROR_MESSAGE",  message);

        broadcastManager.sendBroadcast(result);
    }
}
