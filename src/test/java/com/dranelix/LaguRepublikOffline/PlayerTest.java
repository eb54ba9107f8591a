/*
 * Tests the player end to end on a Device. Each test opens the screen through Launcher.start and
 * then acts as a user would, on rows, buttons, menus and the seek bar, or sends intents straight
 * to AudioService. It then checks the service's state, the views and a log of the service's local
 * broadcasts, each recorded as a "NAME extra" string so that whole event sequences can be
 * compared. Time moves only through Device.step, runUntil and advance, and every source lasts 3000
 * ms.
 */
package com.dranelix.LaguRepublikOffline;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player's jobs as the user runs them on the screen, and the service rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Prefix of the service's broadcast actions; the receiver strips it, so the log holds only the
     * short names.
     */
    private static final String BROADCAST = "com.dranelix.LaguRepublikOffline.broadcast.";
    /**
     * Prefix of intent extras; send appends TRACK_INDEX to it.
     */
    private static final String EXTRA = "com.dranelix.LaguRepublikOffline.extra.";

    private Device device;
    private ActivityController<Audio556387> controller;
    private Audio556387 activity;
    private AudioService service;
    private View root;
    /** The service's broadcasts, as "NAME extra". */
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * Runs before each test on a new Device, so one test's services and broadcast receivers never
     * reach the next test.
     */
    @Before
    public void start() {
        device = new Device();
        controller = Launcher.start(device);
        activity = controller.get();
        service = device.service(AudioService.class);
        root = activity.getWindow().getDecorView();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // A filter matches only when it lists every category the intent carries, so this also
        // admits broadcasts tagged with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Extras are appended in key-set order. Every expected entry below has at most one
                // value, so that order never matters.
                String entry = intent.getAction().substring(BROADCAST.length());
                for (String key : intent.getExtras() == null ? new HashSet<String>() : intent.getExtras().keySet()) {
                    entry += " " + intent.getExtras().get(key);
                }
                broadcasts.add(entry);
            }
        }, filter);
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // this throws for rows out of view.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Pending adapter changes must settle first, or the view holder for the position can be
        // missing or stale; the wait's result is ignored.
        device.runUntil(() -> !list.hasPendingAdapterUpdates(), 2000);
        row(position).performClick();
    }

    private void playRow(int position) {
        tapRow(position);
        awaitPlaying(position);
    }

    /** Waits until the service plays the track, then lets the screen draw a frame. */
    private void awaitPlaying(int position) {
        // Both conditions must hold, so a track that was already playing before the tap does not
        // end the wait early.
        assertTrue(device.runUntil(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(position), 5000));
        // A short advance runs the UI updates posted to the main looper before the test reads any
        // views.
        device.advance(20);
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        // The step delivers any intents the click started and drains the looper before the caller
        // asserts.
        device.step();
    }

    private String text(int id) {
        return Launcher.text(root, id);
    }

    private int visibility(int id) {
        return root.findViewById(id).getVisibility();
    }

    private SeekBar seekBar() {
        return root.findViewById(R.id.seekbar);
    }

    private String last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** The options menu as the screen fills and prepares it. */
    private Menu optionsMenu() {
        // PopupMenu serves only as a source of a real Menu for the screen to fill and prepare; it
        // is never shown.
        Menu menu = new PopupMenu(activity, root).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int id) {
        activity.onOptionsItemSelected(optionsMenu().findItem(id));
        device.step();
    }

    /** A choice of a row's context menu: the group is the action, the item id the track. */
    private void context(int group, int track) {
        // The item id carries the track index and the group id the action, which is how
        // onContextItemSelected reads the choice.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
        device.step();
    }

    private void send(String action, int track) {
        // Device.step delivers the intent to onStartCommand; callers pass -1 when the action
        // concerns no track.
        activity.startService(new Intent(action, null, activity, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", track));
        device.step();
    }

    @Test
    public void tappingARowPlaysItAndTheScreenFollows() {
        playRow(1);

        // Equality on the whole list also proves that nothing else, such as a POSITION_CHANGED,
        // was broadcast while the track started.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Song Two", "STATE_CHANGED Preparing",
            "STATE_CHANGED Playing"), broadcasts);
        assertEquals("Song Two", text(R.id.track_title));
        // Device gives every source 3000 ms, which shows as 0:03 and sets the bar's maximum.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, seekBar().getMax());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());

        device.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        // At least 1000 rather than exactly, because awaitPlaying already advanced 20 ms.
        assertTrue(seekBar().getProgress() >= 1000);
    }

    @Test
    public void pauseAndPlayButtonsPauseAndResume() {
        playRow(0);
        device.advance(1000);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        int pausedAt = service.getCurrentPosition();
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            device.advance(500);
            shown.add(visibility(R.id.time_current));
        }
        // While paused, the current-time label blinks: each 500 ms step flips it, starting hidden.
        // Meanwhile the position does not move.
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE), shown);
        assertEquals(pausedAt, service.getCurrentPosition());

        int mark = broadcasts.size();
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming a loaded track yields a single Playing state, with no Preparing step as on a
        // fresh start.
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), broadcasts.subList(mark, broadcasts.size()));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        device.advance(1100);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertTrue(service.getCurrentPosition() > pausedAt);
    }

    @Test
    public void previousAndNextButtonsSkipOrMoveTheMarkedTrack() {
        playRow(0);
        click(R.id.next);
        awaitPlaying(1);
        assertEquals("Song Two", text(R.id.track_title));
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        awaitPlaying(0);
        assertEquals("Song One", text(R.id.track_title));

        // While the service plays another screen's playlist, next only moves this list's mark.
        Playlist.Builder other = new Playlist.Builder(activity);
        // A playlist built here under another name replaces the one the service plays. After that,
        // next moves only this screen's activated row, and the service keeps playing Song One.
        other.name = "Other/playlist_0";
        other.setTracks(new String[] {"song_two.ogg"}, new String[] {"Other"}, new String[] {""}, new String[] {"audio"});
        service.setPlaylist(other.build());
        click(R.id.next);
        device.advance(20);
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        assertEquals("Song One", service.getNowPlayingText());
    }

    @Test
    public void seekBarSeeksAndTheEndedTrackGoesOn() {
        playRow(0);
        SeekBar bar = seekBar();
        // Calls the listener directly with fromUser true, as a drag would; the step lets the
        // service seek and broadcast the new position.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        device.step();

        assertEquals("POSITION_CHANGED 2000", last());
        assertTrue(service.getCurrentPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));

        // From at least 2000 ms, another 1100 ms passes the 3000 ms end, so the track completes
        // and playback goes on to track 1.
        device.advance(1100);
        awaitPlaying(1);
        assertEquals("Song Two", text(R.id.track_title));
        assertTrue(row(1).isActivated());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuEntriesCycleShowAndRemember() {
        // The screen keeps its modes in this preferences file under the REPEAT_MODE and
        // PLAYLIST_MODE keys.
        SharedPreferences prefs = activity.getSharedPreferences("com.dranelix.LaguRepublikOffline.AudioActivity", Context.MODE_PRIVATE);
        ImageView repeat = root.findViewById(R.id.indicator_repeat);
        ImageView shuffle = root.findViewById(R.id.indicator_shuffle);
        ImageView active = root.findViewById(R.id.play);
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        // Starting from OFF, each click cycles repeat through ONE_TRACK, ALL_TRACKS and OFF.
        // ALL_TRACKS and OFF share an icon, so only the tint tells them apart.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            // The play button's color filter is the reference for the active tint: the indicator
            // matches it for the first two modes and differs once repeat is off.
            assertEquals(i < 2, active.getColorFilter().equals(repeat.getColorFilter()));
        }

        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        // The shuffle order covers both tracks of the screen's playlist.
        assertEquals(2, service.getPlaylist().shuffleOrder.size());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertTrue(active.getColorFilter().equals(shuffle.getColorFilter()));

        // The menu's checks reflect state set by the indicator clicks: shuffle on and repeat off
        // after the three repeat clicks.
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        select(R.id.repeat_mode_all);
        select(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertFalse(active.getColorFilter().equals(shuffle.getColorFilter()));
    }

    @Test
    public void menuShareGoToCurrentTrackAndStop() {
        playRow(0);

        select(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Song One", share.getStringExtra(Intent.EXTRA_TEXT));

        select(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        device.advance(1000);
        select(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("STATE_CHANGED Stopped", last());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar().getProgress());
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void longPressOnARowOffersItsMenuAndSharesTheTrack() {
        // A long press opens an AlertDialog titled with the track, whose list adapter holds the
        // row's menu items.
        assertTrue(row(1).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        }
        assertEquals("Song Two", shadowOf(menu).getTitle().toString());
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
            "Share"), titles);

        // Clicks by index of the "Share" title, so the test does not hang on the menu's order.
        shadowOf(items).performItemClick(titles.indexOf("Share"));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Song Two", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextActionsPlayPauseStopAndRestartTheTrack() {
        // Group 14 plays the given track. 16 pauses only if the given track is the one playing, 15
        // plays, 18 moves back to the start, and 17 stops.
        context(14, 1);
        awaitPlaying(1);
        assertEquals("Song Two", text(R.id.track_title));

        context(16, 0);  // not the playing track: nothing happens
        assertTrue(service.isPlaying());
        context(16, 1);
        assertTrue(service.isPaused());

        context(15, 0);
        awaitPlaying(0);
        assertEquals("Song One", text(R.id.track_title));

        device.advance(1500);
        context(18, 0);
        assertEquals("POSITION_CHANGED 0", last());
        // A small margin allows for the time the looper ran after the seek.
        assertTrue(service.getCurrentPosition() < 100);
        assertEquals("0:00", text(R.id.time_current));

        context(17, 0);
        assertTrue(service.isStopped());
    }

    @Test
    public void theNotificationOpensTheScreenAgain() {
        playRow(0);
        // The foreground notification's content intent must open Audio556387 and carry
        // fromNotification, which the new screen below is built from.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio556387.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));

        // The user left the screen while the song plays on, then taps the notification.
        controller.pause().stop().destroy();
        // The new screen holds no state of its own. It must learn the title and the playing state
        // from the running service, hence the wait.
        View screen = Robolectric.buildActivity(Audio556387.class, intent).setup().get().getWindow().getDecorView();
        assertTrue(device.runUntil(() -> "Song One".equals(Launcher.text(screen, R.id.track_title)), 10000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(service.isPlaying());
    }

    @Test
    public void serviceStateMachine() {
        // Pausing while stopped changes nothing. A stopped service reports -1 as duration and has
        // no track loaded.
        send(service.getPauseAction(), -1);  // nothing plays: nothing to pause
        assertTrue(service.isStopped());
        assertEquals(-1, service.getDuration());
        assertFalse(service.isTrackLoaded());

        send(service.getPlayAction(), 0);
        awaitPlaying(0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isTrackLoaded());
        assertEquals(3000, service.getDuration());
        send(service.getPlayAction(), 0);  // paused on this track: resumes
        send(service.getPauseAction(), -1);
        // A play request for another track while paused is not a resume: it prepares that track,
        // adding a second Preparing state.
        send(service.getPlayAction(), 1);  // paused on another track: plays that one
        awaitPlaying(1);
        send(service.getStopAction(), -1);
        assertFalse(service.isTrackLoaded());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", service.getNowPlayingText());

        List<String> states = new ArrayList<>();
        for (String b : broadcasts) {
            if (b.startsWith("STATE_CHANGED ")) {
                // 14 is the length of "STATE_CHANGED ", so only the state name is kept.
                states.add(b.substring(14));
            }
        }
        // Traced from the sends above: start track 0 (Preparing, Playing), pause, resume, pause,
        // play track 1 (Preparing, Playing), stop.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Paused", "Preparing", "Playing",
            "Stopped"), states);
    }

    @Test
    public void anEndedTrackGoesOnByTheRepeatAndShuffleRules() {
        playRow(1);
        // Track 1 is the last of the two and lasts 3000 ms, so 3100 ms runs past its end.
        device.advance(3100);  // the last track ends, repeat off: playback stops
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playRow(1);
        device.advance(3100);
        awaitPlaying(1);
        // Three announcements of Song Two: the first tap, the second tap, and the restart by
        // repeat-one when it ended.
        assertEquals(3, broadcasts.stream().filter("NOW_PLAYING_TEXT_CHANGED Song Two"::equals).count());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With repeat all, the end of track 1 wraps to track 0.
        device.advance(3100);
        awaitPlaying(0);

        // In shuffle order [1, 0] track 0 is the last: repeat all wraps to track 1, then with
        // repeat off track 1 goes on to track 0, and track 0 ends playback.
        Playlist playlist = service.getPlaylist();
        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        // The fields are set directly and the order is pinned, so the next-track rule is tested on
        // a known order rather than a random one.
        playlist.shuffleOrder = Arrays.asList(1, 0);
        device.advance(3100);
        awaitPlaying(1);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        device.advance(3100);
        awaitPlaying(0);
        device.advance(3100);
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatFailsToPrepareIsSkippedAndWhenAllFailThePlayerSaysSo() throws IOException {
        // Song One's data cannot be decoded: the device knows no media info for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource songOne;
        try (AssetFileDescriptor fd = activity.getAssets().openFd("song_one.ogg")) {
            songOne = DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
        // No media info for Song One makes its preparation fail, while Song Two still gets 3000
        // ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(songOne) ? null : new ShadowMediaPlayer.MediaInfo(3000, 0));

        tapRow(0);
        awaitPlaying(1);
        assertEquals("Song Two", text(R.id.track_title));
        // Song One is announced but never reaches Preparing before the player moves on to Song
        // Two.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Song One", "TRACK_CHANGED",
            "NOW_PLAYING_TEXT_CHANGED Song Two", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), broadcasts);
        // One failed track that is skipped leaves errorCount at 0.
        assertEquals(0, service.errorCount);

        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tapRow(0);
        assertTrue(device.runUntil(() -> service.isStopped(), 5000));
        // With every source failing, both tracks fail. Only then does the service stop, broadcast
        // ERROR with the message and show it in place of the title.
        assertEquals(2, service.errorCount);
        String message = activity.getString(R.string.error_unable_to_start_audio_service);
        assertEquals("ERROR " + message, last());
        assertEquals(message, text(R.id.track_title));
    }
}
