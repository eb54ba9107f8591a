/*
 * Runs an Android service that owns the active audio cache map, downloads audio into it and
 * persists it by handing the work to separate helper services. Commands arrive as intents in
 * onStartCommand or as direct calls from bound clients. Downloads go to FileDownloader, saves to
 * AudioCacheSaver, loads to AudioCacheLoader, and finished downloads that belong to another cache
 * file go to AudioCacheUpdater. Each helper reports back through local broadcasts caught by the
 * four inner receivers. Those receivers update item states, the in-flight save and load names, the
 * set of downloading URIs and the foreground download count. Maps pass between components through
 * a static registry keyed by filename, and a change time stamped on item state changes decides
 * whether a save is still due.
 */
package com.dranelix.LaguRepublikOffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.dranelix.LaguRepublikOffline.CacheItem.State;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public accessors further down all delegate to cacheMap and fall back to an empty string,
 * false or CacheItem.empty() when cacheMap is null, which in the shown code happens only after
 * onDestroy.
 */
public class AudioCacheService extends Service implements CacheStateSource {

    /**
     * Each of the four receivers is created and registered in onCreate only while its field is
     * null, then unregistered and nulled in onDestroy, so one registration is kept per receiver.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or "" when none is. startSave refuses a
     * second save under the same name, and startLoad defers a load of that name until the saver
     * receiver clears it.
     */
    private String pendingSaveFile;
    /**
     * Name of the cache file that cacheMap belongs to, or "" after closeCache. It is sent with
     * each download and echoed back, which is how the receivers tell the current file's downloads
     * from another file's.
     */
    String currentFile = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose load was last started and has not yet been settled by a loader
     * broadcast; a repeated startLoad for it does nothing.
     */
    private String pendingLoadFile;
    /**
     * A single slot, so queueing a second file while a save is pending replaces the first; the
     * saver receiver starts the queued load on SAVED, CANCELLED or ERROR for the pending file.
     */
    private String queuedLoadFile = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs with a started or reported download. It is created lazily and set back to null whenever
     * it empties, so every reader goes through the null check in isDownloading.
     */
    private Set<String> downloadingUris;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each PROGRESS update and each new download edits the same builder
     * and the same notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads that raised the foreground notification and have not yet finished. It drops
     * on terminal broadcasts and is clamped at zero, where a pending save starts and the
     * notification is removed.
     */
    private int activeDownloads;
    /**
     * Optional observer called after the STATUS_CHANGE broadcast for each item state change; null
     * means only the broadcast is sent.
     */
    private StateListener stateListener;

    /**
     * Turns the map's delete results into a DELETED broadcast or an ERROR broadcast with a
     * localized message. It is declared above cacheMap so it is already set when the cacheMap
     * initializer passes it in.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onFileDeleted(String from, String path, boolean success) {
            if (success) {
                broadcastDeleted(from, path);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * lastChangeTime is stamped on each item state change and on each completed load; lastSaveTime
     * is the start time of the last save that reported SAVED. Their comparison is
     * hasPendingChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the in-flight save started; it becomes lastSaveTime only when that save reports SAVED.
     */
    private long pendingSaveTime;

    /**
     * Active map for currentFile. Field initializers run before onCreate, so the item listener,
     * declared later, is attached only in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
    /**
     * Assigned in onCreate; every broadcast method and receiver registration depends on it.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Bridges map item state changes to the rest of the app. It also marks the cache dirty so the
     * next saveIfChanged writes it.
     */
    private StateListener itemListener = new StateListener() {

        @Override
        public final void onStateChanged(String from, State state) {
            // Stamping here is what makes hasPendingChanges true after any state change, including
            // the QUEUED and DOWNLOADING states set during downloads.
            lastChangeTime = System.currentTimeMillis();
            Intent li = new Intent();
            li.setAction("com.dranelix.LaguRepublikOffline.AudioCache.broadcast.STATUS_CHANGE");
            li.addCategory(Intent.CATEGORY_DEFAULT);
            li.putExtra("com.dranelix.LaguRepublikOffline.extra.STATUS", state.name());
            li.putExtra("com.dranelix.LaguRepublikOffline.extra.FILE", from);
            localBroadcastManager.sendBroadcast(li);
            if (stateListener != null) {
                stateListener.onStateChanged(from, state);
            }
        }
    };

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Process-wide registry of maps by cache filename, shared by every service instance and any
     * caller of putCacheMap and getCacheMap. It is created lazily as a ConcurrentHashMap, which
     * rejects null keys and values, hence the guards in putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    public AudioCacheService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any receiver is registered below, since each registration goes through
        // it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the channel id "audio_cache" must match
        // the one given to the NotificationCompat.Builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioManagerNotificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Low importance with no badge, lights or vibration keeps the download notification
            // quiet; VISIBILITY_SECRET hides it on the lock screen.
            audioManagerNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioManagerNotificationChannel.setShowBadge(false);

