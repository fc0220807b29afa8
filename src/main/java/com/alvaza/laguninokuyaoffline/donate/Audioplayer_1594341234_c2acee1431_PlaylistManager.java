/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading reads a file through Playlist.PlaylistLoader, expanding appends string-array
 * resources to the shared static current playlist through Playlist.PlaylistExpander, and saving
 * writes the current playlist back through a loader. Every status change is kept in a field and
 * committed to SharedPreferences, so the static isLoading, isExpanding and isSaving checks can
 * read it from any ContextWrapper. A CANCEL intent is acted on in onStartCommand on the main
 * thread, where it flags cancellation and cancels the active loader or expander before stopping
 * the service.
 */
package com.alvaza.laguninokuyaoffline.donate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1594341234_c2acee1431_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by the static accessors. It is replaced only after a successful
     * load or expand, just before the matching broadcast, and it is the input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read in onDestroy and in the broadcast helpers, hence
     * volatile. Each write also goes to SharedPreferences through setStatus.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Replaced on every load or save. It is volatile because onStartCommand and onDestroy set its
     * state to CANCELLED on the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by EXPAND, and cancelled from the main thread in onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager localBroadcaster;

    /**
     * Set when a CANCEL intent arrives, and checked by the worker after a load and before an
     * expansion. Nothing in this class clears it.
     */
    private volatile boolean cancelled;

    public Audioplayer_1594341234_c2acee1431_PlaylistManager() {
        super("Audioplayer_1594341234_c2acee1431_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.example.laguninokuyaoffline.donate.Audioplayer_1594341234_c2acee1431.PlaylistManager.";
    }

    /**
     * Builds the LOAD request for a file. The max age is set to 0, which disables the staleness
     * check in loadPlaylist; an intent lacking that extra gets one day from onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent("com.example.laguninokuyaoffline.donate.Audioplayer_1594341234_c2acee1431.PlaylistManager.action.LOAD",
                null, ctx, Audioplayer_1594341234_c2acee1431_PlaylistManager.class);
        intent.putExtra("com.example.laguninokuyaoffline.donate.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.laguninokuyaoffline.donate.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a Playlist built from the loader, or null when the loader finished early, errored,
     * or the data is stale. On success it sets FRESH and notifies AudioService before returning.
     * FileNotFoundException maps to NOT_FOUND and any other IOException to ERROR_LOADING; the
     * FileNotFoundException catch must come first because it is a subclass of IOException.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        LoadStatus errorCode;
        try {
            long loadStartAt = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isFinished() || playlistLoader.state == Playlist.PlaylistLoader.LoadState.ERROR) {
                // Returns without setting a status, so LOADING stays in place; onHandleIntent then
                // reports CANCELLED_LOADING when the loader says it is finished.
                return null;
            }
            // Positive when the data was loaded before this call started. For example, a start of
            // 10000 and a loadedAt of 4000 give 6000. That is stale for a max age of 5000 but
            // accepted for 0, since a max age of 0 or less skips the check.
            long timeFromLoad = loadStartAt - playlistLoader.loadedAt;

            if ((maxAgeMillisecs > 0) && (timeFromLoad < 0 || timeFromLoad > maxAgeMillisecs)) {
                // the loaded data is older than maxAgeMillisecs
                // or its timestamp lies in the future
                setStatus(LoadStatus.STALE);
                return null;
            }

            playlist = new Playlist(playlistLoader, this);
            setStatus(LoadStatus.FRESH); // base status, could be overridden by EXPANDED or SAVED status

            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (FileNotFoundException fileNotFoundEx) {
            errorCode = LoadStatus.NOT_FOUND;
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            errorCode = LoadStatus.ERROR_LOADING;
        }
        setStatus(errorCode);

        return playlist;
    }

    /**
     * Fails at once with ERROR_SAVING and an error broadcast for a null playlist or a null or
     * empty file name. Otherwise status goes to SAVING, then to SAVED with a saved broadcast, or
     * to ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(LoadStatus.SAVING);

        // A loader wrapping the playlist does the write. It also becomes the loader that CANCEL
        // targets, while onDestroy leaves it alone as long as status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        try {
            playlistLoader.save(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any intent is handled, since every broadcast helper sends through
        // it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Try not to leave workers running
        if (status != LoadStatus.SAVING) {
            // Reached only when status is not SAVING, so a save in progress can complete; a
            // pending or running load is marked CANCELLED instead.
            if (playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING
                    || playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, as long as it is still pending or
        // running.
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread in arrival order, so a SAVE
        // queued behind an EXPAND writes whatever playlist that expansion published.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.laguninokuyaoffline.donate.Audioplayer_1594341234_c2acee1431.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra("com.example.laguninokuyaoffline.donate.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra("com.example.laguninokuyaoffline.donate.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load returns. A CANCEL that arrived meanwhile, or a loader or
                // expander reporting finished, turns the outcome into CANCELLED_LOADING with an
                // error broadcast, whatever the load returned.
                if (cancelled || (playlistLoader != null && playlistLoader.isFinished())
                        || (playlistExpander != null && playlistExpander.isFinished())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // A null playlist here means stale, not found or failed to load. The status
                    // already set by loadPlaylist travels in the broadcast.
                    broadcastPlaylistNotLoaded(filename);
                }
                return;
            }

            if ("com.example.laguninokuyaoffline.donate.Audioplayer_1594341234_c2acee1431.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                // Expansion extends the playlist last published by a load or an expand; without
                // one, the request fails with ERROR_EXPANDING.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured so that error broadcasts after the expansion still carry the id of the
                // playlist being extended.
                final String initialPlaylistId = oldPlaylist.id;
                // Each id defaults to 0 when absent. All four must name string-array resources for
                // getStringArray to succeed.
                final int trackFilesResId = intent.getIntExtra("com.example.laguninokuyaoffline.donate.PlaylistManager.extra.FILES_RES_ID", 0);
                final int trackTitlesResId = intent.getIntExtra("com.example.laguninokuyaoffline.donate.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int trackDescResId = intent.getIntExtra("com.example.laguninokuyaoffline.donate.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.example.laguninokuyaoffline.donate.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String outputFileName = intent.getStringExtra("com.example.laguninokuyaoffline.donate.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a non-empty name. A null name passes this test and is
                // then rejected by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(outputFileName)) && intent.getBooleanExtra("com.example.laguninokuyaoffline.donate.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }

                Resources res = getResources();
                playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                final String[] trackFiles = res.getStringArray(trackFilesResId);
                final String[] trackTitles = res.getStringArray(trackTitlesResId);
                final String[] trackDescriptions = res.getStringArray(trackDescResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);
                // start from the tracks of the currently loaded playlist
                playlistExpander.loadedFiles = oldPlaylist.files;
                playlistExpander.loadedTitles = oldPlaylist.titles;
                playlistExpander.loadedDescriptions = oldPlaylist.descriptions;
                playlistExpander.loadedTrackTypes = oldPlaylist.trackTypes;
                // setData hands over the four resource arrays, and build returns the result, or
                // null on failure. Build runs on this worker thread, where onStartCommand can
                // cancel it from the main thread.
                Playlist expandedPlaylist = playlistExpander
                        .setData(trackFiles, trackTitles, trackDescriptions, trackTypes)
                        .build();

                if (playlistExpander.isFinished()) {
                    // it was cancelled
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);

                    // AudioService is told before the broadcast, and the broadcast helper replaces
                    // currentPlaylist before sending, so a save that follows writes the expanded
                    // playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    broadcastPlaylistExpanded(expandedPlaylist);

                    if (saveAfterExpanding) {
                        // Runs within the same request, so status moves on from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, outputFileName);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, initialPlaylistId);
                }
            }

            // The EXPAND branch has no return, so control also reaches this check, which does not
            // match an EXPAND action.
            if ("com.example.laguninokuyaoffline.donate.Audioplayer_1594341234_c2acee1431.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(LoadStatus.SAVING);
                String fileName = intent.getStringExtra("com.example.laguninokuyaoffline.donate.PlaylistManager.extra.FILENAME");
                // Saves the shared current playlist. When none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
                return;
            }

            // The CANCEL intent still reaches this method through super.onStartCommand, but by
            // then there is nothing left to do.
            if ("com.example.laguninokuyaoffline.donate.Audioplayer_1594341234_c2acee1431.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before it is queued, which lets
     * CANCEL interrupt work in progress instead of waiting behind it. The loader is marked
     * CANCELLED and the expander is cancelled, then stopSelf ends the service. The intent is still
     * passed to super, so IntentService queues it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.example.laguninokuyaoffline.donate.Audioplayer_1594341234_c2acee1431.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the last committed status from the same preferences file that persistStatus writes,
     * and defaults to UNKNOWN when none was stored. Enum.valueOf throws IllegalArgumentException
     * for a stored name that is not a LoadStatus constant.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.example.laguninokuyaoffline.donate.Audioplayer_1594341234_c2acee1431.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void persistStatus(String prefKey, LoadStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.example.laguninokuyaoffline.donate.Audioplayer_1594341234_c2acee1431.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously on the calling thread, so a readStatus call made
                // after setStatus returns already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Updates the in-memory status used by the broadcasts and onDestroy, and persists it for the
     * static query methods.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.example.laguninokuyaoffline.donate.Audioplayer_1594341234_c2acee1431.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Published before sending, so any receiver that calls getCurrentPlaylist gets this
        // playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra("com.example.laguninokuyaoffline.donate.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.example.laguninokuyaoffline.donate.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.laguninokuyaoffline.donate.Audioplayer_1594341234_c2acee1431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status name set by loadPlaylist, such as STALE or NOT_FOUND, so receivers
        // can tell why nothing was loaded.
        intent.putExtra("com.example.laguninokuyaoffline.donate.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.example.laguninokuyaoffline.donate.PlaylistManager.extra.FILENAME", fileName);

        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.example.laguninokuyaoffline.donate.Audioplayer_1594341234_c2acee1431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        setCurrentPlaylist(playlist);
        intent.putExtra("com.example.laguninokuyaoffline.donate.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.laguninokuyaoffline.donate.Audioplayer_1594341234_c2acee1431.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguninokuyaoffline.donate.PlaylistManager.extra.FILENAME", fileName);

        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The status name is always included, while the file name and the playlist id are added only
     * when not null. LOAD and SAVE errors pass a file name, and EXPAND errors pass a playlist id.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.laguninokuyaoffline.donate.Audioplayer_1594341234_c2acee1431.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguninokuyaoffline.donate.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            intent.putExtra("com.example.laguninokuyaoffline.donate.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.laguninokuyaoffline.donate.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * A static setter and getter over the class field, so the playlist outlives any single service
     * instance for the life of the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1594341234_c2acee1431_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1594341234_c2acee1431_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        // EXPANDING counts as loading too.
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        // EXPANDING also counts as saving, because an expansion can go on to save within the same
        // request.
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }
}
