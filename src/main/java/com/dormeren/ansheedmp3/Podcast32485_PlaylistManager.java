/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and answers each with a local broadcast. onHandleIntent chooses the work by action: loading goes
 * through loadPlaylist and a Playlist.PlaylistLoader, expanding builds a larger playlist from
 * string-array resources with a Playlist.PlaylistExpander, and saving writes the current playlist
 * through savePlaylist. The last playlist loaded or expanded is kept in a static field that other
 * code reads and replaces through getCurrentPlaylist and setCurrentPlaylist. Each status change is
 * held in a volatile field and also committed to shared preferences, where the static readStatus
 * helpers read it. Cancel requests are handled in onStartCommand, on the main thread, so they can
 * flag the running loader or expander before the queued work ends.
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

public class Podcast32485_PlaylistManager extends IntentService {
	protected static final String ACTION_PREFIX = "com.dormeren.ansheedmp3.Podcast32485.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dormeren.ansheedmp3.PlaylistManager.extra.";
	/**
	 * Every broadcast action is built on ACTION_PREFIX, and each outgoing intent also gets
	 * CATEGORY_DEFAULT, so receivers must filter on these exact strings.
	 */
	protected static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	protected static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	protected static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	protected static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * The product is 86,400,000 ms. It fits in an int, so the multiplication does not overflow
	 * before it is widened to long.
	 */
	protected static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hr    
	
	private static final String PREFS = "com.dormeren.ansheedmp3.Podcast32485.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * This is the in-memory copy of the status. setStatus also persists it, and broadcastError and
	 * the not-loaded broadcast read it back for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides touch the same loader, expander and
	 * flag.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * The field is static, so the playlist outlives any one service instance and is shared with
	 * callers of the static accessors.
	 */
	private static volatile Playlist currentPlaylist;

