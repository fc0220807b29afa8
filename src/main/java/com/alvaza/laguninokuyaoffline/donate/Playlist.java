/*
 * Holds a playlist as four parallel arrays, where index i of each array describes the same track.
 * PlaylistLoader moves a playlist between an app-private JSON file and memory, and the
 * Playlist(PlaylistLoader, Context) constructor takes the loader's fields afterwards.
 * PlaylistExpander appends tracks to loaded ones without repeating a file. Both helpers keep a
 * volatile state that another thread may set to CANCELLED, and their loops check it between
 * tracks.
 */
package com.alvaza.laguninokuyaoffline.donate;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A playlist: an id, a title and its tracks as parallel arrays of files, titles, descriptions
 * and track types.
 */
public class Playlist {

    public String id;
    public String title;
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /**
     * Takes the arrays as given, without copying them.
     */
    Playlist(String id, String title, String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        this.id = id;
        this.title = title;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    /**
     * context is not used. The loader's fields are taken as they stand, so a loader whose load did
     * not finish gives null or partly filled arrays, which the new playlist then shares.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        this(loader.id, loader.title, loader.files, loader.titles, loader.descriptions, loader.trackTypes);
    }

    /**
     * Reads a playlist from an app file, or writes one to it, as JSON with the time it was
     * written. Cancelling it means setting its state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING, RUNNING, DONE, CANCELLED, ERROR
        }

        /**
         * volatile, so a CANCELLED set from another thread is seen by the loop in load.
         */
        public volatile LoadState state = LoadState.PENDING;

        /**
         * When the loaded data was written, in ms.
         */
        public long loadedAt;

        private String id;
        private String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistLoader() {
        }

        /**
         * Shares the playlist's arrays, so a later save writes whatever they hold at that time.
         */
        public PlaylistLoader(Playlist playlist) {
            this.id = playlist.id;
            this.title = playlist.title;
            this.files = playlist.files;
            this.titles = playlist.titles;
            this.descriptions = playlist.descriptions;
            this.trackTypes = playlist.trackTypes;
        }

        /**
         * True once the loader was cancelled.
         */
        public boolean isFinished() {
            // DONE and ERROR do not count, so load can run again after either.
            return state == LoadState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before load starts stays CANCELLED and reads nothing.
            if ( isFinished() ) {
                return;
            }
            state = LoadState.RUNNING;
            try ( InputStream in = context.openFileInput(filename) ) {
                // The whole file is read into memory before it is parsed.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ( (count = in.read(buffer)) > 0 ) {
                    bytes.write(buffer, 0, count);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                id = json.getString("id");
                // id, savedAt, tracks and each track's file are required and throw JSONException
                // when missing; the optString fields become empty strings instead.
                title = json.optString("title");
                loadedAt = json.getLong("savedAt");
                JSONArray tracks = json.getJSONArray("tracks");
                int size = tracks.length();
                files = new String[size];
                titles = new String[size];
                descriptions = new String[size];
                trackTypes = new String[size];
                for ( int i = 0; i < size; i++ ) {
                    // On cancellation load returns without an exception: state stays CANCELLED,
                    // and the arrays hold null from index i on.
                    if ( isFinished() ) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    files[i] = track.getString("file");
                    titles[i] = track.optString("title");
                    descriptions[i] = track.optString("description");
                    trackTypes[i] = track.optString("type");
                }
            }
            catch ( JSONException ex ) {
                state = LoadState.ERROR;
                // Wrapped so callers handle a single exception type; state is set to ERROR first.
                throw new IOException("Unreadable playlist " + filename, ex);
            }
            catch ( IOException ex ) {
                state = LoadState.ERROR;
                // Rethrown unchanged, so a missing file still arrives as a FileNotFoundException.
                throw ex;
            }
            // Keeps a CANCELLED that was set after the last track was read.
            if ( ! isFinished() ) {
                state = LoadState.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // save does not check for cancellation and sets RUNNING over any earlier state,
            // CANCELLED included.
            state = LoadState.RUNNING;
            try ( OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE) ) {
                JSONArray tracks = new JSONArray();
                // files decides the track count; the other three arrays must be at least as long.
                for ( int i = 0; i < files.length; i++ ) {
                    // org.json's put drops a key whose value is null, so a null title, description
                    // or type loads back as an empty string.
                    tracks.put(new JSONObject()
                            .put("file", files[i])
                            .put("title", titles[i])
                            .put("description", descriptions[i])
                            .put("type", trackTypes[i]));
                }
                JSONObject json = new JSONObject()
                        .put("id", id)
                        .put("title", title)
                        .put("savedAt", System.currentTimeMillis())
                        .put("tracks", tracks);
                // MODE_PRIVATE has replaced any earlier content of the file.
                out.write(json.toString().getBytes("UTF-8"));
            }
            catch ( JSONException ex ) {
                state = LoadState.ERROR;
                throw new IOException("Unable to write playlist " + filename, ex);
            }
            catch ( IOException ex ) {
                state = LoadState.ERROR;
                throw ex;
            }
            state = LoadState.DONE;
        }
    }

    /**
     * Builds a playlist from loaded tracks followed by the given tracks whose file it does not
     * hold yet.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /**
         * volatile, so a cancel from another thread is seen by the loop in build.
         */
        public volatile ExpandState state = ExpandState.PENDING;

        /**
         * The caller sets these before build, and null counts as no tracks. Each array is copied
         * on its own, so the four must be parallel.
         */
        public String[] loadedFiles;
        public String[] loadedTitles;
        public String[] loadedDescriptions;
        public String[] loadedTrackTypes;

        private final String id;
        private final String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Stores the arrays without copying them and returns this so calls can be chained.
         */
        public PlaylistExpander setData(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        /**
         * True once the expander was cancelled.
         */
        public boolean isFinished() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Null when cancelled, or when the given arrays are missing or differ in length.
         */
        public Playlist build() {
            if ( isFinished() || files == null || titles == null || descriptions == null || trackTypes == null
                    || titles.length != files.length || descriptions.length != files.length || trackTypes.length != files.length ) {
                return null;
            }
            state = ExpandState.RUNNING;
            // listOf copies into ArrayLists, because the list from Arrays.asList cannot grow and
            // writes through to its array.
            List<String> newFiles = listOf(loadedFiles);
            List<String> newTitles = listOf(loadedTitles);
            List<String> newDescriptions = listOf(loadedDescriptions);
            List<String> newTrackTypes = listOf(loadedTrackTypes);
            // Seeded with the loaded files; duplicates already among them are kept.
            Set<String> held = new HashSet<String>(newFiles);
            for ( int i = 0; i < files.length; i++ ) {
                // A cancel between tracks makes build return null, with state left at CANCELLED.
                if ( isFinished() ) {
                    return null;
                }
                // add returns false for a file already held, so given files that repeat a loaded
                // file or an earlier given one are skipped: loaded [a, b] and given [b, c, c] give
                // [a, b, c], with the first c's title.
                if ( held.add(files[i]) ) {
                    newFiles.add(files[i]);
                    newTitles.add(titles[i]);
                    newDescriptions.add(descriptions[i]);
                    newTrackTypes.add(trackTypes[i]);
                }
            }
            state = ExpandState.DONE;
            return new Playlist(id, title, newFiles.toArray(new String[0]), newTitles.toArray(new String[0]),
                    newDescriptions.toArray(new String[0]), newTrackTypes.toArray(new String[0]));
        }

        private static List<String> listOf(String[] tracks) {
            return tracks != null ? new ArrayList<String>(Arrays.asList(tracks)) : new ArrayList<String>();
        }
    }
}
