package com.dranelix.LaguRepublikOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file that is not the one open: SET_DOWNLOADED marks KEY cached
 * (DOWNLOADED) in the cache file AUDIO_CACHE_FILENAME and saves that file. The map registered
 * under the name is used, else the file's, else a new one. A file at PATH that is gone by then
 * cancels the update. Started as a foreground service; every broadcast carries the extras it was
 * started with.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.dranelix.LaguRepublikOffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.dranelix.LaguRepublikOffline.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.dranelix.LaguRepublikOffline.extra.";

    private final int notificationId = UniqueId.next();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground before the work is queued, as AudioCacheSaver does, with its own
        // notification id.
        startForeground(notificationId, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result;
        try {
            // A download deleted in the meantime is not recorded.
            if (new File(path).exists()) {
                // The registered map is preferred, so the update reaches the live map rather than
                // an older copy of its file.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // With no saved file, the new map holds only this item.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    }
                }
                // For a new url, setFlagged creates the item. Each of these two calls may notify
                // the map's state listener.
                map.setFlagged(key, true);
                map.setState(key, CacheItem.State.DOWNLOADED);
                // An IOException from loading or saving sends ERROR, and then nothing is saved.
                AudioCacheSaver.save(this, filename, map);
                result = "SAVED";
            } else {
                result = "CANCELLED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent li = new Intent(BROADCAST + result);
        li.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing the start extras lets a receiver match the reply to its request.
        li.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(li);
    }
}
