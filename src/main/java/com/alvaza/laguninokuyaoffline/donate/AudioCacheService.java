/*
 * Runs an Android service, both started and bound, that owns the live audio cache map and
 * coordinates helper services through local broadcasts. Requests arrive as onStartCommand actions
 * or as direct calls on the instance a binder hands out. Downloads go to FileDownloader, loads to
 * AudioCacheLoader and saves to AudioCacheSaver, while downloads finished for a cache file other
 * than the current one go to AudioCacheUpdater. Four inner receivers take those helpers' result
 * broadcasts, update the map and the shared fields that track the current, loading, saving and
 * pending file names and the pending downloads, and rebroadcast AudioCache results to the app.
 * Foreground mode begins with each started download and ends when the active count reaches zero,
 * which also saves any unsaved changes.
 */
package com.alvaza.laguninokuyaoffline.donate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheServiceApi mostly by delegating to cacheMap; once onDestroy has cleared the map,
 * queries return false, empty strings or CacheItem.emptyEntry() and setters do nothing.
 */
public class AudioCacheService extends Service implements CacheServiceApi {


    /**
     * Handles AudioCacheLoader results. A LOADED with merge-and-delete folds another cache file's
     * map into the live one and retires that file; a plain LOADED switches to the loaded file.
     * Cancel, not-found and error results touch loadingFilename only when their name matches it,
     * so results from a superseded load are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Becomes true only when a merge really happens, so no LOADED goes out when the name
            // is the current file or no map is registered under it.
            boolean loaded;
            String action = intent.getAction();
            if ( "com.example.laguninokuyaoffline.donate.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String filename = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.FILENAME");
                // Missing or empty filenames are ignored for both merge and plain loads.
                if ( filename != null && filename.length() > 0 ) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.laguninokuyaoffline.donate.extra.MERGE_AND_DELETE", false);
                    if ( mergeAndDelete ) {
                        loaded = false;
                        // A merge-and-delete naming the current file is skipped, leaving loaded
                        // false and sending nothing.
                        if ( ! filename.equals(currentFilename) ) {
                            // Looks the map up by name in the static registry; null means nothing
                            // to merge and loaded stays false.
                            AudioCacheMap loadMap = AudioCacheService.getCacheMap(filename);
                            if ( loadMap != null ) {
                                // The adopted map takes this service's listeners so its deletes
                                // and status changes reach the app as broadcasts.
                                loadMap.deleteListener = cacheDeleteListener;
                                loadMap.statusListener = itemStatusListener;
                                // merge the current map into the loaded map
                                if ( loadMap != cacheMap && cacheMap != null ) {
                                    loadMap.merge(cacheMap);
                                }
                                // The merged map becomes the live map and replaces the old current
                                // map in the registry under currentFilename.
                                cacheMap = loadMap;
                                registerCacheMap(currentFilename, cacheMap);
                                // delete loaded map file in background if already exists
                                File mergeFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; once its entries are in the live map, the file
                                // is handed to AsyncFileDeleter and the delete result is ignored.
                                String mergePath = mergeFile.getAbsolutePath();
                                if ( mergeFile.exists() ) {
                                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                        @Override
                                        public void processDeleteResult(boolean deleted) {
                                        }
                                    }).execute(mergePath);
                                }
                                // mark non-current loaded map filename as not found
                                markNotFound(AudioCacheService.this, filename);
                                // Dropping the registry entry stops getCacheMap and
                                // selectCacheFile from finding the merged-away name again.
                                cacheMaps.remove(filename);
                                loaded = true;
                            }
                        }
                        if ( loaded ) {
                            // Stamping the change time makes hasUnsavedChanges true, so the merged
                            // map is written out by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // Plain load results for names other than currentFilename and the file being
                        // loaded are dropped.
                        if ( filename.equals(currentFilename) || filename.equals(loadingFilename) ) {
                            // With mergePrevious true, the outgoing map is folded into the one
                            // registered for filename. If none is registered, an empty map is made
                            // live and registered, and loadCache is called, which does nothing
                            // while filename still equals loadingFilename.
                            selectCacheFile(filename, true);
                            // A load that satisfies the queued request clears pendingFilename so
                            // the saver receiver does not start it again.
                            if ( filename.equals(pendingFilename) ) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only after selectCacheFile, so its inner loadCache still
                            // sees this load as in flight and does not start it twice.
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ( "com.example.laguninokuyaoffline.donate.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.FILENAME");
                // Only a cancel for the load in flight is rebroadcast; others are dropped.
                if ( filename != null && filename.equals(loadingFilename) ) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ( "com.example.laguninokuyaoffline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                String filename = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.laguninokuyaoffline.donate.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is only recorded in preferences; the app gets no
                // error and loadingFilename is untouched.
                if ( mergeAndDelete ) {
                    // mark non-current filename as not found
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if ( filename != null && filename.equals(loadingFilename) ) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ( "com.example.laguninokuyaoffline.donate.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.laguninokuyaoffline.donate.extra.MERGE_AND_DELETE", false);
                // Merge failures are dropped silently; only the tracked plain load reports an
                // error.
                if ( ! mergeAndDelete ) {
                    if ( filename != null && filename.equals(loadingFilename) ) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the name held in savingFilename. Every outcome for that
     * name clears savingFilename and then starts any load queued in pendingFilename, so a queued
     * load runs once the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.example.laguninokuyaoffline.donate.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                String filename = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.FILENAME");
                // Results for any other name, such as a save that a later one replaced, are
                // ignored.
                if ( filename != null && filename.equals(savingFilename) ) {
                    // update last saved time
                    lastSaveTime = System.currentTimeMillis();
                    // if successful, broadcast that saved
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.laguninokuyaoffline.donate.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared before loadCache so startSaver's duplicate check does not block a
                    // later save of the same name.
                    savingFilename = "";
                    if ( pendingFilename != null && pendingFilename.length() > 0 ) {
                        // loadCache clears pendingFilename itself when the names match; the next
                        // line also clears it when loadCache skips because that name is already
                        // loading.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ( "com.example.laguninokuyaoffline.donate.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.FILENAME");
                if ( filename != null && filename.equals(savingFilename) ) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // Same queued-load hand-off as after a successful save.
                    if ( pendingFilename != null && pendingFilename.length() > 0 ) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ( "com.example.laguninokuyaoffline.donate.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.FILENAME");
                if ( filename != null && filename.equals(savingFilename) ) {
                    // A failed save reports the generic error, whose FILE extra is empty.
                    broadcastError();
                    savingFilename = "";
                    if ( pendingFilename != null && pendingFilename.length() > 0 ) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Tracks FileDownloader broadcasts for one cache key. A broadcast is acted on when its cache
     * filename is the current one or the live map accepts the key through checkDownloadedPath.
     * Finished, cancelled and failed downloads each drop the key from pendingDownloads and may
     * lower activeDownloads, leaving foreground mode and saving when it reaches zero.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes the cache filename that downloadCached attached, so a mismatch
            // marks a request made while another cache file was current.
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            if ( "com.example.laguninokuyaoffline.donate.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String key = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.FROM_URI");
                // The key is the source URI; it is marked DOWNLOADING and tracked as pending so
                // its later result can lower the counter.
                if ( key != null && key.length() > 0 && (isCurrent || cacheMap.checkDownloadedPath(key)) ) {

                    String path = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.TO_PATH");

                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Adding a key already in the set changes nothing, since it is a set.
                    trackPendingDownload(key);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.laguninokuyaoffline.donate.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ( "com.example.laguninokuyaoffline.donate.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String key = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.FROM_URI");
                if ( key != null && key.length() > 0 ) {
                    if ( isCurrent || cacheMap.checkDownloadedPath(key) ) {
                        String path = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.TO_PATH");

                        // Marks the file available before the status change, so the item is
                        // present by the time its status reads DOWNLOADED.
                        cacheMap.setAvailable(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.example.laguninokuyaoffline.donate.extra.AUTOPLAY", false);
                        // Fires the pending intent the requester supplied to start playback; a
                        // cancelled intent is silently ignored.
                        if ( autoPlay ) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.laguninokuyaoffline.donate.extra.AUTOPLAY_INTENT");
                            if ( autoPlayIntent != null ) {
                                try {
                                    autoPlayIntent.send();
                                }
                                catch ( PendingIntent.CanceledException ex ) {
                                }
                            }
                        }

                        // Decided before the key is removed below, because removal makes
                        // isPendingDownload false. Example: a key from a non-current file that is
                        // accepted only through checkDownloadedPath and is not in the set does not
                        // lower the counter.
                        boolean shouldDecrement = isCurrent || isPendingDownload(key);
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(key);
                            if ( pendingDownloads.isEmpty() ) {
                                // An empty set is replaced by null, which isPendingDownload reads
                                // as no pending keys.
                                pendingDownloads = null;
                            }
                        }

                        // Sent before the counter update, so the app hears of the file before any
                        // save or foreground change.
                        broadcastDownloaded(key, path);

                        if ( shouldDecrement ) {
                            --activeDownloads;
                            // Clamped at zero so surplus results cannot drive the count negative.
                            // Example: two downloads started give 2; the first DOWNLOADED leaves 1
                            // and stays in foreground, the second reaches 0, saves unsaved changes
                            // and removes the notification with stopForeground(true).
                            if ( activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download requested for another cache file is handed to AudioCacheUpdater
                    // with the file name, key and path so that file's map can be updated; its
                    // result returns through AudioCacheUpdaterReceiver.
                    if ( ! isCurrent ) {
                        String path = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.TO_PATH");

                        if ( filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0 ) {
                            Intent intentDownloaded = new Intent("com.example.laguninokuyaoffline.donate.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Copies every downloader extra, such as AUTOPLAY and AUTOPLAY_INTENT,
                            // before the three named extras are set explicitly.
                            intentDownloaded.putExtras(intent.getExtras());

                            intentDownloaded.putExtra("com.example.laguninokuyaoffline.donate.extra.AUDIO_CACHE_FILENAME", filename);
                            intentDownloaded.putExtra("com.example.laguninokuyaoffline.donate.extra.KEY", key);
                            intentDownloaded.putExtra("com.example.laguninokuyaoffline.donate.extra.PATH", path);

                            // On API 26 and up this calls startForegroundService, which obliges
                            // AudioCacheUpdater to call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, intentDownloaded);
                        }
                    }
                }
            }
            else if ( "com.example.laguninokuyaoffline.donate.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String key = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.FROM_URI");
                if ( key != null && key.length() > 0 && (isCurrent || cacheMap.checkDownloadedPath(key)) ) {
                    // Missing byte counts default to 0.
                    long progressBytes = intent.getLongExtra("com.example.laguninokuyaoffline.donate.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.laguninokuyaoffline.donate.extra.TOTAL_BYTES", 0);

                    String filePath = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.TO_PATH");
                    String fileName = "";
                    if ( filePath != null ) {
                        // The notification shows only the last segment of the target path.
                        fileName = fileNameOf(filePath);
                    }

                    // The shared builder is reused, so the text and progress set here persist into
                    // later notifications built from it; the byte counts are cast to int for
                    // setProgress.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Uses the same id as startForeground, so each update replaces the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ( "com.example.laguninokuyaoffline.donate.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String key = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.FROM_URI");

                if ( key != null && key.length() > 0 ) {
                    if ( isCurrent || cacheMap.checkDownloadedPath(key) ) {
                        // A cancelled key keeps its map entry; only its status changes.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        boolean shouldDecrement = isCurrent || isPendingDownload(key);
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(key);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        if ( shouldDecrement ) {
                            --activeDownloads;
                            if ( activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ( "com.example.laguninokuyaoffline.donate.FileDownloader.broadcast.ERROR".equals(action) ) {
                String key = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.FROM_URI");
                if ( key != null && key.length() > 0 ) {
                    if ( isCurrent || cacheMap.checkDownloadedPath(key) ) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);

                        // A downloader message goes out with the key; without one the generic
                        // error with an empty FILE extra is sent.
                        String errorMessage = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.ERROR_MESSAGE");
                        if ( errorMessage != null && errorMessage.length() > 0 ) {
                            broadcastErrorMessage(key, errorMessage);
                        }
                        else {
                            broadcastError();
                        }
                        boolean shouldDecrement = isCurrent || isPendingDownload(key);
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(key);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        if ( shouldDecrement ) {
                            --activeDownloads;
                            if ( activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished for a non-current cache file.
     * Only keys still in pendingDownloads lower activeDownloads. SAVED is rebroadcast as
     * DOWNLOADED in both cases, while CANCELLED and ERROR send nothing to the app.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.laguninokuyaoffline.donate.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.KEY");
                if ( key != null && key.length() > 0 ) {
                    String path = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.example.laguninokuyaoffline.donate.extra.AUTOPLAY", false);
                    if ( autoPlay ) {
                        // Same autoplay hand-off as in the downloader receiver, read from the
                        // updater's broadcast.
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.laguninokuyaoffline.donate.extra.AUTOPLAY_INTENT");
                        if ( autoPlayIntent != null ) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch ( PendingIntent.CanceledException ex ) {
                            }
                        }
                    }

                    // A key already counted in the downloader receiver's DOWNLOADED branch was
                    // removed from the set there, so it is not decremented a second time here.
                    if ( isPendingDownload(key) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(key);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ( "com.example.laguninokuyaoffline.donate.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                String key = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.KEY");
                if ( key != null && key.length() > 0 ) {
                    if ( isPendingDownload(key) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(key);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ( "com.example.laguninokuyaoffline.donate.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                String key = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.KEY");
                if ( key != null && key.length() > 0 ) {
                    if ( isPendingDownload(key) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(key);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }

    }


    /**
     * Name of the cache file the live cacheMap belongs to; empty until selectCacheFile runs. It is
     * the default for SAVE_CACHE and LOAD_CACHE and travels with each download request.
     */
    String currentFilename = "";
    /**
     * Name of the save in flight, empty when none; startSaver skips a second save of the same name
     * while it is set.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, empty when none; loadCache skips a repeat request for it, and
     * loader results for other names are mostly dropped.
     */
    private String loadingFilename;
    /**
     * A load to start once the current save ends; the saver receiver starts and clears it.
     */
    private String pendingFilename = "";

    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Keys whose downloads this service counts; null stands for an empty set. Membership decides
     * whether a result lowers activeDownloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads started by downloadCached and not yet finished; raised in
     * showForegroundNotification, and reaching zero ends foreground mode.
     */
    private int activeDownloads;

