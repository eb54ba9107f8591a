package com.dranelix.LaguRepublikOffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings.
 */
public final class PodcastPreferences {

    /**
     * Default shared preferences key of the download mode: "STREAM" or "DOWNLOAD".
     */
    public static final String KEY_DOWNLOAD_MODE = "download_mode";

    private PodcastPreferences() {
    }

    /**
     * @return the saved download mode, STREAM when none is saved
     */
    public static AudioDownloadMode getDownloadMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_DOWNLOAD_MODE, null);
        // Called on the constant's name so a null mode cannot throw. Case is ignored: "download"
        // gives DOWNLOAD, and anything else, including nothing saved, gives STREAM.
        return AudioDownloadMode.DOWNLOAD.name().equalsIgnoreCase(mode)
            ? AudioDownloadMode.DOWNLOAD : AudioDownloadMode.STREAM;
    }
}
