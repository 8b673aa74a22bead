/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * a field and in a private SharedPreferences file, so static helpers such as isLoading can read
 * progress from any component without a reference to the service. Loading reads a file into a
 * Playlist, subject to a maximum age. Expanding builds a fuller playlist from four string-array
 * resources, and saving writes the current playlist to a file. Loaded and expanded playlists
 * replace the static current playlist, which the expand and save actions then read. A cancel
 * intent is intercepted in onStartCommand on the main thread, so it can flag and stop running
 * work.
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
 * Callers start it with intents built from the action constants below; IntentService supplies the
 * worker thread and stops the service once its queue is empty.
 */
public class Podcast32486_PlaylistManager extends IntentService
{
    /**
     * Static initializers run in textual order, so ACTION_PREFIX is set here before the static
     * block below builds every action and broadcast name from it.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String ACTION_LOAD_PLAYLIST;
    private static final String ACTION_SAVE_PLAYLIST;
    private static final String ACTION_EXPAND_PLAYLIST;
    private static final String ACTION_CANCEL;
    private static final String PLAYLIST_LOADED;
    private static final String PLAYLIST_NOT_LOADED;
    private static final String PLAYLIST_EXPANDED;
    private static final String PLAYLIST_SAVED;
    private static final String ERROR;
    
    private static final String EXTRA_PLAYLIST_ID;
    private static final String EXTRA_STATUS;
    private static final String EXTRA_FILENAME;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;
    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;

    /**
     * Key under which putStatus stores the status name and getStatus reads it back.
     */
    private static final String STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared with setCurrentPlaylist and getCurrentPlaylist and outlives a single
     * service instance; the expand and save actions both act on it.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Set only in onStartCommand and never cleared here, so once a cancel arrives, later load and
     * expand intents handled by this instance report cancellation.
     */
    private volatile boolean cancelled;

    static {
        ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
        ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
        ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
        
        PLAYLIST_LOADED = ACTION_PREFIX + "broadcast." + "PLAYLIST_LOADED";
        PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED";
        PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast." + "PLAYLIST_EXPANDED";
        PLAYLIST_SAVED = ACTION_PREFIX + "broadcast." + "PLAYLIST_SAVED";
        ERROR = ACTION_PREFIX + "broadcast." + "ERROR";
        
        // Extra keys use a different prefix from the actions and broadcasts; senders and receivers
        // must use these exact strings.
        final String EXTRA_PREFIX = "com.dormeren.ansheedmp3.PlaylistManager.extra.";
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
        EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
        EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    }
    
    public Podcast32486_PlaylistManager() {
        super("Podcast32486_PlaylistManager");
	}

