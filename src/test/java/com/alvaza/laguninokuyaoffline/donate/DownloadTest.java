/*
 * Runs real HTTP downloads through AudioCacheService against a local com.sun.net.httpserver
 * server, then checks the cache entries, files and broadcasts that follow. setUp starts the server
 * on a free port with four paths: two audio bodies, a 404 and an HTML page. It then starts the
 * service, selects a.cache and clears the recorder, so each test begins from an empty current
 * cache. A download finishes only after deliverStartedServices has run the work it started, while
 * deletions complete later and are awaited on the main looper. Robolectric shadows check
 * foreground state, sent broadcasts and started services.
 */
package com.alvaza.laguninokuyaoffline.donate;

import static com.alvaza.laguninokuyaoffline.donate.ServiceDriver.PREFIX;
import static com.alvaza.laguninokuyaoffline.donate.ServiceDriver.context;
import static com.alvaza.laguninokuyaoffline.donate.ServiceDriver.deliverStartedServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Two bodies with different content and lengths, so a file's bytes show which path it came
     * from.
     */
    private static final byte[] AUDIO_A = "first audio bytes".getBytes(StandardCharsets.UTF_8);
    private static final byte[] AUDIO_B = "second, longer audio bytes".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    /**
     * Counts requests for /a.mp3 so a test can tell a cache hit from a second fetch. It is atomic
     * because the server answers on its own thread.
     */
    private final AtomicInteger fetchesOfA = new AtomicInteger();
    private String base;
    private ServiceDriver.Recorder recorder;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ServiceDriver.resetStatics();
        // Port 0 lets the OS choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> {
            fetchesOfA.incrementAndGet();
            reply(exchange, 200, "audio/mpeg", AUDIO_A);
        });
        server.createContext("/b.mp3", exchange -> reply(exchange, 200, "audio/mpeg", AUDIO_B));
        server.createContext("/missing.mp3", exchange -> reply(exchange, 404, "text/plain", "no".getBytes(StandardCharsets.UTF_8)));
        // Answers 200 but with an HTML content type; the test expects the service to reject this
        // like the 404.
        server.createContext("/page.mp3", exchange -> reply(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8)));
        server.start();
        // The base URL is built from the port that was actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        recorder = new ServiceDriver.Recorder("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
                "FileDownloader.broadcast.PROGRESS");
        Intent start = new Intent(PREFIX + "AudioCache.action.START");
        service = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1).get();
        // Selecting a.cache gives downloads a current file to be recorded in. Clearing the
        // recorder drops the broadcasts this setup produced.
        service.selectCacheFile("a.cache", false);
        deliverStartedServices();
        recorder.received.clear();
    }

    @After
    public void tearDown() {
        // Stops with no delay so each test's server releases its port.
        server.stop(0);
    }

    /**
     * Sets the content type and exact length before writing the body. Closing the response body
     * stream ends the exchange.
     */
    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try ( OutputStream out = exchange.getResponseBody() ) {
            out.write(body);
        }
    }

    /**
     * Sends DOWNLOAD with start id 2 and runs the started work to completion. overwrite decides
     * whether an entry already in the cache is fetched again.
     */
    private void download(String key, boolean overwrite) throws Exception {
        Intent intent = new Intent(PREFIX + "AudioCache.action.DOWNLOAD");
        intent.putExtra(PREFIX + "extra.FROM_URI", key);
        intent.putExtra(PREFIX + "extra.OVERWRITE", overwrite);
        service.onStartCommand(intent, 0, 2);
        deliverStartedServices();
    }

    @Test
    public void downloadFetchesIntoTheCacheAndStartsAutoplay() throws Exception {
        String key = base + "a.mp3";
        // With AUTOPLAY and AUTOPLAY_INTENT set, the service is asked to send this PendingIntent
        // after the download. The test later finds its test.PLAY action among the application's
        // broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(context(), 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(PREFIX + "AudioCache.action.DOWNLOAD");
        intent.putExtra(PREFIX + "extra.FROM_URI", key);
        intent.putExtra(PREFIX + "extra.AUTOPLAY", true);
        intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play);
        service.onStartCommand(intent, 0, 2);
        deliverStartedServices();

        assertNotNull(recorder.last("AudioCache.broadcast.DOWNLOADING"));
        Intent downloaded = recorder.last("AudioCache.broadcast.DOWNLOADED");
        assertEquals(key, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        // TO_PATH is where the file was written, and its bytes must equal AUDIO_A exactly.
        String path = downloaded.getStringExtra(PREFIX + "extra.TO_PATH");
        assertArrayEquals(AUDIO_A, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = service.getCacheEntry(key);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.available);
        assertEquals(path, service.getFilePath(key));
        // The last PROGRESS broadcast reports TOTAL_BYTES equal to the body length, which reply
        // sent as the response length.
        Intent progress = recorder.last("FileDownloader.broadcast.PROGRESS");
        assertTrue(progress.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0) > 0);
        assertEquals(AUDIO_A.length, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        // The finished download also wrote its entry to a.cache on disk.
        assertTrue(context().getFileStreamPath("a.cache").exists());
        assertEquals("test.PLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        // the last download ended: the service left the foreground
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedFileIsFetchedAgainOnlyWithOverwrite() throws Exception {
        String key = base + "a.mp3";
        download(key, false);
        // The second request finds the entry cached and answers ALREADY_IN_CACHE without
        // contacting the server, so the fetch count stays at 1.
        download(key, false);
        assertNotNull(recorder.last("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(1, fetchesOfA.get());
        // nothing is downloading: the service left the foreground again
        assertTrue(shadowOf(service).isForegroundStopped());

        // With overwrite true the same key is fetched again, bringing the count to 2.
        download(key, true);
        assertEquals(2, fetchesOfA.get());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheEntry(key).status);
    }

    @Test
    public void httpErrorsAndHtmlPagesEndInErrorWithoutAFile() throws Exception {
        // Both cases must end with ERROR for that key, an ERROR status on the entry and no file at
        // its path. The recorder is cleared for each case, so the DOWNLOADED check covers only
        // that case.
        for ( String name : new String[] { "missing.mp3", "page.mp3" } ) {
            recorder.received.clear();
            String key = base + name;
            download(key, false);

            Intent error = recorder.last("AudioCache.broadcast.ERROR");
            assertEquals(key, error.getStringExtra(PREFIX + "extra.FILE"));
            assertNotNull(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            assertEquals(CacheItem.Status.ERROR, service.getCacheEntry(key).status);
            // getPath still gives a path for the failed key, and nothing may exist there.
            assertFalse(new File(service.getPath(key)).exists());
            assertNull(recorder.last("AudioCache.broadcast.DOWNLOADED"));
        }
    }

    @Test
    public void withoutConnectivityNothingIsDownloaded() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the service see no connectivity.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Offline, cacheDownload returns false, posts no foreground notification and starts no
        // service.
        assertFalse(service.cacheDownload(base + "a.mp3"));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aDownloadForAnEarlierCacheFileIsRecordedInIt() throws Exception {
        String key = base + "b.mp3";
        // cacheDownload only starts the fetch. Selecting b.cache before the started work is
        // delivered switches the current file while the download is still pending.
        assertTrue(service.cacheDownload(key));
        service.selectCacheFile("b.cache", false);
        // The download completes after the switch. Its entry goes into a.cache, the file that was
        // current when it began, and is absent from b.cache.
        deliverStartedServices();

        assertEquals(key, recorder.last("AudioCache.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(service.containsKey(key));
        String content = new String(Files.readAllBytes(context().getFileStreamPath("a.cache").toPath()), StandardCharsets.UTF_8);
        // The saved line has DOWNLOADED followed by a tab and true.
        assertTrue(content, content.contains(key) && content.contains("DOWNLOADED\ttrue"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String key = base + "b.mp3";
        download(key, false);
        String path = service.getFilePath(key);
        Intent delete = new Intent(PREFIX + "AudioCache.action.DELETE");
        delete.putExtra(PREFIX + "extra.FROM_URI", key);
        // DELETE is sent with start id 3. The deletion completes asynchronously, so the test polls
        // the main looper for DELETED instead of delivering started services.
        service.onStartCommand(delete, 0, 3);
        ServiceDriver.awaitOnMainLooper(() -> recorder.last("AudioCache.broadcast.DELETED") != null);

        // DELETED gives the removed file's path in TO_PATH. The entry remains but is marked not
        // available.
        assertEquals(path, recorder.last("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getCacheEntry(key).available);
    }

    @Test
    public void aFileThatCannotBeDeletedGivesAnError() throws Exception {
        // A folder with a file inside cannot be removed by File.delete, so the deletion fails.
        File folder = new File(service.getDirectory(), "folder.mp3");
        assertTrue(new File(folder, "inside").mkdirs());
        service.cacheMap.add("folder", folder.getPath());

        // deleteCached returns true even though the delete will fail. The failure arrives later as
        // an ERROR broadcast.
        assertTrue(service.deleteCached("folder"));
        ServiceDriver.awaitOnMainLooper(() -> recorder.last("AudioCache.broadcast.ERROR") != null);

        Intent error = recorder.last("AudioCache.broadcast.ERROR");
        assertEquals("Unable to delete file " + folder.getPath(), error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }
}
