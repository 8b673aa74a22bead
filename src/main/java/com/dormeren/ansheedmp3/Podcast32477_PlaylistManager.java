/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Each step records a PlaylistStatus in both the status field and
 * private SharedPreferences, so the static helpers such as readStatus can answer from any
 * ContextWrapper. A load reads a file through Playlist.PlaylistLoader, can reject it as too old,
 * and stores the result in the static loadedPlaylist. An expand builds a new playlist from that
 * loaded one plus string-array resources, and a save writes loadedPlaylist to a file. Cancel
 * intents are caught in onStartCommand on the main thread, which flags the current loader and
 * expander for the queued work to notice.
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

public class Podcast32477_PlaylistManager extends IntentService {
    private static final String PACKAGE_PREFIX =
        "com.dormeren.ansheedmp3.Podcast32477.PlaylistManager";
    protected static final String ACTION_PREFIX =
        PACKAGE_PREFIX + ".action.";
    static final String ACTION_LOAD =
        ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE =
        ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL =
    	ACTION_PREFIX + "CANCEL";
    /**
     * Extra keys use their own prefix, separate from PACKAGE_PREFIX, so callers must use these
     * constants rather than build the keys themselves.
     */
    protected static final String EXTRA_PREFIX =
        "com.dormeren.ansheedmp3.PlaylistManager.extra.";
    protected static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    protected static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist. If the extra is absent,
     * onHandleIntent uses 86400000 ms, which is 24*60*60*1000, one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
    	EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    	EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    private static final String BROADCAST_PREFIX =
        PACKAGE_PREFIX + ".broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
    	BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
    	BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
    	BROADCAST_PREFIX + "ERROR";
    /**
     * Carries PlaylistStatus.name(), so receivers get a string rather than the enum.
     */
    protected static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";
    
	/**
	 * Static, so it outlives any one service instance. getLoadedPlaylist reads it, and it is
	 * replaced only after a successful load or expand.
	 */
	private static volatile Playlist loadedPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Holds the operation in progress so that onStartCommand and onDestroy, on the main thread,
	 * can cancel it. That is why these fields are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander; 
	/**
	 * Set by a cancel intent and read by onHandleIntent between steps. Nothing in this class sets
	 * it back to false.
	 */
	private volatile boolean cancelled;

	 public Podcast32477_PlaylistManager() {
	    super("Podcast32477_PlaylistManager");
	  }
	 
	 /**
	  * Sets max age to 0 so the loaded file is never rejected as stale, unlike a load intent
	  * without the extra, which gets the one-day default.
	  */
	 static Intent newLoadIntent(Context context, String filename) {
		 Intent intent = new Intent(
				 ACTION_LOAD,
				 null,
				 context,
				 Podcast32477_PlaylistManager.class);
		 intent.putExtra(EXTRA_FILENAME, filename);
		 intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		 return intent;
	 }
	 
