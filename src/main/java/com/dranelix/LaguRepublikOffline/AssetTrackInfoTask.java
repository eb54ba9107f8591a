package com.dranelix.LaguRepublikOffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, album, artist and year of an asset track. The descriptor is closed when done.
 */
public class AssetTrackInfoTask extends AudioTrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) {
        // The offset and length limit reading to this asset's range within the descriptor's file.
        retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) {
        // The finally closes the descriptor even when reading throws. Only params[0] is closed.
        try {
            return super.doInBackground(params);
        } finally {
            try {
                params[0].close();
            } catch (IOException e) {
                // Nothing left to do.
            }
        }
    }
}
