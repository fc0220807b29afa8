/*
 * Stores the last playlist handed in; loading and expanding both simply replace it.
 */
package com.alvaza.laguninokuyaoffline.donate;

/**
 * The player side's entry for playlists. No player is part of this code, so it keeps the
 * playlist it was last handed.
 */
final class AudioService {

    /**
     * volatile, so a playlist set on one thread is seen by readers on other threads.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
