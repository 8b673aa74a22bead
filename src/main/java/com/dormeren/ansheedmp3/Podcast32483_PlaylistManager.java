/*
 * Runs playlist loading, expanding and saving one request at a time on a worker thread, and
 * reports each outcome through local broadcasts. Each step's status is also written to private
 * shared preferences, so other components can ask about it through the static status readers. A
 * load opens a file through Playlist.PlaylistLoader, checks its age, reads it into the static
 * loadedPlaylist and tells AudioService. An expand builds a new playlist from that loaded one plus
 * four string-array resources, so a load must succeed first, and it can then save the result. A
 * cancel request is acted on in onStartCommand on the main thread, where it flags the current
 * loader or expander.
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

public class Podcast32483_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus keeps it in step with the stored value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds whichever loader was created last, a reader from loadPlaylist or a writer from
	 * savePlaylist; cancelling and onDestroy reach the current job through it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel request, and nothing in this class clears it, so a later load or expand
	 * handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the loaded playlist outlives this service instance and is shared by load, expand,
	 * save and getLoadedPlaylist.
	 */
	private static volatile Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Action and broadcast names use this prefix, while the extra keys use a different one without
	 * the Podcast32483 part.
	 */
	public static String getPrefix() {
		return "com.dormeren.ansheedmp3.Podcast32483.PlaylistManager.";
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Intent loadIntent(Context context, String filename) {
		Intent i = new Intent(getPrefix() + "action.LOAD", null, context,
				Podcast32483_PlaylistManager.class);
		i.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME",
				filename);

		// A max age of 0 turns off the staleness check when loading
		i.putExtra(
				"com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);

		return i;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving too, because an expand request can end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; valueOf can parse the stored text
	 * because setStatus always writes an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.dormeren.ansheedmp3.Podcast32483.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public Podcast32483_PlaylistManager() {
		super(Podcast32483_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, playlistFile is the writer, so the in-progress write is left
		// alone and only a reader is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if ((getPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent
					.getStringExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME");
			// Defaults to one day
			long maxAgeMS = intent.getLongExtra(
					"com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

			Playlist playlist = null;

			// A missing or empty filename is reported as ERROR_LOADING without opening anything.
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMS);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

				return;
			}

			// Checked after loadPlaylist returns, so a cancel that lands during the read overrides
			// the status set there with CANCELLED_LOADING.
			if (cancelled
					|| (playlistFile != null && playlistFile.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);

				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent loaded = new Intent();
					loaded.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored before the broadcast so receivers that call getLoadedPlaylist already
					// get the new playlist.
					loadedPlaylist = playlist;

					loaded.putExtra(
							"com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME",
							filename);
					loaded.putExtra(
							"com.dormeren.ansheedmp3.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);

					broadcastManager.sendBroadcast(loaded);
				}
			} else {
				// The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
				// or FRESH if the read itself gave null. For example, a file written two days ago
				// with the one-day default ends as STALE.
				Intent notLoaded = new Intent();
				notLoaded
						.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				notLoaded.putExtra(
						"com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS",
						status.name());
				notLoaded.putExtra(
						"com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME",
						filename);

				broadcastManager.sendBroadcast(notLoaded);
			}
		}

		else if ((getPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			Playlist oldPlaylist = loadedPlaylist;

			// Expanding needs a playlist already loaded; without one nothing is built.
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

				return;
			}

			String playlistId = oldPlaylist.id;
			// Each of these four ids has to name a string-array resource, since all four arrays
			// are fetched below.
			int filesResId = intent.getIntExtra(
					"com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					"com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					0);
			int trackTypesResId = intent.getIntExtra(
					"com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					0);
			String filename = intent
					.getStringExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME");
			boolean save = false;

			// A null filename passes this check, so save can be true; savePlaylist then rejects it
			// with ERROR_SAVING.
			if (!"".equals(filename)) {
				save = intent.getBooleanExtra(
						"com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false);
			}

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);

				return;
			} else if (oldPlaylist != null) {
				Resources resources = getResources();

				if (resources != null) {
					// The expander takes the old playlist's id, title and other metadata, and
					// addTracks gets the arrays in the order files, titles, descriptions, track
					// types.
					expander = new Playlist.PlaylistExpander(oldPlaylist.id,
							oldPlaylist.title);

					if (expander != null) {
						expander.detailActivityClassName = oldPlaylist.ownerClassName;
						expander.trigger = oldPlaylist.trigger;
						String[] files = resources
								.getStringArray(filesResId);
						String[] titles = resources
								.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);

						expander.title = oldPlaylist.title;
						expander.description = oldPlaylist.description;
						expander.author = oldPlaylist.author;
						expander.imageUrl = oldPlaylist.imageUrl;

						playlist = expander.addTracks(files, titles, descriptions,
								trackTypes).build();
					}
				}
			}

			// A cancel during building throws away the result and reports CANCELLED_EXPANDING with
			// the old playlist's id.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);

				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// This receives the expanded playlist, before loadedPlaylist is switched to it.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent expanded = new Intent();
					expanded.setAction(getPrefix()
							+ "broadcast.PLAYLIST_EXPANDED");
					expanded.addCategory(Intent.CATEGORY_DEFAULT);

					loadedPlaylist = playlist;

					expanded.putExtra(
							"com.dormeren.ansheedmp3.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);

					broadcastManager.sendBroadcast(expanded);
				}

				// Runs after the expanded broadcast, so status moves from EXPANDED to SAVING and
				// then to SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}

		else if ((getPrefix() + "action.CANCEL").equals(action)) {
			// Cancelling is handled in onStartCommand
		}

		else if ((getPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever playlist is loaded right now; if there is none, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(loadedPlaylist,
					intent.getStringExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME"));
		}
	}

	/**
	 * commit writes synchronously, so readStatus called from another component sees the new value
	 * at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		putStatus("STATUS", status);
	}

	/**
	 * Carries the current status name so receivers can tell a cancel from a failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(getPrefix() + "broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS",
				status.name());

		if (filename != null) {
			error.putExtra(
					"com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME",
					filename);
		}

		if (playlistId != null) {
			error.putExtra(
					"com.dormeren.ansheedmp3.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		broadcastManager.sendBroadcast(error);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives. A cancel handled only in
		// onHandleIntent would wait behind the job it should stop. The intent still goes to super,
		// where it reaches the empty CANCEL branch.
		if (intent != null
				&& (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;

			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns non-null only on a fresh read. Every other path leaves a status explaining the null
	 * result.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				// Taken before opening, so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();

				playlistFile.open(this, filename);

				// A cancelled open leaves status as LOADING, so onHandleIntent's cancel check can
				// set CANCELLED_LOADING.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (!playlistFile.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}

					return playlist;
				}

				long age = now - playlistFile.timestamp;

				// A zero or negative max age skips the check. Otherwise a timestamp in the future
				// gives a negative age and counts as stale. For example, a timestamp 3600000 ms
				// old with the 86400000 ms default is fresh.
				if (maxAgeMS <= 0 || (age >= 0 && age <= maxAgeMS)) {
					playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		Playlist.PlaylistLoader fileSaver = null;

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Stored in playlistFile so a cancel request can reach the writer too.
		playlistFile = fileSaver = new Playlist.PlaylistLoader(playlist);

		if (fileSaver == null) {
			return;
		}

		try {
			fileSaver.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent saved = new Intent();
		saved.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME",
				filename);

		broadcastManager.sendBroadcast(saved);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.dormeren.ansheedmp3.Podcast32483.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
