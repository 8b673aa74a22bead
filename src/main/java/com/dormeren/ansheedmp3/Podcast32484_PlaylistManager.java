/*
 * Runs playlist requests one at a time on the IntentService worker thread: loading a playlist
 * file, expanding the loaded playlist with tracks from string-array resources, and saving it back
 * to a file. The static currentPlaylist carries data between requests: a load sets it, an expand
 * reads it as a skeleton and replaces it with the filled result, and a save writes whatever it
 * holds. Each step records a PlaylistStatus both in memory and in SharedPreferences, so other
 * components can query progress through the static helpers. Outcomes go out as local broadcasts. A
 * cancel request is caught in onStartCommand on the main thread, where it sets flags that the
 * worker checks.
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

public class Podcast32484_PlaylistManager extends IntentService {
    /**
     * Extra keys shared by the request intents and the outgoing broadcasts; receivers must use the
     * same strings to read the filename, playlist id, status and resource ids.
     */
    private static final String BROADCAST_EXTRA_STATUS = "com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_EXTRA_FILENAME = "com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME";
    private static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_EXTRA_MAX_AGE_MILLISECS = "com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_EXTRA_FILES_RES_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String BROADCAST_EXTRA_TITLES_RES_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String BROADCAST_EXTRA_DESCRIPTIONS_RES_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String BROADCAST_EXTRA_TRACK_TYPES_RES_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String BROADCAST_EXTRA_SAVE_AFTER_EXPANDING = "com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every request action and broadcast action is this prefix plus a suffix, such as
     * "action.LOAD" or "broadcast.ERROR", so receivers build their filters from getActionPrefix().
     */
    private static final String ACTION_PREFIX = "com.dormeren.ansheedmp3.Podcast32484.PlaylistManager.";

    private static final String BROADCAST_PLAYLIST_LOADED_ACTION = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED_ACTION = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR_ACTION = "broadcast.ERROR";

    /**
     * Default maximum playlist age of 24 hours (24 * 60 * 60 * 1000). It applies only when a LOAD
     * intent carries no age extra; createLoadIntent always sends 0, which disables the check.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    private static final String PREF_NAME = "com.dormeren.ansheedmp3.Podcast32484.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the status for this service instance; broadcastError and the NOT_LOADED
     * broadcast read it, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Last loaded or expanded playlist
    private static volatile Playlist currentPlaylist = null;
    /**
     * Loader and expander for the request in progress. They are volatile because onStartCommand
     * and onDestroy, running on the main thread, cancel them while the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL request on the main thread; the worker thread reads it to drop a load
     * result or to skip an expansion.
     */
    private volatile boolean cancelled;

    // no-arg, empty constructor is required
    public Podcast32484_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Podcast32484_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Podcast32484_PlaylistManager.class);
        result.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        result.putExtra(BROADCAST_EXTRA_MAX_AGE_MILLISECS, 0L); // zero = no age limit
        return result;
    }

    /**
     * Sets the status in memory and persists it, so the static getStatus helpers running in other
     * components see the same value.
     */
    private void setStatus(PlaylistStatus wanted) {
        status = wanted;
        saveStatusPreference(PREF_STATUS, wanted);
    }

    private void saveStatusPreference(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(prefKey, status.name());
                // commit() writes synchronously on the worker thread, so the stored status is up
                // to date before any broadcast that follows.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the persisted status without needing a service instance. A missing key gives UNKNOWN;
     * stored values come from name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status_ = getStatus(contextWrapper);
        if (null != status_) {
            if (PlaylistStatus.EXPANDING == status_) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True during LOADING or EXPANDING; callers can use this to avoid starting a second request
     * that depends on currentPlaylist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status_ = getStatus(contextWrapper);
        if (null != status_) {
            if (PlaylistStatus.LOADING == status_ || PlaylistStatus.EXPANDING == status_) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True during SAVING or EXPANDING. An expansion can end in a save, so both count as pending
     * writes.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status_ = getStatus(contextWrapper);
        if (null != status_) {
            if (PlaylistStatus.SAVING == status_ || PlaylistStatus.EXPANDING == status_) {
                result = true;
            }
        }
        return result;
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
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel
        if (PlaylistStatus.SAVING != status && null != playlistStore) {
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != playlistExpander) {
            if ((playlistExpander.isPending() || playlistExpander.isRunning())) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            // LOAD: reads the file into a playlist. On success it becomes currentPlaylist and its
            // id is broadcast; otherwise NOT_LOADED carries the status left by loadPlaylist, for
            // example STALE or NOT_FOUND.
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                // A missing extra falls back to 24 hours; an explicit 0 accepts a playlist of any
                // age.
                final long maxAge = intent.getLongExtra(BROADCAST_EXTRA_MAX_AGE_MILLISECS,
                        PLAYLIST_MAX_AGE_MILLISECS_DEFAULT);
                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A result counts only if none of the three cancel signals fired while
                    // loading; otherwise the outcome is reported as CANCELLED_LOADING through the
                    // error broadcast.
                    if (!cancelled && (null == playlistStore || !playlistStore.isCancelled()) && (null == playlistExpander || !playlistExpander.isCancelled())) {
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Told to cancel by setting cancelled. Broadcast this fact
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // No filename given, give up with an error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // broadcastError leaves out a null filename, so receivers see only the status.
                    broadcastError(filename, null);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                // EXPAND: uses the loaded currentPlaylist as a skeleton. With no loaded playlist
                // it fails at once with ERROR_EXPANDING and no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist emptyPlaylist = currentPlaylist;
                if (null != emptyPlaylist) {
                    final String playlistId = emptyPlaylist.id;
                    // Resource ids of four parallel string arrays (file names, titles,
                    // descriptions, track types), passed in as extras and read from Resources
                    // below.
                    final int fileNamesResId = intent.getIntExtra(BROADCAST_EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(BROADCAST_EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(BROADCAST_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(BROADCAST_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                    // An empty filename turns off saving after the expansion; otherwise the extra
                    // decides, with false as the default.
                    final boolean mustSaveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(BROADCAST_EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, emptyPlaylist.id);
                        return;
                    } else {
                        if (null != emptyPlaylist) {
                            Resources res = getResources();
                            if (null != res) {
                                // A new expander copies the skeleton's id, title, owner class,
                                // trigger, link, author, category and image, so the built playlist
                                // keeps the skeleton's identity and gains the tracks.
                                playlistExpander = new Playlist.PlaylistExpander(
                                        emptyPlaylist.id, emptyPlaylist.title);
                                if (null != playlistExpander) {
                                    playlistExpander.detailActivityClassName = emptyPlaylist.ownerClassName;
                                    playlistExpander.trigger = emptyPlaylist.trigger;
                                    String[] names = res.getStringArray(fileNamesResId);
                                    String[] titles = res.getStringArray(titleResId);
                                    String[] descs = res.getStringArray(descResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    playlistExpander.link = emptyPlaylist.link;
                                    playlistExpander.author = emptyPlaylist.author;
                                    playlistExpander.category = emptyPlaylist.category;
                                    playlistExpander.imageUrl = emptyPlaylist.imageUrl;
                                    result = playlistExpander.addTracks(names, titles, descs, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked after building and wins over a result, so a
                    // cancelled expansion never replaces currentPlaylist.
                    if (null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != result) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(result);
                        if (null != result) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist now holds the filled playlist, so a later SAVE
                            // request writes the tracks as well.
                            currentPlaylist = result;
                            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (mustSaveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if nothing is loaded or the filename
                // is empty, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(BROADCAST_EXTRA_FILENAME));
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Opens the file and checks its stored timestamp before reading the whole playlist. It returns
     * null when the playlist is stale, cancelled, failed, missing or unreadable, and the status
     * records which of these happened.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistStore = new Playlist.PlaylistLoader();

        Playlist result = null;
        if (null != playlistStore) {
            try {
                // The current time is taken before opening, so the time spent opening the file
                // does not add to the age.
                final long now = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long age = now - playlistStore.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the load here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes the playlist through a new loader that wraps it. Any failure, including a null
     * playlist or an empty filename, ends in ERROR_SAVING and an error broadcast; success ends in
     * SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore while the status is SAVING means onDestroy will leave this
            // write alone.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (null != playlistStore) {
                try {
                    playlistStore.write(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the current status with whichever identifiers are known, so callers must set the error
     * or cancel status first; null values are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (null != playlistStore) {
                    // The loader is stopped by setting its state directly and the expander through
                    // cancel(); the worker sees this through their isCancelled() checks.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
