/*
 * Keeps the cache in a LinkedHashMap in access order, so every get or put makes an entry the most
 * recent one, and eviction past capacity takes the least recent. All access to items holds the
 * map's own lock. Eviction deletes the entry's file and tells deleteListener, and setStatus tells
 * statusListener; the map's owner sets both listener fields. read and write move the entries to
 * and from an app-private file, one line per entry.
 */
package com.alvaza.laguninokuyaoffline.donate;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: CacheItems by key (the audio's URI), bounded by a capacity past which the least
 * recently used entry and its file are dropped. A cache file holds one entry a line, its fields
 * separated by tabs: key, path, value, status, available.
 */
public class AudioCacheMap {

    /**
     * Called for each file deleted on eviction, with whether the file is now gone; it runs while
     * the map's lock is held.
     */
    interface DeleteListener {
        void broadcastDelete(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0 every put is evicted at once, so this map never keeps an entry.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    CacheServiceApi.StatusListener statusListener;

    /**
     * Reads need the lock too: in access order, get reorders the entries and so changes the map.
     */
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put. With capacity 2 holding A and B, and A used least
                // recently, putting C gives size 3, so A is removed and its file deleted.
                if ( size() <= capacity ) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(String key, String path) {
        if ( path != null && path.length() > 0 ) {
            File file = new File(path);
            // A file that was already gone counts as deleted.
            boolean deleted = file.delete() || ! file.exists();
            // Read once into a local so that a change of the field to null cannot come between the
            // check and the call.
            DeleteListener listener = deleteListener;
            if ( listener != null ) {
                listener.broadcastDelete(key, path, deleted);
            }
        }
    }

    /**
     * The entry for key, created empty when there is none.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if ( item == null ) {
            // Putting the new entry may evict the least recent one and delete its file.
            item = CacheItem.emptyEntry();
            items.put(key, item);
        }
        return item;
    }

    synchronized void add(String key, String path) {
        entry(key).path = path;
    }

    synchronized CacheItem get(String key) {
        CacheItem item = items.get(key);
        // A missing key gives a fresh empty entry that is not stored, so changing it does not
        // touch the map. A found entry is the stored object itself, so its fields can change under
        // the caller.
        return item != null ? item : CacheItem.emptyEntry();
    }

    synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    String getFilePath(String key) {
        String path = getPath(key);
        // Empty when there is no entry, when its path is empty, or when the file no longer exists;
        // getPath takes the lock, but the existence check runs without it.
        return path.length() > 0 && new File(path).exists() ? path : "";
    }

    synchronized boolean checkDownloadedPath(String key) {
        CacheItem item = items.get(key);
        // Looks only at the recorded path, not at the status or whether the file exists.
        return item != null && item.path != null && item.path.length() > 0;
    }

    String getAppDirectory() {
        Context context = AudioApplication.getContext();
        // Relies on AudioApplication.onCreate having run. getExternalFilesDir returns null when
        // shared storage is unavailable, and the app's internal files directory is used then.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if ( dir == null ) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    String makeFilePath(String key) {
        return new File(getAppDirectory(), AudioCacheService.fileNameOf(key)).getAbsolutePath();
    }

    synchronized void setValue(String key, int value) {
        entry(key).value = value;
    }

    void setValueAndStatus(String key, int value, CacheItem.Status status) {
        // The value is set under one hold of the lock and the status under another, through
        // setStatus, so that the status listener is told.
        synchronized ( this ) {
            entry(key).value = value;
        }
        setStatus(key, status);
    }

    void setStatus(String key, CacheItem.Status status) {
        synchronized ( this ) {
            entry(key).status = status;
        }
        // The listener is called after the lock is released, so its work does not hold up other
        // threads using the map; the field is read once into a local for the null check.
        CacheServiceApi.StatusListener listener = statusListener;
        if ( listener != null ) {
            listener.processStatusChange(key, status);
        }
    }

    synchronized void setAvailable(String key, boolean available) {
        entry(key).available = available;
    }

    /**
     * Takes in copies of other's entries, replacing those under the same key.
     */
    void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Copies the other map's entry list under that map's lock and only then takes this map's
        // lock, so the two locks are never held together.
        synchronized ( other ) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized ( this ) {
            for ( Map.Entry<String, CacheItem> entry : entries ) {
                CacheItem item = entry.getValue();
                // New CacheItem objects, so later changes to the other map's items don't show
                // here. Each put can evict this map's least recent entry and delete its file.
                items.put(entry.getKey(), new CacheItem(item.path, item.value, item.status, item.available));
            }
        }
    }

    /**
     * Writes the entries to the app file filename.
     */
    void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the file's earlier content, and try-with-resources closes the
        // stream even when a write fails.
        try ( Writer writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) ) {
            synchronized ( this ) {
                // Iterating the entry set does not count as access, so writing keeps the order.
                // Entries go out least recent first, and read puts them back in that same order.
                for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
                    CacheItem item = entry.getValue();
                    // For example, an entry for a downloaded file gives its key, its path, 0,
                    // DOWNLOADED and true, joined by tabs.
                    writer.write(entry.getKey() + "\t" + item.path + "\t" + item.value + "\t" + item.status.name() + "\t" + item.available + "\n");
                }
            }
        }
    }

    /**
     * Reads the entries of the app file filename; a missing file throws FileNotFoundException.
     */
    void read(Context context, String filename) throws IOException {
        try ( BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8")) ) {
            String line;
            while ( (line = reader.readLine()) != null ) {
                // The -1 limit keeps trailing empty fields: a line that ends with a tab after the
                // status still splits into 5 fields, and parseBoolean reads the empty last one as
                // false.
                String[] fields = line.split("\t", -1);
                try {
                    // NumberFormatException and an unknown Status name from valueOf are also
                    // IllegalArgumentExceptions, so all three cases end in the catch below.
                    if ( fields.length != 5 ) {
                        throw new IllegalArgumentException("expected 5 fields");
                    }
                    CacheItem item = new CacheItem(fields[1], Integer.parseInt(fields[2]), CacheItem.Status.valueOf(fields[3]), Boolean.parseBoolean(fields[4]));
                    synchronized ( this ) {
                        // Lines are put in file order, so a later line for the same key replaces
                        // an earlier one and becomes the most recent. Past capacity, the earliest
                        // lines are evicted together with their files.
                        items.put(fields[0], item);
                    }
                }
                catch ( IllegalArgumentException ex ) {
                    // Entries read before the bad line stay in the map.
                    throw new IOException("Unreadable cache entry: " + line, ex);
                }
            }
        }
    }
}
