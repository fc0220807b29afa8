/*
 * Runs one download per intent on the IntentService worker thread. The body goes from the
 * connection into a .part file next to TO_PATH and is renamed to TO_PATH only after all of it has
 * been read. Any IOException along the way deletes the part file and becomes an ERROR broadcast.
 */
package com.alvaza.laguninokuyaoffline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH and broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, or ERROR with ERROR_MESSAGE on an HTTP error status, an I/O
 * failure or a Content-Type listed in UNACCEPTABLE_MIME_TYPES. Every broadcast carries the
 * request's extras. Without OVERWRITE an existing file is kept and reported DOWNLOADED.
 */
public class FileDownloader extends IntentService {

    /**
     * At most one PROGRESS broadcast every 250 ms; because lastProgressAt starts at 0, the first
     * chunk always sends one.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent == null ) {
            return;
        }
        String fromUri = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.FROM_URI");
        File target = new File(intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.TO_PATH"));
        // The existing file is reported without any network access; with OVERWRITE set, the file
        // stays untouched until the rename at the end.
        if ( ! intent.getBooleanExtra("com.example.laguninokuyaoffline.donate.extra.OVERWRITE", false) && target.exists() ) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");

        // Received into a side file, so a failed download leaves no partial file at TO_PATH.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // A malformed FROM_URI throws MalformedURLException, which is an IOException, so it
            // also ends in ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.ACCEPT_HEADER");
            if ( accept != null ) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request and reads the status line.
            int code = connection.getResponseCode();
            // Only 2xx codes pass: a 404 throws with a message such as HTTP 404 Not Found, which
            // becomes ERROR_MESSAGE.
            if ( code < 200 || code >= 300 ) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.laguninokuyaoffline.donate.extra.UNACCEPTABLE_MIME_TYPES");
            if ( contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT)) ) {
                throw new IOException("Unacceptable content type " + contentType);
            }

            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressAt = 0;
            try ( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part) ) {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end of the stream, which ends the loop.
                while ( (count = in.read(buffer)) > 0 ) {
                    out.write(buffer, 0, count);
                    // PROGRESS_BYTES is cumulative. The last bytes may arrive without a PROGRESS
                    // broadcast, and DOWNLOADED follows instead.
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if ( now - lastProgressAt >= PROGRESS_INTERVAL_MILLIS ) {
                        lastProgressAt = now;
                        Intent progress = broadcastIntent(intent, "PROGRESS");
                        progress.putExtra("com.example.laguninokuyaoffline.donate.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.example.laguninokuyaoffline.donate.extra.TOTAL_BYTES", totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // The rename comes after try-with-resources has closed the file, so every written byte
            // is in it.
            if ( ! part.renameTo(target) ) {
                throw new IOException("Unable to write " + target.getPath());
            }
            broadcast(intent, "DOWNLOADED");
        }
        catch ( IOException ex ) {
            // Also runs when the rename fails; TO_PATH is left as it was.
            part.delete();
            Intent error = broadcastIntent(intent, "ERROR");
            // toString includes the exception class, for example java.io.IOException: HTTP 404 Not
            // Found.
            error.putExtra("com.example.laguninokuyaoffline.donate.extra.ERROR_MESSAGE", ex.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
        finally {
            // Null when openConnection was never reached.
            if ( connection != null ) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcastIntent(Intent request, String event) {
        Intent intent = new Intent("com.example.laguninokuyaoffline.donate.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, event));
    }
}
