package com.dranelix.LaguRepublikOffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, album, artist and year of an asset track. The descriptor is closed when done.
 */
public class AssetTrackInfoTask extends AudioTrackInfoTask<AssetFileDescriptor> {

    private final Listener listener;
    private String title;
    private String album;
    private String artist;
    private String year;

    public AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            this.title = title;
            this.album = album;
            this.artist = artist;
            this.year = year;
        } catch (RuntimeException e) {
            // The track could not be read: every value stays null.
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to do.
            }
            try {
                fd.close();
            } catch (IOException e) {
                // Nothing left to do.
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onTrackInfo(title, album, artist, year);
    }
}
