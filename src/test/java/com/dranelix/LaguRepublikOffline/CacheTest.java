/*
 * Robolectric tests of the audio cache. Most of them drive AudioCacheService through the
 * Audio556387 screen, sending context-menu actions against tracks served by a local
 * ShoutcastServer. Each test saves a playlist of server urls, starts the screen and waits for the
 * cache files to be settled, then checks file contents, cache states and the broadcasts collected
 * in seen. setUp clears the static cache maps before each test, so no state leaks between tests.
 * The last three tests exercise AudioCacheMap eviction, file naming and merging directly, and the
 * queueing of save and load requests sent straight to the service.
 */
package com.dranelix.LaguRepublikOffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * PKG prefixes action names and EXTRA prefixes extra keys. SHARED names the shared cache file
     * and OWN the screen's own cache file.
     */
    private static final String PKG = "com.dranelix.LaguRepublikOffline.";
    private static final String EXTRA = PKG + "extra.";
    private static final String SHARED = "audio_cache.dat";
    private static final String OWN = "Audio556387_cache.dat";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Collects every matching broadcast in arrival order until a test clears it.
     */
    private final List<Intent> seen = new ArrayList<Intent>();
    private ShoutcastServer server;
    private Device device;
    private ActivityController<Audio556387> screen;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // As in a new process: no maps in memory.
        AudioCacheService.putCacheMap(SHARED, null);
        // Clearing both maps makes each test load from files as a fresh process would.
        AudioCacheService.putCacheMap(OWN, null);
        // A new server for each test; tearDown closes it.
        server = new ShoutcastServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** A new device, with the test listening to its broadcasts. */
    private Device newDevice() {
        device = new Device();
        // Listens for download progress and for the results of the cache, saver and loader.
        IntentFilter filter = new IntentFilter(PKG + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.SAVED",
            "AudioCache.broadcast.LOADED", "AudioCache.broadcast.ERROR", "AudioCacheSaver.broadcast.SAVED",
            "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND"}) {
            filter.addAction(PKG + action);
        }
        // Without CATEGORY_DEFAULT in the filter, broadcasts sent with that category would not
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        return device;
    }

    /** Saves a playlist of the server's paths, opens the screen and waits for the cache files. */
    private void open(String... paths) throws Exception {
        String[] urls = new String[paths.length];
        String[] types = new String[paths.length];
        // Every path becomes a full server url of type audio; the same url array is passed twice
        // to savePlaylist.
        for (int i = 0; i < paths.length; i++) {
            urls[i] = server.url(paths[i]);
            types[i] = "audio";
        }
        TrackInfoTest.savePlaylist(app, urls, urls, types);
        start();
        // The shared file is loaded first, then the screen's own file is merged (or marked missing).
        assertTrue(device.runUntil(() -> AudioCacheService.isMarkedNotFound(app, OWN), 10000));
    }

    private void start() {
        newDevice();
        screen = Launcher.start(device);
        // Read after the screen has started, so this is the service instance the device holds for
        // this run.
        cache = device.service(AudioCacheService.class);
    }

    private void select(int group, int track) {
        // The track index goes in the item id and the action in the group id, and the item is
        // handed straight to onContextItemSelected as a menu choice would be.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.get().onContextItemSelected(item);
    }

    private CacheItem.State state(String path) {
        // Looks the item up by the full server url, the same key the playlist saved.
        return cache.getItem(server.url(path)).state;
    }

    private Intent seen(String action) {
        // Returns the first matching intent, or null when none has arrived yet.
        for (Intent intent : seen) {
            if ((PKG + action).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private byte[] song(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // The cast wraps, so bytes run 0 to 127, then -128 up to -1, and repeat: i = 256 gives
            // 0. This makes misplaced chunks show up in byte comparisons.
            data[i] = (byte) i;
        }
        return data;
    }

    /** Serves a song at /a.ogg, opens the screen and downloads it with action 12. */
    private byte[] downloaded() throws Exception {
        byte[] data = song(40000);
        server.addFile("/a.ogg", data, "audio/ogg", 8192, 20);
        open("/a.ogg");
        // The downloader reports progress at most every 500 ms of uptime, which starts near 0 here.
        device.advance(1000);
        select(12, 0);
        // Waits up to 10000 ms for the download to finish.
        assertTrue(device.runUntil(() -> state("/a.ogg") == CacheItem.State.DOWNLOADED, 10000));
        return data;
    }

    @Test
    public void downloadStoresTheTrackInTheCacheFolder() throws Exception {
        byte[] data = downloaded();
        String url = server.url("/a.ogg");
        assertTrue(cache.isCached(url));
        File file = new File(cache.getFilePath(url));
        // The file must sit directly in the cache folder, on external storage, and hold exactly
        // the served bytes.
        assertEquals(new File(cache.getCachePath()), file.getParentFile());
        assertTrue(file.getPath().startsWith(android.os.Environment.getExternalStorageDirectory().getPath()));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        Intent progress = seen("FileDownloader.broadcast.PROGRESS");
        assertNotNull(progress);
        // The first progress broadcast names the source url and a total equal to the 40000 served
        // bytes.
        assertEquals(url, progress.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(data.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));

        // Restart from the beginning (18) resets the item's byte count.
        cache.setTotalBytes(url, 123);
        // Action 18 is given a nonzero count of 123 beforehand, so the reset to 0 is visible.
        select(18, 0);
        assertEquals(0, cache.getItem(url).totalBytes);
    }

    @Test
    public void cacheFileIsSavedAndLoadedOnTheNextBind() throws Exception {
        downloaded();
        String url = server.url("/a.ogg");
        // The shared file is read only after SAVED, so its text already holds the downloaded item.
        assertTrue(device.runUntil(() -> seen("AudioCache.broadcast.SAVED") != null, 10000));
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath(SHARED).toPath()), "UTF-8").contains("a.ogg"));

        // A new process: the screen and the service are gone, and so is the map in memory.
        screen.pause().stop().destroy();
        // With the service destroyed and the shared map cleared, the next start must read the item
        // back from the file.
        cache.onDestroy();
        AudioCacheService.putCacheMap(SHARED, null);
        seen.clear();
        start();
        assertTrue(device.runUntil(() -> seen("AudioCache.broadcast.LOADED") != null, 10000));
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(url).state);
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        server.addFile("/a.ogg", song(20000), "audio/ogg");
        open("/a.ogg");
        // Action 11 must both start playback of this url and leave the track cached.
        select(11, 0);
        AudioService player = device.service(AudioService.class);
        assertTrue(device.runUntil(() -> player.isPlaying(), 10000));
        assertEquals(server.url("/a.ogg"), player.getCurrentItem().url);
        assertTrue(cache.isCached(server.url("/a.ogg")));
    }

    @Test
    public void cancelStopsASlowDownload() throws Exception {
        server.addFile("/slow.ogg", song(64000), "audio/ogg", 1000, 50);
        open("/slow.ogg");
        select(12, 0);
        // Cancelling only after DOWNLOADING is seen means action 13 meets a running download, not
        // a queued one.
        assertTrue(device.runUntil(() -> state("/slow.ogg") == CacheItem.State.DOWNLOADING, 10000));
        select(13, 0);
        assertTrue(device.runUntil(() -> state("/slow.ogg") == CacheItem.State.CANCELLED, 10000));
        String path = cache.getFilePath(server.url("/slow.ogg"));
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file may remain after a cancel.
        assertFalse(new File(path + ".part").exists());
        assertFalse(cache.isCached(server.url("/slow.ogg")));
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheFlag() throws Exception {
        downloaded();
        String url = server.url("/a.ogg");
        // Action 19 must delete the file and return the item to READY.
        select(19, 0);
        assertTrue(device.runUntil(() -> !cache.isCached(url), 10000));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertEquals(CacheItem.State.READY, cache.getItem(url).state);
    }

    @Test
    public void syncOnTheNextBindClearsTheFlagOfAMissingFile() throws Exception {
        downloaded();
        String url = server.url("/a.ogg");
        // The file is removed behind the service's back; the screen's stop and start must then
        // clear the cached flag.
        assertTrue(new File(cache.getFilePath(url)).delete());
        screen.pause().stop().start().resume();
        assertTrue(device.runUntil(() -> !cache.isCached(url), 10000));
    }

    @Test
    public void secondDownloadOfACachedTrackAnswersAlreadyInCache() throws Exception {
        downloaded();
        // A second action 12 on a cached track must answer ALREADY_IN_CACHE; a request count of 1
        // proves the server was not asked again.
        select(12, 0);
        assertTrue(device.runUntil(() -> seen("AudioCache.broadcast.ALREADY_IN_CACHE") != null, 10000));
        Intent answer = seen("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(server.url("/a.ogg"), answer.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(1, server.requestCount("/a.ogg"));
        // Nothing is downloading, so no download notification stays.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        server.addFile("/page", "<html><body>Not found</body></html>".getBytes("UTF-8"), "text/html");
        open("/page");
        // Cleared so the ERROR found below comes from this download alone.
        seen.clear();
        select(12, 0);
        assertTrue(device.runUntil(() -> state("/page") == CacheItem.State.ERROR, 10000));
        assertNotNull(seen("AudioCache.broadcast.ERROR"));
        assertFalse(cache.isCached(server.url("/page")));
        assertFalse(new File(cache.getFilePath(server.url("/page"))).exists());
    }

    @Test
    public void screensOwnCacheFileIsMergedOnceAndMarked() throws Exception {
        String url = server.url("/old.ogg");
        // Writes the screen's own cache file before opening, so there is an item to merge.
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setFlagged(url, true);
        own.setState(url, CacheItem.State.DOWNLOADED);
        try (FileOutputStream out = app.openFileOutput(OWN, Context.MODE_PRIVATE)) {
            own.save(out);
        }
        open("/a.ogg");
        // The own file's deletion marks the merge as done; its item is then tracked and cached in
        // the shared map, which is the service's map.
        assertTrue(device.runUntil(() -> !app.getFileStreamPath(OWN).exists(), 10000));
        assertTrue(cache.isTracked(url));
        assertTrue(cache.getItem(url).cached);
        assertNull(AudioCacheService.getCacheMap(OWN));
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap(SHARED));

        // Once marked, the next bind loads it no more.
        screen.pause().stop().start().resume();
        // Running the main looper lets any start requests from the new bind be recorded before the
        // list of started services is checked.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started : shadowOf(device.app).getAllStartedServices()) {
            assertNotEquals(AudioCacheLoader.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void mapDropsTheEldestWithItsFileAndNamesFiles() throws Exception {
        List<String> deleted = new ArrayList<String>();
        // The listener records source url, path and success for each file the map deletes.
        AudioCacheMap map = new AudioCacheMap(2, (from, path, success) -> deleted.add(from + " " + path + " " + success));
        new File(map.getDirectory()).mkdirs();
        String[] urls = {"http://h/x/a.ogg", "http://h/x/b.ogg?k=1", "http://h/c d.ogg"};
        for (String url : urls) {
            assertTrue(new File(map.getFilePath(url)).createNewFile());
            map.setFlagged(url, true);
        }
        // With 2 as the first constructor argument, flagging the third url drops the first item
        // and deletes its file, reported once with success true.
        assertFalse(map.containsItem(urls[0]));
        assertFalse(new File(map.getFilePath(urls[0])).exists());
        assertEquals(Arrays.asList(urls[0] + " " + map.getFilePath(urls[0]) + " true"), deleted);
        assertTrue(new File(map.getFilePath(urls[1])).exists());

        // A url and its item's file name give the same path, in the cache directory.
        for (String url : new String[] {urls[1], urls[2]}) {
            String path = map.getFilePath(url);
            // getFilePath accepts either a url or an item's file name and gives the same path.
            assertEquals(path, map.getFilePath(map.getItem(url).fileName));
            assertEquals(map.getDirectory(), new File(path).getParent());
        }
        // The query string is dropped and the space becomes an underscore: b.ogg?k=1 gives _b.ogg
        // and c d.ogg gives _c_d.ogg.
        assertTrue(map.getFilePath(urls[1]).endsWith("_b.ogg"));
        assertTrue(map.getFilePath(urls[2]).endsWith("_c_d.ogg"));
    }

    @Test
    public void mergeKeepsCachedItemsAndAddsMissingOnes() {
        AudioCacheMap mine = new AudioCacheMap(10, null);
        AudioCacheMap theirs = new AudioCacheMap(10, null);
        mine.setFlagged("cached", true);
        theirs.setState("cached", CacheItem.State.ERROR);
        mine.setState("cancelled", CacheItem.State.CANCELLED);
        theirs.setFlagged("cancelled", true);
        mine.setFlagged("none", false);
        theirs.setState("none", CacheItem.State.READY);
        mine.setState("kept", CacheItem.State.CANCELLED);
        theirs.setState("kept", CacheItem.State.ERROR);
        theirs.setFlagged("new", true);

        // The flagged file in mine wins over their ERROR, with state NONE. Their flag is added to
        // mine's cancelled item. Their READY replaces a plain none. Mine's CANCELLED is kept over
        // their ERROR. The missing item arrives flagged.
        mine.mergeFrom(theirs);
        assertTrue(mine.hasCachedFile("cached"));
        assertEquals(CacheItem.State.NONE, mine.getState("cached"));
        assertTrue(mine.hasCachedFile("cancelled"));
        assertEquals(CacheItem.State.READY, mine.getState("none"));
        assertEquals(CacheItem.State.CANCELLED, mine.getState("kept"));
        assertTrue(mine.hasCachedFile("new"));
    }

    @Test
    public void saveIsStartedOnceWhilePendingAndALoadWaitsBehindIt() {
        newDevice();
        // The service runs without a screen, so only these three start requests reach it.
        cache = device.service(AudioCacheService.class);
        cache.setState("http://h/a.ogg", CacheItem.State.READY);
        Intent save = new Intent(PKG + "AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "x.dat");
        Intent load = new Intent(PKG + "AudioCache.action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "x.dat");
        // Two saves and a load with start ids 1 to 3 start a single AudioCacheSaver; the load is
        // held until that save ends.
        cache.onStartCommand(save, 0, 1);
        cache.onStartCommand(save, 0, 2);
        cache.onStartCommand(load, 0, 3);
        List<Intent> started = shadowOf(device.app).getAllStartedServices();
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());

        assertTrue(device.runUntil(() -> seen("AudioCacheLoader.broadcast.LOADED") != null, 10000));
        // SAVED arriving before LOADED, with no FILE_NOT_FOUND and the item present in the loaded
        // map, shows the load read the file the save wrote.
        assertEquals(PKG + "AudioCacheSaver.broadcast.SAVED", seen.get(0).getAction());
        assertNull(seen("AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
        assertTrue(AudioCacheService.getCacheMap("x.dat").containsItem("http://h/a.ogg"));
    }
}
