/*
 * Mirrors AudioCacheMap's accessors and adds calls to download, delete and find the directory; a
 * client receives status changes through StatusListener.
 */
package com.alvaza.laguninokuyaoffline.donate;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface CacheServiceApi {

    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this after the status is stored, outside the map's lock,
         * on the thread that set the status.
         */
        void processStatusChange(String key, CacheItem.Status status);
    }

    boolean cacheDownload(String key);

    boolean downloadCached(String key, boolean overwrite, boolean playAudio, PendingIntent autoPlayIntent);

    String getDirectory();

    boolean deleteCached(String key);

    boolean checkDownloadedPath(String key);

    CacheItem getCacheEntry(String key);

    boolean containsKey(String key);

    String getPath(String key);

    String getFilePath(String key);

    void setValue(String key, int value);

    void setValueAndStatus(String key, int value, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setAvailable(String key, boolean available);
}
