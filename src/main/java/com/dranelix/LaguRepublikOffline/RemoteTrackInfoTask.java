package com.dranelix.LaguRepublikOffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, album, artist and year of a track at a url.
 */
public class RemoteTrackInfoTask extends AudioTrackInfoTask<String> {

    private final Listener listener;
    private String title;
    private String album;
    private String artist;
    private String year;

    public RemoteTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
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
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onTrackInfo(title, album, artist, year);
    }
}
