/*
 * A plain mutable record; AudioCacheMap changes its public fields while it holds the map's lock.
 */
package com.alvaza.laguninokuyaoffline.donate;

/**
 * One entry of the audio cache: where its file is, an int value, its status and whether its file
 * is available.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path;
    public int value;
    public Status status;
    public boolean available;

    CacheItem(String path, int value, Status status, boolean available) {
        this.path = path;
        this.value = value;
        this.status = status;
        this.available = available;
    }

    /**
     * A new object on every call, so a caller may change it without affecting any other empty
     * entry.
     */
    public static CacheItem emptyEntry() {
        return new CacheItem("", 0, Status.READY, false);
    }
}