	/**
	 * Passes a maximum age of 0, which loadPlaylist treats as no limit, unlike the one-day default
	 * onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast32486_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file to read its timestamp, checks the age, then reads the playlist. It returns
     * null on cancel, failure, staleness or exception. A plain cancel leaves the status at LOADING
     * for onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        PlaylistStatus status;
        try {
            // Read before opening, so the age is measured from the moment this load started.
            final long now = System.currentTimeMillis();
            this.loader.open(this, filename);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Example: now 10,000 and timestamp 4,000 give an age of 6,000, so with maxAgeMillis
            // 5,000 the result is STALE and with 0 it is accepted. A timestamp later than now
            // gives a negative age, which is also rejected when a limit is set.
            final long age = now - this.loader.timestamp;
            // a non-positive maximum age accepts a playlist of any age
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // FRESH is stored before AudioService is told; the caller then publishes the playlist
            // as current.
            playlist = this.loader.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        // Reached only through a catch, since every path in the try returns, so status is assigned
        // and playlist is still null.
        this.setStatus(status);
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * and returns UNKNOWN until something has been stored. valueOf needs the stored string to be a
     * constant name, which putStatus ensures by writing status.name().
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name must match the one in putStatus.
        final SharedPreferences settings = wrapper.getSharedPreferences("com.dormeren.ansheedmp3.Podcast32486.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            final String statusstr = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusstr);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.dormeren.ansheedmp3.Podcast32486.PlaylistManager.";
    }

    /**
     * Sets the playlist that the expand and save actions operate on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the status moves to SAVING, then to SAVED with a saved broadcast, or to
     * ERROR_SAVING on IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.sendSavedBroadcast(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Updates the field first so that broadcasts reading this.status carry the new value, then
     * persists it for the static queries.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus(STATUS, status);
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a receiver calling getStatus after a following broadcast
     * reads this value.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences settings = this.getSharedPreferences("com.dormeren.ansheedmp3.Podcast32486.PlaylistManager", MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        final SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Carries this.status, so callers must store the error status with setStatus before calling
     * it; the filename and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Treats EXPANDING as loading; isSaving does the same, so during expansion all three status
     * queries report busy.
     */
    static boolean isLoading(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcast methods always find this
        // set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop unfinished work, except a save in progress
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, an unfinished expander is cancelled even while a save is in progress.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles queued intents one by one in arrival order. An action matching none of the three,
     * such as a cancel intent passed on by onStartCommand, does nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // LOADING is stored before the filename is checked, so observers see that the request
            // was taken.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing the limit defaults to 86,400,000 ms, one day.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.sendErrorBroadcast(filename, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // Checked after loading, so a cancel that arrived mid-load turns even a successful
            // load into CANCELLED_LOADING, and no loaded broadcast is sent.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.sendErrorBroadcast(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED);
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Replaced before the broadcast, so receivers that call getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
            }
            else {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // Carries the status loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING,
                // so receivers can tell why nothing loaded.
                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the static current playlist, so a load or setCurrentPlaylist must
            // have run first; otherwise it ends in ERROR_EXPANDING.
            final Playlist unexpandedPlaylist = currentPlaylist;
            if (unexpandedPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.sendErrorBroadcast(null, null);
                return;
            }
            final String playlistId = unexpandedPlaylist.id;
            // Resource ids of the string arrays later passed to addTracks; each defaults to 0 when
            // the extra is absent.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save follows only when the flag is set and the filename is not empty. A null
            // filename passes this test and is then turned away by savePlaylist with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.sendErrorBroadcast(null, unexpandedPlaylist.id);
                return;
            }
            else if (unexpandedPlaylist != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    // The expander takes the id, title, owner class, trigger, author, link and
                    // image URL of the unexpanded playlist before the tracks are added and build
                    // produces the new playlist.
                    this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                    if (this.expander != null) {
                        this.expander.detailActivityClassName = unexpandedPlaylist.ownerClassName;
                        this.expander.trigger = unexpandedPlaylist.trigger;
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.title = unexpandedPlaylist.title;
                        this.expander.author = unexpandedPlaylist.author;
                        this.expander.link = unexpandedPlaylist.link;
                        this.expander.imageUrl = unexpandedPlaylist.imageUrl;
                        expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that lands while tracks are being built is caught here, after building, so
            // the built playlist is discarded instead of published.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.sendErrorBroadcast(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                // EXPANDED is stored and AudioService told before the current playlist is
                // replaced. A following save then moves the status on to SAVING and then SAVED or
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(PLAYLIST_EXPANDED);
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.sendErrorBroadcast(null, playlistId);
            }
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // savePlaylist stores SAVING again itself, or ERROR_SAVING when there is no current
            // playlist or filename.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    /**
     * Runs on the main thread as each start request arrives, while an earlier intent may still be
     * running on the worker thread; this is what lets a cancel reach a running loader or expander.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // cancelling is handled here, before the queued intents run
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // The cancel intent still goes to super below and is queued, but onHandleIntent
                // matches no action for it; stopping also triggers onDestroy, which cancels any
                // unfinished expander.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
