/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast, and a progress status is recorded in shared
 * preferences, where the static readStatus-based helpers let other components query it. A load
 * reads a stored playlist file, accepts it only within an age limit, and publishes it as the
 * process-wide current playlist. An expand builds a fuller playlist from the current one plus
 * string-array resources, replaces the current playlist and can then save it; a save writes the
 * current playlist to a file. Cancel requests skip the queue: onStartCommand sets a flag and
 * cancels the active loader or expander.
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

public class Podcast32478_PlaylistManager extends IntentService {
	/**
	 * Loader used by the most recent load or save. It is volatile because onStartCommand and
	 * onDestroy run on the main thread and change its state while onHandleIntent uses it on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Expander from the most recent expand request, kept so onStartCommand and onDestroy can
	 * cancel it; it is also checked by later load requests.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel request and never cleared in this class, so every later load or expand
	 * handled by the same service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Last status given to updateStatus, kept equal to the persisted value; NOT_LOADED and ERROR
	 * broadcasts report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/**
	 * Static, so it is shared by the whole process and outlives the service instance. A successful
	 * load or expand replaces it, and it is the input for expand and save requests.
	 */
	static private volatile Playlist currentPlaylist;

	public Podcast32478_PlaylistManager() {
		super("Podcast32478_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is; an intent without this
	 * extra would default to 24 hours in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast32478_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Preferences file and key under which updateStatus persists the status name for readStatus.
	 */
	private static final String PLAYLIST_MANAGER_STATUS_PREFS = "com.dormeren.ansheedmp3.Podcast32478.PlaylistManager";
	private static final String PREFS_PLAYLIST_MANAGER_STATUS_KEY = "STATUS";
	
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static private final String ACTION_PREFIX = "com.dormeren.ansheedmp3.Podcast32478.PlaylistManager.";
	static public final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static public final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static public final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static public final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static public final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static public final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static public final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static public final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	static private final String PREFIX_EXTRA = "com.dormeren.ansheedmp3.PlaylistManager.extra.";
	static public final String EXTRA_FILENAME = PREFIX_EXTRA + "FILENAME";
	static private final String EXTRA_MAX_AGE_MILLISECS = PREFIX_EXTRA + "MAX_AGE_MILLISECS";
	static public final String EXTRA_STATUS = PREFIX_EXTRA + "STATUS";
	static public final String EXTRA_FILES_RES_ID = PREFIX_EXTRA + "FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = PREFIX_EXTRA + "TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX_EXTRA + "DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = PREFIX_EXTRA + "TRACK_TYPES_RES_ID";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX_EXTRA + "SAVE_AFTER_EXPANDING";
	static public final String EXTRA_PLAYLIST_ID = PREFIX_EXTRA + "PLAYLIST_ID";
	
	/**
	 * 86,400,000 ms, which still fits in an int; it is the max age used when a load intent carries
	 * no EXTRA_MAX_AGE_MILLISECS.
	 */
	static private final int TWENTY_FOUR_HOURS = 24 * 60 * 60 * 1000;
	
	/**
	 * Loads the playlist stored in the given file, unless the file is older
	 * than maxAgeMillisecs (a value of 0 or less means no age limit).
	 * @return The loaded Playlist, if any, or null
	 */
	private Playlist loadPlaylist(String thisFilename, long maxAgeMillisecs) {
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) {
			return null;
		}
		try {
			// Now is taken before opening, so time spent opening does not count toward the file's
			// age.
			long now = System.currentTimeMillis();
			playlistStore.open(this, thisFilename);
			// A cancelled open that has not failed sets no status here and returns null, so
			// onHandleIntent can report it as a cancellation.
			if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
				long age = now - playlistStore.timestamp;
				// Example: with a timestamp 1,000 ms before now and the default limit of
				// 86,400,000, age 1,000 is accepted. A timestamp in the future gives a negative
				// age and is treated as stale unless the limit is 0 or less.
				if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs ) ) {
					Playlist loadedPlaylist = playlistStore.readPlaylist(this);
					// FRESH is persisted before AudioService is told about the new playlist.
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
					return loadedPlaylist;
				}
				updateStatus(PlaylistStatus.STALE);
			} else if (playlistStore.hasFailed()) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// This clause must come before the IOException clause, which would otherwise also
			// catch the missing-file case.
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Reads the last stored status of the PlaylistManager from the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// A stored value always comes from storeStatus, which writes status.name(), so
		// Enum.valueOf maps it back to the same constant.
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN; // default value
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_PLAYLIST_MANAGER_STATUS_KEY))
			storedStatus = Enum.valueOf(PlaylistStatus.class, prefs.getString(
					PREFS_PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN
							.name()));
		return storedStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING and an error broadcast. A successful write returns early with SAVED, and an
	 * IOException falls through to the same error path.
	 */
	private void savePlaylist(Playlist playlistToSave, String thisFilename) {
		if (playlistToSave != null && thisFilename != null && !"".equals(thisFilename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replacing playlistStore with the writer matters to onDestroy, which leaves the store
			// alone while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.write(this, thisFilename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(thisFilename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(thisFilename, null);
	}
	
	/**
	 * Keeps the field and the preferences in step. commit writes synchronously, so a readStatus
	 * made after this returns sees the new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREFS_PLAYLIST_MANAGER_STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Podcast32478_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_STATUS_PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null) { // paranoid check for getSharedPreferences
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) { // paranoid check for SharedPreferences.edit()
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts "ERROR", providing the current status in the Intent extras
	 * as a string.
	 * @param filename the playlist we were trying to load, save or expand, if any
	 * @param playlistId the playlist we were trying to expand, if any 
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Podcast32478_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status set just before the call, such as ERROR_SAVING or CANCELLED_LOADING, lets
		// receivers tell the causes of the error apart.
		broadcastIntent.putExtra(Podcast32478_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Podcast32478_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Podcast32478_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field. They work without a service
	 * instance and still report the last status after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Podcast32478_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Podcast32478_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Podcast32478_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any request is handled, so the broadcast helpers can rely on this
		// field being set.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is running or pending is cancelled unless a save is in progress, so a
		// write that has already started is not interrupted.
		if ( status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()) ) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so a request without a
				// filename moves from LOADING straight to ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);
				final String extraFilename = intent.getStringExtra(EXTRA_FILENAME);
				final long extraMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS);
				if (extraFilename != null && !"".equals(extraFilename)) {
					Playlist loadedPlaylist = loadPlaylist(extraFilename, extraMaxAgeMillisecs);
					// Cancellation is checked after the load returns, so a cancel that comes
					// during the load, or earlier in this instance, gives CANCELLED_LOADING even
					// if a playlist was read. An expander cancelled by an earlier expand request
					// also counts.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) ) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(extraFilename, null);
						return;
					}
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the new one.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, extraFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					}
					// load failed
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, extraFilename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				// no filename to load given
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(extraFilename, null);
				return;
			}
			
			if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared current playlist; if there is none, the request
				// ends below with ERROR_EXPANDING and an error broadcast without an id.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlistToExpand.id;
					String[] filesDefaultArray = null;
					String[] titlesDefaultArray = null;
					String[] descriptionsDefaultArray = null;
					String[] trackTypesDefaultArray = null;
					String filename = null;

					// Resource ids default to 0 when the request does not carry them.
					int filesResId = intent.getIntExtra(Podcast32478_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Podcast32478_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Podcast32478_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Podcast32478_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(Podcast32478_PlaylistManager.EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(Podcast32478_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived earlier skips the expansion and ends the request with
					// one error broadcast.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else {
						// If getResources returns null, expandedPlaylist stays null and the
						// request ends with ERROR_EXPANDING.
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the id and title from the current playlist, and
							// the lines below copy the rest of its metadata onto it. build then
							// produces the expanded playlist from the four resource string arrays
							// given to addTracks.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								playlistExpander.detailActivityClassName = playlistToExpand.ownerClassName;
								playlistExpander.trigger = playlistToExpand.trigger;
								filesDefaultArray = resources.getStringArray(filesResId);
								titlesDefaultArray = resources.getStringArray(titlesResId);
								descriptionsDefaultArray = resources.getStringArray(descriptionsResId);
								trackTypesDefaultArray = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.link = playlistToExpand.link;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.imageUrl = playlistToExpand.imageUrl;
								expandedPlaylist = playlistExpander.addTracks(filesDefaultArray, titlesDefaultArray, descriptionsDefaultArray, trackTypesDefaultArray).build();
							}
						}
					}

					// Cancellation is checked after build, so a cancel during expansion discards
					// the result instead of publishing it.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// The order is EXPANDED, then AudioService, then the current playlist is
					// replaced and the broadcast sent, then the optional save. The save broadcast
					// therefore always follows the expanded broadcast.
					if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// nothing to expand
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid; this earlier call
				// makes the status show SAVING even for inputs it rejects.
				updateStatus(PlaylistStatus.SAVING);
				// A null current playlist goes down savePlaylist's error path, giving ERROR_SAVING
				// and an error broadcast.
				final Playlist playlistToSave = currentPlaylist;
				final String extraFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, extraFilename);
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
				return;
			}
			
		}
		
	}
	
	/**
	 * Called by the system every time a client explicitly starts the service by
	 * calling Context.startService, providing the arguments it supplied and a
	 * unique integer token representing the start request. Do not call this
	 * method directly .
	 * <p/>
	 * Cancel requests are handled here at once instead of being queued for
	 * onHandleIntent.
	 * <p/>
	 * 
	 * @param intent The Intent supplied to Context.startService, as given. This
	 *            may be null if the service is being restarted after its process
	 *            has gone away, and it had previously returned anything except
	 *            START_STICKY_COMPATIBILITY.
	 * @param flags Additional data about this start request. Currently either 0,
	 *            START_FLAG_REDELIVERY, or START_FLAG_RETRY.
	 * @param startId A unique integer representing this specific request to
	 *            start. Use with stopSelfResult(int).
	 * @return The return value indicates what semantics the system should use
	 *         for the service's current started state. It may be one of the
	 *         constants associated with the START_CONTINUATION_MASK bits.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// an earlier request is still running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is set first, so a request that has not yet created a loader or
				// expander still sees the cancel.
				cancelled = true;
				if (playlistStore != null) {
					// The loader is cancelled by setting its state directly; loadPlaylist and
					// onHandleIntent then see it through isCancelled.
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service also brings onDestroy, which cancels a loader or expander
				// that is still running or pending.
				stopSelf();
			}
		}
		// super queues every intent for onHandleIntent, cancel intents included; onHandleIntent
		// then returns at once for those.
		return super.onStartCommand(intent, flags, startId);
	}
}
