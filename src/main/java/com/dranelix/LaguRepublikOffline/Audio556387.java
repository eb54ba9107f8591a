package com.dranelix.LaguRepublikOffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio Activity
 */
public class Audio556387 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
    private static boolean defaultAutoPlay = true;

    /**
     * Whether the playlist is expandable, ie, not only the static list of tracks from the playlist resources.
     */
    private boolean playlistIsExpandable;

    /**
     * Static, so one finder serves every instance of this activity; isParentReachable passes it
     * this activity and the key "material" and returns its answer unchanged.
     */
    private static AndromoActivity.ParentFinder parentFinder = new AndromoActivity.ParentFinder();

    /**
     * Set only by onToolbarSwatchReady when it receives a swatch color other than -1, and then
     * painted as the background of the music controls layout.
     */
    private int toolbarColor;

    /**
     * The current status text (track title or message).
     */
    private String statusText;

    /**
     * Position of this class's name in the activity_000_classes array, found once in onCreate and
     * left at -1 when the name is absent. Both share paths pass it to ActivityTitles.getTitle to
     * build the fallback text when a track gives no share text of its own.
     */
    int activityIndex = -1;

    @Override
    protected boolean isParentReachable() {
        return parentFinder.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches when it works out activityIndex, so the two always
        // agree on the order of entries.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns the activity title used for analytics.
     *
     * @return R.string.Audio556387_activity_title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio556387_activity_title);
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must contain the recycler view, because onCreate and several
        // handlers call methods on recyclerView without a null check; every other control is
        // looked up with a null check and may be absent.
        setContentView(R.layout.audio_main);
    }

    /*
     * Audio Player
     */

    /**
     * Holds a reference to the AudioService.
     */
    private AudioService audioService;

    /**
     * Indicates whether the activity is bound to the AudioService.
     */
    private boolean audioServiceBound = false;

    /**
     * Receives Intent notifications from AudioService. Created in onStart() and registered with the
     * LocalBroadcastManager, and unregistered and set to null in onStop().
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from bindService's return value in onStart, so it can be true before the connection
     * callback arrives; onStop reads it to decide whether to unbind, and onServiceConnected sets
     * it again.
     */
    private boolean audioCacheServiceBound;

    /**
     * Null until the cache service connects. The download and delete context menu paths fall back
     * to sending intents to the service while it is null, whereas cancelling a download and
     * resetting byte counts need it bound.
     */
    private AudioCacheService audioCacheService;

    /**
     * The last stream URL whose track info could not be retrieved.
     */
    volatile String lastBad7Html;

    /*
     * SetRingtoneService members
     */

    private SetRingtoneReceiver setRingtoneReceiver;

    /*
     * PlaylistManager members
     */

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate, before onStart registers the three receivers with it and onStop
     * unregisters them, so every registration and removal goes through the same instance.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A new task is created each time the cache service connects; onStop cancels it and drops the
     * reference so it stops walking the playlist once the services are unbound.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll position of its scroll view from it.
     */
    private View trackInfoView;

    /**
     * Scroll position of the track info dialog text.
     */
    int trackInfoScrollY;

    /** Track Info Metadata Started */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** Track Info Metadata Ended */

    /**
     * Whether the track information dialog is showing.
     */
    boolean showingTrackInfo;

    /**
     * Set while the activity instance is retained across a configuration change.
     */
    private boolean retainingInstance;

    /**
     * Toast used for displaying messages to the user.
     */
    private Toast toast = null;

    /**
     * Set in onCreate from the layout; the receivers, playTrack and the context menu call
     * getAdapter on it directly, so it has to be present before any of them runs.
     */
    protected RecyclerView recyclerView;

    /**
     * Connection for the playback service. On connect it adopts or hands over the playlist,
     * refreshes the controls and starts any pending auto play; on disconnect it only clears the
     * bound flag.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service object comes from the reference held by the binder; the code below
            // checks audioService for null before each use, since that reference is read only once
            // here.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();

            // audioServiceBinding is not cleared here; both flags are reset together in onStop,
            // and onStart skips a new bind while either of them is set.
            audioServiceBound = true;

            updatePlayerControls();

            // If the service is paused on this activity's playlist, the elapsed time starts
            // blinking at once, as it would after a Paused broadcast.
            if (audioService != null && isServicePlaylistCurrent()
                && audioService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }

            // Reconciles the two playlists. When the service already holds a non-empty playlist
            // that matches this one, the activity adopts the service's instance so both share one
            // current index and shuffle order; when the service holds none or an empty one, it is
            // given this playlist; when it holds a different non-empty playlist, neither side
            // changes.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The error count and auto resume are reset each time the service receives
                        // this playlist here, as playTrack and the pause and stop menu entries
                        // also do.
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // Play the track requested on startup as soon as the service is ready.
                if (autoPlayTrack >= 0) {
                    // An explicit AutoPlayTrack wins over the first-track flag. Both are reset
                    // after use, so a later reconnect, for example after onStop and onStart, does
                    // not start playback again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    playTrack(0);
                    autoPlay = false;
                }
            }

            // The shuffle and repeat indicators are repainted from the stored modes once the
            // service is known, since getPlayMode and getRepeatMode can fall back to the service's
            // modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; the audioService reference stays set until
            // onDestroy clears it.
            audioServiceBound = false;
        }
    };

    /**
     * Connection for the download cache service. On connect it points the service at the shared
     * cache file, has this activity's own cache file merged into it, and starts a CacheSyncTask to
     * bring the list's cache states up to date.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheServiceBound = true;

            // Switch the cache service over to the shared cache file.
            // The cache service ends up on "audio_cache.dat". With no cache open it opens that
            // file without the second flag. With a cache open under an empty name it opens the
            // file with the flag set to true. With a cache open under another name it saves and
            // closes that cache first, then opens the shared file with the flag false, so entries
            // already in memory are written out before the switch.
            if ("audio_cache.dat".length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.selectFile("audio_cache.dat", true);
                        } else {
                            audioCacheService.saveCache(audioCacheService.currentFile);
                            audioCacheService.closeCache(audioCacheService.currentFile);
                            audioCacheService.selectFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.selectFile("audio_cache.dat", false);
                }
            }

            // Merge this activity's own cache file into the shared one.
            // This activity's own cache file is merged only if it is not already loaded and is not
            // the file the service has open. The loader is started with MERGE_AND_DELETE, so once
            // the merge has run, this check fails on later binds.
            if ("Audio556387_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(audioCacheService, "Audio556387_cache.dat")
                && !"Audio556387_cache.dat".equals(audioCacheService.currentFile)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.dranelix.LaguRepublikOffline.extra.FILENAME", "Audio556387_cache.dat");
                intent.putExtra("com.dranelix.LaguRepublikOffline.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // The task reads activity.playlist and both service references from a background
            // thread, so its activity field must be set before execute is called.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio556387.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheServiceBound = false;
            cacheStateSource = null;
        }
    };

    /*
     * Playlist
     */

    /**
     * The currently selected Playlist instance. Can be null.
     */
    private Playlist playlist;

    /**
     * Replaced by the stored preference each time onStart runs, so STREAM applies only before the
     * first onStart.
     */
    private AudioDownloadMode downloadMode = AudioDownloadMode.STREAM;

    /**
     * A reference to the SeekBar. Cleared in onStop.
     */
    private SeekBar seekBar;

    /**
     * The time elapsed label.
     */
    private TextView currentTimeText;

    /**
     * The total duration label.
     */
    private TextView totalTimeText;

    /**
     * The current text label (eg, title). Cleared in onStop.
     */
    private TextView trackTitleText;

    /**
     * The play and pause buttons are found lazily here and again in setPlayingState, which swaps
     * their visibility so that exactly one of them is shown.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Builds the screen in a fixed order: inflate the controls, wire the buttons, set up the list,
     * restore saved fields, read the intent, then choose how the playlist is obtained. The order
     * matters because the fixed-playlist branch calls onPlaylistReady at once, and that needs
     * recyclerView and layoutManager already in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create LocalBroadcastManager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the Title bar's text...
        setToolbarTitle(R.string.Audio556387_activity_title);

        // The stub is replaced in the view tree by the music_controls layout; with NO_ID the
        // inflated root keeps whatever id that layout gives it, and the buttons inside it are
        // found below with findViewById.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control sends its clicks to onClick(View), which dispatches on the view id; each
        // lookup is null-checked, so a layout without a given button still works.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field because saveListPosition reads the first visible
        // row from it and restoreListPosition scrolls it.
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Finds this class in activity_000_classes by comparing its fully qualified name with the
        // package name, a dot and each entry in turn. For example, in package p the entry
        // "Audio556387" matches p.Audio556387 and gives its index; when no entry matches,
        // activityIndex stays -1.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String referringClassName = this.getClass().getName();
            String pkgPrefix = getPackageName() + ".";

            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (referringClassName.equals(pkgPrefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // The details dialog counts as being restored either when it was showing at save time or
        // when a details fetch was still running, which is detected by a saved GettingTrackInfo
        // item.
        boolean isTrackInfoDialogBeingRestored;
        if (savedInstanceState != null) {
            isTrackInfoDialogBeingRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isTrackInfoDialogBeingRestored;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isTrackInfoDialogBeingRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status is pushed straight into the title view, so the label is right even
            // before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // These flags decide whether the refresh menu item exists and whether its spinner
            // runs; they are restored so onCreateOptionsMenu rebuilds the same state after a
            // rotation.
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isTrackInfoDialogBeingRestored = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A non-negative AutoPlayTrack extra is the track to play on startup.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit AutoPlayTrack extra can start playback on its own here; the first-track
        // flag starts off false on every create.
        autoPlay = false;

        // A load or expand already running in the manager, such as one started before a rotation,
        // is not started again; its result arrives through PlaylistManagerReceiver. On a fresh
        // start the expandable flags are computed here, while on a restore they came from the
        // bundle, and the spinner is shown again only when an expand is in progress.
        if (Audio556387_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this);
            }
            if (Audio556387_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            // An expandable playlist is requested asynchronously from the saved file:
            // PLAYLIST_LOADED fills the list, and PLAYLIST_NOT_LOADED makes the receiver start an
            // expand.
            playlistIsExpandable = Playlist.isExpandable(this);
            if (playlistIsExpandable) {
                needRefreshAction = true;

                // While the track info dialog is showing or being restored, the age limit of 0 is
                // passed instead of one day to the saved playlist load.
                long maxAge = !showingTrackInfo && !isTrackInfoDialogBeingRestored ? DateUtils.DAY_IN_MILLIS : 0L;

                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built synchronously from four parallel resource arrays
                // (files, titles, descriptions, types) with the stored play and repeat modes, and
                // shown at once through onPlaylistReady. Its name is the same one expandPlaylist
                // gives the playlist shell it hands to the manager.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.name = "Audio556387/playlist_0";
                playlistBuilder.choice = Playlist.Builder.Choice.Yes;

                Resources resources = this.getResources();
                playlistBuilder.setTracks(resources.getStringArray(R.array.Audio556387_track_files), resources.getStringArray(R.array.Audio556387_track_titles), resources.getStringArray(R.array.Audio556387_track_descriptions), resources.getStringArray(R.array.Audio556387_track_types));

                playlistBuilder.source = Playlist.Source.AUTOMATIC;
                playlistBuilder.playMode = getPlayMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();

                onPlaylistReady();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front, rather
        // than the ringer volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display ads if needed.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 asks applyControlColors to take the active color from the toolbar theme's
        // title color.
        applyControlColors(-1);
    }

    /**
     * Last known display rotation.
     */
    private int displayRotation = -1;

    /**
     * The color of the active controls and text.
     */
    private int activeColor = -536870913;

    /**
     * The color of the inactive indicators.
     */
    private int inactiveColor = -536870913;

    /**
     * Tints the play, pause, previous and next buttons and colors the title and both time labels
     * with activeColor, and tints the shuffle and repeat indicators with inactiveColor. When the
     * toolbar theme attribute does not resolve, a -1 request leaves activeColor at its previous
     * value.
     */
    private void applyControlColors(int color) {
        // Use the toolbar theme's title color unless a color is given.
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this, themeRes);
                activeColor = ThemeUtils.getTitleColor(themedContext);
            }
        } else {
            activeColor = color;
        }

        // inactiveColor starts equal to activeColor and is replaced by the theme's subtitle color,
        // derived from activeColor, only when the toolbar theme resolves.
        inactiveColor = activeColor;

        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, themeRes);
            inactiveColor = ThemeUtils.getSubtitleColor(themedContext, activeColor);
        }

        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTv = findViewById(R.id.track_title);
        if (trackTitleTv != null) {
            trackTitleTv.setTextColor(activeColor);
        }

        TextView timeTv = findViewById(R.id.time_current);
        if (timeTv != null) {
            timeTv.setTextColor(activeColor);
        }

        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        timeTv = findViewById(R.id.time_total);
        if (timeTv != null) {
            timeTv.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int titleColor) {
        // -1 means no swatch was found, so the controls keep their current background; the title
        // color is still applied either way, and a title color of -1 falls back to the theme.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyControlColors(titleColor);
    }

    /**
     * Lower-cases the type name and adds a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        // Refreshes the download mode, then binds both services and registers the three local
        // receivers. Each step is guarded by its flag or field, so a second onStart without an
        // onStop in between does not bind or register twice.
        super.onStart();

        downloadMode = PodcastPreferences.getDownloadMode(this);

        // Bind to the service.
        if (!audioServiceBound && !audioServiceBinding) {
            // Marked before bindService so another onStart made before the connection arrives does
            // not bind again; onStop also unbinds when only this flag is set.
            audioServiceBinding = true;

            // The bind intent carries the START action and player type 0, the same player type the
            // play intents below send.
            Intent intent = new Intent("com.dranelix.LaguRepublikOffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dranelix.LaguRepublikOffline.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the download cache service.
        if (!audioCacheServiceBound) {
            // bindService returns whether the bind was started; storing that lets onStop unbind
            // only a bind that was actually requested.
            audioCacheServiceBound = bindService(new Intent("com.dranelix.LaguRepublikOffline.AudioCache.action.START", null, this,
                AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Attach AudioServiceReceiver as a listener for broadcasts from AudioService.
        if (audioServiceReceiver == null) {
            // The filter covers state, now-playing text, position, track change and error
            // broadcasts; AudioServiceReceiver acts on all of them except TRACK_CHANGED.
            IntentFilter filter = new IntentFilter("com.dranelix.LaguRepublikOffline.broadcast.STATE_CHANGED");
            filter.addAction("com.dranelix.LaguRepublikOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranelix.LaguRepublikOffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranelix.LaguRepublikOffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranelix.LaguRepublikOffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register SetRingtoneReceiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguRepublikOffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranelix.LaguRepublikOffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register PlaylistManagerReceiver
        if (playlistManagerReceiver == null) {
            // The manager's replies for a loaded playlist, a failed load, a save, an expand and an
            // error all reach PlaylistManagerReceiver through this filter.
            IntentFilter filter = new IntentFilter("com.dranelix.LaguRepublikOffline.Audio556387.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranelix.LaguRepublikOffline.Audio556387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranelix.LaguRepublikOffline.Audio556387.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranelix.LaguRepublikOffline.Audio556387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranelix.LaguRepublikOffline.Audio556387.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Force the UI to get the current player state.
        updatePlayerControls();
    }

    @Override
    protected void onRestart() {
        // Only an expandable playlist is refreshed on return to this activity: a stored status of
        // EXPANDED starts a new expand, SAVED reloads the file if it is at most a day old, and any
        // other status leaves the list as it is.
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio556387_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause, so restoreListPosition can scroll back after
        // the playlist is rebuilt or the activity is recreated.
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Display ads if needed.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        // Saves an unsaved expandable playlist, stops the cache sync, unbinds both services,
        // unregisters the receivers and drops the cached title view and seek bar, in that order.
        super.onStop();

        // isSaved asks the manager for the playlist's state, so a playlist that is already saved
        // is not written again on every stop.
        if (playlistIsExpandable && !Audio556387_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }

        // Cancelled before the services are unbound, because the task reads audioCacheService and
        // audioService from a background thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the AudioService if bound or still binding.
        if (audioServiceBound || audioServiceBinding) {
            // Unbinding while the bind is still pending also releases a connection that has not
            // called back yet, and both flags are reset so onStart binds afresh.
            unbindService(audioServiceConnection);

            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (audioCacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheServiceBound = false;
        }

        // Detach AudioServiceReceiver.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Detach SetRingtoneReceiver.
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Detach PlaylistManagerReceiver.
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear UI references
        trackTitleText = null;
        // Dropping the seek bar also ends the progressUpdater chain, which reschedules itself only
        // while seekBar is non-null; updatePlayerControls finds both views again on the next
        // start.
        seekBar = null;

        // Clears the spinner and the deferred-start flag, so a spinner requested while stopped is
        // not shown on return.
        stopRefreshProgress();
    }

    /**
     * The task retrieving track information; non-null only while it is running.
     */
    AudioTrackInfoTask trackInfoTask;

    /**
     * The audio track whose track information is being retrieved.
     */
    AudioItem trackInfoItem;

    @Override
    public void onDestroy() {
        // Any running details fetch is cancelled and both fetch references are dropped before the
        // base class finishes destroying the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried across a configuration change; onPause clears
        // the mark again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes under the same keys that onCreate reads back. The details item is written only
        // while a fetch is running, and onCreate takes its presence as a sign that the details
        // dialog is being restored.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while dialog 2 is showing and its view exists;
        // otherwise onCreate reads the default of 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Every saved field is read back in onCreate, so nothing more is restored here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * PlaylistManager state controllers.
     */

    /**
     * Starts the Audio556387_PlaylistManager service to expand the playlist, which broadcasts when it is ready.
     */
    private void expandPlaylist() {
        // Gives the manager an empty playlist shell carrying this activity's playlist name,
        // source, modes and owner class, plus the resource ids of the four track arrays. The
        // manager fills in the tracks, saves them to the JSON file because SAVE_AFTER_EXPANDING is
        // true, and answers with PLAYLIST_EXPANDED or an ERROR broadcast.
        Intent serviceIntent = new Intent("com.dranelix.LaguRepublikOffline.Audio556387.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio556387_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.name = "Audio556387/playlist_0";
        playlistBuilder.source = Playlist.Source.AUTOMATIC;
        playlistBuilder.playMode = getPlayMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        // The shell is handed over through the manager's static setter, since the intent itself
        // carries only resource ids, a file name and a flag.
        Audio556387_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        serviceIntent.putExtra("com.dranelix.LaguRepublikOffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556387_track_files);
        serviceIntent.putExtra("com.dranelix.LaguRepublikOffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556387_track_titles);
        serviceIntent.putExtra("com.dranelix.LaguRepublikOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556387_track_descriptions);
        serviceIntent.putExtra("com.dranelix.LaguRepublikOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556387_track_types);

        serviceIntent.putExtra("com.dranelix.LaguRepublikOffline.PlaylistManager.extra.FILENAME", "Audio556387_playlist.json");
        serviceIntent.putExtra("com.dranelix.LaguRepublikOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // Shows the spinner on the refresh item now, or marks it to start once onCreateOptionsMenu
        // has found the item.
        startRefreshProgress();
    }

    /**
     * Shows the current playlist in the list and starts any pending auto play.
     */
    private void onPlaylistReady() {
        // The adapter is created once and later given each new playlist; the stored scroll
        // position is restored after the data is in place so the row exists.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto play runs here only when the service is already bound; otherwise the flags stay set
        // and onServiceConnected uses them. A track starts only when the service is stopped or is
        // paused on a different playlist, so a track of this playlist that is already playing or
        // paused is left alone.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean inPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !inPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The requested track is consumed even when nothing was started, so it cannot fire
                // again on a later playlist update.
                autoPlayTrack = -1;
            } else {
                if (!autoPlay) {
                    return;
                }

                boolean inPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !inPlaylist)) {
                    playTrack(0);
                }
            }

            autoPlay = false;
        }
    }

    /**
     * Plays the clicked track.
     *
     * @param position index of the selected item
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the track at the given position current and asks the AudioService to play it.
     *
     * @param position index of the track in the playlist
     */
    private void playTrack(int position) {
        // The playlist's current index moves first, even when no service is bound, so the list can
        // show the selection at once.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The track comes from the adapter, which holds the same playlist; a missing adapter or
        // item at that position means nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);

            // Sent with startService so the service keeps running after this activity unbinds;
            // TRACK_INDEX selects the track within the playlist just set on the service.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dranelix.LaguRepublikOffline.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Dropping the cached title view makes the next setStatusText look it up again.
            trackTitleText = null;

            // When the service is not bound, the same play intent is used to bind;
            // onServiceConnected refreshes the controls once it connects, so the refresh below is
            // skipped in that case.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerControls();
        }
    }

    /*
     * Preference Utilities
     */

    /**
     * Return the shared preferences for the audio activities.
     */
    private SharedPreferences getAudioPreferences() {
        // One named preferences file holds the repeat and play modes read by getRepeatMode and
        // getPlayMode; the list position is kept in the per-activity preferences instead.
        return getSharedPreferences("com.dranelix.LaguRepublikOffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Assign the new repeat mode, store it and show the given message, if any.
     *
     * @param repeatMode the repeat mode
     * @param s          the message to show, or null
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {
        // Applies the mode to the service and this playlist, repaints the indicator, and stores
        // the mode name with a synchronous commit so the next getRepeatMode reads the new value.
        // The message is shown only when it is non-empty.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (s != null) {
            if (s.length() > 0) {
                showToast(s);
            }
        }
    }

    /**
     * Assign the new play mode, store it and show the given message, if any.
     *
     * @param playMode the play mode
     * @param s        the message to show, or null
     */
    private void setPlayMode(Playlist.PlayMode playMode, String s) {
        // Switching to SHUFFLE reshuffles this playlist, giving it a fresh shuffle order that the
        // service's playlist may copy below.
        if (playlist != null) {
            playlist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service can hold a different playlist object from this one, so its mode is set
        // separately.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE) {
                boolean randomized;
                // Reuse this playlist's shuffle order when it fits the service's playlist.
                if (playlist != null && playlist.shuffleOrder != null
                    && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                    || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // The order is copied when the service's list is null or empty, or when both
                    // lists are the same length. For example, with 10 tracks on each side the
                    // service gets a copy of this playlist's order, while 10 here against 12 there
                    // makes the service shuffle its own list. The copy keeps later changes to one
                    // order from reaching the other.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    randomized = true;
                } else {
                    randomized = false;
                }

                if (!randomized) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator and the stored mode change whether or not a playlist or service exists, so
        // the choice survives until a playlist arrives.
        updateShuffleIndicator(playMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }

        if (s != null) {
            if (s.length() > 0) {
                showToast(s);
            }
        }
    }

    /**
     * Returns the stored repeat mode, or else the playlist's, the service's or OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored value defaults to OFF when nothing was saved, so the playlist and service
        // fallbacks below are used only when no preferences object comes back.
        Playlist.RepeatMode result = loadRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    /**
     * Returns the stored play mode, or else the playlist's, the service's or SEQUENTIAL.
     */
    private Playlist.PlayMode getPlayMode() {
        // As with the repeat mode, the stored value defaults to SEQUENTIAL, so the fallbacks apply
        // only when no preferences object comes back.
        Playlist.PlayMode result = loadPlayMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.playMode;
            } else {
                if (audioService != null) {
                    result = audioService.getPlayMode();
                } else {
                    result = Playlist.PlayMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the stored text is not the name of a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        return prefs != null
            ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }

    private Playlist.PlayMode loadPlayMode() {
        SharedPreferences prefs = getAudioPreferences();
        return prefs != null
            ? Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()))
            : null;
    }

    /*
     * Recycling Item List Management
     */

    protected LinearLayoutManager layoutManager;

    /**
     * Scrolls back to the last known position in the playlist.
     */
    private void restoreListPosition() {
        // Reads listIndex from this activity's own preferences, 0 when absent, and jumps there
        // without animation.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the last known position in the playlist.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; RecyclerView.NO_POSITION, returned when no row
            // is fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The player state name and current index are stored with the list position
                    // when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /*
     * Option Menu Utilities
     */

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Builds the menu from audio_list_options_menu, pins share to the action bar with its icon
        // when sharing is enabled, and keeps the refresh item only when the playlist can be
        // refreshed.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item is kept so startRefreshProgress can swap its action view for a spinner; a
            // spinner requested before the menu existed is started here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Prepares repeat and shuffle option menu entries.
     *
     * @param menu The options menu as last shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, so the checked submenu entries follow the current
        // modes. Any play mode other than SEQUENTIAL checks shuffle on, and any repeat mode other
        // than ONE_TRACK and ALL_TRACKS checks repeat off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                int itemId = getPlayMode() == Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleStatusMenu = submenu.findItem(itemId);
                if (shuffleStatusMenu != null) {
                    shuffleStatusMenu.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatStatusMenu = submenu.findItem(id);
                if (repeatStatusMenu != null) {
                    repeatStatusMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Processes the actions for each of the main menu items.
     *
     * @param item The originating menu item.
     * @return true if the handler handled the event, else false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The jump-to-current-track entry only shows a no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved before the expand rebuilds the list, so it can be
                // restored afterwards.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            // Repeat entries need a playlist; without one the result is false and the item goes on
            // to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            // Prefers the service's now-playing text, skipping the no-track placeholder, and
            // appends the track's URL when it can be shared; with no loaded track it uses this
            // playlist's current item. For example, now-playing text "Song A" with a shareable URL
            // gives the listening_to string for "Song A", a space and the URL.
            case R.id.share: {
                String trackTitle = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                        && !nowPlayingText.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null && trackInfo.hasShareableUrl()) {
                        // Append the track's URL, separated by a space.
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += trackInfo.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = getShareText(playlist.getCurrentItem());
                }

                // An empty text falls back to listening_to with this activity's title from
                // activityIndex.
                String shareText = trackTitle.length() == 0
                    ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex)) : trackTitle;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.PlayMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.PlayMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a command to the service, which decides what to do with it.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        // The base class sees the item only when no case here handled it.
        return result || super.onOptionsItemSelected(item);
    }

    /*
     * Context Menu Utilities
     */

    /**
     * Whether the AudioService is using this activity's playlist.
     */
    private boolean isServicePlaylistCurrent() {
        // False when either side is missing; otherwise Playlist.matches decides. The receivers,
        // the controls and the seek bar use this to ignore a service busy with another playlist.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Creates the context menu heading and items for the track at the given position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action (6 details, 1 ringtone, 2 notification, 3 alarm,
        // 4 share) and its item id is the track position, which onContextItemSelected decodes. An
        // invalid position adds no entries, and the ringtone entry also needs a phone radio.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareTrackEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position; -1 goes straight to the base class.
        int track = item.getItemId();

        if (track == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        if (groupId == 6) { // Track Info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(track);
                if (audioItem != null) {
                    // The item is kept for onPrepareDialog, which starts the details fetch when
                    // dialog 3 is shown.
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // Setting a sound needs WRITE_SETTINGS, granted on a system screen, and then
                    // the storage permission that setSoundWithPermission checks; without the
                    // first, requestWriteSettings runs that screen and onActivityResult carries
                    // on.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, track);
                    } else {
                        requestWriteSettings(1, track);
                    }
                }
                break;

            case 2: // Notification Sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, track);
                    } else {
                        requestWriteSettings(2, track);
                    }
                }
                break;

            case 3: // Alarm Sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, track);
                    } else {
                        requestWriteSettings(3, track);
                    }
                }
                break;

            case 4: // Share
                if (shareTrackEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            String shareText = getShareText(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }

                            // The track's share text goes out as a plain-text ACTION_SEND; a
                            // missing item or playlist shows an error instead.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            default: {
                switch (groupId) {
                    case 11: // Download and play
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);

                            // Only remote tracks that are not live streams can be downloaded;
                            // other tracks are skipped silently.
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // The auto play PendingIntent gets its own request code from
                                // UniqueId.next(), so it is not merged with an existing
                                // PendingIntent built from an equal intent; the load PendingIntent
                                // gets another.
                                int requestCode = UniqueId.next();

                                // The play intent names the track, player type 0, the playlist id,
                                // the manager prefix and the title when there is one, and carries
                                // a pending load request for the saved playlist file, so whoever
                                // sends it can play this track from that playlist.
                                Intent playerIntent = new Intent("com.dranelix.LaguRepublikOffline.audio.action.PLAY", null, this, AudioService.class);
                                playerIntent.putExtra("com.dranelix.LaguRepublikOffline.extra.TRACK_INDEX", track);
                                playerIntent.putExtra("com.dranelix.LaguRepublikOffline.extra.PLAYER_TYPE", 0);

                                if (playlist != null) {
                                    playerIntent.putExtra("com.dranelix.LaguRepublikOffline.extra.PLAYLIST_ID", playlist.id);
                                }

                                playerIntent.putExtra("com.dranelix.LaguRepublikOffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio556387_PlaylistManager.getPrefix());

                                if (audioItem.title != null && !audioItem.title.isEmpty()) {
                                    playerIntent.putExtra("com.dranelix.LaguRepublikOffline.extra.TITLE", audioItem.title);
                                }

                                Intent loadIntent = Audio556387_PlaylistManager.createLoadIntent(this, "Audio556387_playlist.json");
                                playerIntent.putExtra("com.dranelix.LaguRepublikOffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, UniqueId.next(), loadIntent, 0));

                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);

                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true and the pending
                                // intent asks the service to do it.
                                if (autoPlayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.url, false, true, autoPlayIntent);
                                    } else {
                                        Intent intent = new Intent("com.dranelix.LaguRepublikOffline.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);

                                        intent.putExtra("com.dranelix.LaguRepublikOffline.extra.FROM_URI", audioItem.url);
                                        intent.putExtra("com.dranelix.LaguRepublikOffline.extra.AUTOPLAY", true);
                                        intent.putExtra("com.dranelix.LaguRepublikOffline.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                        startService(intent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case 12: // Download
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);

                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // Same two routes as above, without auto play.
                                    audioCacheService.download(audioItem.url);
                                } else {
                                    Intent intent = new Intent("com.dranelix.LaguRepublikOffline.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.dranelix.LaguRepublikOffline.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.dranelix.LaguRepublikOffline.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                        break;

                    case 13: { // Cancel download
                        // Cancelling needs the bound cache service to read the item's state; only
                        // queued or downloading items get a CANCEL request, which names the URL,
                        // the current time and the open cache file.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(track);

                            if (audioItem != null) {
                                final String remoteIdentifier = audioItem.url;

                                if (audioCacheService.cacheMap != null && remoteIdentifier != null && remoteIdentifier.length() > 0) {
                                    CacheItem.State status = audioCacheService.cacheMap.getState(remoteIdentifier);

                                    if (status == CacheItem.State.QUEUED || status == CacheItem.State.DOWNLOADING) {
                                        Intent intent = new Intent("com.dranelix.LaguRepublikOffline.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(), FileDownloader.class);

                                        intent.putExtra("com.dranelix.LaguRepublikOffline.extra.FROM_URI", remoteIdentifier);
                                        intent.putExtra("com.dranelix.LaguRepublikOffline.extra.TIMESTAMP", System.currentTimeMillis());
                                        intent.putExtra("com.dranelix.LaguRepublikOffline.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);

                                        audioCacheService.startService(intent);
                                    }
                                }
                            }
                        }
                        break;
                    }

                    // Both of these entries start playback of the chosen track.
                    case 14: {
                        playTrack(track);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }

                    case 15: {
                        playTrack(track);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }

                    case 16: // Pause
                        // Pause and stop act only when the chosen row is the service's current
                        // track in this playlist.
                        if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;

                    case 17: // Stop
                        if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;

                    case 18: { // Restart from the beginning
                        if (audioService != null && playlist != null) {
                            boolean changed = false;

                            // For the current track the service seeks to 0; for that or any other
                            // track the cache's byte total for its URL is reset to 0 when the
                            // cache service is bound. The list is redrawn only when one of these
                            // happened.
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                                audioService.errorCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setTotalBytes(playlist.getUrl(track), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setTotalBytes(playlist.getUrl(track), 0);
                                changed = true;
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }

                    case 19: // Delete the downloaded file
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);

                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    // Deletes the cached copy directly, or through a DELETE intent
                                    // when the cache service is not bound.
                                    audioCacheService.deleteCache(audioItem.url);
                                } else {
                                    Intent intent = new Intent("com.dranelix.LaguRepublikOffline.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.dranelix.LaguRepublikOffline.extra.FROM_URI", audioItem.url);

                                    startService(intent);
                                }
                            }
                        }
                        break;

                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
            }
        }

        // Every handled group reports the selection as consumed.
        return true;
    }

    /**
     * The pending sound action (1 ringtone, 2 notification, 3 alarm), or -1.
     */
    private int pendingSoundAction = -1;

    /**
     * The track of the pending sound action, or -1.
     */
    private int pendingSoundTrack = -1;

    /**
     * Sets the track as a sound once the storage permission is granted.
     */
    private void setSoundWithPermission(int action, int track) {
        // The request is recorded first so the permission callbacks can finish it later. The
        // action number (1 ringtone, 2 notification, 3 alarm) doubles as the permission request
        // code, which onRequestPermissionsResult maps back to a sound type.
        pendingSoundAction = action;
        pendingSoundTrack = track;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android advises showing a rationale, a dialog explains the need first: OK
            // requests the permission, while Cancel, any other button or dismissing the dialog
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingSoundAction = -1;
                                    pendingSoundTrack = -1;
                                    return;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio556387.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundAction);
                                    return;

                                default:
                                    pendingSoundAction = -1;
                                    pendingSoundTrack = -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingSoundAction = -1;
                            pendingSoundTrack = -1;
                        }
                    });
                return;
            }

            // Otherwise the permission is requested straight away; the outcome arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                action);
            return;
        }

        // With storage access already granted, the sound is set at once and the pending request
        // cleared.
        switch (action) {
            case 1:
                setSound(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setSound(track, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingSoundAction = -1;
        pendingSoundTrack = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers dismissal.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
            .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the sound actions from setSoundWithPermission. An empty
        // grantResults, which Android reports for an interrupted request, counts as a refusal.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingSoundTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingSoundTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingSoundTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, granted or not.
        pendingSoundAction = -1;
        pendingSoundTrack = -1;
    }

    /**
     * Asks the user to grant the WRITE_SETTINGS permission for the given sound action.
     */
    private void requestWriteSettings(int action, int track) {
        // Records the sound request, then offers to open the system screen where this package can
        // be allowed to change system settings; the return from that screen reaches
        // onActivityResult under request code 50.
        this.pendingSoundAction = action;
        this.pendingSoundTrack = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingSoundAction = -1;
                            pendingSoundTrack = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            writeSettingsIntent.setData(Uri.parse("package:com.dranelix.LaguRepublikOffline"));
                            startActivityForResult(writeSettingsIntent, 50);
                            return;
                        }

                        default:
                            pendingSoundAction = -1;
                            pendingSoundTrack = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingSoundAction = -1;
                    pendingSoundTrack = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        // Before API 23 WRITE_SETTINGS is granted at install time, so there is nothing to check at
        // run time.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? Settings.System.canWrite(this) : true;
    }

    /**
     * Shows the track info dialog for the given item.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the fetch state and posts the dialog work to the handler, which runs it on the
        // main thread even when a task callback arrives elsewhere. The posted work removes dialog
        // 3, fills the details fields, resets the scroll offset and shows dialog 2.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoUrl(item.url);
                }
            });
        }
    }

    /**
     * Whether the URL is not the last one whose stream info could not be retrieved.
     */
    private boolean isNewTrackInfoUrl(String url) {
        // A null URL counts as not new. For example, after a failed stream query for a URL,
        // lastBad7Html holds it and this returns false, so onPrepareDialog shows the item without
        // querying again.
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Two managed dialogs: 2 shows track details and 3 is the progress shown while they are
     * fetched. Managed dialogs are kept after creation, so their content is set in onPrepareDialog
     * each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its sections and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds a new one and prepares a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2 it fills the details view from the trackInfo fields; for dialog 3 it starts the
     * fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the no-title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream and description sections each show their
                // heading, separator line and text only when the value is non-empty, and hide all
                // three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position once laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has been laid out, when
                            // the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Live streams are queried for stream info unless their URL failed last time; other
            // tracks use metadata tasks. Without an item the progress dialog is just removed.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfoUrl(item.url)) {
                        this.trackInfoItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                // A null result records the URL as failed, so a later request for
                                // it skips the network query.
                                if (info == null) {
                                    lastBad7Html = item.url;
                                }
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                        return;
                    }
                    // A URL that failed before is shown at once with ShoutcastInfo.empty() instead
                    // of being queried again.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                this.trackInfoItem = item;
                // The listener fills the fields and swaps dialog 3 for dialog 2. The metadata
                // title is used when non-empty, otherwise the item's own title, and the
                // description comes from the item.
                AudioTrackInfoTask.Listener listener = new AudioTrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                // Asset tracks are read from the app's assets, under the playlist's audio folder
                // when one is set; for example folder "audio" and URL "a.mp3" open "audio/a.mp3".
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.url;
                        String folder = playlist.audioFolder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // AssetManager.openFd throws IOException for a missing file and for an
                        // asset that is stored compressed.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other track is read from its URL.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.url});
                return;
            }

            // Without an item there is nothing to fetch; removal is posted so it happens after
            // this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 is the return from the write-settings screen: if the permission is now held
        // and a request is pending, it goes on to the storage step; otherwise the pending request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundAction != -1 && pendingSoundTrack != -1) {
                    setSoundWithPermission(pendingSoundAction, pendingSoundTrack);
                }
            } else {
                pendingSoundAction = -1;
                pendingSoundTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Receives cache state notifications from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listens for state changes from the AudioService and updates the player controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this activity's playlist.
         * STATE_CHANGED drives the buttons, time label and list; POSITION_CHANGED moves the seek
         * bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore notifications for other playlists.
            if (!isServicePlaylistCurrent()) {
                return;
            }

            if ("com.dranelix.LaguRepublikOffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.STATE");

                intent.getIntExtra("com.dranelix.LaguRepublikOffline.extra.PLAYER_TYPE", 0);

                // The state extra is parsed with valueOf, so it must be the name of an
                // AudioService.State constant.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the now-playing text and the pause button and resets the bar
                    // and time to zero before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        setPlayingState(true);

                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar and clears the status text, unless it already shows
                    // the no-track placeholder.
                    case Stopped:
                        resetSeekBar();

                        setPlayingState(false);

                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;

                    // Playing rereads everything from the service, which also schedules the
                    // one-second progress updater.
                    case Playing:
                        updatePlayerControls();

                        setPlayingState(true);

                        stopTimeBlink();
                        break;

                    // Paused shows the play button and makes the elapsed time blink.
                    case Paused:
                        setPlayingState(false);

                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after each state change so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.dranelix.LaguRepublikOffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as getDuration, which set the bar's
                    // maximum in updatePlayerControls.
                    int seekPos = intent.getIntExtra("com.dranelix.LaguRepublikOffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                return;
            }

            if ("com.dranelix.LaguRepublikOffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no-track placeholder; a non-empty text that arrives
                // while the service is stopped blanks the label instead, unless the label already
                // shows the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setStatusText(nowPlayingText);
                return;
            }

            if (!"com.dranelix.LaguRepublikOffline.broadcast.TRACK_CHANGED".equals(action)
                && "com.dranelix.LaguRepublikOffline.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.dranelix.LaguRepublikOffline.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setStatusText(errorMsg);
                }
            }
        }
    }

    /**
     * Receives status notifications from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dranelix.LaguRepublikOffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dranelix.LaguRepublikOffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces this one, a failed
     * load triggers an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranelix.LaguRepublikOffline.Audio556387.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service takes the new
                // playlist when it has none or when its playlist matches the old one here.
                boolean serviceTakesPlaylist = audioService != null ?
                    audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) : false;

                // The stored modes override the ones read from the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getPlayMode();

                Playlist pl = Audio556387_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;

                    // Because playlist already refers to the new one, syncServicePlaylist keeps
                    // the service's current track selected in it when the service's playlist
                    // matches.
                    syncServicePlaylist(playlist);

                    // Rebuild the list from the new playlist.
                    onPlaylistReady();

                    updateModeIndicators();

                    // The loaded playlist is saved back, now carrying the applied modes.
                    savePlaylist();

                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isServicePlaylistCurrent()
                        && audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }

            if ("com.dranelix.LaguRepublikOffline.Audio556387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the tracks are rebuilt from resources by the manager.
                expandPlaylist();
                return;
            }

            // Same steps as for a loaded playlist, without saving, since the expand request
            // already asked the manager to save; the spinner stops even when no playlist came
            // back.
            if ("com.dranelix.LaguRepublikOffline.Audio556387.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceTakesPlaylist = audioService != null ?
                    audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) : false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getPlayMode();

                Playlist pl = Audio556387_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;

                    syncServicePlaylist(playlist);

                    onPlaylistReady();

                    updateModeIndicators();

                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopRefreshProgress();
                return;
            }

            // For ERROR broadcasts the STATUS extra names a PlaylistStatus; only ERROR_EXPANDING
            // needs action, stopping the spinner.
            if (!"com.dranelix.LaguRepublikOffline.Audio556387.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.dranelix.LaguRepublikOffline.Audio556387.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dranelix.LaguRepublikOffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist's tracks with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reaches the activity's playlist and
         * services through it from a background thread.
         */
        Audio556387 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when some entry changed and the task was not cancelled.
            Boolean uiRefreshNeeded = (Boolean) result;
            if (!isCancelled() && uiRefreshNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks every track and brings its cache entry in line with the files on storage and
            // with what the player is doing. Nothing happens without a playlist or a bound cache
            // service, and the loops stop early when the task is cancelled.
            Playlist pl = activity.playlist;
            boolean uiRefreshNeeded = false;

            if (pl != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Cached files count as present only on mounted storage, read-only included.
                boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(storageState)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Queued downloads are started only while on Wi-Fi.
                boolean wifiAvailable = NetworkChecker.isOnWifi();

                if (activity.audioService != null) {
                    boolean servicePlaylistCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem;
                    // When the service is on another playlist, servicePlaylistCurrent is false, so
                    // the player-state step below does not run for any track.
                    if (servicePlaylistCurrent) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem audioItem = activity.playlist.getItem(position);

                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isSourceFile;
                            // A track is the service's current one when the normalized URLs match
                            // ignoring case.
                            if (currentAudioItem != null && audioItem.url != null && currentAudioItem.url != null) {
                                isSourceFile = AudioItem.normalizeUrl(audioItem.url)
                                    .equalsIgnoreCase(AudioItem.normalizeUrl(currentAudioItem.url));
                            } else {
                                isSourceFile = false;
                            }

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);

                                // A cached entry whose file is gone, or whose storage is not
                                // mounted, loses its cached flag.
                                if (item.cached) {
                                    if (!(mediaMounted && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setFlagged(url, false);
                                        uiRefreshNeeded = true;
                                    }
                                } else if (item.state == CacheItem.State.DOWNLOADED) {
                                    if (mediaMounted && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setFlagged(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.State.NONE);
                                    }
                                    uiRefreshNeeded = true;
                                }

                                CacheItem.State itemState = item.state;
                                // On Wi-Fi a queued remote, non-live track is sent for download.
                                if (wifiAvailable && itemState == CacheItem.State.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((itemState == CacheItem.State.PLAYING || itemState == CacheItem.State.STREAMING)
                                    && (!servicePlaylistCurrent || !isSourceFile)) {
                                    // An entry still marked playing or streaming that is no longer
                                    // the service's current track is marked STOPPED.
                                    activity.audioCacheService.setState(url, CacheItem.State.STOPPED);
                                    uiRefreshNeeded = true;
                                }
                            }

                            // The service's current track is marked STREAMING, PLAYING or PAUSED
                            // from the service's state; any other state leaves the entry as it is
                            // and does not set the refresh flag.
                            if (servicePlaylistCurrent && isSourceFile) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.State.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(url, CacheItem.State.PAUSED);
                                }
                                uiRefreshNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run.
                    int count = activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem audioItem = activity.playlist.getItem(position);

                        if (audioItem != null) {
                            String url = audioItem.url;

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);

                                if (item.cached) {
                                    if (mediaMounted && activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlagged(url, false);
                                } else {
                                    if (item.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mediaMounted && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setFlagged(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.State.NONE);
                                    }
                                }

                                uiRefreshNeeded = true;
                            }
                        }
                    }
                }
            }

            return uiRefreshNeeded;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /*
     * AudioService management utilities
     */

    /**
     * The track to play once the AudioService is ready, or -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Whether to play the first track once the AudioService is ready.
     */
    private boolean autoPlay;

    /**
     * Updates the status text (track title).
     *
     * @param text
     */
    private void setStatusText(String text) {
        // The text is kept even when the view is missing, so onSaveInstanceState saves it and
        // updatePlayerControls can compare against it.
        statusText = text;

        if (trackTitleText == null) {
            trackTitleText = findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Whether to show the refresh progress once the refresh menu item is available.
     */
    private boolean startProgressWhenActionReady;

    /**
     * Whether the options menu has a refresh action.
     */
    private boolean needRefreshAction;

    /**
     * The menu item for the Refresh command, from the activity's option menu.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set while binding to the AudioService.
     */
    private boolean audioServiceBinding = false;

    /**
     * Feature switches: the ringtone, notification, alarm and track-share flags gate the context
     * menu entries, and shareEnabled keeps the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationSoundEnabled = true;

    private boolean alarmSoundEnabled = true;

    private boolean shareTrackEnabled = true;

    private boolean shareEnabled = true;

    private CacheStateSource cacheStateSource;

    /**
     * Whether the blinking time label is shown on the next tick.
     */
    private boolean timeTextVisible = false;

    /**
     * Created by the thread that constructs the activity, the main thread, so work posted to it
     * from task callbacks runs there.
     */
    private final Handler handler = new Handler();

    /**
     * With the refresh item present its action view becomes a spinner; otherwise the request is
     * remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenActionReady = false;
            return;
        }
        startProgressWhenActionReady = true;
    }

    /**
     * Restores the item's normal look and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenActionReady = false;
    }

    private void updatePlayerControls() {
        // The seek bar is looked up again on each call because onStop clears it. The controls come
        // alive only while the service plays this playlist; otherwise they are reset to the
        // no-track state.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The service's duration becomes the bar's maximum, so progress values are in
                    // the service's time units, the same values TimeFormatter turns into labels.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the view is not cached yet or
                    // no real status is showing, so a message already on screen stays.
                    if (trackTitleText == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    // -1 from the service means no position, shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Start the progress updater if necessary.
                    if (audioService.isPlaying()) {
                        // While playing, the progress updater reschedules itself every second.
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service still plays this playlist;
                // progress set from code also calls this listener, but the fromUser check ignores
                // it.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlaylistCurrent()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                setPlayingState(audioService.isPlaying());
                return;
            }

            // Without this playlist in the service the bar is disabled, both labels read 0:00 and
            // the title shows the no-track string.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayingState(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));

            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the PlaylistManager to load the saved playlist if it is not older than the given age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved file if it is no older than maxAgeMillis; the answer
        // comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent serviceIntent = new Intent("com.dranelix.LaguRepublikOffline.Audio556387.PlaylistManager.action.LOAD", null,
            this, Audio556387_PlaylistManager.class);
        serviceIntent.putExtra("com.dranelix.LaguRepublikOffline.PlaylistManager.extra.FILENAME", "Audio556387_playlist.json");
        serviceIntent.putExtra("com.dranelix.LaguRepublikOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Asks the PlaylistManager to save the current playlist.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.dranelix.LaguRepublikOffline.Audio556387.PlaylistManager.action.SAVE", null,
            this, Audio556387_PlaylistManager.class);

        serviceIntent.putExtra("com.dranelix.LaguRepublikOffline.PlaylistManager.extra.FILENAME",
            "Audio556387_playlist.json");

        // The playlist itself goes through the manager's static setter; the intent names only the
        // file.
        Audio556387_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Shows the pause button while playing this playlist, else the play button.
     *
     * @param playing whether the player is playing
     */
    private void setPlayingState(boolean playing) {
        // The pause button shows only while playing this playlist; otherwise the play button
        // shows.
        boolean showPause = playing && isServicePlaylistCurrent();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlayMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current icon and uses the active tint; SEQUENTIAL and any other
            // mode reset the icon and use the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // OFF and any other mode use the plain repeat icon in the inactive tint; ONE_TRACK
            // switches to the repeat-one icon and ALL_TRACKS to the plain icon, both ending in the
            // active tint.
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            // One Toast is reused, so a new message replaces the one on screen instead of queueing
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /*
     * Public Utility Callbacks
     */

    /**
     * Displays the total time.
     *
     * @param totalTime The text of the total time field.
     */
    private void setTotalTime(String totalTime) {
        // The label is found once and cached; later calls only set its text.
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Displays the elapsed time.
     *
     * @param currentTime The text of the current time field.
     */
    private void setCurrentTime(String currentTime) {
        // The cached label is also the view the blinker toggles.
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Blinks the elapsed time label while playback is paused.
     */
    private PeriodicTask timeBlinker = new PeriodicTask(new Runnable() {
        // Each tick flips the elapsed time between visible and invisible; nothing happens before
        // the label has been looked up.
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (timeTextVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every second while the service plays; the chain ends after a
            // pause or stop, or once onStop clears seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Stops the blinking of the elapsed time label and shows it.
     */
    private void stopTimeBlink() {
        // Stops the blinker and leaves the label visible; both steps are skipped until the label
        // has been looked up.
        if (timeBlinker != null && currentTimeText != null) {
            timeBlinker.stop();

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps repeated calls from starting a second chain; the first tick comes one
     * interval after the call.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            PeriodicTask blinker = timeBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Needs the bound cache service to turn the file name into a path; an empty name or a missing
     * file means unavailable.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        // With stream info, the title gets a blank line and the current song after the item title,
        // and the stream block lists online or offline status, current and unique listeners, peak,
        // maximum and bitrate, one per line. Artist, album and year are cleared so dialog 2 hides
        // them.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero streamStatus picks the online string and zero picks offline.
            trackInfoShoutcast = new StringBuilder()
                .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                    info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            // Unlike updatePlayerControls, this looks the bar up only when it is not cached.
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Hands the given playlist to the AudioService, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a new playlist to the service while keeping the service's current track selected
        // in it, then copies the play state across and resets the error count.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // playlist already refers to the new playlist when the receiver calls this, so the
                // search below runs only when the service holds another object. A service playlist
                // that does not match the new one is left untouched.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is kept when it still points at the
                    // service's current item; otherwise the item is searched in the new list,
                    // first by equals and then by URL ignoring case. For example, an item that
                    // equals none of the entries but whose URL matches the third entry apart from
                    // case gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (item.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            // Fall back to matching by URL.
                            if (index == -1) {
                                String url = item.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's play state is copied onto the new playlist before the service
                // receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlayMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and plays its current index, or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dranelix.LaguRepublikOffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dranelix.LaguRepublikOffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service while it plays this playlist; otherwise
                // they only move this playlist's current index and redraw the list, with no
                // playback.
                if (isServicePlaylistCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isServicePlaylistCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE; the repeat button
                // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its message.
                if (getPlayMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setPlayMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlayMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the "listening to" share text for the given track.
     */
    private String getShareText(AudioItem audio) {
        // Builds "title (album, artist, genre)" from the non-empty parts, appends the URL when
        // shareable, and wraps the result in listening_to. For example, title "Song" with only
        // artist "Band" gives "Song (Band)"; with no title the text is just the URL, or empty when
        // there is none.
        String nowPlayingText = "";

        if (audio != null) {
            String text = audio.title;
            if (text != null && text.length() > 0) {
                String album = audio.album;
                String artist = audio.artist;
                String genre = audio.genre;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                if (hasAlbum || hasArtist || hasGenre) {
                    text += " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasGenre) {
                            text += ", " + genre;
                        }
                    } else if (hasArtist) {
                        text += artist;

                        if (hasGenre) {
                            text += ", " + genre;
                        }
                    } else if (hasGenre) {
                        text += genre;
                    }

                    text += ")";
                }

                if (audio.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += audio.url;
                }

                nowPlayingText = text;
            } else {
                if (audio.url != null && audio.url.length() > 0) {
                    nowPlayingText = audio.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    private static boolean isExternalStorageWritable() {
        // Only storage mounted read-write counts; read-only media do not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        // A device with no phone radio reports PHONE_TYPE_NONE; when no telephony manager is
        // returned the device is treated as having one.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the SetRingtoneService to set the track as the given type of sound.
     */
    private void setSound(int position, int type) {
        // Checks in order: writable storage, a playlist, a valid track, not a live stream, and for
        // ringtones a phone radio, each failure with its own message. The track, audio folder and
        // type then go to SetRingtoneService, which answers with RINGTONE_SET or ERROR.
        if (isExternalStorageWritable()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dranelix.LaguRepublikOffline.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.dranelix.LaguRepublikOffline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.dranelix.LaguRepublikOffline.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types that setSound uses have names here; any other type
     * throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
}