	public Podcast32485_PlaylistManager() {
		super("Podcast32485_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so this intent loads the file
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Podcast32485_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null on cancel, loader failure, staleness, a missing file or an I/O error. After
	 * cancel the status is left as the caller set it; loader failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // The method returns this null unless readPlaylist is reached.
        Playlist playlist = null;
        // Attempt to load the playlist...
        storage = new Playlist.PlaylistLoader();

        if(storage == null)
            return playlist;

        try {
         	// Get timestamp when we started loading the playlist...
         	long loadStartMilliseconds = System.currentTimeMillis();
           	
         	// Read in the saved files...
           	storage.open(this, filename);
     			
         	// Attempt to deserialize the loaded entries...
        	if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        	if (storage.isCancelled() || storage.hasFailed()) return playlist;
        	// For example, a file stamped 25 hours before loading began has an age of 90,000,000
        	// ms. With the 86,400,000 ms default that is above the limit, so the status becomes
        	// STALE. A timestamp later than the start time gives a negative age, which is also
        	// treated as stale.
        	long fileAgeMilliseconds = loadStartMilliseconds - storage.timestamp;
        	if (maxAgeMilliseconds > 0 && (fileAgeMilliseconds < 0 || fileAgeMilliseconds > maxAgeMilliseconds)) {
        		setStatus(PlaylistStatus.STALE);
        		return playlist;
        	}
        	playlist = storage.readPlaylist(this);
        	// Playlist is fresh and ready to be used...
        	setStatus(PlaylistStatus.FRESH);
        	// AudioService learns of the new playlist here, before onHandleIntent publishes it in
        	// currentPlaylist and broadcasts it.
        	AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
        	// FileNotFoundException is a subclass of IOException, so it has to be caught first to
        	// get its own NOT_FOUND status.
        	setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
        	e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
        }
         
        return playlist;         
 	}

	/**
	 * The status is read from preferences rather than from the instance field, so these helpers
	 * work from any ContextWrapper without a service instance. The stored string must be a
	 * PlaylistStatus constant name, because valueOf rejects anything else. putStatus only ever
	 * writes name().
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
        	// This replaces the shared storage field with a writer that wraps the playlist.
        	// onDestroy checks SAVING so that it leaves this object's state alone.
        	storage = new Playlist.PlaylistLoader(playlist);
        	if (storage == null)
        		return;
			try {
				storage.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// The return skips the error status and error broadcast that follow.
				return;
			}
		 	catch (IOException e) {
		 		e.printStackTrace();
		 	}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the preference are updated together, so code in the service and the static
	 * status helpers see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
     	i.putExtra(EXTRA_FILENAME, filename);
     	broadcastManager.sendBroadcast(i);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call right after this returns the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is taken from the current status field, so callers set the failure status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
     	i.putExtra(EXTRA_STATUS, status.name());
     	if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
     	if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
     	broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast sends through this manager, and it is set here before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
    	// Tell the loader to stop reading in a playlist, if it's doing so...
    	if ((status != PlaylistStatus.SAVING) && (storage != null)) {
    		// A loader that has already finished or been cancelled is left as it is.
    		if (storage.isPending() || storage.isRunning())
    			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

    	// Tell the expander to stop expanding a playlist, if it's doing so...
    	if ((expander != null) && (expander.isPending() || expander.isRunning()))
    		expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can deliver a null intent, and that case does nothing.
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted at once, so isLoadingOrExpanding reports true while the file is
			// read.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
			if ((filename != null) && (!"".equals(filename))) {
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Stop if cancelled or if we're doing something else now...
				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					// A cancel flagged on the service, the loader or the expander takes priority
					// even if a playlist was read.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
						if (playlist != null) {
							// Announce that a new playlist has loaded...
				         	Intent j = new Intent();
				         	j.setAction(PLAYLIST_LOADED_BROADCAST);
				         	j.addCategory(Intent.CATEGORY_DEFAULT);
				         	// The static field is set before the broadcast, so a receiver that
				         	// calls getCurrentPlaylist sees the new playlist.
				         	currentPlaylist = playlist;
				         	j.putExtra(EXTRA_FILENAME, filename);
				         	j.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				         	broadcastManager.sendBroadcast(j);
						}
				}
				else {
					// We couldn't load the playlist into memory...
				  	Intent i = new Intent();
				  	i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				  	i.addCategory(Intent.CATEGORY_DEFAULT);
				  	// The status tells receivers why loading stopped: STALE, NOT_FOUND or
				  	// ERROR_LOADING.
				  	i.putExtra(EXTRA_STATUS, status.name());
				  	i.putExtra(EXTRA_FILENAME, filename);
				  	broadcastManager.sendBroadcast(i);
				}
			}
			else {
				// A null or empty filename never reaches loadPlaylist.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion always starts from the playlist currently held in the static field.
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				String playlistId = playlist.id;
				
			      // Each resource ID defaults to 0 when absent. getStringArray throws
			      // Resources.NotFoundException for an ID it cannot find, so callers must supply
			      // all four IDs.
			      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			      // Get filename to write the expanded playlist to, if it should be saved...
			      String filename = intent.getStringExtra(EXTRA_FILENAME);
		
			      // Saving needs both the boolean extra set to true and a filename that is not the
			      // empty string.
			      boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expanded = null;
				// A cancel that arrives before expansion starts ends the request here, with no
				// expander built.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					// Get resources...
					Resources r = getResources();
				    if (r != null) {
				       	// Create the expander object...
				    	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				            	
				    	if (expander != null) {
				    		// The owner class name and trigger are copied from the current
				    		// playlist, so the expanded playlist keeps them.
				    		expander.detailActivityClassName = playlist.ownerClassName;
				    		expander.trigger = playlist.trigger;
				    		// Read the entries to add from the resources...
				    		String[] files = r.getStringArray(filesResId);
				    		String[] titles = r.getStringArray(titlesResId);
				    		String[] description = r.getStringArray(descriptionsResId);
				    		String[] trackTypes = r.getStringArray(trackTypesResId);
				    		
				    		expanded = expander.addTracks(files, titles, description, trackTypes).build();

				    	}
			    	}
	
				}
				
				// Stop if cancelled or if we're doing something else now...
				if ((expander != null && expander.isCancelled())) {
					// If the expander was cancelled while building, any result it returned is
					// discarded.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expanded != null) {
					// On success AudioService is told first, then the static playlist is replaced
					// and broadcast, and the expanded playlist is written to disk only when
					// saveAfterExpanding is set.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						// Announce that a new expanded playlist is ready...
				     	Intent j = new Intent();
				     	j.setAction(PLAYLIST_EXPANDED_BROADCAST);
				     	j.addCategory(Intent.CATEGORY_DEFAULT);
				     	currentPlaylist = expanded;
				      	j.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				      	broadcastManager.sendBroadcast(j);
				     }
					
					// Should we write the expanded playlist out to a disk?
					if (saveAfterExpanding)	savePlaylist(expanded, filename);
				}
				 else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}	
			}
			else {
				// With no current playlist there is no ID to report, so the error broadcast
				// carries neither a filename nor an ID.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saving always writes the static current playlist. If it is null, savePlaylist turns
			// this SAVING status into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
 	   	if (intent != null) {
 	   		String action = intent.getAction();
 	   		// This check runs on the main thread as soon as the intent arrives, so it can flag the
 	   		// loader and expander while onHandleIntent is still busy with an earlier request.
 	   		if (ACTION_CANCEL.equals(action)) {
 	   			// Set cancelled flag...
 	   			cancelled = true;
 	 
 	   			// Tell the loader to stop reading in a playlist, if it's doing so...
 	        	if (storage != null)
 	        		storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

 	        	// Tell the expander to stop expanding a playlist, if it's doing so...
 	        	if (expander != null)
 	        		expander.cancel();
 	        	// Stop the service...
 	        	stopSelf();
 	   		}
 	   	}
 
 	    // The cancel intent is still queued by the superclass, and onHandleIntent ignores it when
 	    // it comes up.
 	    return super.onStartCommand(intent, flags, startId);
	}

}
