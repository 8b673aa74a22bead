/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts. A load reads a playlist file, checks its age against a
 * limit and publishes the result in the static shared playlist. An expand builds a fuller playlist
 * from that shared playlist plus four string-array resources, then replaces it and can save it to
 * a file. Each step writes a status to shared preferences, so other components can read progress
 * through the static status helpers, while cancel requests reach the in-flight loader or expander
 * directly.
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

public class Podcast32479_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so every instance of this service and any caller of getSharedPlaylist see the same
     * playlist; a load or an expand replaces it, and a save reads it.
     */
    private static volatile Playlist sharedPlaylist = null;
    /**
     * Holds the loader in use so that onStartCommand and onDestroy, which run on the main thread,
     * can mark it cancelled while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last status passed to setStatus, so broadcasts can report it without reading
     * preferences back.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel request, it is never cleared in this class, so any later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    private static final String ACTION_LOAD = "com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME = "com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String ACTION_PLAYLIST_LOADED = "com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = "com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.broadcast.ERROR";

    static final String PREFS = "com.dormeren.ansheedmp3.Podcast32479.PlaylistManager";
    static final String STATUS = "STATUS";

    public Podcast32479_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Podcast32479_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String playlistFileName)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast32479_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so the file loads
        // whatever its timestamp; without this extra, onHandleIntent would use a one-day default.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the playlist is stale, missing or unreadable, or when the header read is
     * cancelled or fails. A failed read sets ERROR_LOADING; a cancelled one leaves the status as it
     * was.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The current time is taken before open, so the time spent opening the file does
                // not count toward the playlist's age.
                long nowMillisecs = System.currentTimeMillis();
                loader.open(this, playlistFileName);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long ageMillisecs = nowMillisecs - loader.timestamp;
                    // Stale when a positive limit is set and the timestamp is either in the future
                    // or too old. For example, with a limit of 86,400,000 ms and a timestamp
                    // 90,000,000 ms ago, the age exceeds the limit, the status becomes STALE and
                    // null is returned.
                    if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist before onHandleIntent
                        // publishes it as the shared playlist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFileName)
    {
        boolean saved = false;
        // A null playlist, a null name or an empty name skips the write and falls through to the
        // error branch below.
        if ((playlist != null) && (playlistFileName != null) && (!"".equals(playlistFileName)))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.write(this, playlistFileName);
                saved = true;
                // The SAVED status is written before the broadcast, so receivers that call
                // readStatus already see it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFileName);
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        // Reached on invalid input or on an IOException from write; both give ERROR_SAVING and an
        // error broadcast that carries that status.
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    private void setStatus(PlaylistStatus playlistStatus)
    {
        this.status = playlistStatus;
        // Each change is also persisted so the static helpers can read it from any context without
        // a reference to this service.
        writePreference(STATUS, playlistStatus);
    }

    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(STATUS))
            {
                // Enum.valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name.
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void writePreference(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the worker goes on
                // to its next step.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String playlistFileName, String playlistId)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the current status name, such as ERROR_SAVING or CANCELLED_LOADING, to
        // tell which operation failed.
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null)
        {
            resultIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null)
        {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    public static String getActionPrefix()
    {
        // Gives the preferences name followed by a dot.
        return PREFS + '.';
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    /**
     * These three checks read the persisted status, not the instance field, so they work from any
     * activity or service context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        boolean isExpanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status != null)
        {
            isExpanding = (status == PlaylistStatus.EXPANDING);
        }
        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status != null)
        {
            isLoadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        }
        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status != null)
        {
            isSavingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        }
        return isSavingOrExpanding;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader is left unmarked; otherwise a pending or running
        // loader is marked cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier load or expand, rather than waiting its turn in
        // the queue.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true; // Checked before a load or expand result is reported.
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Written first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent; createLoadIntent
                // always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                Playlist loadedPlaylist = null;
                if ((playlistFileName != null) && (!"".equals(playlistFileName)))
                {
                    loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMillisecs);

                    // A cancel from onStartCommand, a cancelled loader or a cancelled expander all
                    // overwrite whatever status loadPlaylist set with CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                        return;
                    }

                    if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // that call getSharedPlaylist get the new one.
                            sharedPlaylist = loadedPlaylist;
                            resultIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                    else
                    {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why there was no playlist, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on whatever the last load or expand put in the shared playlist;
                // if it is null, the outer else reports ERROR_EXPANDING with neither a file name
                // nor an id.
                Playlist collapsedPlaylist = sharedPlaylist;
                if (collapsedPlaylist != null)
                {
                    String collapsedPlaylistId = collapsedPlaylist.id;
                    Playlist expandedPlaylist = null;

                    // A missing extra gives 0, which is not a valid resource id, and
                    // getStringArray then throws Resources.NotFoundException, so callers must
                    // supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null file name passes this check, so saving can still be requested;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(playlistFileName))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedPlaylist.id);
                        return;
                    }
                    else
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The expander copies the collapsed playlist's id, title, owner class,
                            // trigger and metadata, so only the track lists come from resources.
                            expander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.title);
                            if (expander != null)
                            {
                                expander.detailActivityClassName = collapsedPlaylist.ownerClassName;
                                expander.trigger = collapsedPlaylist.trigger;
                                String[] audioFiles = res.getStringArray(filesResId);
                                String[] trackTitles = res.getStringArray(titlesResId);
                                String[] trackDescriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = collapsedPlaylist.description;
                                expander.author = collapsedPlaylist.author;
                                expander.category = collapsedPlaylist.category;
                                expander.language = collapsedPlaylist.language;
                                expandedPlaylist = expander.addTracks(audioFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander's cancelled flag is checked first, so a cancel that arrives
                    // during building wins over a built playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; sharedPlaylist is swapped only after
                        // this call.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        // Saving runs only after the expanded broadcast; savePlaylist then moves
                        // the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, collapsedPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist writes SAVING again itself, so this early write only matters to
                // readers that poll before that call.
                setStatus(PlaylistStatus.SAVING);
                // Saves the current shared playlist, that is, the result of the last successful
                // load or expand.
                savePlaylist(getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private void broadcastPlaylistSaved(String playlistFileName)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        // Only the file name is sent; receivers that need the playlist can read it through
        // getSharedPlaylist.
        broadcastManager.sendBroadcast(resultIntent);
    }
}
