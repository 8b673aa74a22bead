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
 * This service allows loading, expanding and saving of playlist files in a background thread.
 */
public class Podcast32487_PlaylistManager extends IntentService {

    // Shared preferences file in which the status is kept
    private static final String PREFS_NAME = "com.dormeren.ansheedmp3.Podcast32487.PlaylistManager";
    /**
     * Every action and broadcast name starts with this prefix. getActionPrefix exposes it so
     * receivers can build matching filter actions.
     */
    private static final String ACTION_PREFIX = "com.dormeren.ansheedmp3.Podcast32487.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extras use a different prefix from actions, so senders must use these exact keys. Only
     * createLoadIntent builds a request here.
     */
    private static final String EXTRA_PREFIX = "com.dormeren.ansheedmp3.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Default maximum age of 24 h (24 * 60 * 60 * 1000). It applies only when a load intent
     * carries no max-age extra.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. Cancellation is passed between them through these
     * fields.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * This is static, so it outlives each service instance and is shared with setCurrentPlaylist
     * callers.
     */
    private static volatile Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Podcast32487_PlaylistManager() {
        super("Podcast32487_PlaylistManager");
    }

    /**
     * Max age 0 disables the age check, so the file is loaded however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast32487_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist using the specified name (read from a file).
     *
     * @param filename   The name of the file to load the playlist from.
     * @param maxAgeMillis Load the file only if it is younger than this many milliseconds.
     *                   If the file is older than this value then null will be returned.
     *                   Zero means the file will be loaded regardless of how old it is.
     * @return The playlist that was loaded or null if it could not be loaded or the file is more than maxAgeMillis old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from when reading started, so time spent reading does not count
                // toward the limit.
                long loadStartTime = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Use the playlist only if the file is recent enough (or no maximum age was given)
                    long loadTimeInterval = loadStartTime - loader.timestamp;
                    // A negative interval (modification time after the load started) counts as
                    // stale, as does any age above the limit. Example: a limit of 86400000 with a
                    // file modified 90000000 ms earlier gives STALE. A cancelled read skips this
                    // and leaves the status at LOADING; a failed read reports ERROR_LOADING.
                    if (maxAgeMillis <= 0 || (!(loadTimeInterval < 0) && !(loadTimeInterval > maxAgeMillis))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last written by any instance, or UNKNOWN if none was ever stored. valueOf
     * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the specified playlist to the specified file.
     *
     * @param playlist The playlist to save.
     * @param filename The name of the file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save playlist only if it exists and it has a file name
        if (playlist != null && filename != null && !"".equals(filename)) {
            // When called after expanding, this moves the status from EXPANDED to SAVING.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist); // Create a loader that writes the playlist
            if (loader == null) {
                return;
            }

            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or a failed write. All of these
        // report ERROR_SAVING, and the filename extra is omitted when it is null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field drives this instance's broadcasts. The persisted copy is what the static readers
     * see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Tell anyone who is interested that the playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the specified playlist status so that we can get a PlaylistStatus even
     * if we do not currently have an instance of this class.
     *
     * @param key The key to be associated with this status.
     * @param playlistStatus The status to be saved.
     */
    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, unlike apply, so a readStatus after setStatus sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Tell the invoker that the requested operation has failed
     * and exactly why it failed.
     *
     * @param filename The file that was being loaded or saved.
     * @param playlistId The id of the playlist that was being expanded.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so receivers can tell which operation failed and why.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled, so a write in progress is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;   // attempt to cancel processing
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();   // attempt to cancel processing
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a bad request goes from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a one-day limit applies. An explicit 0 or negative value
                // disables the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename,maxAgeMillis);

                // Report a cancellation if we got cancelled while loading (either load or playlist expansion)
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Cancellation takes precedence: even a loaded playlist is not made current or
                    // reported as loaded.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers calling getCurrentPlaylist
                            // already see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Covers stale, missing, unreadable and failed reads. The status extra
                        // tells them apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist, then set the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last load, expansion or
                // setCurrentPlaylist. With none, it fails with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                Playlist updatedPlaylist = null;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                // Missing resource ids default to 0. getStringArray throws
                // Resources.NotFoundException for an id that does not exist, and it is not caught
                // here.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expand the playlist only if we have not been cancelled
                if (cancelled) {
                    // A cancel received before this intent started reports cancellation without
                    // expanding. The flag stays set for the rest of this instance's life.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;

                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            expander.detailActivityClassName = playlist.ownerClassName;
                            expander.trigger = playlist.trigger;
                            String[] fileList = resources.getStringArray(filesResId);
                            String[] titleList = resources.getStringArray(titlesResId);
                            String[] descriptionList = resources.getStringArray(descriptionsResId);
                            String[] trackTypeList = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expander.imageUrl = playlist.imageUrl;
                            updatedPlaylist = expander.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
                        }
                    }
                }

                // Report a cancellation that happened while expanding
                if (expander != null && expander.isCancelled())  {
                    // A cancel that arrives while expand() runs is detected only afterwards, and
                    // the expanded result is discarded.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (updatedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(updatedPlaylist);

                    if (updatedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting and before the optional save, so both use
                        // the expanded playlist.
                        currentPlaylist = updatedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Save the expanded playlist if required
                    if (saveAfterExpanding) {
                        // This runs on the same worker thread, so PLAYLIST_SAVED or ERROR always
                        // follows PLAYLIST_EXPANDED.
                        savePlaylist(updatedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId); // failed to expand the playlist
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Save the specified playlist to the specified file
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current when the intent is handled, not when it was
                // sent.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued. This lets a
                // cancel reach an operation already running instead of waiting its turn.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service, and intents still queued are
                // not handled.
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
