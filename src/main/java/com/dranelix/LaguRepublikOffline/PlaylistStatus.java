package com.dranelix.LaguRepublikOffline;

/**
 * The state of the playlist work of Audio556387_PlaylistManager, kept in its shared preferences
 * and sent by name in its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Constants are stored and broadcast by name, so renaming one breaks saved values and
     * receivers.
     */
    UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND,
    EXPANDED, SAVED, ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
