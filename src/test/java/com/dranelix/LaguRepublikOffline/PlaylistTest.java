/*
 * Drives the playlist manager service, the screen and the Playlist and AudioItem classes under
 * Robolectric. The service tests send a load intent and collect the local broadcasts that answer
 * it in a list. They also read the status the manager keeps. Helpers write or rewrite the JSON
 * file in the app's files directory, so its first title and its timestamp are under the test's
 * control. The remaining tests build a three-track playlist in memory. They step it with next and
 * previous under each repeat and play mode, then check matching and parcel round trips.
 */
package com.dranelix.LaguRepublikOffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the playlist file in the app's files directory, shared by the manager and every
     * helper below.
     */
    private static final String FILE = "Audio556387_playlist.json";
    /**
     * Prefix of the manager's intent names: "action.LOAD" and "broadcast.<NAME>" are appended to
     * it.
     */
    private static final String M = "com.dranelix.LaguRepublikOffline.Audio556387.PlaylistManager.";
    /**
     * Prefix of the manager's extras: FILENAME, MAX_AGE_MILLISECS and STATUS are appended to it.
     */
    private static final String EXTRA = "com.dranelix.LaguRepublikOffline.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000, passed as the max age in the load tests.
     */
    private static final long DAY = 86400000L;

    @Test
    public void firstStartExpandsAndSavesAndLaterStartsLoadTheFile() throws Exception {
        Device device = new Device();
        ActivityController<Audio556387> first = Launcher.start(device);
        String[] shipped = device.app.getResources().getStringArray(R.array.Audio556387_track_titles);
        assertArrayEquals(shipped, Launcher.rows(first.get()));
        // Saving happens after the rows appear, so the status is polled for up to 5000 ms instead
        // of being asserted at once.
        assertTrue(device.runUntil(() -> status(device) == PlaylistStatus.SAVED, 5000));
        assertTrue(file(device).exists());
        first.pause().stop();

        // A second start within a day shows what the written file holds.
        edit(device.app, "Edited", 0);
        ActivityController<Audio556387> second = Launcher.start(device);
        // edit only replaces index 0 of the titles, so the second row still holds the shipped
        // second title; "Edited" can only have come from the file.
        assertEquals(Arrays.asList("Edited", shipped[1]), Arrays.asList(Launcher.rows(second.get())));

        // Back from the background, a saved playlist is loaded again.
        assertTrue(device.runUntil(() -> status(device) == PlaylistStatus.SAVED, 5000));
        // The file is changed while the screen is stopped, so only a load on restart can bring
        // "Again" into the first row.
        second.pause().stop();
        edit(device.app, "Again", 0);
        second.restart().resume();
        assertTrue(device.runUntil(() -> "Again".equals(Launcher.rows(second.get())[0]), 5000));
        second.pause().stop().destroy();
        // The first controller was only paused and stopped, so it is destroyed last.
        first.destroy();
    }

    @Test
    public void refreshExpandsAgainWhileTheProgressShows() throws Exception {
        Device device = new Device();
        // A one-track "Old" file exists before launch, so the screen starts from the file rather
        // than the shipped titles.
        save(device.app, "Old");
        ActivityController<Audio556387> controller = Launcher.start(device);
        Audio556387 activity = controller.get();
        assertArrayEquals(new String[] {"Old"}, Launcher.rows(activity));

        device.advance(100);
        // The refresh item is looked up in the menu the action bar shows, found by walking the
        // decor view.
        Menu menu = actionMenu(activity.getWindow().getDecorView());
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        // While the refresh runs, the item's action view is a progress bar; it is cleared back to
        // null once the shipped rows are shown again.
        assertTrue(refresh.getActionView() instanceof ProgressBar);

        String[] shipped = activity.getResources().getStringArray(R.array.Audio556387_track_titles);
        assertTrue(device.runUntil(() -> Arrays.equals(shipped, Launcher.rows(activity)), 5000));
        assertNull(refresh.getActionView());
        controller.pause().stop().destroy();
    }

    @Test
    public void loadTakesTheSavedFileOnlyWithinItsMaxAge() throws Exception {
        Device device = new Device();
        List<Intent> heard = listen(device);
        save(device.app, "Saved");

        // Age is one minute under a day, within the max age of DAY, so the manager broadcasts
        // PLAYLIST_LOADED and stores FRESH.
        edit(device.app, "Saved", DAY - 60000);
        assertEquals(M + "broadcast.PLAYLIST_LOADED", load(device, heard, DAY).getAction());
        assertEquals(PlaylistStatus.FRESH, status(device));
        assertEquals("Saved", Audio556387_PlaylistManager.getCurrentPlaylist().getItem(0).title);

        // Age is one minute over a day, so the same load is refused with STATUS "STALE".
        edit(device.app, "Saved", DAY + 60000);
        Intent stale = load(device, heard, DAY);
        assertEquals(M + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // A time in the future is stale too; a max age of 0 takes any age.
        edit(device.app, "Saved", -60000);
        assertEquals("STALE", load(device, heard, DAY).getStringExtra(EXTRA + "STATUS"));
        // Unlike the load helper, this intent is built by createLoadIntent with no max age from
        // the test; it is the fourth answer, after the three above.
        device.app.startService(Audio556387_PlaylistManager.createLoadIntent(device.app, FILE));
        assertTrue(device.runUntil(() -> heard.size() == 4, 5000));
        assertEquals(M + "broadcast.PLAYLIST_LOADED", heard.get(3).getAction());

        // With the file gone, the answer's STATUS is "NOT_FOUND".
        assertTrue(file(device).delete());
        assertEquals("NOT_FOUND", load(device, heard, DAY).getStringExtra(EXTRA + "STATUS"));
        // A file that holds no playlist ends the load as an error.
        Files.write(file(device).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        assertEquals("ERROR_LOADING", load(device, heard, DAY).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status(device));
    }

    @Test
    public void loadWithAnEmptyFileNameAnswersErrorLoading() {
        Device device = new Device();
        List<Intent> heard = listen(device);
        Intent intent = new Intent(M + "action.LOAD", null, device.app, Audio556387_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "");
        device.app.startService(intent);
        assertTrue(device.runUntil(() -> !heard.isEmpty(), 5000));
        assertEquals(M + "broadcast.ERROR", heard.get(0).getAction());
        assertEquals("ERROR_LOADING", heard.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = threeTracks();
        // From a new playlist, a manual next lands on index 0; previous at the first track returns
        // false.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        // Without repeat, an automatic next at the last index returns false and the index stays at
        // 2.
        assertFalse(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // ONE_TRACK repeats index 1 only on an automatic advance; a manual next still moves on to
        // 2.
        assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: automatic next from 2 goes to 0, and previous from 0 goes
        // back to 2.
        assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist p = threeTracks();
        p.playMode = Playlist.PlayMode.SHUFFLE;
        // Indices are visited in list order 2, 0, 1, so index 1 is the last position and index 2
        // the first.
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        p.setCurrentIndex(2);
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        // At the last shuffle position, without repeat, an automatic next returns false; previous
        // steps back to index 0.
        assertFalse(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        // With ALL_TRACKS, next from index 1, the last position, wraps to index 2, the first;
        // previous wraps back.
        assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());

        p.shuffle();
        // A sorted copy equal to 0, 1, 2 shows shuffle() produced a permutation of the three
        // indices.
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        order.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), order);
    }

    @Test
    public void playlistsMatchByIdAndItemsByUrl() {
        Playlist a = threeTracks(), b = threeTracks();
        // Playlists match by id: two builds of the same name match, a changed id does not, and
        // null never does.
        assertTrue(a.matches(b));
        b.id = "other";
        assertFalse(a.matches(b));
        assertFalse(a.matches(null));

        AudioItem item = new AudioItem("http://host/A.mp3", "A", "d", AudioItem.Type.AUDIO);
        AudioItem upper = new AudioItem("HTTP://HOST/a.mp3", "A", "d", AudioItem.Type.AUDIO);
        // same ignores case in the URL, while equals tells these two items apart.
        assertTrue(AudioItem.same(item, upper));
        assertNotEquals(item, upper);
        assertFalse(AudioItem.same(item, AudioItem.empty()));
        assertFalse(AudioItem.same(item, null));
        assertTrue(AudioItem.same(null, null));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://host/live", "Live", "desc", AudioItem.Type.LIVE_STREAM);
        item.album = "Album";
        item.artist = "Artist";
        item.genre = "Genre";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 before reading, or createFromParcel would start
        // after the written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(item, copy);
        assertTrue(copy.type.isLiveStream());
    }

    private static Playlist threeTracks() {
        // No context is passed; these playlists never touch the manager or storage.
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.name = "Audio556387/playlist_0";
        builder.setTracks(new String[] {"a.ogg", "b.ogg", "c.ogg"}, new String[] {"A", "B", "C"},
            new String[] {"", "", ""}, new String[] {"audio", "audio", "audio"});
        return builder.build();
    }

    private static PlaylistStatus status(Device device) {
        // Reads the status the manager stored, not one from a broadcast.
        return Audio556387_PlaylistManager.readStatus(device.app);
    }

    private static File file(Device device) {
        return new File(device.app.getFilesDir(), FILE);
    }

    /** Saves a one-track playlist of the screen's id as the manager would. */
    private static void save(Context context, String title) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = "Audio556387/playlist_0";
        builder.setTracks(new String[] {"song_one.ogg"}, new String[] {title}, new String[] {""}, new String[] {"audio"});
        // Written by the playlist's own Loader under FILE, so the file has the manager's format.
        new Playlist.Loader(builder.build()).save(context, FILE);
    }

    /** Sets the first title of the saved file and makes it ageMillis old. */
    private static void edit(Context context, String title, long ageMillis) throws Exception {
        File file = new File(context.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.getJSONArray("titles").put(0, title);
        // The timestamp is now minus ageMillis; a negative age gives a time in the future.
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Asks the manager to load the file and returns its answer. */
    private static Intent load(Device device, List<Intent> heard, long maxAge) {
        // Size before the request, so the answer returned is the first new broadcast and not an
        // earlier one.
        int before = heard.size();
        Intent intent = new Intent(M + "action.LOAD", null, device.app, Audio556387_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        device.app.startService(intent);
        assertTrue(device.runUntil(() -> heard.size() > before, 5000));
        return heard.get(before);
    }

    private static List<Intent> listen(Device device) {
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction(M + "broadcast." + name);
        }
        // Every category an intent carries must appear in the filter for it to match, so the
        // default category is listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /** The options menu as the action bar holds it. */
    private static Menu actionMenu(View view) {
        // Depth-first search that returns the first ActionMenuView's menu, or null when the tree
        // holds none.
        if (view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getMenu();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Menu menu = actionMenu(((ViewGroup) view).getChildAt(i));
                if (menu != null) {
                    return menu;
                }
            }
        }
        return null;
    }
}