	 private
	 Playlist loadPlaylist(String filename, long maxAgeMillis) {
		 Playlist playlist = null;
		 loader = new Playlist.PlaylistLoader();
		 
		 if (loader != null) {

			 try {
				 // Taken before open so the time spent opening does not count toward the age.
				 long now = System.currentTimeMillis();
				 loader.open(this, filename);
				 // A cancelled loader skips both branches and leaves the status unchanged. The
				 // caller detects the cancel itself.
				 if (!loader.isCancelled() && !loader.hasFailed()) {
					 long age = now - loader.timestamp;
					 if (
						 (maxAgeMillis > 0) &&
						 (
						   (age < 0) ||
					       (age > maxAgeMillis)
					     )
					 ) {
						 // stop loading if the age can't be computed
						 // or is too old
						setStatus(PlaylistStatus.STALE);
						return playlist;
					 }
					 // AudioService is told about the playlist here, before the caller stores it
					 // in loadedPlaylist.
					 playlist = loader.readPlaylist(this); 
					 setStatus(PlaylistStatus.FRESH);
					 AudioService.onPlaylistLoaded(playlist);
				 } else if (loader.hasFailed()) {
					 setStatus(PlaylistStatus.ERROR_LOADING);
				 }
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		 }
		return playlist;
	 }
	 
	 static
	 PlaylistStatus readStatus(ContextWrapper cw) {
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;
		 SharedPreferences prefs =
			 cw.getSharedPreferences(
					 PACKAGE_PREFIX,
						Context.MODE_PRIVATE);

		 if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
					 prefs.getString(
					   "STATUS",
						PlaylistStatus.UNKNOWN.name()));
			 }
		 }

		 return status;
	 }
	 
	 public static String getPackagePrefix() {
		return PACKAGE_PREFIX + ".";
	 }
	 
	 static 
	 void setLoadedPlaylist(Playlist playlist) {
		 loadedPlaylist = playlist;
	 }
	 
	 private
	 void savePlaylist(Playlist playlist, String filename)
	 {
		 if (
		     playlist == null ||
		     filename == null ||
		     ("").equals(filename)
		 ) {
			  setStatus(PlaylistStatus.ERROR_SAVING);
			  broadcastError(filename, null);
			  return;
		  }
		 
		 setStatus(PlaylistStatus.SAVING);
		 loader = new Playlist.PlaylistLoader(playlist);
		 if (loader == null) {
			 return;
		 }
		 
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

	 private
	 void setStatus(PlaylistStatus status) {
		 this.status = status;
		 writeStatusPreference("STATUS", status);
	 }

	private
	void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(Podcast32477_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private
	void writeStatusPreference(String name, PlaylistStatus status) { 
		SharedPreferences prefs =
			 getSharedPreferences(	 
					 PACKAGE_PREFIX,
					 Context.MODE_PRIVATE);

		 if (prefs != null) {
		 SharedPreferences.Editor editor = prefs.edit();
		 
		 if (editor != null) {
				editor.putString(name, status.name());
		     // commit writes synchronously on the calling thread before returning.
		     editor.commit();
		 	}
		 }
    }

    private
	void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_STATUS, status.name());
     	if (filename != null) {
     		broadcast.putExtra(EXTRA_FILENAME, filename);
     	}
     	
     	if (playlistId != null) {
     		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		broadcastManager.sendBroadcast(broadcast);
	}

	static 
	Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
 
	static
	boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) ==
			PlaylistStatus.EXPANDING;
	}
	 
	static
	boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING
		);
	}
	 
	static
	boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING
		);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so all of them stay local to the app process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
       
		// a save in progress is not cancelled
        if (status != PlaylistStatus.SAVING) {
        	
        	 // This stops the loader by setting its state field directly; the expander below has a
        	 // cancel method instead.
        	 if (
        		loader != null &&
        		(
        		  loader.isPending() ||
        		  loader.isRunning()
        		)
        	 ) {
        		loader.state =
        			Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	 }
        }
        	 
        if (
     		expander != null &&
     		(
      		  expander.isPending() ||
      		  expander.isRunning()
      		)
     	) {
        	expander.cancel();
     	}
		
		super.onDestroy();
	}

	@Override
	  protected void onHandleIntent(Intent intent) {
	    Playlist playlist = null;
		if (intent != null) {
	      final String action = intent.getAction();
	      
	      if (ACTION_LOAD.equals(action)) {
		    // Written before the filename is checked, so isLoadingOrExpanding reports true as soon
		    // as handling starts.
		    setStatus(PlaylistStatus.LOADING);
	        final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
	        		86400000L);
	        
			if (
					filename == null ||
					("").equals(filename)
			) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMillis);
	        
	        // Any of the three cancel flags wins, even if a playlist was read, and loadedPlaylist
	        // keeps its previous value.
	        if (cancelled ||
	        	((loader != null) && loader.isCancelled()) ||
	        	((expander != null) && expander.isCancelled())
	        	) {
  	         	setStatus(PlaylistStatus.CANCELLED_LOADING);
	  			broadcastError(filename, null);
  	        	return;
  	        }

  	        if (playlist != null) {
				 if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(Podcast32477_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before sending, so a receiver calling getLoadedPlaylist sees the
					// new playlist.
					loadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				  }
  	        } else {
				Intent broadcast = new Intent();
				broadcast.setAction(
						Podcast32477_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why nothing loaded.
				broadcast.putExtra(
						Podcast32477_PlaylistManager.EXTRA_STATUS,
						status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
	      } else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String basePlaylistId = null;
			Resources resources = null;
			
			// Expansion always builds on the currently loaded playlist. With nothing loaded it
			// fails with ERROR_EXPANDING before reading any extras.
			Playlist basePlaylist = loadedPlaylist;
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			basePlaylistId = basePlaylist.id;
			
	        // A missing extra yields 0, and Resources.getStringArray throws
	        // Resources.NotFoundException for an id that does not exist.
	        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        final int descriptionsResId =
	        	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        final int trackTypesResId =
	        	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        final String filename = intent.getStringExtra(EXTRA_FILENAME);


	        // True only when the flag is set and the filename is not "". A null filename still
	        // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
	        final boolean saveAfterExpanding =
		        	!("").equals(filename) &&
		        	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		        
  	        if (cancelled) {
	         	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		  		broadcastError(null, basePlaylist.id);
		  		return;
	         } else if (basePlaylist != null) {
	          resources = getResources();
	          if (resources != null) {
	        	expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
				 
				 if (expander != null) {
					 expander.detailActivityClassName = basePlaylist.ownerClassName;
					 expander.trigger = basePlaylist.trigger;
					 // The four arrays are handed to addTracks together, in this order.
					 final String[] files = resources.getStringArray(filesResId);
					 final String[] titles = resources.getStringArray(titlesResId); 
					 final String[] descriptions =
						 resources.getStringArray(descriptionsResId);			 
	      			 final String[] trackTypes =
	           			 resources.getStringArray(trackTypesResId);
	        	     
					 // copy the base playlist's metadata onto the expander
	        	     expander.author = basePlaylist.author;
	        	     expander.description = basePlaylist.description;
	        	     
					 playlist =
						 expander.addTracks(
								 files,
								 titles,
								 descriptions,
								 trackTypes
							  )
	        	         .build();
				 }
	          }
  	        }

	        // Catches a cancel that arrived from onStartCommand or onDestroy while addTracks or
	        // build was running.
	        if (
            		(expander != null) &&
	        		expander.isCancelled()
	        ) {
  	         	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	  			broadcastError(null, basePlaylistId);
  	        	return;
  	        }

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, basePlaylistId);
				return;
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
			 }
	        
  	        if (playlist != null) {
						
				 if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(
							Podcast32477_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the base one only here, after AudioService
					// was notified with the expanded playlist.
					loadedPlaylist = playlist;
					broadcast.putExtra(
							Podcast32477_PlaylistManager.EXTRA_PLAYLIST_ID, 
							playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				 }
  	        }
	        
  	        // Saves the expanded playlist, so status moves from EXPANDED to SAVING and then to
  	        // SAVED or ERROR_SAVING.
  	        if (saveAfterExpanding) {
  	        	savePlaylist(playlist, filename);
  	        }
	      } else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
	        final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // Saves whichever playlist is loaded, base or expanded. If none is loaded,
	        // savePlaylist reports ERROR_SAVING.
	        savePlaylist(loadedPlaylist, filename);
	      } else if (ACTION_CANCEL.equals(action)) {
	    	  // handled in onStartCommand
	      }
	    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags,
			int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// the cancelled flag is checked in onHandleIntent
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
