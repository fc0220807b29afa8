/*
 * Exercises Audioplayer_1594341234_c2acee1431_PlaylistManager, an IntentService, by running single
 * intents through Robolectric. It then checks the broadcasts, written files, current playlist and
 * the status stored in shared preferences. Action, broadcast and extra names come from three fixed
 * prefixes, and each test records the five broadcasts it reads. The handle helper runs one intent
 * from create to destroy and then idles, so broadcasts have arrived before assertions.
 * setCurrentPlaylist sets the input for SAVE and EXPAND. LOAD and EXPAND leave their result both
 * as the current playlist and in AudioService.playlist.
 */
package com.alvaza.laguninokuyaoffline.donate;

import static com.alvaza.laguninokuyaoffline.donate.ServiceDriver.context;
import static com.alvaza.laguninokuyaoffline.donate.ServiceDriver.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The three prefixes differ from one another, so each name must be built from the prefix for
     * its kind: action, broadcast or extra.
     */
    private static final String ACTION = "com.example.laguninokuyaoffline.donate.Audioplayer_1594341234_c2acee1431.PlaylistManager.action.";
    private static final String BROADCAST = "Audioplayer_1594341234_c2acee1431.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.example.laguninokuyaoffline.donate.PlaylistManager.extra.";

    private ServiceDriver.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        ServiceDriver.resetStatics();
        recorder = new ServiceDriver.Recorder(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    /**
     * An explicit intent to the manager class with the given action suffix and no data URI.
     */
    private static Intent intent(String action) {
        return new Intent(ACTION + action, null, context(), Audioplayer_1594341234_c2acee1431_PlaylistManager.class);
    }

    /**
     * Runs onHandleIntent for this single intent and destroys the service. It then idles so the
     * broadcasts it sent have been delivered.
     */
    private static void handle(Intent intent) {
        Robolectric.buildIntentService(Audioplayer_1594341234_c2acee1431_PlaylistManager.class, intent)
                .create().handleIntent().destroy();
        idle();
    }

    /**
     * Reads the stored LoadStatus through the manager's static helper, which takes a
     * ContextWrapper.
     */
    private static LoadStatus status() {
        return Audioplayer_1594341234_c2acee1431_PlaylistManager.readStatus((ContextWrapper) context());
    }

    /**
     * A playlist with id list-1 and two tracks, whose four parallel arrays (files, titles,
     * descriptions and track types) all have length 2.
     */
    private static Playlist twoTracks() {
        return new Playlist.PlaylistExpander("list-1", "Two tracks")
                .setData(new String[] { "one.mp3", "two.mp3" }, new String[] { "One", "Two" },
                        new String[] { "first", "second" }, new String[] { "song", "talk" })
                .build();
    }

    /**
     * SAVE writes whatever playlist is current, so the given one is made current first.
     */
    private void save(Playlist playlist, String filename) {
        Audioplayer_1594341234_c2acee1431_PlaylistManager.setCurrentPlaylist(playlist);
        Intent save = intent("SAVE");
        save.putExtra(EXTRA + "FILENAME", filename);
        handle(save);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        save(twoTracks(), "list.json");

        assertEquals("list.json", recorder.last(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(context().getFileStreamPath("list.json").exists());
        assertEquals(LoadStatus.SAVED, status());

        // With no current playlist, SAVE broadcasts ERROR with ERROR_SAVING and writes no file.
        save(null, "none.json");
        assertEquals("ERROR_SAVING", recorder.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(context().getFileStreamPath("none.json").exists());
    }

    @Test
    public void loadSetsTheSavedPlaylistCurrent() {
        save(twoTracks(), "list.json");
        // Clearing the current playlist shows that LOAD rebuilds it from list.json.
        Audioplayer_1594341234_c2acee1431_PlaylistManager.setCurrentPlaylist(null);

        handle(Audioplayer_1594341234_c2acee1431_PlaylistManager.createLoadIntent(context(), "list.json"));

        Intent loaded = recorder.last(BROADCAST + "PLAYLIST_LOADED");
        assertEquals("list.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("list-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1594341234_c2acee1431_PlaylistManager.getCurrentPlaylist();
        assertEquals("Two tracks", current.title);
        assertArrayEquals(new String[] { "one.mp3", "two.mp3" }, current.files);
        assertArrayEquals(new String[] { "One", "Two" }, current.titles);
        assertArrayEquals(new String[] { "first", "second" }, current.descriptions);
        assertArrayEquals(new String[] { "song", "talk" }, current.trackTypes);
        // LOAD hands the very same instance to AudioService.playlist.
        assertSame(current, AudioService.playlist);
        // A successful load leaves FRESH stored, replacing the SAVED status the save left.
        assertEquals(LoadStatus.FRESH, status());
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndUnnamedFiles() throws Exception {
        // Four failures in turn: a missing file, a stale file, an unparsable file and an empty
        // filename.
        handle(Audioplayer_1594341234_c2acee1431_PlaylistManager.createLoadIntent(context(), "missing.json"));
        assertEquals("NOT_FOUND", recorder.last(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        save(twoTracks(), "old.json");
        // After 20 ms the saved file is older than the 5 ms MAX_AGE set below, so the load reports
        // STALE.
        Thread.sleep(20);
        Intent stale = Audioplayer_1594341234_c2acee1431_PlaylistManager.createLoadIntent(context(), "old.json");
        stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
        handle(stale);
        assertEquals("STALE", recorder.last(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        try ( FileOutputStream out = context().openFileOutput("bad.json", 0) ) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        handle(Audioplayer_1594341234_c2acee1431_PlaylistManager.createLoadIntent(context(), "bad.json"));
        assertEquals("ERROR_LOADING", recorder.last(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty filename is reported on ERROR rather than PLAYLIST_NOT_LOADED, still with
        // ERROR_LOADING.
        handle(Audioplayer_1594341234_c2acee1431_PlaylistManager.createLoadIntent(context(), ""));
        assertEquals("ERROR_LOADING", recorder.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(recorder.last(BROADCAST + "PLAYLIST_LOADED"));
    }

    /**
     * EXPAND reads its new tracks from four platform string arrays, and only the titles array
     * varies between tests. emailAddressTypes and postalAddressTypes have four entries each, as
     * the expected five tracks below show. phoneTypes has a different count and makes the arrays
     * uneven.
     */
    private static Intent expandIntent(int titlesResId) {
        Intent expand = intent("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes);
        expand.putExtra(EXTRA + "TITLES_RES_ID", titlesResId);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes);
        return expand;
    }

    @Test
    public void expandAddsTheNewTracksAndSaves() {
        String[] added = context().getResources().getStringArray(android.R.array.emailAddressTypes);
        // The second starting track uses the same file as the first added entry, so expand skips
        // that duplicate. That gives 2 existing + 4 added − 1 duplicate = 5 tracks, and the
        // existing title Same is kept.
        Playlist start = new Playlist.PlaylistExpander("list-2", "Start")
                .setData(new String[] { "one.mp3", added[0] }, new String[] { "One", "Same" },
                        new String[] { "first", "same" }, new String[] { "song", "same" })
                .build();
        Audioplayer_1594341234_c2acee1431_PlaylistManager.setCurrentPlaylist(start);
        Intent expand = expandIntent(android.R.array.postalAddressTypes);
        expand.putExtra(EXTRA + "FILENAME", "expanded.json");
        // With SAVE_AFTER_EXPANDING and a FILENAME, expanding also writes the result and
        // broadcasts PLAYLIST_SAVED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        handle(expand);

        assertEquals("list-2", recorder.last(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audioplayer_1594341234_c2acee1431_PlaylistManager.getCurrentPlaylist();
        assertArrayEquals(new String[] { "one.mp3", added[0], added[1], added[2], added[3] }, expanded.files);
        assertEquals("Same", expanded.titles[1]);
        assertEquals(5, expanded.trackTypes.length);
        assertSame(expanded, AudioService.playlist);
        assertEquals("expanded.json", recorder.last(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(context().getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void expandWithoutAPlaylistOrWithUnevenArraysIsAnError() {
        // With no playlist set in this test, expanding yields ERROR_EXPANDING.
        handle(expandIntent(android.R.array.postalAddressTypes));
        assertEquals("ERROR_EXPANDING", recorder.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));

        recorder.received.clear();
        Audioplayer_1594341234_c2acee1431_PlaylistManager.setCurrentPlaylist(twoTracks());
        // phoneTypes as titles makes the arrays uneven. The error still carries the playlist id,
        // and the two-track playlist stays unchanged.
        handle(expandIntent(android.R.array.phoneTypes));
        Intent error = recorder.last(BROADCAST + "ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("list-1", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertNull(recorder.last(BROADCAST + "PLAYLIST_EXPANDED"));
        assertEquals(2, Audioplayer_1594341234_c2acee1431_PlaylistManager.getCurrentPlaylist().files.length);
    }

    @Test
    public void cancelStopsTheQueuedWork() {
        // A saved list.json gives the later LOAD a real file, so CANCELLED_LOADING can only come
        // from the cancel.
        save(twoTracks(), "list.json");
        IntentServiceController<Audioplayer_1594341234_c2acee1431_PlaylistManager> controller =
                Robolectric.buildIntentService(Audioplayer_1594341234_c2acee1431_PlaylistManager.class).create();
        // CANCEL arrives through onStartCommand while a LOAD and an EXPAND wait in the queue
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);

        // Each intent handled after CANCEL ends in its CANCELLED status instead of running.
        controller.get().onHandleIntent(Audioplayer_1594341234_c2acee1431_PlaylistManager.createLoadIntent(context(), "list.json"));
        idle();
        assertEquals("CANCELLED_LOADING", recorder.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(recorder.last(BROADCAST + "PLAYLIST_LOADED"));

        controller.get().onHandleIntent(expandIntent(android.R.array.postalAddressTypes));
        idle();
        assertEquals("CANCELLED_EXPANDING", recorder.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
        // The stored status follows the last cancelled action.
        assertEquals(LoadStatus.CANCELLED_EXPANDING, status());
        assertNull(recorder.last(BROADCAST + "PLAYLIST_EXPANDED"));
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() {
        ContextWrapper wrapper = (ContextWrapper) context();
        handle(Audioplayer_1594341234_c2acee1431_PlaylistManager.createLoadIntent(context(), "missing.json"));
        // A failed load leaves NOT_FOUND stored, which isLoading does not count as loading.
        assertEquals(LoadStatus.NOT_FOUND, Audioplayer_1594341234_c2acee1431_PlaylistManager.readStatus(wrapper));
        assertFalse(Audioplayer_1594341234_c2acee1431_PlaylistManager.isLoading(wrapper));

        // Writing the preference directly shows that the queries read only the stored value.
        // EXPANDING counts as expanding, loading and saving, while SAVING counts only as saving.
        storeStatus(LoadStatus.EXPANDING);
        assertTrue(Audioplayer_1594341234_c2acee1431_PlaylistManager.isExpanding(wrapper));
        assertTrue(Audioplayer_1594341234_c2acee1431_PlaylistManager.isLoading(wrapper));
        assertTrue(Audioplayer_1594341234_c2acee1431_PlaylistManager.isSaving(wrapper));

        storeStatus(LoadStatus.SAVING);
        assertTrue(Audioplayer_1594341234_c2acee1431_PlaylistManager.isSaving(wrapper));
        assertFalse(Audioplayer_1594341234_c2acee1431_PlaylistManager.isLoading(wrapper));
        assertFalse(Audioplayer_1594341234_c2acee1431_PlaylistManager.isExpanding(wrapper));
    }

    private static void storeStatus(LoadStatus status) {
        // The preferences file and STATUS key that readStatus and the other queries read. commit
        // writes synchronously, so the next query already sees the new value.
        context().getSharedPreferences("com.example.laguninokuyaoffline.donate.Audioplayer_1594341234_c2acee1431.PlaylistManager", 0)
                .edit().putString("STATUS", status.name()).commit();
    }
}
