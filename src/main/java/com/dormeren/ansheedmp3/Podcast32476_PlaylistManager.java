/*
 * A background service that loads, expands and saves a playlist, one queued intent at a time, for
 * the LOAD, EXPAND and SAVE actions. A loaded or expanded playlist is kept in a static field so
 * that later intents and other components can read it: EXPAND works on whatever LOAD left there,
 * and SAVE writes it out. Each step of the work records a PlaylistStatus, both in a field and in
 * shared preferences, and the outcome is announced through local broadcasts. A CANCEL intent is
 * caught in onStartCommand, before it reaches the queue, and marks the running loader and expander
 * so the worker thread can stop.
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

public class Podcast32476_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives one service instance. It is written by LOAD and EXPAND and read by
     * SAVE and by getLoadedPlaylist.
     */
    private static volatile Playlist loadedPlaylist;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Serves both reading and writing; savePlaylist replaces it with a writer, and onDestroy uses
     * status SAVING to avoid cancelling that write.
     */
    private volatile Playlist.PlaylistLoader playlistTask;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirror of the value kept in preferences; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Created in onCreate, so every broadcast helper needs onCreate to have run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast32476_PlaylistManager() {
        super("Podcast32476_PlaylistManager");
    }

    // Builds an intent for this service's load action that accepts a playlist of any age
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.action.LOAD", null,
                context, Podcast32476_PlaylistManager.class);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", filename);
        // Zero switches off the age test in loadPlaylist, unlike a missing extra, which
        // onHandleIntent reads as 24 hours.
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Loads the playlist file; with a positive maximum age an older playlist counts as stale
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistTask = new Playlist.PlaylistLoader();
        if (playlistTask != null) {
            try {
                // The time is taken before opening, so the age covers only how old the stored file
                // was at the start of the load.
                final long start = System.currentTimeMillis();
                playlistTask.open(this, filename);
                // A cancelled or failed load returns null. A failed one is marked ERROR_LOADING; a
                // cancelled one leaves the status to the caller.
                if (!playlistTask.isCancelled() && !playlistTask.hasFailed()) {
                    // Example: start 1,000,000 and timestamp 900,000 give age 100,000, which is
                    // fresh under the 86,400,000 default. A timestamp later than start gives a
                    // negative age, which counts as stale when a maximum is set.
                    final long age = (start - playlistTask.timestamp);
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service hears about a fresh playlist before the broadcast in
                        // onHandleIntent goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                // A missing file returns null with NOT_FOUND, and the caller sends
                // PLAYLIST_NOT_LOADED with that status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Reads the last status stored in the shared preferences
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that putStatusPreference writes, so any component can see
        // the service's state without binding to it.
        final SharedPreferences prefs = wrapper.getSharedPreferences("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored value is an enum name written by putStatusPreference, so valueOf turns it
            // back into the same constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Prefix shared by this service's actions and broadcasts
    public static String getActionPrefix() {
        return "com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.";
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Save the given playlist to the given filename.
     *
     * @param playlist The playlist to save.
     * @param filename The name of the file to save to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A bad argument still gets an ERROR_SAVING status and an error broadcast, so a listener
        // waiting on the save always hears back.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, so a later CANCEL or onDestroy acts on the writer
        // instead.
        playlistTask = new Playlist.PlaylistLoader(playlist);
        if (playlistTask != null) {
            try {
                playlistTask.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Each status change goes to preferences at once, so the static readStatus checks show the
     * current step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatusPreference("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatusPreference(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the status is stored before any
        // broadcast that follows.
        editor.commit();
    }

    /**
     * The STATUS extra is read from the field, so setStatus has to come before this call, as it
     * does at every call site.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        // Reads the persisted status, not a live field, so it works from any context without a
        // service instance.
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Call off the loading task - not in the middle of saving
        if (status != PlaylistStatus.SAVING && playlistTask != null) {
            if (playlistTask.isPending() || playlistTask.isRunning()) {
                // Setting the state directly, rather than calling a method, is how the loader is
                // stopped here and in onStartCommand.
                playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Call off the expanding task.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // The expander is always cancelled, whatever the status, since expanding never writes
            // a file.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Three checks let a cancel be seen whether it reached the service flag, the
                // loader or an earlier expander. Any of them turns the result into
                // CANCELLED_LOADING.
                if (!cancelled && (playlistTask == null || !playlistTask.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast, so receivers that call
                        // getLoadedPlaylist see the new one.
                        setLoadedPlaylist(playlist);
                        broadcast.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND does not load anything; it needs an earlier LOAD to have filled the
                // static playlist.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getLoadedPlaylist();
                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Resources res = null;
                // Each extra names a string-array resource, and the four arrays are handed
                // together to addTracks.
                final int filesResId = intent.getIntExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME");
                // Saving needs both the flag and a filename other than the empty string. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)
                        && intent.getBooleanExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // The id is kept apart so the error broadcasts below can name the playlist being
                // expanded.
                final String playlistId = playlist.id;

                // A cancel that came before expanding sends its one error broadcast here and stops
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            // The expander takes the source playlist's metadata, so the expanded
                            // playlist keeps it along with the added tracks.
                            playlistExpander.detailActivityClassName = playlist.ownerClassName;
                            playlistExpander.trigger = playlist.trigger;
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.author = playlist.author;
                            playlistExpander.category = playlist.category;
                            playlistExpander.description = playlist.description;
                            playlistExpander.link = playlist.link;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during addTracks or build is reported as CANCELLED_EXPANDING even if a
                // playlist came back.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // As with loading, the audio service is told before the broadcast and the
                    // static playlist are updated.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setLoadedPlaylist(expandedPlaylist);
                    broadcast.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    // Saving runs after EXPANDED has been broadcast, so listeners get
                    // PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist was last loaded or expanded; savePlaylist handles
                // a null one with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread while onHandleIntent may still be busy, which is how a
        // cancel reaches work already underway.
        if (intent != null && "com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistTask != null) {
                playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // The super call below still queues the CANCEL intent, and onHandleIntent passes over
            // it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
