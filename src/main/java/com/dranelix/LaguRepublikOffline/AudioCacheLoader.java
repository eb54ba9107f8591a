package com.dranelix.LaguRepublikOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new cache map and registers it under that name
 * (AudioCacheService.putCacheMap). Every broadcast carries the extras it was started with
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.dranelix.LaguRepublikOffline.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.dranelix.LaguRepublikOffline.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The map is registered only after a complete load, so a failed load registers
            // nothing.
            AudioCacheMap map = load(this, filename);
            AudioCacheService.putCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action is BROADCAST plus LOADED, FILE_NOT_FOUND or ERROR, e.g.
        // "...AudioCacheLoader.broadcast.LOADED".
        Intent li = new Intent(BROADCAST + result);
        li.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing the start extras lets a receiver match the reply to its request.
        li.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(li);
    }

    /** Reads a map from the app's private file; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // With no delete listener, files dropped for room while loading are deleted but not
        // reported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        InputStream in = context.openFileInput(filename);
        try {
            map.load(in);
        } finally {
            in.close();
        }
        return map;
    }
}
