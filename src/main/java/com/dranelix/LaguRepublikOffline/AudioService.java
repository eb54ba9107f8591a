/*
 * Plays a playlist's tracks one at a time through a MediaPlayer that is rebuilt for each track,
 * and reports state, track, text, position and error changes as local broadcasts. onStartCommand
 * maps the five actions onto play, pause, stop and the playlist's previous and next; startTrack
 * prepares asynchronously, onPrepared starts playback and the foreground notification, and
 * onCompletion or onError move on through the playlist or stop. A play request for a playlist the
 * service does not hold stores its id, index and title and fires the load PendingIntent; the
 * static onPlaylistLoaded and onPlaylistExpanded callbacks then reach the running instance on the
 * main thread. Audio focus losses pause playback, and a passing loss is resumed on regain when
 * autoResume is set.
 */
package com.dranelix.LaguRepublikOffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist. Activities bind to it for its state and start it with the play,
 * pause, stop, previous and next actions; it reports changes through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * setState mirrors every change into playlist.playerState as well as broadcasting it.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.dranelix.LaguRepublikOffline.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "com.dranelix.LaguRepublikOffline.broadcast.";
    private static final String EXTRA_PREFIX = "com.dranelix.LaguRepublikOffline.extra.";

    private static final String CHANNEL_ID = "audio_player";
    /**
     * A fixed id makes each showNotification replace the one foreground notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 556387;

    /**
     * The running service, for the static playlist callbacks; null when none is running.
     */
    private static AudioService instance;

    /**
     * Consecutive failures; reset by onPrepared and when a pending playlist arrives. onError stops
     * once it reaches the playlist size: with 3 tracks the counts 1 and 2 advance and 3 stops, so
     * each track gets one try.
     */
    public int errorCount;

    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean autoResume;
    /**
     * Set only by a passing focus loss while playing; a user pause, stop, new track, resume or
     * permanent loss clears it, so only a pause the system caused is resumed.
     */
    private boolean pausedByFocusLoss;
    private AudioManager audioManager;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The playlist and track a "download and play" request waits for, until the playlist is loaded.
     */
    private String pendingPlaylistId;
    /**
     * -1 means the playlist's current track, else the first, as play reads it.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this only while it still points here, so an instance destroyed late
        // does not wipe a newer one.
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Channels exist only from Android O; IMPORTANCE_LOW with no badge, lights or vibration
        // keeps the player notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Cleared first so any newer play request replaces a request still waiting for its
            // playlist.
            pendingPlaylistId = null;
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // Example: holding playlist "a", a request for "b" waits for "b" to load, while a
            // request naming "a" or no playlist plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The track belongs to a playlist the service does not hold: load it first, then
                // onPlaylistLoaded or onPlaylistExpanded plays the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
                // With no load intent the request stays pending until a load or expand callback
                // delivers that playlist.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // The load cannot start, so the request is dropped and nothing plays.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A user pause clears the flag so regaining focus later does not resume playback.
            pausedByFocusLoss = false;
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // At the first track (with no wrap) the current track starts again.
            if (playlist != null) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When next reports no further track the service stops itself rather than staying on
            // the last one.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
        // START_NOT_STICKY: if the process is killed the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // Abandoning focus here as well keeps the focus listener, this service, from being called
        // after it is gone.
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        super.onDestroy();
    }

    /**
     * Called by the PlaylistManager when it has loaded a playlist, possibly on a worker thread.
     */
    public static void onPlaylistLoaded(Playlist p) {
        deliverPlaylist(p);
    }

    /**
     * Called by the PlaylistManager when it has expanded a playlist, possibly on a worker thread.
     */
    public static void onPlaylistExpanded(Playlist p) {
        // An empty expanded playlist is ignored, so the request keeps waiting; a loaded one is
        // delivered as is and playPending rejects a null one.
        if (p != null && p.size() != 0) {
            deliverPlaylist(p);
        }
    }

    private static void deliverPlaylist(final Playlist p) {
        // Posted to the main looper so playPending runs on the main thread, where onStartCommand
        // runs, rather than on the loader's thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read when the runnable runs, so a service destroyed in the meantime gets
                // nothing.
                AudioService service = instance;
                if (service != null) {
                    service.playPending(p);
                }
            }
        });
    }

    /**
     * Plays the track a "download and play" request waits for, once its playlist has arrived.
     */
    private void playPending(Playlist p) {
        // Any other playlist is ignored and the request keeps waiting for the one it named.
        if (p == null || pendingPlaylistId == null || !pendingPlaylistId.equals(p.id)) {
            return;
        }
        int index = pendingTrackIndex;
        // The title finds the track should the loaded playlist hold it at another position.
        if (pendingTitle != null && (p.getItem(index) == null || !pendingTitle.equals(p.getItem(index).title))) {
            for (int i = 0; i < p.size(); i++) {
                if (pendingTitle.equals(p.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        // The delivered playlist replaces the current one and its error count starts over.
        pendingPlaylistId = null;
        playlist = p;
        errorCount = 0;
        play(index);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /**
     * Whether the loaded track is a remote one, played while it streams in.
     */
    public boolean isStreaming() {
        return player != null && currentItem != null && currentItem.isRemote();
    }

    /**
     * Whether a track is prepared, that is playing or paused.
     */
    public boolean isTrackLoaded() {
        // Preparing is left out so duration and position are never asked of an unprepared player;
        // both then return -1.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    /**
     * The track loaded in the player, else the playlist's current track.
     */
    public AudioItem getCurrentItem() {
        if (currentItem != null) {
            return currentItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (isTrackLoaded()) {
            player.seekTo(ms);
            // The broadcast carries the requested position, not one read back from the player.
            Intent intent = createBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    /**
     * Whether playback resumes when the audio focus comes back after a passing loss.
     */
    public void setAutoResume(boolean b) {
        autoResume = b;
    }

    /**
     * Plays the given track (-1: the playlist's current one, else the first), or resumes it when
     * paused on it.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // Example: current index 3 gives 3; no current track (-1) gives 0.
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        // An invalid index does nothing, leaving state and track as they were.
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // Only a paused player on the same url (ignoring case) resumes; in any other case,
        // including playing that same track, it restarts from the beginning.
        if (state == State.Paused && AudioItem.same(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            resume();
        } else {
            startTrack(index);
        }
    }

    /**
     * Makes the given track current and starts preparing it; onPrepared starts playing.
     */
    private void startTrack(int index) {
        // Reached from previous, next and completion too, so an index past the end stops the
        // service.
        if (!playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made; its late callbacks fail the mp !=
        // player checks and are ignored.
        releasePlayer();
        pausedByFocusLoss = false;
        currentItem = playlist.getItem(index);

        // Track and text broadcasts go out before preparation, so listeners see the new track
        // while the state is still the old one until Preparing.
        localBroadcastManager.sendBroadcast(createBroadcast("TRACK_CHANGED"));
        Intent textIntent = createBroadcast("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        localBroadcastManager.sendBroadcast(textIntent);

        player = new MediaPlayer();
        // The partial wake lock keeps the CPU running while the screen is off during playback.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Example: folder "audio" and url "a.mp3" open "audio/a.mp3"; a null or empty
                // folder opens "a.mp3".
                String folder = playlist.audioFolder;
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                    ? folder + "/" + currentItem.url : currentItem.url);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer no longer needs the descriptor once setDataSource has returned,
                    // so it is closed straight away.
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.url);
            }
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A setup failure takes the same path as a player error: it is counted, then the next
            // track is tried or the service stops.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void resume() {
        pausedByFocusLoss = false;
        // Focus is requested again because it may have been lost or abandoned since the pause.
        requestAudioFocus();
        player.start();
        setState(State.Playing);
        showNotification();
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            // The notification is removed while paused; resume shows it again.
            stopForeground(true);
            setState(State.Paused);
        }
    }

    private void stop() {
        pendingPlaylistId = null;
        pausedByFocusLoss = false;
        releasePlayer();
        currentItem = null;
        audioManager.abandonAudioFocus(this);
        stopForeground(true);
        setState(State.Stopped);
        // stopSelf ends the service once no client is bound; the Stopped broadcast has already
        // been sent.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void requestAudioFocus() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void setState(State s) {
        state = s;
        if (playlist != null) {
            playlist.playerState = s;
        }
        Intent intent = createBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", s.name());
        localBroadcastManager.sendBroadcast(intent);
    }

    private Intent createBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Shows the playing track in a notification, which opens the playlist's owner activity.
     */
    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        Intent intent;
        // The owner activity when the playlist names one, else the launcher intent, which may be
        // null and then leaves the notification without a content intent.
        if (playlist != null && playlist.ownerClassName != null) {
            intent = new Intent().setClassName(this, playlist.ownerClassName);
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        startForeground(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player already replaced or released.
        if (mp != player) {
            return;
        }
        errorCount = 0;
        requestAudioFocus();
        player.start();
        setState(State.Playing);
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != player) {
            return true;
        }
        errorCount++;
        releasePlayer();
        // Advances only while errorCount is below the playlist size and next finds a track;
        // otherwise it stops and broadcasts an error message.
        if (playlist != null && errorCount < playlist.size() && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
            Intent intent = createBroadcast("ERROR");
            intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_unable_to_start_audio_service));
            localBroadcastManager.sendBroadcast(intent);
        }
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // A duck request is handled like any passing loss: playback pauses instead of lowering
            // its volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (state == State.Playing) {
                    pause();
                    pausedByFocusLoss = true;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss pauses without marking it, so a later gain does not resume.
                pausedByFocusLoss = false;
                pause();
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                // Resumes only a pause caused by a passing loss, when autoResume is on and nothing
                // has started or stopped since.
                if (pausedByFocusLoss && autoResume && state == State.Paused) {
                    resume();
                }
                pausedByFocusLoss = false;
                break;

            default:
                break;
        }
    }
}
