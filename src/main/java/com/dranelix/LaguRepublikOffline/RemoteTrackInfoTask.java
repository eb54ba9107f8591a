package com.dranelix.LaguRepublikOffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, album, artist and year of a track at a url.
 */
public class RemoteTrackInfoTask extends AudioTrackInfoTask<String> {

    public RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The overload taking a header map is the one that accepts network urls. The empty map
        // adds no request headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
