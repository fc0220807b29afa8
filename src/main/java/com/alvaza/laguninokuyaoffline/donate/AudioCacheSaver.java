/*
 * Saves one registered cache map per intent on the IntentService worker thread and reports the
 * outcome by local broadcast. The service enters the foreground in onCreate, before the first
 * intent is handled.
 */
package com.alvaza.laguninokuyaoffline.donate;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file and broadcasts
 * SAVED, or ERROR when there is no such map or the write fails, each with FILENAME. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's id 2, so the two services' foreground notifications do not
     * replace each other.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's short foreground jobs, on AudioCacheService's channel.
     */
    static Notification foregroundNotification(Context context) {
        // AudioCacheUpdater uses this same notification. It is ongoing, so the user cannot swipe
        // it away while the service is in the foreground.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent == null ) {
            return;
        }
        String filename = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.FILENAME");
        // Starts as ERROR and becomes SAVED only after a write that returned normally, so a
        // missing map and a failed write send the same broadcast.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if ( map != null ) {
            try {
                map.write(this, filename);
                result = "SAVED";
            }
            catch ( IOException ex ) {
                // The failure is only logged; receivers learn of it from the ERROR action, which
                // carries no message.
                ex.printStackTrace();
            }
        }

        Intent resultIntent = new Intent("com.example.laguninokuyaoffline.donate.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
