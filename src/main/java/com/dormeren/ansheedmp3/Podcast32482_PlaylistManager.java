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

/**
 * This class is used to load, expand and save the app's playlist(s) to/from a
 * file. It runs on a background thread and broadcasts intents when the
 * playlist is loaded or not loaded.
 */

public class Podcast32482_PlaylistManager extends IntentService {
	// Context-specific intent actions
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Intent extra values
	static final String EXTRA_FILENAME = "com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast intent actions
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Broadcast intent keys
	static final String EXTRA_STATUS = "com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.PLAYLIST_ID";

	// -- Other constants --//

	// SharedPrefs name for storing status
	private static final String PLAYLIST_MANAGER_PREFS = "com.dormeren.ansheedmp3.Podcast32482.PlaylistManager";

	// Playlist preferences
	private static final String PREF_STATUS = "STATUS";

	// Private fields
	private LocalBroadcastManager broadcastManager;
	/**
	 * The service fields are volatile because onStartCommand and onDestroy run on the main thread,
	 * while onHandleIntent runs on the worker thread. The main thread uses them to cancel work
	 * that is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	// The current playlist. It is the most recently loaded or expanded playlist,
	// or the one set through setCurrentPlaylist().
	private static volatile Playlist currentPlaylist;

	/**
	 * Creates a Service Intent with the action ACTION_LOAD.
	 * 
	 * @param context
	 *            The context from which the intent is being started.
	 * @param filename
	 *            The file from which the playlist is loaded.
	 * @return The the new Intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// This is an explicit intent, so it always goes to this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast32482_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Special value of 0: the playlist will be loaded regardless of its
		// age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Creates a new Playlist PlaylistManager, which is unused until the
	 * onHandleIntent() method is called from a Context at runtime.
	 */
	public Podcast32482_PlaylistManager() {
		// The name is used for the worker thread.
		super("Podcast32482_" + "PlaylistManager");
	}

	/**
	 * The method which performs the actual work of loading the playlist.
	 * 
	 * @param filename
	 *            The file from which the playlist is loaded.
	 * @param maxAgeMillis
	 *            The maximum age of the saved playlist; 0 or less disables
	 *            the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// The loader is stored in the field, not a local, so that onStartCommand and onDestroy can
		// mark it cancelled while open or readPlaylist is running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open(), so the time spent opening the file does not
				// count toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// The playlist is stale if it is older than the limit, or
					// if its saved time is in the future, which happens if the
					// device's clock is set back
					long playlistAge = currentTime - loader.timestamp;
					// For example, with maxAgeMillis 86400000 (24 h), a playlist saved 90000000 ms
					// (25 h) ago is STALE. So is one whose savedTime is later than now. With
					// maxAgeMillis 0 the age is ignored.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The status is FRESH before AudioService is told, so anything that calls
						// readStatus from there already sees FRESH.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is not logged. The null playlist makes onHandleIntent broadcast
				// PLAYLIST_NOT_LOADED with status NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads and returns the playlist status from preferences.
	 * 
	 * @param context
	 *            The calling context.
	 * @return The last saved status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status is kept in preferences, not only in the field, so the static helpers can read
		// it from any context without a service instance.
		SharedPreferences playlistPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (playlistPreferences != null) {
			if (playlistPreferences.contains(PREF_STATUS)) {
				// valueOf needs an exact PlaylistStatus name. setStatus only ever stores name(),
				// so the two must stay in step.
				status = PlaylistStatus.valueOf(playlistPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Returns the prefix used by the intent actions of this class. Useful for
	 * combining with other strings to perform additional operations.
	 * 
	 * @return The action prefix.
	 */
	public static String getActionPrefix() {
		return "com.dormeren.ansheedmp3.Podcast32482.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 *            The new playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast32482_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * The method which performs the actual work of saving the playlist.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            The file to which to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// If the playlist is null or the filename is null or empty, nothing is written. The result
		// is ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the save starts. onDestroy does not cancel the loader while the
			// status is SAVING, so a save is not interrupted.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the current status and saves it to preferences.
	 * 
	 * @param status
	 *            The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it for EXTRA_STATUS.
		this.status = status;
		saveStatusPref(PREF_STATUS, this.status);
	}

