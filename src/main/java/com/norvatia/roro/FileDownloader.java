/*
 * Handles one download request on the worker thread. It sends DOWNLOADING, opens the connection,
 * and rejects error codes and unwanted content types. It then streams the body into TO_PATH plus
 * ".part", with throttled PROGRESS broadcasts, and finally renames the file into place. Failure or
 * cancellation deletes the partial file, and a file already at TO_PATH is untouched until the
 * rename.
 */
package com.norvatia.roro;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, one request at a time on a worker thread. Each
 * broadcast (DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED) carries the request's
 * extras. The bytes go to a partial file that becomes TO_PATH only when complete.
 */
public class FileDownloader extends AudioCacheWorkerService {

    /**
     * Minimum gap between PROGRESS broadcasts, so a fast download does not flood local receivers.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader() {
        super("FileDownloader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final File target = new File(intent.getStringExtra("com.norvatia.roro.extra.TO_PATH"));
        final File partial = new File(target.getPath() + ".part");
        // Sent before connecting, so receivers learn of the request even if the connection then
        // fails.
        broadcast("com.norvatia.roro.FileDownloader.broadcast.DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(intent.getStringExtra("com.norvatia.roro.extra.FROM_URI"));
            final URLConnection opened = url.openConnection();
            // A non-HTTP URL, such as a file URL, opens another connection type and ends as ERROR.
            if (!(opened instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP URI: " + url);
            }
            connection = (HttpURLConnection) opened;
            final String accept = intent.getStringExtra("com.norvatia.roro.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Sends the request. Codes below 400 pass this check.
            final int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                "com.norvatia.roro.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters are dropped and the type is lowercased, so "Audio/MPEG; charset=x"
                // becomes "audio/mpeg". List entries must be lowercase to match.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            if (!copy(connection, partial, intent)) {
                partial.delete();
                broadcast("com.norvatia.roro.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            if (!partial.renameTo(target)) {
                throw new IOException("Cannot move the download to " + target);
            }
            broadcast("com.norvatia.roro.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException | RuntimeException ex) {
            // Reached for RuntimeExceptions as well as IOExceptions, so both delete the partial
            // file and end as ERROR.
            partial.delete();
            // The message goes on a copy of the request, so the error keeps the request's extras.
            final Intent error = new Intent(intent);
            error.putExtra("com.norvatia.roro.extra.ERROR_MESSAGE", ex.toString());
            broadcast("com.norvatia.roro.FileDownloader.broadcast.ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Copies the body into the file with PROGRESS broadcasts; false when cancelled first. */
    private boolean copy(HttpURLConnection connection, File file, Intent request)
        throws IOException {
        // -1 when the server sends no length. It is passed on unchanged as TOTAL_BYTES.
        final long total = connection.getContentLengthLong();
        // One intent is reused for every update, and each broadcast overwrites its two progress
        // extras.
        final Intent progress = new Intent(request);
        long done = 0;
        // Starting at 0 makes the first chunk always broadcast.
        long lastProgressTime = 0;
        final byte[] buffer = new byte[64 * 1024];
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(file)) {
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                // Checked after each read, so a cancelled download drops the chunk just read and
                // the caller deletes the file.
                if (cancelled) {
                    return false;
                }
                out.write(buffer, 0, read);
                done += read;
                final long now = System.currentTimeMillis();
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgressTime = now;
                    progress.putExtra("com.norvatia.roro.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.norvatia.roro.extra.TOTAL_BYTES", total);
                    broadcast("com.norvatia.roro.FileDownloader.broadcast.PROGRESS", progress);
                }
            }
        }
        return true;
    }
}
