/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Load reads a playlist file through
 * Playlist.PlaylistLoader, rejects it when older than a maximum age, and on success stores it in
 * the static currentPlaylist. Expand builds a new playlist from currentPlaylist plus four
 * string-array resources, hands it to AudioService and can save it. Save writes currentPlaylist to
 * a file. Every step records a PlaylistStatus in a field and in private SharedPreferences, so the
 * static readStatus helpers can report progress from any context.
 */
package com.dormeren.ansheedmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the playlist in the background.
 */
public class Podcast32480_PlaylistManager extends IntentService {
    /** This is the entire package name */
    private static final String PACKAGE = "com.dormeren.ansheedmp3";
    /** This is the prefix of the actions and broadcasts of this service. */
    public static String getPackagePrefix() {
		// Yields "com.dormeren.ansheedmp3.Podcast32480.PlaylistManager."; ACTION_LOAD, for
		// example, becomes that prefix followed by "action.LOAD".
		return PACKAGE + ".Podcast32480.PlaylistManager.";
	}

	// LOAD loads the playlist file and broadcasts PLAYLIST_LOADED in the case of success.
	public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	/**
	 * SAVE writes currentPlaylist to EXTRA_FILENAME, CANCEL flags running work from
	 * onStartCommand, and EXPAND builds tracks from the resource ids in the extras.
	 */
	public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	
	/**
	 * Each broadcast goes through LocalBroadcastManager, so only receivers in this process get it,
	 * and each carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR =
			getPackagePrefix() + "broadcast.ERROR";

	/**
	 * These extras use the ".PlaylistManager.extra." prefix rather than the action prefix;
	 * EXTRA_STATUS carries a PlaylistStatus name.
	 */
	private static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The status is persisted under this name so that other components can read it without a
	 * reference to the service.
	 */
	private static final String PREFS_NAME = PACKAGE + ".Podcast32480.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * onStartCommand runs on the main thread while onHandleIntent runs on the worker, so these
	 * hold the latest loader and expander where CANCEL can reach them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** The current playlist, shared statically. */
	private static volatile Playlist currentPlaylist;
	/**
	 * Assigned in onCreate; all broadcast helpers depend on it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * @param ctx is the context. e.g.: Podcast32480.this.
     * @param filename is the file to load the playlist from.
     * @return the intent to be used to create and start this service.
     */
    static Intent createLoadIntent(Context ctx, final String filename) {
        Intent intent = new Intent(ctx, Podcast32480_PlaylistManager.class);
        intent.setAction(Podcast32480_PlaylistManager.ACTION_LOAD);
        intent.putExtra(Podcast32480_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness test, because loadPlaylist only checks age
        // when the value is above 0; without this extra the default is one day.
        intent.putExtra(Podcast32480_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Creates the service with a named worker thread.
     */
    public Podcast32480_PlaylistManager() {
        // Names the single worker thread that handles queued intents in order.
        super("Podcast32480_PlaylistManager");
    }
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// A null intent is ignored with no status change and no broadcast.
		if(intent == null)
			return;
			
		if (ACTION_LOAD.equals(intent.getAction())) {
			// LOADING is committed before the read, so isLoadingOrExpanding reports true for its
			// whole length.
			setStatus(PlaylistStatus.LOADING);
			// Read file
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Default: one day.
    		long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    		// A missing or empty filename ends the load with ERROR_LOADING; a null filename is
    		// left out of the error broadcast.
    		if(filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
       			broadcastError(filename, null);
    			return;
   			}
    		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Any cancel flag wins over a successful read: the playlist is dropped and
			// currentPlaylist is left unchanged. The expander checked here can be one left over
			// from an earlier EXPAND.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
    		
    		// currentPlaylist is replaced before the broadcast, so receivers that call
    		// getCurrentPlaylist see the new playlist; the status stays FRESH.
    		if(playlist != null) {
        		if (playlist != null) {
     				final Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(resultIntent);
        		}
    		} else {
                final Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
 				// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
 				resultIntent.putExtra(EXTRA_STATUS, status.name());
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(resultIntent);
    		}
		} else if (ACTION_EXPAND.equals(intent.getAction())) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			String playlistId = null;

			// currentPlaylist is read once, so a setCurrentPlaylist call during expansion does not
			// change the playlist being expanded.
			Playlist origPlaylist = currentPlaylist;
			if(origPlaylist != null) {
				// Keep the ID for the broadcasts below.
				playlistId = origPlaylist.id;
				// Read arguments
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off. A null filename with the flag set still
				// gives true, and savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Resources res;
				String [] filenames;
				String [] titles; 
				String [] descriptions;
				String [] trackTypes;
				// A CANCEL that arrived before building starts ends the expansion before any
				// resource is read.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				} else if(origPlaylist == null) {
					// Nothing to expand.
				} else if ((res = getResources()) == null) {
					// No resources to read the tracks from.
				} else if((expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title)) == null) {
					// No expander to build the playlist.
				} else {
					filenames = res.getStringArray(filesResId);
					titles = res.getStringArray(titlesResId);
					descriptions = res.getStringArray(descriptionsResId);
					trackTypes = res.getStringArray(trackTypesResId);
					// The expanded playlist keeps the original's metadata; ownerClassName becomes
					// the expander's detailActivityClassName.
					expander.description = origPlaylist.description;
					expander.imageUrl = origPlaylist.imageUrl;
					expander.author = origPlaylist.author;
					expander.language = origPlaylist.language;
					expander.detailActivityClassName = origPlaylist.ownerClassName;
					expander.trigger = origPlaylist.trigger;
					playlist = expander.addTracks(filenames, titles, descriptions,
							trackTypes).build();
				}
				// The expander may have been cancelled while it ran.
				if(expander != null && expander.isCancelled()) {
					// A cancel during addTracks or build discards the result, even when build
					// returned a playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// Save
				if(playlist != null) {
					// AudioService gets the playlist before the broadcast, and currentPlaylist is
					// replaced before receivers are told.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
		               if (playlist != null) {
		     				final Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
		               }
					// Saving comes after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then to SAVED or ERROR_SAVING.
					if(saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
	        		// Reached when build returned null or one of the guard branches above left
	        		// playlist unset.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	         	}
			} else {
        		// No current playlist to expand, so the error broadcast carries neither a filename
        		// nor a playlist id.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
			}
 		} else if (ACTION_SAVE.equals(intent.getAction())) {
			setStatus(PlaylistStatus.SAVING);
			// Get save destination.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds at this moment; a null playlist or filename
			// ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(intent.getAction())) {
			// Cancelling is handled in onStartCommand().
		}
	}

	/**
	 * Returns a playlist only when it is read and fresh; every other path returns null and leaves
	 * the reason in status. The loader goes into the field so a CANCEL can flag it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader != null) {
	 		try {
	 			// The time is taken before the file opens. For example, with timestamp 1,000, now
	 			// 90,000,000 and a maximum of 86,400,000, the age is 89,999,000, so the playlist
	 			// is STALE.
	 			long millisecs = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled loader leaves the status at LOADING; onHandleIntent then sees
				// isCancelled and sets CANCELLED_LOADING.
				if(loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if(loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
		 			long builtAgeMillisecs = millisecs - loader.timestamp;
		 			// A negative age, meaning a timestamp later than now, also counts as stale.
		 			if(maxAgeMillisecs > 0 && (builtAgeMillisecs < 0 || builtAgeMillisecs > maxAgeMillisecs)) {
		 				// Too old, so the playlist is not returned.
		 				setStatus(PlaylistStatus.STALE);
		 			} else {
		 	 			playlist = loader.readPlaylist(this);
		 				setStatus(PlaylistStatus.FRESH);
		 	        	// AudioService learns of the playlist before onHandleIntent broadcasts
		 	        	// PLAYLIST_LOADED.
		 	        	AudioService.onPlaylistLoaded(playlist);
		 			}
				}
			} catch (FileNotFoundException e) {
				// There is no previous playlist file.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This writer replaces the loader field, so a CANCEL during the write flags it, while
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
	 		try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Let the UI know the playlist was saved.
				broadcastPlaylistSaved(filename);
				// Only a successful write returns here; every other path falls through to
				// ERROR_SAVING and an error broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * Gives UNKNOWN when no status was ever stored; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, status.name()));
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts for both this check and isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so the stored status is current before the next step runs.
		saveStatusPref(PREF_STATUS, newStatus);
	}
	private void saveStatusPref(String prefname, PlaylistStatus newValue) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefname, newValue.name());
				editor.commit();
			}
		}
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Cancel won't necessarily cancel this service right away so do this cleanup in onDestroy().
		if(status != PlaylistStatus.SAVING) {
			// A loader that is mid-save is not marked cancelled here.
			if(loader != null && (loader.isPending() || loader.isRunning())) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
		}
       super.onDestroy();
    }

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches work that is
		// already running. The CANCEL intent still goes to super and later reaches onHandleIntent,
		// where it does nothing.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) 
    		expander.cancel();
			// Cancel won't necessarily cancel this service right away.
			this.stopSelf();
 		}
	    return super.onStartCommand(intent,flags,startId);
	}


	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever the failing step set just before this call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

}
