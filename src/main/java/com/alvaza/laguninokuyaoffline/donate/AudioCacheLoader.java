/*
 * Loads one cache file per intent on the IntentService worker thread, one intent at a time, and
 * reports by local broadcast. The broadcast's action is the AudioCacheLoader broadcast prefix with
 * the result word appended.
 */
package com.alvaza.laguninokuyaoffline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME into a new map, registers it under that name with
 * AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND or ERROR. Each broadcast carries
 * FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent == null ) {
            return;
        }
        String filename = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.FILENAME");
        String result = "LOADED";
        try {
            // The new map has no delete listener, so entries evicted for capacity while reading
            // are not broadcast.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            map.read(this, filename);
            // Only a fully read map is registered; a missing file or an unreadable line leaves any
            // map already registered under this name as it was.
            AudioCacheService.registerCacheMap(filename, map);
        }
        catch ( FileNotFoundException ex ) {
            result = "FILE_NOT_FOUND";
        }
        catch ( IOException ex ) {
            // Also reached for a malformed line, which AudioCacheMap.read wraps in an IOException.
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.example.laguninokuyaoffline.donate.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.FILENAME", filename);
        // Defaults to false when the request did not set it, so receivers always find the extra.
        resultIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.laguninokuyaoffline.donate.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
