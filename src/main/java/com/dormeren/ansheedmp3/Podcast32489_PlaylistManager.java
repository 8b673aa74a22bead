/*
 * Runs work on the IntentService worker thread: load reads a playlist file unless it is too old,
 * expand builds a new playlist from the current one's details plus tracks from four string-array
 * resources, and save writes the current playlist to a file. Each step records its progress
 * through setStatus, which persists the status name so the static readStatus helpers can answer
 * from other components. Results go out as local broadcasts, and a successful load or expand first
 * replaces the static current playlist that later expand and save intents use. Cancel is handled
 * on the main thread in onStartCommand by flagging the loader and expander.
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

/**
 * A service that loads, expands and saves podcast playlists.
 */
public class Podcast32489_PlaylistManager extends IntentService {

    /**
     * Private preferences file that holds the persisted status under the key STATUS; setStatus
     * writes it and readStatus reads it.
     */
    private static final String PLAYER_TYPE_DATA_SHARED_PREF_FILE = "com.dormeren.ansheedmp3.Podcast32489.PlaylistManager";

    /**
     * Every action and broadcast name below is this prefix plus a suffix, so ACTION_LOAD is this
     * prefix followed by action.LOAD.
     */
    public static final String ACTION_PREFIX =
        "com.dormeren.ansheedmp3.Podcast32489.PlaylistManager.";

    /* Extras use a prefix without the podcast part. */
    private static final String EXTRA_PREFIX =
        "com.dormeren.ansheedmp3.PlaylistManager.";

    public static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them. LOADED
     * carries PLAYLIST_ID and FILENAME, EXPANDED carries PLAYLIST_ID, NOT_LOADED carries STATUS
     * and FILENAME, SAVED carries FILENAME, and ERROR carries STATUS plus whichever of FILENAME
     * and PLAYLIST_ID is known.
     */
    public static final String LOADED_BROADCAST =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String NOT_LOADED_BROADCAST =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String SAVED_BROADCAST =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String EXPANDED_BROADCAST =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR_BROADCAST =
		ACTION_PREFIX + "broadcast.ERROR";
	
