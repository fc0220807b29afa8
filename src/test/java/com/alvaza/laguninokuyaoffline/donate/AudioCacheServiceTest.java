/*
 * Drives AudioCacheService under Robolectric through its start commands and its direct API, then
 * checks the broadcasts, cache files and entries that result. Each test first clears static state
 * with ServiceDriver.resetStatics and records five AudioCache broadcasts, so assertions read the
 * last intent of each action from the recorder. A command only takes effect once
 * deliverStartedServices or idle has run, so every step that sends one is followed by one of them
 * before anything is asserted. Cache maps are registered statically by filename, and tests drop
 * one with registerCacheMap(name, null) so the next selection reads the file again.
 */
package com.alvaza.laguninokuyaoffline.donate;

import static com.alvaza.laguninokuyaoffline.donate.ServiceDriver.PREFIX;
import static com.alvaza.laguninokuyaoffline.donate.ServiceDriver.context;
import static com.alvaza.laguninokuyaoffline.donate.ServiceDriver.deliverStartedServices;
import static com.alvaza.laguninokuyaoffline.donate.ServiceDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Used only as a cache key; no test in this class downloads it.
     */
    private static final String KEY = "http://example.invalid/audio/one.mp3";

    /**
     * Built anew before each test, so it holds only broadcasts sent during that test unless it is
     * cleared partway through.
     */
    private ServiceDriver.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        // Clears static state left by earlier tests before the recorder starts listening, so
        // nothing from another test is seen.
        ServiceDriver.resetStatics();
        recorder = new ServiceDriver.Recorder("AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.STATUS_CHANGE");
    }

    /**
     * Builds the service, creates it and starts it with the START action and start id 1. It then
     * idles so that work posted during startup has finished before the test calls into the
     * service.
     */
    private static AudioCacheService startService() {
        Intent start = new Intent(PREFIX + "AudioCache.action.START");
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    /**
     * Calls onStartCommand directly with start id 2. It then delivers any services that command
     * started, so the work it handed off has finished when this returns.
     */
    private static void startCommand(AudioCacheService service, Intent intent) throws Exception {
        service.onStartCommand(intent, 0, 2);
        deliverStartedServices();
    }

    /** Selects a.cache, sets one entry and saves it through SAVE_CACHE. */
    private AudioCacheService saveOneEntry() throws Exception {
        AudioCacheService service = startService();
        service.selectCacheFile("a.cache", false);
        // Lets the work started by selectCacheFile finish before the entry is set, so the entry
        // goes into a.cache's map.
        deliverStartedServices();
        service.setValueAndStatus(KEY, 7, CacheItem.Status.DOWNLOADED);
        Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE");
        // ONLY_IF_CHANGED is true, yet the file is still written, because setValueAndStatus has
        // just changed an entry.
        save.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        startCommand(service, save);
        return service;
    }

    @Test
    public void startAndBindHandsOutTheCacheApi() {
        Intent start = new Intent(PREFIX + "AudioCache.action.START");
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, start)
                .create().startCommand(0, 1);
        // onBind is called directly with the start intent. The result is expected to be a
        // ServiceBinder.
        IBinder binder = controller.get().onBind(start);

        // The cast is unchecked. assertSame proves the binder returns the very service instance,
        // which also serves as the CacheServiceApi.
        CacheServiceApi api = ((ServiceBinder<AudioCacheService>) binder).getService();
        assertSame(controller.get(), api);
    }

    @Test
    public void saveCacheWritesTheEntriesAndBroadcastsSaved() throws Exception {
        saveOneEntry();

        Intent saved = recorder.last("AudioCache.broadcast.SAVED");
        assertNotNull(saved);
        assertEquals("a.cache", saved.getStringExtra(PREFIX + "extra.FILENAME"));
        // The cache file lives in the app's private files directory. Its text must contain both
        // the key and the status name.
        String content = new String(Files.readAllBytes(context().getFileStreamPath("a.cache").toPath()), StandardCharsets.UTF_8);
        assertTrue(content, content.contains(KEY) && content.contains("DOWNLOADED"));
    }

    @Test
    public void selectingASavedFileLoadsItsEntries() throws Exception {
        saveOneEntry();
        // Registering null for a.cache removes the in-memory map, so the next selection reads the
        // saved file and not the map left from saveOneEntry.
        AudioCacheService.registerCacheMap("a.cache", null);

        AudioCacheService service = startService();
        service.selectCacheFile("a.cache", false);
        deliverStartedServices();

        // The second service instance reports a.cache as loaded. It must return the value 7 and
        // the DOWNLOADED status that saveOneEntry stored.
        assertEquals("a.cache", recorder.last("AudioCache.broadcast.LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        CacheItem item = service.getCacheEntry(KEY);
        assertEquals(7, item.value);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
    }

    @Test
    public void loadCacheMakesTheLoadedFileCurrent() throws Exception {
        saveOneEntry();
        AudioCacheService.registerCacheMap("a.cache", null);

        AudioCacheService service = startService();
        // LOAD_CACHE names the file through extra.FILENAME. Afterwards a.cache must be the current
        // file, and its entries must be readable.
        Intent load = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE");
        load.putExtra(PREFIX + "extra.FILENAME", "a.cache");
        startCommand(service, load);

        assertEquals("a.cache", service.currentFilename);
        assertEquals(7, service.getCacheEntry(KEY).value);
    }

    @Test
    public void loadingAMissingOrUnreadableFileBroadcastsError() throws Exception {
        AudioCacheService service = startService();
        Intent load = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE");
        load.putExtra(PREFIX + "extra.FILENAME", "missing.cache");
        startCommand(service, load);
        // A filename with no file behind it must end in an ERROR broadcast.
        assertNotNull(recorder.last("AudioCache.broadcast.ERROR"));

        // Clearing the recorder makes the LOADED check below apply only to the unreadable file.
        recorder.received.clear();
        // Mode 0 is Context.MODE_PRIVATE. The line written does not follow the format of saved
        // entries, so parsing fails.
        try ( FileOutputStream out = context().openFileOutput("bad.cache", 0) ) {
            out.write("not a cache entry\n".getBytes(StandardCharsets.UTF_8));
        }
        // The same intent is reused; putExtra replaces the earlier filename.
        load.putExtra(PREFIX + "extra.FILENAME", "bad.cache");
        startCommand(service, load);
        assertNotNull(recorder.last("AudioCache.broadcast.ERROR"));
        assertNull(recorder.last("AudioCache.broadcast.LOADED"));
    }

    @Test
    public void mergeLoadTakesInTheEarlierFileAndDeletesIt() throws Exception {
        // An earlier service instance writes old.cache with one entry of value 3. Its map is then
        // dropped, so the merge has to read the file.
        AudioCacheService earlier = startService();
        earlier.selectCacheFile("old.cache", false);
        deliverStartedServices();
        earlier.setValue("http://example.invalid/old.mp3", 3);
        earlier.saveCache("old.cache");
        deliverStartedServices();
        AudioCacheService.registerCacheMap("old.cache", null);

        AudioCacheService service = startService();
        service.selectCacheFile("cur.cache", false);
        deliverStartedServices();
        // The current file cur.cache holds KEY with value 5. After the merge, both this entry and
        // the old one must be present.
        service.setValue(KEY, 5);
        recorder.received.clear();
        // The merge runs as a separately started AudioCacheLoader with MERGE_AND_DELETE set, not
        // as an AudioCacheService command.
        Intent merge = new Intent(context(), AudioCacheLoader.class);
        merge.putExtra(PREFIX + "extra.FILENAME", "old.cache");
        merge.putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);
        context().startService(merge);
        deliverStartedServices();

        // LOADED names the merged file, old.cache, not the current one.
        assertEquals("old.cache", recorder.last("AudioCache.broadcast.LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(3, service.getCacheEntry("http://example.invalid/old.mp3").value);
        assertEquals(5, service.getCacheEntry(KEY).value);
        // After the merge, no map stays registered for old.cache.
        assertNull(AudioCacheService.getCacheMap("old.cache"));
        final File oldFile = context().getFileStreamPath("old.cache");
        // The file is deleted asynchronously, so the test waits on the main looper until it is
        // gone.
        ServiceDriver.awaitOnMainLooper(() -> ! oldFile.exists());
        assertFalse(oldFile.exists());
        // A merge that deletes its source also stores notfound_old.cache as true in the
        // AudioCacheService preferences.
        assertTrue(context().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.cache", false));
    }

    @Test
    public void apiReadsAndChangesEntries() throws Exception {
        AudioCacheService service = startService();
        // The path points into the service's own directory. cacheMap.add only records the key with
        // that path; no file exists until the test creates one.
        File file = new File(service.getDirectory(), "one.mp3");
        service.cacheMap.add(KEY, file.getPath());

        service.setValue(KEY, 4);
        service.setAvailable(KEY, true);
        service.setStatus(KEY, CacheItem.Status.QUEUED);
        // Idling lets the STATUS_CHANGE broadcast posted by setStatus arrive before it is read.
        idle();

        Intent change = recorder.last("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(PREFIX + "extra.STATUS"));
        // STATUS_CHANGE carries the status name in STATUS and the key in FILE.
        assertEquals(KEY, change.getStringExtra(PREFIX + "extra.FILE"));
        CacheItem item = service.getCacheEntry(KEY);
        assertEquals(4, item.value);
        assertTrue(item.available);
        assertTrue(service.containsKey(KEY));
        // checkDownloadedPath is already true once the key has a path, although no file exists
        // yet.
        assertTrue(service.checkDownloadedPath(KEY));
        assertEquals(file.getPath(), service.getPath(KEY));
        // getPath always returns the stored path. getFilePath returns the empty string until the
        // file actually exists, as the next lines show.
        assertEquals("", service.getFilePath(KEY));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        assertEquals(file.getPath(), service.getFilePath(KEY));

        // Unknown keys give false, an empty path and an entry whose value is 0 rather than a null
        // entry.
        assertFalse(service.containsKey("unknown"));
        assertFalse(service.checkDownloadedPath("unknown"));
        assertEquals("", service.getPath("unknown"));
        assertEquals(0, service.getCacheEntry("unknown").value);
    }

    @Test
    public void mapPastItsCapacityDeletesTheLeastRecentlyUsedFile() throws Exception {
        File dir = context().getFilesDir();
        File first = new File(dir, "first.mp3");
        File second = new File(dir, "second.mp3");
        assertTrue(first.createNewFile() && second.createNewFile());
        // A map with room for two entries, filled with first and second.
        AudioCacheMap small = new AudioCacheMap(2, null);
        small.add("first", first.getPath());
        small.add("second", second.getPath());
        // Registered under small.cache, so selectCacheFile uses this map instead of reading a
        // file.
        AudioCacheService.registerCacheMap("small.cache", small);
        AudioCacheService service = startService();
        service.selectCacheFile("small.cache", false);

        // Reading first makes it the more recently used entry, which leaves second as the eldest.
        service.getCacheEntry("first");
        // A third key pushes the map past its capacity of 2, so second is evicted. Its file is
        // deleted, and DELETED carries its key in FROM_URI.
        service.setStatus("third", CacheItem.Status.READY);
        idle();

        assertFalse(second.exists());
        assertTrue(first.exists());
        assertFalse(service.containsKey("second"));
        assertEquals("second", recorder.last("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));

        // a file that can't be deleted: a folder with a file in it
        File folder = new File(dir, "folder.mp3");
        // File.delete cannot remove a non-empty folder, so evicting this entry fails.
        assertTrue(new File(folder, "inside").mkdirs());
        // folder enters as the newest entry. With a capacity of 2, two more keys are needed before
        // it is the eldest and gets evicted.
        service.cacheMap.add("folder", folder.getPath());
        service.setStatus("fourth", CacheItem.Status.READY);
        service.setStatus("fifth", CacheItem.Status.READY);
        idle();

        Intent error = recorder.last("AudioCache.broadcast.ERROR");
        assertEquals("folder", error.getStringExtra(PREFIX + "extra.FILE"));
        // The error message is the fixed text followed by the path that could not be deleted.
        assertEquals("Unable to delete file " + folder.getPath(), error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }
}