	/**
	 * Sends a message via a local broadcast intent indicating that the playlist
	 * has been saved.
	 * 
	 * @param filename
	 *            The file to which the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Saves a preference key-value pair.
	 * 
	 * @param key
	 *            The preference key, one of the static constants in this
	 *            object's class.
	 * @param status
	 *            The preference value, determined from the key.
	 */
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences playlistPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (playlistPreferences != null) {
			SharedPreferences.Editor editor = playlistPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously. The new status is visible to readStatus as soon
				// as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a message via a local broadcast intent indicating an error. The
	 * error can be for a operation on the current playlist, i.e. expanding or
	 * saving it, or an error loading a playlist from a file.
	 * 
	 * @param filename
	 *            The file related to the error, if any.
	 * @param playlistId
	 *            The id of the playlist related to the error, if any.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause from the status, for example NOT_FOUND, ERROR_SAVING or
		// CANCELLED_EXPANDING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the current playlist. It is the most recently loaded or expanded
	 * playlist.
	 * 
	 * @return The current playlist. It may be null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Finds whether a playlist is expanding.
	 * 
	 * @param context
	 *            The context from which this is called.
	 * @return true if the playlist is expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Finds whether a playlist is being loaded or is expanding.
	 * 
	 * @param context
	 *            The context from which this is called.
	 * @return true if the playlist is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Finds whether a playlist is being saved or is expanding.
	 * 
	 * @param context
	 *            The context from which this is called.
	 * @return true if the playlist is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Called during class creation. Overridden to set up the broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// This must be ready before any onHandleIntent call, because every broadcast in this class
		// uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called during class destruction. Overridden to cancel any active loading
	 * or expanding.
	 */
	@Override
	public void onDestroy() {
		// Loading is cancelled on destroy, but a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		// Both cancellation flags are set before the superclass shuts down the worker.
		super.onDestroy();
	}

	/**
	 * Called via a call to startService(). Overridden to perform the playlist
	 * load, expand and save operations on a background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a 24-hour limit. createLoadIntent always puts 0, so loads
				// started through it never go stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Check for cancellation
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Loading was successful; broadcast if not null
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// store the playlist and send a broadcast
								// indicating that loading is complete
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// The playlist was null so send a broadcast that
							// loading was unsuccessful
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Cancellation was detected
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// The file name was null or empty - report an error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so the expansion works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Get the files, titles, descriptions and track types, and
					// whether to save the result to the file
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename with
					// SAVE_AFTER_EXPANDING still reaches savePlaylist, which reports ERROR_SAVING.
					final boolean persist = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field so that onStartCommand and
							// onDestroy can cancel it while it builds.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								expander.detailActivityClassName = playlist.ownerClassName;
								expander.trigger = playlist.trigger;
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								// The four arrays go to addTracks as read. Their lengths are not
								// compared here.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Check for cancellation
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(expandedPlaylist);
						
							// Broadcast a message indicating that expansion is complete, but only if not null
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only after a successful, uncancelled
								// expansion.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs after the EXPANDED broadcast. Receivers therefore get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
							if (persist) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// This action saves currentPlaylist as it stands. savePlaylist handles a null
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
				;
			}
		}
	}

	/**
	 * Called via a call to startService(). Overridden to cancel any running
	 * playlist operation.
	 * 
	 * @param intent
	 *            An intent object passed from a calling context. Only
	 *            ACTION_CANCEL is handled here.
	 * @param flags
	 *            Additional data about the start request.
	 * @param startId
	 *            A unique ID assigned to the request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// We only handle cancellation; other kinds of intents are handled
		// in onHandleIntent
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread before the intent is queued, so it can reach an
			// operation the worker is in the middle of.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels the loader or expander again unless a
			// save is running.
			stopSelf();
		}
		// The cancel intent is still queued. onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
