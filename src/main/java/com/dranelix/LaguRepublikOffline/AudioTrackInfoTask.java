package com.dranelix.LaguRepublikOffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that look up the information shown in the track info dialog. By default it
 * reads the title, album, artist and year of the track that setDataSource points a
 * MediaMetadataRetriever at, and hands them to its listener, which is not called once the task
 * is cancelled.
 *
 * @param <P> what the task is executed on
 */
public abstract class AudioTrackInfoTask<P> extends AsyncTask<P, Void, Void> {

    /**
     * Receives the metadata of a track; each value is null when it could not be read.
     */
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    private final Listener listener;
    private String title;
    private String album;
    private String artist;
    private String year;

    protected AudioTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Points the retriever at the track.
     */
    protected void setDataSource(MediaMetadataRetriever retriever, P source) {
    }

    /**
     * Runs off the main thread and reads only params[0]. The retriever is released on every path,
     * including when setDataSource or one of the reads throws.
     */
    @Override
    protected Void doInBackground(P... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // The fields are set only after all four reads succeed, so a failure midway leaves
            // every value null rather than a partial set.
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

    /**
     * Runs on the main thread after doInBackground, and AsyncTask makes the fields written there
     * visible here. The listener must not be null.
     */
    @Override
    protected void onPostExecute(Void result) {
        listener.onTrackInfo(title, album, artist, year);
    }
}
