/*
 * Lists the steps a playlist manager reports: work under way, the results, and errors or
 * cancellations per stage.
 */
package com.norvatia.roro;

/** The state of the playlist manager's last step, as stored in its preferences. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    SAVED,
    EXPANDED,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
