/*
 * Handles one SET_DOWNLOADED request per intent on the IntentService worker thread and stays in
 * the foreground from onCreate on, using AudioCacheSaver's notification. The chosen map is changed
 * in memory, then written whole, and the result is broadcast locally.
 */
package com.alvaza.laguninokuyaoffline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download in a cache file other than the current one: the map
 * registered under AUDIO_CACHE_FILENAME, else that file's content, gets KEY's PATH as downloaded
 * and available and is written back. SAVED then carries the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT …); a failure gives ERROR. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Differs from AudioCacheSaver's id 1, so each service keeps its own notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions and a null intent are dropped without any broadcast.
        if ( intent == null || ! "com.example.laguninokuyaoffline.donate.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) ) {
            return;
        }
        String filename = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.KEY");
        String path = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.PATH");
        String result = "ERROR";
        try {
            // The registered map is preferred, so that the in-memory entries and the file agree
            // and the map's status listener, if one is set, hears the change.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if ( map == null ) {
                // A map read just for this request has no listeners, so no delete or status
                // callback fires.
                map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                try {
                    map.read(this, filename);
                }
                catch ( FileNotFoundException ex ) {
                    // no file yet: start from an empty map
                }
            }
            // The path and availability are set before the status, so when the status listener
            // hears DOWNLOADED the path is already in place. A failed write still leaves these
            // changes in a registered map.
            map.add(key, path);
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
            result = "SAVED";
        }
        catch ( IOException ex ) {
            // Reached when reading fails for any reason other than a missing file, or when writing
            // fails; after a read failure nothing is written.
            ex.printStackTrace();
        }

        Intent resultIntent = new Intent("com.example.laguninokuyaoffline.donate.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so receivers can match the result to its KEY and PATH.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
