package com.dorvarel.sholawat_nabi_lengkap.offline;

/**
 * The states a PlaylistManager reports, by broadcast and in its shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Each stage lists its running state followed by its outcomes.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
