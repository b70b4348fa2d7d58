package com.jalsaro.sholawatwafiqazizahoffline;

/**
 * Status of the playlist manager's last job (Audio228135_PlaylistManager).
 */
public enum PlaylistStatus {
    /**
     * Grouped by job (loading, expanding, saving): a running state, then its outcomes.
     */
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
