/*
 * Grouped by phase: loading, saving and expanding each have in-progress, success and error values;
 * UNKNOWN stands apart.
 */
package com.alvaza.laguninokuyaoffline.donate;

/**
 * Where the playlist manager's work stands; it is kept in the manager's preferences.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING,
    SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING,
    CANCELLED_LOADING, CANCELLED_EXPANDING
}
