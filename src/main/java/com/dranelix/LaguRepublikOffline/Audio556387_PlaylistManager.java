/*
 * Runs playlist work on a background worker thread, one queued intent at a time: loading a
 * playlist from a named file, merging string-array resources into the current playlist, and
 * writing a playlist back to a file. Load, expand and save intents are dispatched in
 * onHandleIntent, while cancel is caught in onStartCommand on the main thread so it can reach a
 * job that is already running. The static currentPlaylist is shared state: a successful load or
 * expand replaces it, and expand and save read it, so it must be set before those run. Each step
 * records a PlaylistStatus in a volatile field and in shared preferences, where static helpers
 * read it, and each outcome is announced as a local broadcast carrying the status, filename or
 * playlist id.
 */
package com.dranelix.LaguRepublikOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves Playlists in the background
 * and reports the results through local broadcasts.
 */
public class Audio556387_PlaylistManager extends IntentService {
	
	/**
	 * Assigned in onCreate; every broadcast method depends on it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static, so it outlives each service instance; broadcastLoaded and broadcastExpanded replace
	 * it, while expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Created on the worker thread but cancelled from onStartCommand or onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	/**
	 * Set by a cancel intent and not reset anywhere here, so later load or expand jobs on the same
	 * instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Doubles as the name of the shared preferences file that holds the status.
	 */
	private static final String PREFIX = "com.dranelix.LaguRepublikOffline.Audio556387.PlaylistManager";
	
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.dranelix.LaguRepublikOffline.PlaylistManager";
	
	public static String getPrefix(){ return PREFIX + "."; }
	
	// Actions
	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	
	// Extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	/**
	 * A value of zero or less turns off the age check in load.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	
	// Preferences
	private static final String PREFERENCE_STATUS = "STATUS";
	
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio556387_PlaylistManager() {
		super("Audio556387_PlaylistManager");
	}
	
