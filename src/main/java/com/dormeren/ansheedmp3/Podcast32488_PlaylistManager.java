/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. The static currentPlaylist holds the
 * last playlist that was loaded, expanded or set from outside, so EXPAND and SAVE act on whatever
 * an earlier step left there. Every status change goes through setStatus, which keeps the value in
 * a volatile field and also writes it to shared preferences, where readStatus and the is* helpers
 * read it from other components. ACTION_CANCEL is caught in onStartCommand on the main thread,
 * which sets flags that the worker checks after a load or an expansion.
 */
package com.dormeren.ansheedmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast32488_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives each service instance; getCurrentPlaylist and setCurrentPlaylist share
	 * it with other code.
	 */
	private static volatile Playlist currentPlaylist = null;
	/**
	 * Holds the loader of the current load or save; onStartCommand and onDestroy mark it CANCELLED
	 * from the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by ACTION_CANCEL and never reset, so every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static final String ACTION_PREFIX = "com.dormeren.ansheedmp3.Podcast32488.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.dormeren.ansheedmp3.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist, because staleness is tested
	 * only when maxAgeMillis > 0.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String PREFS_NAME = "com.dormeren.ansheedmp3.Podcast32488.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public Podcast32488_PlaylistManager() {
		super("Podcast32488_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so none of them may run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//	cancel the loading or expanding:
		if (!PlaylistStatus.SAVING.equals(status)) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and leaves the status unchanged.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				//	default maximum age is one day:
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// The cancelled flag is tested before the result, so a cancel that arrives
					// during the read wins even if a playlist came back.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						//	broadcast error

						final Intent intentLoadFailed = new Intent();

						intentLoadFailed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentLoadFailed.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING. A cancelled read is reported above.
						intentLoadFailed.putExtra(EXTRA_STATUS, status.name());
						intentLoadFailed.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(intentLoadFailed);
					}
					else {
						if (playlist != null) {
							//               broadcast that playlist was loaded:

							final Intent intentLoaded = new Intent();

							intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);

							// The static field is published before the broadcast, so receivers
							// that call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							intentLoaded.putExtra(EXTRA_FILENAME, filename);
							intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(intentLoaded);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local copy shadows the static field and holds the playlist from before
				// expansion.
				final Playlist currentPlaylist = Podcast32488_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					Playlist expandedPlaylist = null;
					String currentPlaylistId = currentPlaylist.id;
					// Each id defaults to 0 when its extra is absent; the string arrays are read
					// from these ids below.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the "" test, so with the flag set, savePlaylist runs
					// and then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel received earlier stops the work before any expander is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						//        	expand:

						final Resources resources = getResources();
						if (resources != null) {
							// Storing the expander in the field lets onStartCommand and onDestroy
							// cancel it while the tracks are being added.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								playlistExpander.detailActivityClassName = currentPlaylist.ownerClassName;
								playlistExpander.trigger = currentPlaylist.trigger;
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								final Playlist.PlaylistExpander expander = playlistExpander;
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;

								// A null result from build leads to ERROR_EXPANDING below.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked after the build, so a cancelled expansion is
					// reported as CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							//	broadcast that playlist was expanded:

							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								final Intent intentExpanded = new Intent();

								intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);

								//	the expanded playlist has taken the place of the current playlist:

								Podcast32488_PlaylistManager.currentPlaylist = expandedPlaylist;
								intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								broadcastManager.sendBroadcast(intentExpanded);
							}

							// The save runs after the EXPANDED broadcast and moves the status on
							// to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							//	broadcast error

							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				}
				else {
					//	broadcast error

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves the static playlist; if none has been loaded, or no filename is
				// given, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				//	cancelling is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// The flag starts true and only a successful write clears it, so a null playlist, an empty
		// filename or an IOException all end in ERROR_SAVING.
		boolean broadcastError = true;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Kept in the field while saving, but onDestroy skips cancelling it because the
				// status is SAVING.
				playlistStore = new Playlist.PlaylistLoader(playlist);
				if (playlistStore != null) {
					try {
						playlistStore.write(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastError = false;

						broadcastPlaylistSaved(filename);
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (broadcastError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status transition passes through here, keeping the in-memory value and the stored
	 * value the same.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intentExpanded = new Intent();

		intentExpanded.setAction(BROADCAST_PLAYLIST_SAVED);
		intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);

		intentExpanded.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intentExpanded);
	}

	private void writeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Builds a load request with a maximum age of 0, so the stored playlist is read however old it
	 * is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		//	intent to load a new playlist:

		final Intent intentLoad = new Intent(ACTION_LOAD, null, context, Podcast32488_PlaylistManager.class);
		intentLoad.putExtra(EXTRA_FILENAME, filename);
		intentLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intentLoad;
	}

	private void broadcastError(final String filename, final String playlistId) {
		//	broadcast an error:

		final Intent intentError = new Intent();

		intentError.setAction(BROADCAST_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);

		// The status is read when the broadcast is built, so callers set it first.
		intentError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentError.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intentError);
	}

	/**
	 * Returns null for a cancelled or failed open, a stale file, a missing file or an IOException,
	 * leaving the reason in status for the caller's broadcast.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			final PlaylistStatus failureStatus;
			try {
				// The time is taken before open, so time spent opening does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					setStatus(playlistStore.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
				else {
					// With a 86400000 ms limit, a file written 1000 ms ago is fresh; a timestamp
					// in the future gives a negative age and counts as STALE.
					final long age = now - playlistStore.timestamp;
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
				// Returning inside try skips the failure status that is set after the catches.
				return playlist;
			}
			catch (FileNotFoundException e) {
				failureStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only through one of the catches, which both assign failureStatus.
			setStatus(failureStatus);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status is stored; a stored string must match a PlaylistStatus name,
	 * because valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * These helpers read the stored status rather than the field, so any component with a context
	 * can query them.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Lets other code set the playlist that EXPAND and SAVE will use.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
