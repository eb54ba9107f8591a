package com.dranelix.LaguRepublikOffline;

/**
 * Told about every state change of a cache item.
 */
public interface StateListener {

    /**
     * Receives the state entered; the previous state is not passed.
     */
    void onStateChanged(String from, CacheItem.State state);
}