            audioManagerNotificationChannel.enableLights(false);
            audioManagerNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioManagerNotificationChannel);
        }

        // Replaces a missing map or the shared EMPTY sentinel with a fresh map, so the service
        // never starts with the sentinel as its working map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }

        // Attached here rather than in the field initializer, which runs before itemListener
        // exists.
        cacheMap.stateListener = itemListener;

        if (downloaderReceiver == null) {

            // One filter covers every FileDownloader outcome; FileDownloaderReceiver tells them
            // apart by action.
            IntentFilter downloaderFilter = new IntentFilter("com.dranelix.LaguRepublikOffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dranelix.LaguRepublikOffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dranelix.LaguRepublikOffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dranelix.LaguRepublikOffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dranelix.LaguRepublikOffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter saverFilter = new IntentFilter("com.dranelix.LaguRepublikOffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dranelix.LaguRepublikOffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dranelix.LaguRepublikOffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // pendingSaveFile leaves null only here, once the saver receiver that clears it is
                // registered.
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter loaderFilter = new IntentFilter("com.dranelix.LaguRepublikOffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dranelix.LaguRepublikOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dranelix.LaguRepublikOffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dranelix.LaguRepublikOffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // pendingLoadFile likewise starts as "" once the loader receiver is in place.
                pendingLoadFile = "";
            }
        }

        if (updaterReceiver == null) {

            // Catches the updater's results for downloads forwarded from FileDownloaderReceiver on
            // behalf of another cache file.
            IntentFilter updaterFilter = new IntentFilter("com.dranelix.LaguRepublikOffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dranelix.LaguRepublikOffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dranelix.LaguRepublikOffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. Unknown actions and SET_ITEM fall through with no effect,
     * and every path returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it unless new start intents arrive.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dranelix.LaguRepublikOffline.AudioCache.action.START")) {
            // cache was already set up in onCreate, so it's ready
        } else if (action.equals("com.dranelix.LaguRepublikOffline.AudioCache.action.SAVE_CACHE")) {
            // An absent or empty FILENAME falls back to currentFile. If both are empty, startSave
            // ignores the request.
            String saveFilename = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.FILENAME");
            if ((saveFilename == null || saveFilename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                saveFilename = currentFile;
            }
            // With ONLY_IF_CHANGED the save runs only when a change is newer than the last
            // completed save; without it the map is written even if unchanged.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dranelix.LaguRepublikOffline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(saveFilename);
            }
        } else if (action.equals("com.dranelix.LaguRepublikOffline.AudioCache.action.LOAD_CACHE")) {
            String loadFilename = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.FILENAME");
            // Same fallback as for saving; an empty result makes startLoad do nothing.
            if ((loadFilename == null || loadFilename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                loadFilename = currentFile;
            }
            startLoad(loadFilename);
        } else if (action.equals("com.dranelix.LaguRepublikOffline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.dranelix.LaguRepublikOffline.AudioCache.action.DOWNLOAD")) {
            String downloadUri = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.FROM_URI");
            // OVERWRITE becomes startDownload's force flag, which skips the already-cached
            // shortcut.
            boolean overwrite = intent.getBooleanExtra("com.dranelix.LaguRepublikOffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dranelix.LaguRepublikOffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguRepublikOffline.extra.AUTOPLAY_INTENT");
            startDownload(downloadUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dranelix.LaguRepublikOffline.AudioCache.action.DELETE")) {
            // deleteCache's return value is dropped; a URI that is not cached, or any request
            // while offline, ends with no broadcast.
            String deleteUri = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.FROM_URI");
            deleteCache(deleteUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call counts one more active download. Repeated startForeground calls with the same id
     * replace one notification rather than adding more.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFile only when something changed after the last completed save.
     * lastSaveTime is not touched here, so a save that fails or is cancelled leaves the changes
     * pending.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSave(currentFile, cacheMap);
            // lastSaveTime is updated when a broadcast from the Saver is received
        }
    }

    /**
     * Saves the active map under the given name even when nothing changed; the duplicate-name and
     * empty-name checks in startSave still apply.
     */
    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Lets go of the current map, which stays registered under filename for the save just started;
     * selectFile opens the next one.
     */
    final void closeCache(String filename) {
        // Detaching both listeners stops the released map, which stays in the registry, from
        // sending state changes or delete results through this service.
        cacheMap.stateListener = null;
        cacheMap.deleteListener = null;
        // The EMPTY sentinel is not null, so the accessors keep delegating to it instead of taking
        // their null fallbacks.
        cacheMap = AudioCacheMap.EMPTY;
        currentFile = "";
    }

    /**
     * Starts a save only for a non-empty name and a non-null map, and not while a save under that
     * same name is still pending.
     */
    private void startSave(String withFilename, AudioCacheMap map) {
        if (withFilename != null && withFilename.length() > 0) {
            if (map != null && !withFilename.equals(pendingSaveFile)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The saver intent carries only the filename, so the map is published in the
                // registry under that name before the saver is started.
                putCacheMap(withFilename, map);
                saverIntent.putExtra("com.dranelix.LaguRepublikOffline.extra.FILENAME", withFilename);
                pendingSaveFile = withFilename;
                // For example, a change at t=1000, a save started at t=1500 and a change at t=1700
                // give lastSaveTime=1500 on SAVED. Since 1700 > 1500, hasPendingChanges stays
                // true.
                pendingSaveTime = System.currentTimeMillis();
                // Started as a foreground service, which on API 26 and later lets it run while the
                // app is in the background.
                android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    final void startLoad(String withFilename) {
        if (withFilename != null && withFilename.length() > 0) {
            // A load for the file already being loaded is ignored; pendingLoadFile is cleared by
            // the loader receiver on LOADED for the current or the pending file, CANCELLED,
            // FILE_NOT_FOUND or ERROR. A load of a file still being saved waits for the saver
            // receiver to start it.
            if (withFilename.equals(pendingSaveFile)) {
                // The load waits in the single queue slot until the saver receiver clears
                // pendingSaveFile and starts it.
                queuedLoadFile = withFilename;
            } else if (!withFilename.equals(pendingLoadFile)) {
                Intent li = new Intent(this, AudioCacheLoader.class);
                li.putExtra("com.dranelix.LaguRepublikOffline.extra.FILENAME", withFilename);
                pendingLoadFile = withFilename;
                startService(li);
                // Clears the slot when the load being started is the one that was queued, so it is
                // not started again from the saver receiver.
                if (withFilename.equals(queuedLoadFile)) {
                    queuedLoadFile = "";
                }
            }
        }
    }

    /**
     * Registers a map under a filename, or removes the entry when map is null. An empty or null
     * name is ignored, and the registry is created on the first call.
     */
    public static void putCacheMap(String withFilename, AudioCacheMap map) {
        if (withFilename != null && withFilename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(withFilename, map);
                } else {
                    cacheMaps.remove(withFilename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything is registered, or when no map is registered
     * under that name.
     */
    public static AudioCacheMap getCacheMap(String withFilename) {
        return (withFilename != null && withFilename.length() > 0 && cacheMaps != null) ?
            cacheMaps.get(withFilename)
            : null;
    }

    /**
     * Makes filename the current file. An already registered map is adopted, optionally with the
     * current map merged into it; otherwise a new empty map is registered and a load is started to
     * fill it.
     */
    final void selectFile(String filename, boolean merge) {
        AudioCacheMap incomingMap = getCacheMap(filename);
        if (incomingMap == null) {
            // create an empty map
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
            cacheMap.stateListener = itemListener;
            // The fresh map is registered before the load starts, so the name already resolves to
            // a map while the load is in flight.
            putCacheMap(filename, cacheMap);
            // load the map
            startLoad(filename);
        } else {
            // Listeners are reattached, since closeCache or an earlier switch may have cleared
            // them on this map.
            incomingMap.deleteListener = mapListener;
            incomingMap.stateListener = itemListener;
            // Merging is skipped when the registered map is already the current one, which avoids
            // merging a map into itself.
            if (merge && cacheMap != null && incomingMap != cacheMap) {
                incomingMap.mergeFrom(cacheMap);
            }
            cacheMap = incomingMap;
        }
        // currentFile is set after startLoad, and the loader's LOADED broadcast is matched against
        // currentFile when it arrives.
        currentFile = filename;
    }

    /**
     * Compares the last change time with the start time of the last completed save; both begin at
     * 0, so a fresh service reports no pending changes.
     */
    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The set ignores duplicates, so the DOWNLOADING broadcast can mark a URI that startDownload
     * already marked.
     */
    private void markDownloading(String fromUri) {
        if (downloadingUris == null) {
            downloadingUris = new android.support.v4.util.ArraySet<String>();
        }
        downloadingUris.add(fromUri);
    }

    /**
     * A null URI or a set not yet created counts as not downloading.
     */
    final boolean isDownloading(String fromUri) {
        return (downloadingUris != null && fromUri != null) ? downloadingUris.contains(fromUri) : false;
    }

    /**
     * Starts a plain download for a bound client: no forced re-download, no autoplay and no
     * autoplay intent.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * The title, icon and ongoing flag are fixed once; only the content text and progress change
     * between updates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already downloading, already cached with its file present, or a
     * download was started. Returns false when there is no map, the URI is empty, or the device is
     * offline.
     */
    public final boolean startDownload(String fromUri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        // A second request for a URI in flight neither starts another download nor counts another
        // foreground download.
        if (isDownloading(fromUri)) {
            return true;
        }
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // An entry whose file is still on disk is reported as READY with ALREADY_IN_CACHE.
                // If the file is gone, the code falls through to a fresh download.
                if (!force && cacheMap.hasCachedFile(fromUri)) {
                    String toPath = cacheMap.getFilePath(fromUri);
                    if (new File(toPath).exists()) {
                        cacheMap.setState(fromUri, State.READY);
                        broadcastAlreadyCached(fromUri, toPath);
                        return true;
                    }
                }
                // Offline requests leave the item's state unchanged and return false.
                if (NetworkChecker.isConnected()) {
                    cacheMap.setState(fromUri, State.QUEUED);
                    (new File(cacheMap.getDirectory())).mkdirs();
                    // The temp path is recorded on the map item; the downloader itself is given
                    // the final TO_PATH.
                    String tempPath = cacheMap.createTempPath(fromUri);
                    cacheMap.setTempPath(fromUri, tempPath);
                    Intent li = new Intent(this, FileDownloader.class);
                    li.putExtra("com.dranelix.LaguRepublikOffline.extra.FROM_URI", fromUri);
                    li.putExtra("com.dranelix.LaguRepublikOffline.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    li.putExtra("com.dranelix.LaguRepublikOffline.extra.ACCEPT_HEADER", "audio/*");
                    li.putExtra("com.dranelix.LaguRepublikOffline.extra.AUTOPLAY", autoplay);
                    // Echoed back in every FileDownloader broadcast, so a download that ends after
                    // a switch to another cache file is routed to AudioCacheUpdater.
                    li.putExtra("com.dranelix.LaguRepublikOffline.extra.AUDIO_CACHE_FILENAME", currentFile);
                    long timestamp = System.currentTimeMillis();
                    li.putExtra("com.dranelix.LaguRepublikOffline.extra.TIMESTAMP", timestamp);
                    if (autoplayIntent != null) {
                        li.putExtra("com.dranelix.LaguRepublikOffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always sent OVERWRITE false; force only decides whether
                    // the cached-file check above runs.
                    li.putExtra("com.dranelix.LaguRepublikOffline.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    li.putStringArrayListExtra("com.dranelix.LaguRepublikOffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    // The foreground notification is raised and counted only for a download that
                    // starts, which a terminal broadcast then lowers.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The count goes up and the notification rises before the downloader starts,
                    // so its terminal broadcast always has something to lower.
                    showForeground(notification);
                    startService(li);
                    markDownloading(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes a URI's downloaded file and returns its flag to unflagged and its state to READY.
     * Returns true when the map has a cached entry for the URI while online, whatever the delete
     * outcome; otherwise it returns false.
     */
    public final boolean deleteCache(final String atUrl) {
        if (cacheMap != null && atUrl != null && atUrl.length() > 0) {
            // Both a network connection and a cached entry are required; offline requests return
            // false without touching the file.
            if (NetworkChecker.isConnected() && cacheMap.hasCachedFile(atUrl)) {
                final String path = cacheMap.getFilePath(atUrl);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The callback keeps the map that held the item, so a switch of cacheMap
                        // before the asynchronous delete finishes does not redirect the update to
                        // another file's map.
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                            @Override
                            public final void onDeleteResult(boolean success) {
                                if (success) {
                                    map.setFlagged(atUrl, false);
                                    map.setState(atUrl, State.READY);
                                    broadcastDeleted(atUrl, path);
                                } else {
                                    broadcastErrorMessage(atUrl, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        // The callback runs after the task finishes; only then is DELETED or ERROR
                        // broadcast.
                        deleteTask.execute(path);
                    } else {
                        // A file already missing on disk only has its flag and state reset, with
                        // no broadcast.
                        cacheMap.setFlagged(atUrl, false);
                        cacheMap.setState(atUrl, State.READY);
                    }
                }
                // Also reached when the stored path is empty, in which case nothing is changed.
                return true;
            }
        }
        return false;
    }

    /**
     * Directory of the active map, or "" after onDestroy has nulled it.
     */
    public final String getCachePath() {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    public final CacheItem getItem(String item) {
        return (cacheMap != null) ? cacheMap.getItem(item) : CacheItem.empty();
    }

    public final boolean isTracked(String url) {
        return (cacheMap != null) ? cacheMap.containsItem(url) : false;
    }

    public final boolean isCached(String fromUri) {
        return (cacheMap != null) ? cacheMap.hasCachedFile(fromUri) : false;
    }

    public final void setFlagged(String item, boolean to) {
        if (cacheMap != null) {
            cacheMap.setFlagged(item, to);
        }
    }

    public final void setTotalBytes(String item, int totalBytes) {
        if (cacheMap != null) {
            cacheMap.setTotalBytes(item, totalBytes);
        }
    }

    public final void setState(String item, State state) {
        if (cacheMap != null) {
            cacheMap.setState(item, state);
        }
    }

    public final void setProgressState(String item, int totalBytes, State state) {
        if (cacheMap != null) {
            cacheMap.setProgressState(item, totalBytes, state);
        }
    }

    public final String getFilePath(String forUri) {
        return (cacheMap != null) ? cacheMap.getFilePath(forUri) : "";
    }

    public final String getTempFilePath(String forUri) {
        return (cacheMap != null) ? cacheMap.getTempFilePath(forUri) : "";
    }

    /**
     * Unregisters the receivers, starts a last save if changes are pending, then detaches the map
     * from this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing pendingSaveFile before saveIfChanged keeps the duplicate-name check in
            // startSave from blocking the final save of the same file.
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is nulled, because startSave reads both currentFile and
        // cacheMap. Its SAVED reply is no longer received, since the saver receiver is already
        // unregistered.
        saveIfChanged();
        if (cacheMap != null) {
            // Detached so the map, which may stay in the registry for the saver, no longer calls
            // back into the destroyed service.
            cacheMap.stateListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Tells listeners that fromUri is now stored at toPath; used both for the current file's
     * downloads and after AudioCacheUpdater reports SAVED.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent li = new Intent();
        li.setAction("com.dranelix.LaguRepublikOffline.AudioCache.broadcast.DOWNLOADED");
        li.addCategory(Intent.CATEGORY_DEFAULT);
        li.putExtra("com.dranelix.LaguRepublikOffline.extra.FROM_URI", fromUri);
        li.putExtra("com.dranelix.LaguRepublikOffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(li);
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk, so no download
     * runs.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent li = new Intent();
        li.setAction("com.dranelix.LaguRepublikOffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        li.addCategory(Intent.CATEGORY_DEFAULT);
        li.putExtra("com.dranelix.LaguRepublikOffline.extra.FROM_URI", fromUri);
        li.putExtra("com.dranelix.LaguRepublikOffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(li);
    }

    final void broadcastLoaded(String filename) {
        Intent li = new Intent();
        li.setAction("com.dranelix.LaguRepublikOffline.AudioCache.broadcast.LOADED");
        li.addCategory(Intent.CATEGORY_DEFAULT);
        li.putExtra("com.dranelix.LaguRepublikOffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(li);
    }

    final void broadcastCancelled(String filename) {
        Intent li = new Intent();
        li.setAction("com.dranelix.LaguRepublikOffline.AudioCache.broadcast.CANCELLED");
        li.addCategory(Intent.CATEGORY_DEFAULT);
        li.putExtra("com.dranelix.LaguRepublikOffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(li);
    }

    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent li = new Intent();
        li.setAction("com.dranelix.LaguRepublikOffline.AudioCache.broadcast.DELETED");
        li.addCategory(Intent.CATEGORY_DEFAULT);
        li.putExtra("com.dranelix.LaguRepublikOffline.extra.FROM_URI", fromUrl);
        li.putExtra("com.dranelix.LaguRepublikOffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(li);
    }

    /**
     * Generic ERROR with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent li = new Intent();
        li.setAction("com.dranelix.LaguRepublikOffline.AudioCache.broadcast.ERROR");
        li.addCategory(Intent.CATEGORY_DEFAULT);
        li.putExtra("com.dranelix.LaguRepublikOffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(li);
    }

    /**
     * ERROR naming the failing URI in FILE and carrying a human-readable message.
     */
    final void broadcastErrorMessage(String forUri, String message) {
        Intent li = new Intent();
        li.setAction("com.dranelix.LaguRepublikOffline.AudioCache.broadcast.ERROR");
        li.addCategory(Intent.CATEGORY_DEFAULT);
        li.putExtra("com.dranelix.LaguRepublikOffline.extra.ERROR_MESSAGE", message);
        li.putExtra("com.dranelix.LaguRepublikOffline.extra.FILE", forUri);
        localBroadcastManager.sendBroadcast(li);
    }

    /**
     * Capacity given to every AudioCacheMap created in this service.
     */
    static final int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Returns the part after the last '/', or after the last '\' when there is no '/'. For
     * example, "/a/b/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", "y.mp3" gives "y.mp3"
     * and null gives "". A path containing any '/' is never split on '\'.
     */
    private static final String getFileName(String path) {
        String name = "";
        if (path == null) {
            return name;
        }
        int p = path.lastIndexOf('/');
        if (p < 0) {
            p = path.lastIndexOf('\\');
        }
        if (p < 0) {
            name = path;
        } else {
            name = path.substring(p + 1);
        }
        return name;
    }

    /**
     * Key prefix in the "AudioCacheService" preferences; each marked cache filename gets its own
     * boolean key.
     */
    private static final String MARK_NOT_FOUND_FILE = "notfound_";

    /**
     * Records that a cache file was found missing or was merged away. A null or empty name is
     * ignored, and apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String forFilename) {
        if (forFilename != null && forFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(MARK_NOT_FOUND_FILE + forFilename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * forFilename must not be null, since its length is read without a check. An empty name reads
     * as not marked.
     */
    static boolean isMarkedNotFound(Context context, String forFilename) {
        if (forFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(MARK_NOT_FOUND_FILE + forFilename, false);
            }
        }
        return false;
    }

    /**
     * Folds the registered map for another cache file into the current one, then removes that
     * file. Returns false for an empty name, for the current file or when no map is registered;
     * otherwise it returns true.
     */
    private boolean mergeAndDeleteCache(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFile)) {
            return false;
        }
        AudioCacheMap incomingMap = AudioCacheService.getCacheMap(filename);
        if (incomingMap != null) {
            if (incomingMap != null) {
                incomingMap.deleteListener = mapListener;
                incomingMap.stateListener = itemListener;
                // The incoming map absorbs the current one and becomes the active map, so items
                // from both files survive.
                if (incomingMap != cacheMap && cacheMap != null) {
                    incomingMap.mergeFrom(cacheMap);
                }
                cacheMap = incomingMap;
                // Registered under currentFile so later saves and lookups of the current name find
                // the merged map; currentFile itself is unchanged.
                AudioCacheService.putCacheMap(currentFile, cacheMap);
            }
            // getFileStreamPath resolves the name inside the app's private files directory. The
            // delete runs asynchronously and its result is ignored.
            File fileToDelete = getFileStreamPath(filename);
            String pathToDelete = fileToDelete.getAbsolutePath();
            if (fileToDelete.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                    @Override
                    public final void onDeleteResult(boolean success) {
                    }
                });
                deleteTask.execute(pathToDelete);
            }

            // Marked even when no file existed on disk, so isMarkedNotFound reports the merged
            // file from now on.
            markNotFound(this, filename);

            // Dropping the old name from the registry leaves the merged map reachable only under
            // currentFile.
            if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                AudioCacheService.cacheMaps.remove(filename);
            }
            return true;
        }
        return false;
    }

    /**
     * Handles FileDownloader results. A broadcast is acted on only when it belongs to the current
     * cache file or names a URI the current map already tracks.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.AUDIO_CACHE_FILENAME");
            // The cache filename echoed from startDownload. A download started under another file
            // reads false here, even if its URI is tracked.
            boolean isCurrentFile = (filename != null && filename.equals(currentFile));
            if ("com.dranelix.LaguRepublikOffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A URI from another file that the current map does not track is skipped here;
                    // for DOWNLOADED it is still forwarded to the updater below.
                    if (isCurrentFile || cacheMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.TO_PATH");
                        cacheMap.setState(fromUri, State.DOWNLOADING);
                        // Also marks downloads that reach DOWNLOADING without passing through this
                        // instance's startDownload.
                        markDownloading(fromUri);
                        Intent li = new Intent();
                        li.setAction("com.dranelix.LaguRepublikOffline.AudioCache.broadcast.DOWNLOADING");
                        li.addCategory(Intent.CATEGORY_DEFAULT);
                        li.putExtra("com.dranelix.LaguRepublikOffline.extra.FROM_URI", fromUri);
                        li.putExtra("com.dranelix.LaguRepublikOffline.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(li);
                    }
                }
            }
            if ("com.dranelix.LaguRepublikOffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.TO_PATH");
                        // The flag set here is what deleteCache's success callback clears again.
                        cacheMap.setFlagged(fromUri, true);
                        cacheMap.setState(fromUri, State.DOWNLOADED);
                        // whether to autoplay the sound that was downloaded
                        if (intent.getBooleanExtra("com.dranelix.LaguRepublikOffline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguRepublikOffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, so autoplay is skipped
                                    // silently.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Read before the URI is removed below; otherwise every non-current
                        // download would read as not downloading and the count would never drop
                        // for it.
                        boolean notify = isCurrentFile || isDownloading(fromUri);
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // The counter drops only for downloads this service was tracking. At zero,
                        // any pending save starts and the foreground notification is removed.
                        if (notify) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // pass downloads of another cache file on to AudioCacheUpdater
                    if (!isCurrentFile) {
                        // For a URI tracked by the current map but started under another file, the
                        // block above already removed it from downloadingUris. The updater's SAVED
                        // then reaches the non-downloading branch and only sends DOWNLOADED again.
                        String toPath = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.dranelix.LaguRepublikOffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // The original extras are copied first, so the explicit filename,
                                // KEY and PATH written after them win.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.dranelix.LaguRepublikOffline.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.dranelix.LaguRepublikOffline.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.dranelix.LaguRepublikOffline.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // setProgress takes ints, so the long byte counts are cast. For example, total 5000000
            // and progress 1250000 show the bar at 25%, while a missing TOTAL_BYTES reads as 0 and
            // leaves no visible bar.
            if ("com.dranelix.LaguRepublikOffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.containsItem(fromUri)) {
                        long progress = intent.getLongExtra("com.dranelix.LaguRepublikOffline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dranelix.LaguRepublikOffline.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.TO_PATH");
                        String filePart = (path != null) ? getFileName(path) : "";
                        Notification updatedNotification = getNotificationBuilder()
                                .setContentText(filePart)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Reusing the foreground notification id updates the visible notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, updatedNotification);
                    }
                }
            }
            if ("com.dranelix.LaguRepublikOffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.containsItem(fromUri)) {
                        // The state is set for any matching URI; the counter is lowered only for a
                        // tracked download or one of the current file.
                        cacheMap.setState(fromUri, State.CANCELLED);

                        if (isCurrentFile || isDownloading(fromUri)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(fromUri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.dranelix.LaguRepublikOffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.containsItem(fromUri)) {
                        // A message extra, when present, replaces the generic error broadcast; the
                        // counter cleanup below matches the CANCELLED branch.
                        cacheMap.setState(fromUri, State.ERROR);
                        String message = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent li = new Intent();
                            li.setAction("com.dranelix.LaguRepublikOffline.AudioCache.broadcast.ERROR");
                            li.addCategory(Intent.CATEGORY_DEFAULT);
                            li.putExtra("com.dranelix.LaguRepublikOffline.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(li);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentFile || isDownloading(fromUri)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(fromUri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each outcome releases the pending save name and starts any
     * load that was waiting for it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranelix.LaguRepublikOffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.FILENAME");
                // Broadcasts for a file other than the pending one, such as an earlier save, are
                // ignored.
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Changes made while the saver was writing stay pending.
                    lastSaveTime = pendingSaveTime;
                    Intent li = new Intent();
                    li.setAction("com.dranelix.LaguRepublikOffline.AudioCache.broadcast.SAVED");
                    li.addCategory(Intent.CATEGORY_DEFAULT);
                    li.putExtra("com.dranelix.LaguRepublikOffline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(li);
                    // Cleared before startLoad, since startLoad would queue the load again while
                    // its name still equals pendingSaveFile.
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoad(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.dranelix.LaguRepublikOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so its changes stay pending for
                // the next saveIfChanged.
                String filename = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoad(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.dranelix.LaguRepublikOffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // An error likewise keeps changes pending and only reports a generic ERROR.
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoad(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE selects the path that folds another file
     * into the current one; otherwise the loaded file is adopted only if it is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranelix.LaguRepublikOffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge that finds no registered map, or names the current file, returns
                    // false and broadcasts nothing.
                    if ( intent.getBooleanExtra("com.dranelix.LaguRepublikOffline.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDeleteCache(filename)) {
                            // The merged map differs from what is stored under currentFile, so it
                            // is marked changed and the next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFile)) {
                            // selectFile picks up the map registered under the name and, when it
                            // differs from the active one, merges the active map into it before
                            // adopting it.
                            selectFile(filename, true);
                            if (filename.equals(queuedLoadFile)) {
                                queuedLoadFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            pendingLoadFile = "";
                        } else if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                    }
                }
            } else if ("com.dranelix.LaguRepublikOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(pendingLoadFile)) {
                        broadcastCancelled(filename);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.dranelix.LaguRepublikOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.FILENAME");
                // A missing merge source is only recorded in preferences; the pending load is not
                // touched.
                if ( intent.getBooleanExtra("com.dranelix.LaguRepublikOffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(pendingLoadFile)) {
                            broadcastError();
                            pendingLoadFile = "";
                        }
                    }
                }
            } else if ("com.dranelix.LaguRepublikOffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.FILENAME");
                if ( intent.getBooleanExtra("com.dranelix.LaguRepublikOffline.extra.MERGE_AND_DELETE", false)) {
                    // ignore error
                } else {
                    // An ordinary load error reaches listeners only for the pending file.
                    if (filename != null) {
                        if (filename.equals(pendingLoadFile)) {
                            broadcastError();
                            pendingLoadFile = "";
                        }
                    }
                }

            }
        }
    }

    /**
     * Receives broadcasts relating to the AudioCacheUpdater class
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater results for downloads forwarded from FileDownloaderReceiver,
         * lowering the foreground count only for URIs still marked downloading.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranelix.LaguRepublikOffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.PATH");
                // The AUTOPLAY and AUTOPLAY_INTENT extras come from the original download
                // broadcast, which was copied into the updater intent.
                boolean autostart = intent.getBooleanExtra("com.dranelix.LaguRepublikOffline.extra.AUTOPLAY", false);
                if (autostart) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguRepublikOffline.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {}
                    }
                }
                // Still tracked means the foreground count includes this download, so it is
                // released here as well as reported.
                if (isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    broadcastDownloaded(key, path);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // An untracked key is only reported as downloaded; the counter is left alone.
                    broadcastDownloaded(key, path);
                }
            } else if ("com.dranelix.LaguRepublikOffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // Untracked keys return early, so cancelled or failed updates of other files send
                // no broadcast and leave the count unchanged.
                if (isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                } else {
                    return;
                }

                // Cancellation and error both lower the count without a broadcast; at zero, any
                // pending save starts and the notification is removed.
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.dranelix.LaguRepublikOffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }

                    }
                } else {
                    return;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }
}
