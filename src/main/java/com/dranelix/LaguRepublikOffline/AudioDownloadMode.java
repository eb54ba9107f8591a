package com.dranelix.LaguRepublikOffline;

/**
 * Whether remote tracks are streamed or downloaded first.
 */
public enum AudioDownloadMode {
    STREAM,
    DOWNLOAD
}
