/*
 * Writes a cache map that AudioCacheService holds under a file name to the app's private file of
 * that name, then reports SAVED, ERROR or CANCELLED as a local broadcast. onStartCommand puts the
 * service in the foreground before IntentService queues the intent, so the notification is up
 * while onHandleIntent runs on the worker thread. A name with no registered map writes nothing.
 * save and createNotification are static so that AudioCacheUpdater reuses them for its own saving
 * and foreground notification.
 */
package com.dranelix.LaguRepublikOffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putCacheMap) to the app's
 * private file FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.dranelix.LaguRepublikOffline.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.dranelix.LaguRepublikOffline.extra.FILENAME";

    /**
     * Taken once per service instance and used for each startForeground call this instance makes.
     */
    private final int notificationId = UniqueId.next();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(notificationId, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        // No registered map means there is nothing to write, so the existing file is left as it
        // was.
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // Only the file name is put back into the broadcast, whereas the loader and updater copy
        // every extra they were started with.
        Intent li = new Intent(BROADCAST + result);
        li.addCategory(Intent.CATEGORY_DEFAULT);
        li.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(li);
    }

    /** Writes the map to the app's private file. */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE without MODE_APPEND replaces the file, so it ends up holding only this
        // map's JSON.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.save(out);
        } finally {
            // Closed in finally so the stream is released even when writing fails; the IOException
            // still reaches the caller, which turns it into ERROR.
            out.close();
        }
    }

    /** The small notification of the cache's foreground services, on AudioCacheService's channel. */
    static Notification createNotification(Context context) {
        // setOnlyAlertOnce keeps repeated startForeground calls with this notification from
        // alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