	/**
	 * Lets callers supply the playlist that later expand and save intents will use.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		// A load is cancelled only when no save is running, so a save in progress is left to
		// finish; an active or waiting expander is always cancelled.
		if (status != PlaylistStatus.SAVING && 
				loader != null && (loader.state == Playlist.Loader.State.ACTIVE || loader.state == Playlist.Loader.State.WAITING))
			loader.state = Playlist.Loader.State.CANCELLED;
		if (expander != null &&
				(expander.state == Playlist.Expander.State.ACTIVE || expander.state == Playlist.Expander.State.WAITING))
			expander.cancel();
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so the flags reach a job
			// already running on the worker; the intent is still queued by super, and
			// onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.Loader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// accepts any age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// An empty or missing filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = load(filename, maxAge);
				// The expander checked here may be left over from an earlier expand job; any of
				// these signals is reported as CANCELLED_LOADING rather than as not loaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result covers stale, missing and failed files; load has already stored
				// the matching status, which broadcastNotLoaded sends along.
				if (playlist == null)
					broadcastNotLoaded(filename);
				else
					broadcastLoaded(filename, playlist);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				boolean saveAfterExpanding = false;
				// Read once into a local so a later change to the static field does not affect
				// this job.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// Missing resource ids default to 0 and are passed unchanged to getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when the extra is true and the filename is not empty.
				saveAfterExpanding = (!"".equals(filename)) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final Playlist expandedPlaylist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.Expander(playlist.id,playlist.source);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId),
								titles = resources.getStringArray(titlesResId),
								descriptions = resources.getStringArray(descriptionsResId),
								trackTypes = resources.getStringArray(trackTypesResId);

							// The expander starts from the current playlist's arrays, and expand
							// then merges in the resource arrays.
							expander.files = playlist.files;
							expander.descriptions = playlist.descriptions;
							expander.titles = playlist.titles;
							expander.trackTypes = playlist.trackTypes;
							Playlist.Expander expansion = expander.expand(files,titles,descriptions,trackTypes);
							expandedPlaylist = expansion.build();
						} else
							expandedPlaylist = null;
					} else 
						expandedPlaylist = null;
				} else
					expandedPlaylist = null;
				
				// The main thread may cancel the expander while expand runs, so this is checked
				// after it returns.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					broadcastExpanded(expandedPlaylist);
					// Runs after the broadcast; save then overwrites EXPANDED with SAVING and then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						save(expandedPlaylist, filename);
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or filename makes save report ERROR_SAVING.
				save(playlist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				/* 
				 * Cancelling is handled in onStartCommand.
				 */
			}
		}
	}
	
	
	/**
	 * Returns a playlist only when the file is fresh, otherwise null with the reason stored as
	 * status. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old give age greater than
	 * maxAge, so STALE and null.
	 */
	private Playlist load(String filename, long maxAge) {
		Playlist playlist = null;
		// This local shadows the field; setStatus is what updates the field.
		PlaylistStatus status;
		loader = new Playlist.Loader();
		
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from when this job began.
				long current = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING and returns null; the caller's
				// cancel check then reports CANCELLED_LOADING. Only FAILED sets ERROR_LOADING
				// here.
				if (loader.isCancelled() || loader.state == Playlist.Loader.State.FAILED) {
					if (loader.state == Playlist.Loader.State.FAILED)
						setStatus(PlaylistStatus.ERROR_LOADING);
					playlist = null;
					return playlist;
				}
				long age = current - loader.timestamp;
				// A negative age, from a timestamp later than now, counts as stale unless the age
				// check is off.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					status = PlaylistStatus.FRESH;
					playlist = new Playlist(loader,this);
					setStatus(status);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				status = PlaylistStatus.STALE;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
		} else {
			status = PlaylistStatus.ERROR_LOADING;
		}
		
		setStatus(status);
		playlist = null;
		return playlist;
	}
	
	
	private void save(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);	
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Stored in the field so onDestroy can see it, but the SAVING status keeps onDestroy from
		// cancelling it.
		loader = new Playlist.Loader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);
		broadcastSaved(filename);
	}
	
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The field is set first so the status in the broadcasts matches what is stored in
		// preferences.
		putStatus(PREFERENCE_STATUS, status);
	}
	
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				// commit writes synchronously, so readStatus elsewhere sees the value once
				// setStatus returns.
				ed.commit();
			}
		}
	}
	
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = activity.getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (pref != null && pref.contains(PREFERENCE_STATUS)) {
			result = PlaylistStatus.valueOf(pref.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	
	static boolean isExpanding(ContextWrapper activity) {
		return (readStatus(activity) == PlaylistStatus.EXPANDING);
	}

	
	static boolean isSaved(ContextWrapper activity) {
		return (readStatus(activity) == PlaylistStatus.SAVED);
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus s = readStatus(activity);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * Lets a caller check whether the current playlist is still being changed or written.
	 */
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus s = readStatus(activity);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio556387_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes load accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Replaced before sending, so receivers calling getCurrentPlaylist see the new playlist.
	    currentPlaylist = playlist;
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    localBroadcastManager.sendBroadcast(intent);
	}

	
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Carries the reason, such as STALE or NOT_FOUND, that load stored.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    intent.putExtra(EXTRA_FILENAME, filename);
	    localBroadcastManager.sendBroadcast(intent);
	}

	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    // Extras are left out when null, so receivers can test for them with hasExtra.
	    if (filename != null)
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null)
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    localBroadcastManager.sendBroadcast(intent);
	}

	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    localBroadcastManager.sendBroadcast(intent);
	}

	
	private void broadcastExpanded(Playlist expandedPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Replaced before sending, so receivers calling getCurrentPlaylist get the expanded
	    // playlist.
	    currentPlaylist = expandedPlaylist;
	    intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    localBroadcastManager.sendBroadcast(intent);
	}

	
}
