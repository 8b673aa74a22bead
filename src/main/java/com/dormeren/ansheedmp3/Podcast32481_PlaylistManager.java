/*
 * Runs playlist loading, expanding and saving as an IntentService and reports each outcome through
 * local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL intents. onHandleIntent handles them
 * one at a time on the worker thread, while onStartCommand catches CANCEL on the main thread so it
 * can flag a loader or expander that is already running. A playlist that loads or expands
 * successfully is kept in a static field that EXPAND and SAVE later work on, and AudioService is
 * told about it. Most steps record a PlaylistStatus both in a field and in private shared
 * preferences, so the static helpers can report progress from any context.
 */
package com.dormeren.ansheedmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dormeren.ansheedmp3.Playlist.PlaylistExpander;
import com.dormeren.ansheedmp3.Playlist.PlaylistLoader;
import com.dormeren.ansheedmp3.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast32481_PlaylistManager extends IntentService
{
	/**
	 * Matched with equals in onHandleIntent and onStartCommand; each starts with the prefix
	 * returned by getActionPrefix.
	 */
	private static final String ACTION_LOAD = "com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent with CATEGORY_DEFAULT through the local broadcast manager, so receivers must register
	 * locally with these actions.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
	 */
	private static final String EXTRA_FILENAME = "com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS";
	
	/**
	 * PREF_STATUS holds the enum name of the last status, written by putStatus and parsed back by
	 * readStatus.
	 */
	private static final String PREF_NAME = "com.dormeren.ansheedmp3.Podcast32481.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Matches every action and broadcast string above, letting receivers filter by prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.";
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy reach these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
	/** The current playlist loaded in the app */
	private static volatile Playlist loadedPlaylist;
	
	/**
	 * Set by a CANCEL intent and never cleared in this class, so later LOAD and EXPAND intents
	 * handled by this instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Convenience method to create a load intent.
	 * @param context The context of the caller.
	 * @param filename The name of the file from which to load.
	 * @return The Intent used to load the playlist.
	 */
	static Intent createLoadIntent(Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast32481_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; without this extra
		// onHandleIntent falls back to 86400000 ms, one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the file opens, is neither cancelled nor failed, and is fresh
	 * enough; every other path returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before open so the age is measured from when the load started.
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// If the loader is cancelled, the status stays as the caller set it; if it fails
				// without throwing, the status becomes ERROR_LOADING. Either way null is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					final long ageMillis = now - playlistLoader.timestamp;
					// With maxAgeMillis 86400000 and a file stamped 90000000 ms ago, ageMillis
					// exceeds the limit, so the status is STALE and nothing is read; a timestamp
					// in the future gives a negative age and is also stale.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is its subclass, so a
				// missing file is reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status of the playlist manager from preferences.
	 * @param contextWrapper The wrapper whose context will be used to 
	 * get preferences.
	 * @return The status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// Stays UNKNOWN when no status was ever written; a stored value must be an exact
		// PlaylistStatus name for valueOf to parse it.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Podcast32481_PlaylistManager.PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(Podcast32481_PlaylistManager.PREF_STATUS))
			{
				result = PlaylistStatus.valueOf(prefs.getString(
					Podcast32481_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast send its name
	 * as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is left alone while saving, so a write started by savePlaylist is not marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
			(playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so onDestroy and a CANCEL intent see the loader doing the write.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps the error status and error broadcast below for the failure
				// paths only.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The field serves this instance's broadcasts, and the preference serves the static
		// helpers, which have no instance.
		this.status = status;
		putStatus(Podcast32481_PlaylistManager.PREF_STATUS, status);
	}
	
	private void putStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(Podcast32481_PlaylistManager.PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns; that is acceptable here because callers run on the worker thread.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * @return The currently loaded playlist.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Reads preferences rather than the instance field, so it works from any context even when
		// the service is not running.
		return (Podcast32481_PlaylistManager.readStatus(contextWrapper) ==
			PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Podcast32481_PlaylistManager.readStatus(contextWrapper);
		// EXPANDING counts as loading here, while isBusy counts SAVING and EXPANDING but not
		// LOADING.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusy(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Podcast32481_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
	}
	
	public Podcast32481_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Podcast32481_PlaylistManager");
	}
	
	/**
	 * Sets the loaded playlist.
	 * @param playlist The playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		Podcast32481_PlaylistManager.loadedPlaylist = playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set first so isLoading reports true while the file is being opened.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); 
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load, so a cancel overrides whatever loadPlaylist recorded
					// and discards any playlist it read.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						Intent myintent = new Intent();
						myintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						myintent.addCategory(Intent.CATEGORY_DEFAULT);
						myintent.putExtra(EXTRA_STATUS, status.name());
						myintent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(myintent);
					}
					else if (playlist != null)
					{
						Intent myintent = new Intent();
						myintent.setAction(BROADCAST_PLAYLIST_LOADED);
						myintent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored only on success, so a failed or stale load keeps the previous
						// playlist available to EXPAND and SAVE.
						loadedPlaylist = playlist;
						myintent.putExtra(EXTRA_FILENAME, filename);
						myintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(myintent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once so the rest of the expansion uses one playlist even
				// if another thread replaces it.
				final Playlist current = loadedPlaylist;
				if (current != null)
				{
					String playlistId = current.id; 
					Playlist playlist = null;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving; a null filename still passes, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A CANCEL that arrived before this point stops the expansion before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expanded playlist keeps the current playlist's id, title and
							// metadata and gets its tracks from four parallel string arrays taken
							// from the resource IDs in the intent.
							playlistExpander = new PlaylistExpander(current.id, current.title);
							if (playlistExpander != null)
							{
								playlistExpander.detailActivityClassName = current.ownerClassName;
								playlistExpander.trigger = current.trigger;
								String[] fileStrings = res.getStringArray(filesResId);
								String[] titleStrings = res.getStringArray(titlesResId);
								String[] descriptionStrings = res.getStringArray(descriptionsResId);
								String[] trackTypeStrings = res.getStringArray(trackTypesResId);
								playlistExpander.author = current.author;
								playlistExpander.description = current.description;
								playlistExpander.imageUrl = current.imageUrl;
								playlistExpander.link = current.link;
								playlist = playlistExpander.addTracks(fileStrings, titleStrings, descriptionStrings,
									trackTypeStrings).build();
							}
						}
					}
					// Cancellation during the build wins over a built playlist, and the playlist
					// is not stored.
					if (playlistExpander != null && (playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, so receivers find the player
						// already updated.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent myintent = new Intent();
							myintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							myintent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							myintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(myintent);
						}
						if (saveAfterExpanding)
						{
							// Runs inside the same intent, so status goes from EXPANDED to SAVING
							// and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// EXPAND needs a playlist from an earlier LOAD or EXPAND; without one there is
					// no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist the last successful LOAD or EXPAND stored; savePlaylist
				// sets SAVING again and handles a null playlist.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a CANCEL can mark the loader or
		// expander while onHandleIntent is still busy with earlier work.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Asks the system to stop the service, which leads to onDestroy; the CANCEL intent
				// is still passed to super and is ignored by onHandleIntent if it is ever handled.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