    public static final String FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    public static final String FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Load age limit in milliseconds. A load intent without it gets one day (86400000), and a
     * value of 0 or less turns the age check off.
     */
    public static final String MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Reply extras: STATUS holds a PlaylistStatus name and PLAYLIST_ID the id of the playlist
     * involved.
     */
    public static final String STATUS =
        EXTRA_PREFIX + "extra.STATUS";
    public static final String PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    /**
     * Static so it outlives each service instance; here it is set by the load and expand
     * broadcasts and read by expand and save.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * These volatile fields are written on the worker thread and read or changed on the main
     * thread by onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared in this class.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Constructor.
     */
    public Podcast32489_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Podcast32489_PlaylistManager.class.getSimpleName());
    }

    /**
     * @param filename Playlist file name.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent for this service; a max age of 0 turns off the staleness check, so a
        // file of any age is loaded.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast32489_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write in progress is not marked cancelled;
        // otherwise a loader that is still running or pending is cancelled by setting its state
        // directly.
        if(this.status != PlaylistStatus.SAVING) {
            if(this.storage != null) {
                if(this.storage.isRunning() || this.storage.isPending()) {
                    this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status.
        if(this.expander != null) {
            if(this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }
  
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(FILENAME);
                // Without the extra the limit is one day; createLoadIntent always sets 0.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000l);
                Playlist playlist = null;

				// A null or empty file name ends the load with ERROR_LOADING and an error
				// broadcast carrying the status.
				if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

                // Checked after the load returns, so a cancel that arrived mid-read is reported as
                // CANCELLED_LOADING through ERROR_BROADCAST, even if a playlist was read.
                if(this.cancelled || this.storage != null && this.storage.isCancelled() || 
					this.expander !=null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null result means loadPlaylist already set NOT_FOUND, STALE or ERROR_LOADING,
				// and broadcastFailure sends that status name.
				if(playlist != null) {
					playlist = prepareBroadcast(playlist, filename);
				} else {
					broadcastFailure(filename);
					return;
				}

            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding starts from the playlist left by an earlier load or expand; with none
                // it ends at ERROR_EXPANDING and an error broadcast with neither file name nor id.
                Playlist playlist = getCurrentPlaylist();
                Playlist newPlaylist = null;
                if(playlist != null) {
					String playlistId = playlist.id;
                    // Each id names a string-array resource; the default 0 is not a valid id, so a
                    // missing extra makes getStringArray throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null file name still reads the flag here; savePlaylist later rejects it
                    // with ERROR_SAVING.
                    if(!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    }

					// A cancel that arrived before expanding skips the work.
					if(this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// Stored in the field before building so a cancel from onStartCommand
							// or onDestroy can reach it.
							this.expander = 
								new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(this.expander != null) {
								// Metadata is copied from the current playlist so the new one
								// keeps its owner class, trigger, description, image, author and
								// language.
								this.expander.detailActivityClassName = playlist.ownerClassName;
								this.expander.trigger = playlist.trigger;
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = playlist.description;
								this.expander.imageUrl = playlist.imageUrl;
								this.expander.author = playlist.author;
								this.expander.language = playlist.language;
								// addTracks receives files, titles, descriptions and track types
								// in that order, and build returns the new playlist.
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during addTracks or build wins over any playlist that was built.
					if(this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// AudioService hears of the new playlist before the broadcast, and
					// prepareExpandedBroadcast makes it the current playlist.
					if(newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						newPlaylist = prepareExpandedBroadcast(newPlaylist);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

                    // Goes through savePlaylist, so the status moves from EXPANDED to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                /* Handled in onStartCommand. */
            }
        }
    }

    /* Load the playlist from the given file, unless it is older than maxAge.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // Kept in the field so a cancel can set its state while open or readPlaylist runs.
        this.storage = new Playlist.PlaylistLoader();
        
        if(this.storage != null) {
            try {
                // Taken before open, so the time spent opening does not count toward the age.
                long now = System.currentTimeMillis();
                this.storage.open(this, filename);
                // If the header read was cancelled or failed without throwing, the result stays
                // null and the status becomes CANCELLED_LOADING or ERROR_LOADING.
                if(!this.storage.isCancelled() && !this.storage.hasFailed()) {
					long ageMillisecs = now - this.storage.timestamp;
					// With maxAge 86400000 and a timestamp 90000000 ms old, the age exceeds the
					// limit and the result is STALE; a timestamp in the future gives a negative
					// age and is also STALE.
					if(maxAge > 0 && (ageMillisecs < 0 || ageMillisecs > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = this.storage.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(this.storage.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND and other I/O errors as ERROR_LOADING;
                // both leave the result null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /* Save the given playlist to a file.
    * @param playlist Playlist to save
    */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty file name, or an IOException from write all fall
        // through to ERROR_SAVING and an error broadcast.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.storage = new Playlist.PlaylistLoader(playlist);
            if(this.storage == null) {
                return;
            }
            try {
                this.storage.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error path below.
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * @return Prefix of this service's actions and broadcasts.
     */
    public static /* @NonNull */ String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
	
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
    /**
     * Reads the stored status without needing a running service and gives UNKNOWN when nothing was
     * written; a stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref =
            context.getSharedPreferences(PLAYER_TYPE_DATA_SHARED_PREF_FILE, Context.MODE_PRIVATE);
        if(sharedPref != null) {
            if(sharedPref.contains("STATUS")) {
                String defaultResult = result.name();
                String strResult = sharedPref.getString("STATUS", defaultResult);
                result = PlaylistStatus.valueOf(strResult);
            }
        }
        return result;
    }

    /** Is the current playlist being expanded? */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Is a playlist being loaded or expanded? */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /** Is a playlist being saved or expanded? */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before IntentService queues the intent, so a cancel can reach
        // work the worker is in the middle of; the cancel intent is still queued, and
        // onHandleIntent ignores it.
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if(this.storage != null) {
                    this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which applies its own cancel rules.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes through here so the field, used in broadcasts, and the stored copy,
     * used by readStatus, stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        writeStatusPreference("STATUS", newStatus);
    }
    
    private Playlist prepareBroadcast(Playlist playlist, String filename) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending so receivers that call getCurrentPlaylist get this playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(/* @NonNull */ Podcast32489_PlaylistManager.PLAYLIST_ID, 
				playlist.id);
            intent.putExtra(/* @NonNull */ Podcast32489_PlaylistManager.FILENAME, filename);
            this.broadcastManager.sendBroadcast(intent);
        }
        return playlist;
    }

    private void broadcastFailure(String filename) {
        Intent intent = new Intent();
        intent.setAction(NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, such as NOT_FOUND or STALE.
        intent.putExtra(/* @NonNull */ Podcast32489_PlaylistManager.STATUS, status.name());
        intent.putExtra(/* @NonNull */ Podcast32489_PlaylistManager.FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(/* @NonNull */ Podcast32489_PlaylistManager.FILENAME, 
            filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private Playlist prepareExpandedBroadcast(Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);
            intent.putExtra(/* @NonNull */ Podcast32489_PlaylistManager.PLAYLIST_ID, 
					playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
        return playlist;
    }

    private void writeStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences sharedPref =
            getSharedPreferences(PLAYER_TYPE_DATA_SHARED_PREF_FILE, Context.MODE_PRIVATE);
        if(sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker moves on.
                editor.commit();
            }
        }
    }

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so setStatus must run first; FILENAME and PLAYLIST_ID
		// are added only when non-null.
		intent.putExtra(/* @NonNull */ Podcast32489_PlaylistManager.STATUS, status.name());
		if(filename != null) {
			intent.putExtra(/* @NonNull */ Podcast32489_PlaylistManager.FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(/* @NonNull */ Podcast32489_PlaylistManager.PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
}
