/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome as a local broadcast: loaded, not loaded, expanded, saved or error. Each phase is
 * recorded as a PlaylistStatus, both in a field and in a private preferences file, so other
 * components can read it through getStatus and the is* helpers. The static currentPlaylist is
 * shared state. A load stores it, an expand reads it and replaces it with the expanded copy, and a
 * save writes it, so expand and save depend on an earlier load or setCurrentPlaylist. Cancel
 * intents are intercepted in onStartCommand and set flags that the worker checks between steps.
 */
package com.dormeren.ansheedmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio478087_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX = "com.dormeren.ansheedmp3.Audio478087.PlaylistManager.";
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String BROADCAST_PREFIX  = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_FILENAME = "com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist. If the extra is absent,
	 * onHandleIntent uses DEFAULT_MAX_AGE_MILLISECS instead.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS";
	private static final String PREF_FILE = "com.dormeren.ansheedmp3.Audio478087.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	/**
	 * Static, so it outlives each service instance and is reachable through getCurrentPlaylist and
	 * setCurrentPlaylist. It is volatile because the worker thread writes it while other threads
	 * read it.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * An in-memory copy of the last status. broadcastError reads it, and onDestroy reads it to
	 * avoid cancelling a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// 24 hours
	private static final long DEFAULT_MAX_AGE_MILLISECS = (24 * 60 * 60 * 1000);
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. Nothing in this
	 * class resets it once set.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the in-flight job so that a cancel intent and onDestroy can reach it from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio478087_PlaylistManager() {
		super("Audio478087_PlaylistManager");
	}

	/**
	 * Passes a max age of 0 explicitly, so a load started this way accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, (Uri) null, context, Audio478087_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise it returns the name stored by
	 * putStatusPref, mapped back to the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, status.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// A cancel intent is still passed to super, so it is also queued and later reaches
		// onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(Audio478087_PlaylistManager.EXTRA_FILENAME);
				long maxAgeMillis = intent
						.getLongExtra(Audio478087_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename fails at once. broadcastError omits the filename extra
				// when it is null but includes it when it is "".
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A result is reported only if no cancel flag is set. Otherwise CANCELLED_LOADING
				// overwrites whatever status loadPlaylist left.
				if (!cancelled && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist set, for example STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(
								Audio478087_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// Playlist loaded successfully
						if (playlist != null) {
							// Create and broadcast Intent to broadcastManager.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast is sent, so a receiver
							// that calls getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					return;
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a concurrent setCurrentPlaylist cannot change the source
				// playlist mid-expansion.
				Playlist unexpanded = currentPlaylist;
				if (unexpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expanded = null;
				String playlistId = unexpanded.id;
				// A missing resource id defaults to 0.
				int filesId = intent.getIntExtra(Audio478087_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent
						.getStringExtra(Audio478087_PlaylistManager.EXTRA_FILENAME);
				// A null filename passes the "".equals test, so the flag can be true. In that case
				// savePlaylist rejects the save with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpanded.id);
					return;
				} else {
					Resources resources = this.getResources();
					if (resources == null) {
						expanded = null;
					} else {
						// The expander copies the metadata of the unexpanded playlist. Its tracks
						// come from four parallel string arrays read from resources.
						expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
						if (expander != null) {
							expander.detailActivityClassName = unexpanded.ownerClassName;
							expander.trigger = unexpanded.trigger;
							String[] filepaths = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							expander.description = unexpanded.description;
							expander.imageUrl = unexpanded.imageUrl;
							expander.author = unexpanded.author;
							expander.category = unexpanded.category;
							expanded = expander.addTracks(filepaths, titles, descriptions, trackTypes)
									.build();
						} else {
							expanded = null;
						}
					}
				}
				// Cancellation is checked after build, so a cancel that arrives during addTracks
				// or build discards the result as CANCELLED_EXPANDING even when expanded is
				// non-null.
				if (expander != null && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before the broadcast is sent and before currentPlaylist
				// is replaced.
				AudioService.onPlaylistExpanded(expanded);
				// Expanded playlist created successfully.
				if (expanded != null) {
					// Create and broadcast Intent to broadcastManager.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// On this path the status moves from EXPANDED to SAVING and then to SAVED or
				// ERROR_SAVING, after the expanded broadcast has gone out.
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment. A null playlist or filename
				// ends as ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(Audio478087_PlaylistManager.EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so a write in progress is not marked
		// cancelled. An expander that is pending or running is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null on every failure, and the reason is left in the status. For example, with
	 * maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms old, the age exceeds the maximum
	 * and the status becomes STALE. A timestamp in the future gives a negative age and is also
	 * treated as STALE.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		PlaylistStatus errorStatus = null;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// The current time is captured before open, so time spent opening the file does not
			// count toward the age.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			// hasFailed takes priority: a loader that is both failed and cancelled reports
			// ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
				return null;
			}
			long ageMillis = (now - loader.timestamp);
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			} else {
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		if (errorStatus != null) {
			setStatus(errorStatus);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This reuses the loader field, so a cancel intent can reach the writer too.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			// On success the method returns early. Any IOException falls through to the
			// ERROR_SAVING path below.
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio478087_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The current status name is always attached so receivers can tell which failure occurred. The
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio478087_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The field and the preference are updated together, so getStatus in another component matches
	 * the service's own view.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(STATUS_PREF, status);
	}

	private void putStatusPref(final String key, final PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, unlike apply, so the new status is on disk before
				// the next step or broadcast runs.
				editor.commit();
			}
		}
	}
}
