/*
 * Stages of a playlist's load, expand and save, each with success, error or cancel outcomes, plus
 * UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.mivorio.dev137436.app215343;

/**
 * The playlist manager's progress, persisted by Radio10303_PlaylistManager and sent in its
 * broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