    /**
     * Extra listener told of each item status change after the STATUS_CHANGE broadcast, when set.
     */
    private CacheServiceApi.StatusListener statusListener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Both times are wall-clock milliseconds; a change stamped later than the last successful save
     * means unsaved changes.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Process-wide registry from cache filename to map, created by the first registerCacheMap
     * call; being static, it outlives any one service instance.
     */
    static private Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns a map's delete result into DELETED, or into an ERROR whose message names the path.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void broadcastDelete(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);

            } else {
                broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in order, so cacheDeleteListener is already set here;
     * itemStatusListener is declared below, so the status listener is attached in onCreate
     * instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), cacheDeleteListener);

    /**
     * Each item status change stamps lastChangeTime, so status changes alone count as unsaved
     * changes, and is rebroadcast as STATUS_CHANGE carrying the status enum name and the key.
     */
    private CacheServiceApi.StatusListener itemStatusListener = new CacheServiceApi.StatusListener() {
        @Override
        public void processStatusChange(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent statusIntent = new Intent();
            statusIntent.setAction("com.example.laguninokuyaoffline.donate.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.STATUS", status.name());
            statusIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.FILE", key);
            broadcastManager.sendBroadcast(statusIntent);
            if ( statusListener != null ) {
                statusListener.processStatusChange(key, status);
            }
        }
    };

    // --------------- lifecycle methods
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On API 26 and up the audio_cache channel must exist before a notification on it can
        // show; it is low importance, hidden on the lock screen, and has no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The map is rebuilt when onDestroy has nulled it or it is the shared EMPTY instance, then
        // the status listener is wired in.
        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {
            cacheMap = new AudioCacheMap(defaultCapacity(), cacheDeleteListener);
        }
        cacheMap.statusListener = itemStatusListener;

        // Null guards keep each receiver registered at most once; onDestroy unregisters them and
        // nulls the fields.
        if ( downloaderReceiver == null ) {
            IntentFilter filterDownloading = new IntentFilter("com.example.laguninokuyaoffline.donate.FileDownloader.broadcast.DOWNLOADED");
            filterDownloading.addAction("com.example.laguninokuyaoffline.donate.FileDownloader.broadcast.DOWNLOADING");
            filterDownloading.addAction("com.example.laguninokuyaoffline.donate.FileDownloader.broadcast.PROGRESS");
            filterDownloading.addAction("com.example.laguninokuyaoffline.donate.FileDownloader.broadcast.CANCELLED");
            filterDownloading.addAction("com.example.laguninokuyaoffline.donate.FileDownloader.broadcast.ERROR");
            filterDownloading.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filterDownloading);
        }

        if ( saverReceiver == null ) {
            IntentFilter filterSaver = new IntentFilter("com.example.laguninokuyaoffline.donate.AudioCacheSaver.broadcast.SAVED");
            filterSaver.addAction("com.example.laguninokuyaoffline.donate.AudioCacheSaver.broadcast.CANCELLED");
            filterSaver.addAction("com.example.laguninokuyaoffline.donate.AudioCacheSaver.broadcast.ERROR");
            filterSaver.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filterSaver);
            // The saving and loading names start empty here rather than null, matching what the
            // receivers and onDestroy reset them to.
            savingFilename = "";
        }

        if ( loaderReceiver == null ) {
            IntentFilter filterLoader = new IntentFilter("com.example.laguninokuyaoffline.donate.AudioCacheLoader.broadcast.LOADED");
            filterLoader.addAction("com.example.laguninokuyaoffline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filterLoader.addAction("com.example.laguninokuyaoffline.donate.AudioCacheLoader.broadcast.CANCELLED");
            filterLoader.addAction("com.example.laguninokuyaoffline.donate.AudioCacheLoader.broadcast.ERROR");
            filterLoader.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filterLoader);
            loadingFilename = "";
        }

        if ( updaterReceiver == null ) {
            IntentFilter filterUpdater = new IntentFilter("com.example.laguninokuyaoffline.donate.AudioCacheUpdater.broadcast.SAVED");
            filterUpdater.addAction("com.example.laguninokuyaoffline.donate.AudioCacheUpdater.broadcast.CANCELLED");
            filterUpdater.addAction("com.example.laguninokuyaoffline.donate.AudioCacheUpdater.broadcast.ERROR");
            filterUpdater.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filterUpdater);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this instance, so clients can call its public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true to keep receiving onRebind events
        return true;
    }

    /**
     * Dispatches start requests by action; unknown actions do nothing. START_NOT_STICKY means the
     * system does not restart the service after killing it, so no start request arrives without an
     * intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if ( action.equals("com.example.laguninokuyaoffline.donate.AudioCache.action.START") ) {
            // no-op, just starts up
        }
        else if ( action.equals("com.example.laguninokuyaoffline.donate.AudioCache.action.SAVE_CACHE") ) {
            String filename = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.FILENAME");
            // A missing filename falls back to currentFilename; if both are empty, saveCache gets
            // an empty name and startSaver ignores it.
            if ( filename == null || filename.length() == 0 ) {
                if ( currentFilename != null && currentFilename.length() > 0 ) {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED, the save runs only when lastChangeTime is newer than
            // lastSaveTime; otherwise it runs unconditionally.
            boolean requiresChanges = intent.getBooleanExtra("com.example.laguninokuyaoffline.donate.extra.ONLY_IF_CHANGED", false);
            if ( ! requiresChanges || hasUnsavedChanges() ) {
                saveCache(filename);
            }
        }
        else if ( action.equals("com.example.laguninokuyaoffline.donate.AudioCache.action.LOAD_CACHE") ) {
            String filename = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.FILENAME");
            if ( filename == null || filename.length() == 0 ) {
                if ( currentFilename != null && currentFilename.length() > 0 ) {
                    filename = currentFilename;
                }
            }
            // An empty name that survives the fallback is ignored by loadCache.
            loadCache(filename);
        }
        else if ( action.equals("com.example.laguninokuyaoffline.donate.AudioCache.action.SET_ITEM") ) {
            // no-op placeholder
        }
        else if ( action.equals("com.example.laguninokuyaoffline.donate.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.laguninokuyaoffline.donate.extra.OVERWRITE", false);
            boolean playAudio = intent.getBooleanExtra("com.example.laguninokuyaoffline.donate.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.laguninokuyaoffline.donate.extra.AUTOPLAY_INTENT");
            // The result of downloadCached is dropped here; outcomes reach the app only through
            // broadcasts.
            downloadCached(key, overwrite, playAudio, autoPlayIntent);
        }
        else if ( action.equals("com.example.laguninokuyaoffline.donate.AudioCache.action.DELETE") ) {
            String key = intent.getStringExtra("com.example.laguninokuyaoffline.donate.extra.FROM_URI");
            // As with downloads, the result is dropped; a successful delete is reported by the
            // DELETED broadcast.
            deleteCached(key);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Unregisters receivers first so no late result touches the map, saves unsaved changes, then
     * detaches listeners and drops the map so the public accessors fall back to their defaults.
     */
    @Override
    public void onDestroy() {
        if ( downloaderReceiver != null ) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if ( saverReceiver != null ) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if ( loaderReceiver != null ) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if ( updaterReceiver != null ) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was cleared just above, so this final save can start even if another save
        // was in flight.
        saveIfChanged();

        // Listeners are detached because the map can stay reachable through the static registry
        // after this service is gone.
        if ( cacheMap != null ) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

     @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    // --------------- utility methods
    static int defaultCapacity() {
        // Capacity given to every AudioCacheMap this class creates.
        return 1024;
    }

    /**
     * Sets the boolean notfound_ plus filename to true in the private AudioCacheService
     * preferences; null or empty names are skipped, and apply writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if ( filename != null && filename.length() > 0 ) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Creates the set on first use; because it is a set, a key added twice counts once.
     */
    private void trackPendingDownload(String key) {
        if ( pendingDownloads == null ) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Each call raises activeDownloads by one and starts or refreshes foreground mode under the
     * shared notification id.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and then cached; callers change its text and progress before building, so those
     * values carry over between uses.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if ( notificationBuilder == null ) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the part after the last slash, or after the last backslash when the path has no
     * slash; null gives an empty string. Example: a/b/c.mp3 gives c.mp3, and a path ending in a
     * slash gives an empty string.
     */
    final static String fileNameOf(String path) {
        String filename = "";
        if ( path != null ) {
            int index = path.lastIndexOf('/');
            if ( index < 0 ) {
                index = path.lastIndexOf('\\');
            }
            if ( index >= 0 ) {
                path = path.substring(index + 1);
            }
            filename = path;
        }
        return filename;
    }


    // --------------- cache file methods
    final void saveCache(String filename) {
        // Saves the live map under filename through startSaver.
        startSaver(filename, cacheMap);
    }

    private boolean hasUnsavedChanges() {
        // Both times start at 0, so nothing counts as changed until a status change or merge
        // stamps lastChangeTime.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        // Saves under currentFilename; with no current file, startSaver does nothing.
        if ( hasUnsavedChanges() ) {
            saveCache(currentFilename);
        }
    }

    /**
     * Starts AudioCacheLoader for filename unless that load is already in flight. The loader
     * answers through AudioCacheLoaderReceiver, which matches results against loadingFilename.
     * Starting a load for a new name replaces loadingFilename, so a result from the earlier load
     * is then handled only if its name is the current file.
     */
    final void loadCache(String filename) {
        if ( filename != null && filename.length() > 0 ) {
            if ( filename.equals(loadingFilename) ) {
                // no-op, already loading this file
            }
            else {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);
                if ( filename.equals(pendingFilename) ) {
                    // processing pendingFilename, so clear it
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Makes filename's map live and sets currentFilename. Example: moving from A to B with B
     * registered and mergePrevious true merges A's map into B's and B becomes live; with B
     * unregistered, an empty map is made live, registered under B, and a load of B is started.
     */
    final void selectCacheFile(String filename, boolean mergePrevious) {
        AudioCacheMap newMap = getCacheMap(filename);
        if ( newMap == null ) {
            // create a new map and load its contents from disk
            cacheMap = new AudioCacheMap(defaultCapacity(), cacheDeleteListener);
            cacheMap.statusListener = itemStatusListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        }
        else {
            // reuse the registered map, merging the current map into it first
            newMap.deleteListener = cacheDeleteListener;
            newMap.statusListener = itemStatusListener;

            if ( mergePrevious && cacheMap != null && newMap != cacheMap ) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }

        currentFilename = filename;
    }

    /**
     * Tells the app a cache file finished loading or merging.
     */
    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.example.laguninokuyaoffline.donate.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Reports a finished download with the source key and the path on disk.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.example.laguninokuyaoffline.donate.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.FROM_URI", key);
        downloadedIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Sent by downloadCached when a non-overwriting request finds the file already on disk.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent cachedIntent = new Intent();
        cachedIntent.setAction("com.example.laguninokuyaoffline.donate.AudioCache.broadcast.ALREADY_IN_CACHE");
        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cachedIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.FROM_URI", key);
        cachedIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(cachedIntent);
    }

    /**
     * Reports a removed cache file; sent by deleteCached's callback and by a map's delete
     * listener.
     */
    final void broadcastDeleted(String key, String path) {
        Intent cachedIntent = new Intent();
        cachedIntent.setAction("com.example.laguninokuyaoffline.donate.AudioCache.broadcast.DELETED");
        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cachedIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.FROM_URI", key);
        cachedIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(cachedIntent);
    }

    /**
     * Reports a cancelled load or save for the given cache file.
     */
    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.example.laguninokuyaoffline.donate.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Shares the ERROR action with broadcastError; receivers tell them apart by the ERROR_MESSAGE
     * extra and by whether FILE is empty.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.laguninokuyaoffline.donate.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.FILE", key);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.laguninokuyaoffline.donate.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }


    // --------------- AudioCacheService implementation
    final boolean isPendingDownload(String key) {
        // A null key or a null set gives false.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }


    // --------------- app CacheServiceApi implementation
    public final boolean cacheDownload(String key) {
        // Plain download with no overwrite, no autoplay and no pending intent.
        return downloadCached(key, false,false,null);
    }

    /**
     * Returns true if the key is already pending, its file already exists, or a download was
     * started. Returns false for a null or empty key, no map, or no connectivity. Only a call that
     * starts a download raises activeDownloads and enters foreground mode.
     */
    public final boolean downloadCached(String key, boolean overwrite, boolean playAudio, PendingIntent autoPlayIntent) {
        // A repeat request for a key already counted returns true early, so it is neither started
        // nor counted twice.
        if ( isPendingDownload(key) ) {
            return true;
        }

        if ( cacheMap != null ) {
            if ( key != null && key.length() > 0 ) {
                // Without overwrite, a key whose file still exists is marked READY and reported as
                // already cached; a known key whose file is gone falls through to a fresh
                // download.
                if ( ! overwrite && cacheMap.containsKey(key) ) {
                    String path = cacheMap.getPath(key);
                    File file = new File(path);
                    if ( file.exists() ) {
                        cacheMap.setStatus(key, CacheItem.Status.READY);

                        broadcastAlreadyInCache(key, path);

                        return true;
                    }
                }
                // With no connectivity the method returns false and leaves the key's status
                // unchanged.
                if ( ConnectivityChecker.isAvailable() ) {
					cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                    File appDir = new File(cacheMap.getAppDirectory());
                    // Creates the app directory, with parents, before the downloader writes into
                    // it.
                    appDir.mkdirs();

                    String path = cacheMap.makeFilePath(key);

                    // The entry is added before the intent is built, so getPath(key) just below
                    // returns the new path.
                    cacheMap.add(key, path);
                    Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                    downloadIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.FROM_URI", key);
                    downloadIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.TO_PATH", cacheMap.getPath(key));
                    downloadIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.AUTOPLAY", playAudio);

                    // The current cache filename travels with the request and returns in each
                    // downloader broadcast, letting the receiver tell downloads for the live map
                    // from ones for a file switched away from since.
                    downloadIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }

                    // With overwrite the downloader fetches the file again even when it exists.
                    downloadIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.OVERWRITE", overwrite);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    // The downloader receives text/html as its only unacceptable MIME type.
                    downloadIntent.putStringArrayListExtra("com.example.laguninokuyaoffline.donate.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                    // The counter and foreground mode go up before the download service starts, so
                    // they are in place before any result arrives.
                    showForegroundNotification(notification);

                    startService(downloadIntent);

                    // Tracking the key lets a duplicate request return early and lets its result
                    // lower the counter.
                    trackPendingDownload(key);

                    return true;
                }
            }
        }
        return false;
    }

    public final String getDirectory() {
        // Empty once the map is gone.
        String dir = "";
        if ( cacheMap != null ) {
            dir = cacheMap.getAppDirectory();
        }
        return dir;
    }

    /**
     * Registers the map under filename before starting the saver, which is passed only the name. A
     * second save of the name in flight is skipped; a save of another name replaces
     * savingFilename, so the earlier save's result is then ignored.
     */
    private void startSaver(String filename, AudioCacheMap mapToSave) {

        if ( filename != null && filename.length() > 0 && mapToSave != null && ! filename.equals(savingFilename) ) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(filename, mapToSave);
            saveIntent.putExtra("com.example.laguninokuyaoffline.donate.extra.FILENAME", filename);
            savingFilename = filename;

            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    public static void registerCacheMap(String name, AudioCacheMap map) {
        // A null map removes the name from the registry; a null or empty name does nothing.
        if ( name != null && name.length() > 0 ) {
            if ( cacheMaps == null ) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if ( map != null ) {
                cacheMaps.put(name, map);
            }
            else {
                cacheMaps.remove(name);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String name) {
        // Null when the name is empty or nothing is registered under it.
        AudioCacheMap map = null;
        if ( name != null && name.length() > 0 ) {
            if ( cacheMaps != null ) {
                map = cacheMaps.get(name);
            }
        }
        return map;
    }

    /**
     * Needs a live map, a non-empty key, connectivity and an existing entry, otherwise returns
     * false. Returns true once the delete is asked for, including when the path is empty or the
     * file is already gone.
     */
    public final boolean deleteCached(final String key) {
        boolean requested = false;
        if ( cacheMap != null && key != null && key.length() > 0 && ConnectivityChecker.isAvailable() && cacheMap.containsKey(key) ) {
            final String path = cacheMap.getPath(key);
            if ( path != null && path.length() > 0 ) {
                File file = new File(path);
                if ( file.exists() ) {
                    // On success the entry is kept but marked unavailable and READY, then DELETED
                    // is broadcast; on failure an error naming the path is sent instead.
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void processDeleteResult(boolean deleted) {
                            if ( deleted ) {
                                cacheMap.setAvailable(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                                return;
                            }
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }
                else {
                    // file already deleted, so go ahead and set status
                    cacheMap.setAvailable(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            requested = true;
        }
        return requested;
    }

    public final boolean checkDownloadedPath(String key) {
        // False once the map is gone; otherwise the live map decides whether the key belongs to
        // it.
        return cacheMap != null ? cacheMap.checkDownloadedPath(key) : false;
    }

    public final CacheItem getCacheEntry(String key) {
        // Returns CacheItem.emptyEntry() once the map is gone.
        return cacheMap != null ? cacheMap.get(key) : CacheItem.emptyEntry();
    }

    public final boolean containsKey(String key) {
        return cacheMap != null ? cacheMap.containsKey(key) : false;
    }

    public final String getPath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    public final void setValue(String key, int value) {
        // This setter and the three below do nothing once onDestroy has cleared the map.
        if ( cacheMap != null ) {
            cacheMap.setValue(key, value);
        }
    }

    public final void setValueAndStatus(String key, int value, CacheItem.Status status) {
        if ( cacheMap != null ) {
            cacheMap.setValueAndStatus(key, value, status);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if ( cacheMap != null ) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setAvailable(String key, boolean available) {
        if ( cacheMap != null ) {
            cacheMap.setAvailable(key, available);
        }
    }

}
