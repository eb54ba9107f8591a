package com.dranelix.LaguRepublikOffline;

/**
 * What the cache knows about one url: its state, whether its file is downloaded, and the name of
 * that file in the cache directory.
 */
public class CacheItem {

    public boolean cached;
    public State state = State.NONE;
    public String fileName;
    public int totalBytes;
    /** Where the file is downloaded to before it is complete; not saved. */
    public String tempPath;

    /**
     * A fresh instance on each call, so callers may change it. It starts not cached, with state
     * NONE, no file name and zero bytes.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }
}
