package com.dorvarel.sholawat_nabi_lengkap.offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

/**
 * Fetches a url into a file over HTTP, either on the caller's thread with progress reports, or on
 * a thread of its own with a status and a result at the end.
 */
public class Downloader {
    /** Statuses of the asynchronous form: -1 the download failed, -3 its content type was refused */
    public static final int STATUS_DOWNLOADED = 0;
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_REFUSED = -3;

    public interface DownloadListener {
        void setTotalBytes(long size);

        int getBufferSize();

        /** @return true to stop the transfer */
        boolean onProgress(long progressBytes);
    }

    public interface Listener {
        void onComplete(DownloadResult result);

        void onStatus(String url, int status);
    }

    /**
     * The response's content type is one that the caller refused.
     */
    public static class RefusedTypeException extends IOException {
        RefusedTypeException(String message) {
            super(message);
        }
    }

    /**
     * Runs on the caller's thread. Throws RefusedTypeException for a refused content type before
     * the file is opened, and IOException for other connection or read errors.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // Must be set before getContentType, which connects. Setting a request property on a
            // connected HttpURLConnection throws IllegalStateException.
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            String contentType = connection.getContentType();
            // Example: "Text/HTML; charset=UTF-8" gives "text/html". A missing content type gives
            // "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new RefusedTypeException("Refused content type " + mimeType + " from " + fromUri);
            }
            // -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            // The size must be positive. With a zero-length buffer, read returns 0 and the loop
            // never ends.
            byte[] buffer = new byte[listener.getBufferSize()];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                long progress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // Stopping early leaves a partial file, which try-with-resources still closes.
                    if (listener.onProgress(progress)) break;
                }
            }
        } finally {
            // Runs after a refusal or a failure too.
            connection.disconnect();
        }
    }

    /**
     * Downloads audio on a thread of its own, then reports the status and the result.
     */
    public static void download(final String fromUri, final File toFile, final Listener listener) {
        // Both listener calls run on this thread, never on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = STATUS_DOWNLOADED;
                try {
                    // Accepts audio and refuses a text/html response.
                    download(fromUri, toFile, "audio/*", Collections.singleton("text/html"), new DownloadListener() {
                        @Override
                        public void setTotalBytes(long size) {
                        }

                        @Override
                        public int getBufferSize() {
                            // 64 KiB per read.
                            return 65536;
                        }

                        @Override
                        public boolean onProgress(long progressBytes) {
                            return false;
                        }
                    });
                } catch (RefusedTypeException e) {
                    status = STATUS_REFUSED;
                } catch (IOException e) {
                    e.printStackTrace();
                    status = STATUS_FAILED;
                }
                // onStatus always comes before onComplete, on success too with STATUS_DOWNLOADED.
                // Only IOExceptions are caught, so any other exception ends the thread with
                // neither call.
                listener.onStatus(fromUri, status);
                listener.onComplete(new DownloadResult(fromUri, toFile));
            }
        }, "Downloader").start();
    }
}
