package com.dranelix.LaguRepublikOffline;

import android.os.AsyncTask;

/**
 * Base of the tasks that look up the information shown in the track info dialog. A subclass
 * keeps its result in fields set by doInBackground and hands them to its listener in
 * onPostExecute, which is not called once the task is cancelled.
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
}
