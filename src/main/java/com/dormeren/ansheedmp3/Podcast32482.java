/*
 * Shows a podcast track list and drives playback, downloading, sharing, track-info dialogs and
 * setting a track as a ringtone, notification or alarm sound. The list's playlist is either built
 * at once from resource arrays, or loaded and expanded by Podcast32482_PlaylistManager, which
 * reports back through local broadcasts that PlaylistManagerReceiver handles. onStart binds
 * AudioService and AudioCacheService and registers four local-broadcast receivers, and onStop
 * saves state, unbinds and unregisters them. The two ServiceConnection callbacks reconcile the
 * activity's playlist with the service's copy and start CacheSyncTask. CacheSyncTask matches each
 * item's cache status to the files on storage and to the player's state. Permission requests keep
 * the chosen action in pendingPermissionType and pendingTrackIndex until a dialog, the settings
 * screen or the permission callback finishes it.
 */
package com.dormeren.ansheedmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * PlaylistAdapter calls back into this activity through the four listener interfaces: list taps
 * reach onEpisodeClick and long presses reach onCreateItemContextMenu. The playlist, cacheService
 * and audioService fields are shared between the UI thread, the service callbacks and
 * CacheSyncTask's background thread.
 */
public class Podcast32482 extends AndromoActivity 
    implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.AdapterCacheListener,
        PlaylistAdapter.AdapterPlaylistListener
{
    /**
     * Name of the SharedPreferences file that holds the repeat mode. Scroll position and player
     * state go to getPreferences instead, which is a separate file.
     */
    private static final String PREF_NAME = "com.dormeren.ansheedmp3.SoundBoardActivity";
    /* package */ static final String PLAYLIST_FILENAME = "Podcast32482_playlist.json";
    /**
     * Loaded after AUDIO_CACHE_FILENAME with loadAndMerge, so entries from this per-activity file
     * are merged into the shared audio cache state.
     */
    private static final String CACHE_FILENAME = "Podcast32482_cache.dat";
    /**
     * Shared cache file name. It is loaded first on each connect or restart, and LOADED broadcasts
     * for either file name trigger a cache sync.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It is passed as the playlist manager's maximum
     * age on a normal start and on restart after a save. onCreate passes 0 instead when a
     * track-info dialog was showing or pending.
     */
    private static final long PLAYLIST_TIMEOUT = 24 * 60 * 60 * 1000;
    
    /**
     * Request code for the system write-settings screen. It must differ from the
     * runtime-permission codes 1 to 3, because onActivityResult tells the flows apart by this
     * value.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;

    // Constants
    private static final String STATE_LIST_INDEX = "listIndex";
    /**
     * This key and STATE_CURRENT_TRACK are written to getPreferences by saveScrollPosition, not to
     * the instance-state Bundle.
     */
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    /**
     * Key under which pendingItem is saved. If a parcel is present on restore, onCreate treats the
     * track-info lookup as in progress.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    /**
     * Bundle key for refreshAnimating, so a refresh animation that was asked for before the menu
     * existed still starts after recreation.
     */
    private static final String STATE_START_PROGRESS_WHEN_SHARE_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Key in the PREF_NAME file. setRepeatMode stores the enum's name() under it.
     */
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
    private static final String STATE_STATUS_TEXT = "StatusText";
    
    /**
     * Ids for the managed-dialog API. showDialog creates a dialog once through onCreateDialog,
     * then onPrepareDialog fills it on each show, until removeDialog drops it.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Context-menu group ids. Every item added to the menu uses the list position as its item id,
     * so onContextItemSelected reads the position from getItemId and the action from getGroupId.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Handled outside the main switch in onContextItemSelected: it starts the track-info lookup
     * dialog.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    // -----------------------------------------------------------------------------------------
    // Data members
    //
    private static boolean downloadMenuEnabled;
    /**
     * Static, so all instances of this activity share one helper for isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentReachability =
            new AndromoActivity.ActivityHelper();

    /**
     * Last text passed to showStatusText. It is saved in the Bundle so an error message survives
     * recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True once cacheConnection has connected. With audioCacheStarting it decides whether onStop
     * must unbind and whether onStart must bind again.
     */
    private boolean audioCacheBound;
    /**
     * Set before bindService so a second onStart before the connection arrives does not bind
     * twice.
     */
    private boolean audioCacheStarting;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs: startCacheSync cancels the previous task, and onStop cancels and
     * clears it.
     */
    private CacheSyncTask cacheSyncTask;
    android.view.View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info the DIALOG_GETTING_TRACK_INFO dialog is fetching. onPrepareDialog reads it,
     * it is saved in the Bundle, and showTrackInfo and cancelling clear it.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewHtml. Declared volatile so a write from any thread is seen by the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager service must load or
     * expand. It governs loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are available.
     * refreshAdapter or onServiceConnected clears it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item captured in onCreateOptionsMenu. It is null when the menu has no refresh
     * action, so animation calls must check it.
     */
    private MenuItem refreshItem;
    /**
     * Records that an animation was asked for while refreshItem was null. onCreateOptionsMenu
     * starts it once the item exists.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh action in the options menu. It is set only for expandable playlists.
     */
    private boolean refreshActionNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSource cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * -1 means the theme color has not been read yet. onCreate fetches it once, and it is later
     * passed to AppUtils.getAppName.
     */
    int themeColor = -1;
    /**
     * -1 with pendingTrackIndex -1 means no save is waiting for a permission. Every path that ends
     * a permission flow resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int pendingSeekPosition = -536870913;
    private int pendingSeekOffset = -536870913;
    /**
     * audioServiceBound is set by the connection callback and audioServiceStarting before
     * bindService. onStop unbinds if either is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;

    // Menu items
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionVisible = false;

    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread. showTrackInfo relies on this for dialog calls.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1. It takes
     * precedence over pendingAutoPlay and is cleared after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it decides whether the activity adopts the service's
     * playlist or hands the service its own.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service runs in our own process, so the binder holds a reference to it
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // Set before the playlist checks, so playTrack below sees the service as bound and
            // does not bind a second time.
            audioServiceBound = true;

            // Without a playlist there is nothing to reconcile, and only the options menu is
            // refreshed.
            if (playlist != null && audioService != null) {
                // Retrieve service's current playlist, if possible
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds the same playlist, the activity switches to
                    // the service's instance. Current index and playback state are then shared,
                    // and the adapter is pointed at that instance.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Set to 2 at every point where this activity gives the service a
                        // playlist.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // Tell adapter about new playlist instance
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // Initialize the service's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Runs after the playlist choice, so the sync reads the instance now shared with
                // the service. cacheConnection also calls it; whichever connects second cancels
                // the first task and starts a fresh one.
                startCacheSync();

                // Play playlist based on deep linking
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the menu so goto_current_track visibility is recomputed now that
            // audioService is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes. audioService keeps its last reference until onDestroy nulls
            // it.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service instance in this process, as with the
            // audio service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;

            // Load cached status (cache/resume status of streamed audio files)
            cacheService.load(AUDIO_CACHE_FILENAME);
            // Loaded after the shared file so this activity's entries merge over it.
            cacheService.loadAndMerge(CACHE_FILENAME);

            // Reactivates the service only when it is already playing this playlist, so another
            // playlist in the service is left alone.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Tell adapter about cache service
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter reads per-item cache state from cacheService to draw download and resume
            // status.
            if (adapter != null)
                adapter.setCacheSource(cacheService);

            // The cache state is now loaded, so item statuses can be reconciled.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The adapter's cache source is cleared too, so rows stop reading from a disconnected
            // service.
            audioCacheBound = false;
            cacheListener = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource(null);
        }
    };

    // Blinks the current time text
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                if (titleBlinkOn)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;
                currentTimeView.setVisibility(visibility);

                // Change state for next iteration
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Wraps createPlayIntent in a service PendingIntent. With flags 0 an existing PendingIntent
     * whose request code and intent match is reused with its old extras, so callers pass a fresh
     * RequestCodes.next() value to keep each track's extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
            int index, String text, int requestCode)
    {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, index, text), 0);
    }
    
    /**
     * Builds the AudioService PLAY intent for a track: index, player type, optional playlist id
     * and title, and the manager's action prefix. It also carries a PendingIntent that loads
     * PLAYLIST_FILENAME, so the service can rebuild the playlist when it starts without this
     * activity.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index,
            String text)
    {
        Intent playIntent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null,
                context, AudioService.class);
        
        // Deep link to specific track index
        playIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", index);
        
        // Deep link to type of player
        playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
        
        // Deep link to type of playlist
        if (playlist != null)
            playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_ID", playlist.id);
        
        playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast32482_PlaylistManager.getActionPrefix());

        // A null or empty title is left out, not sent as an empty extra.
        if (text != null && !text.isEmpty())
            playIntent.putExtra("com.dormeren.ansheedmp3.extra.TITLE", text);
        
        // The load PendingIntent uses its own RequestCodes.next() value, so it does not collide
        // with the outer play PendingIntent.
        Intent loadIntent = Podcast32482_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Builds share text as "title (artist, album, date) uri" and formats it into
     * R.string.listening_to. Example: title "Ep 5", artist "Ann", album "Talk", no date gives "Ep
     * 5 (Ann, Talk) " plus the uri. With no title only the uri is used, and a null item formats an
     * empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                // The parenthesised part is added only when at least one of artist, album or date
                // is non-empty. The first present part has no leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    Date date;
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear) {
                            // The date string is parsed and shown abbreviated in the device
                            // locale, for example "Mar 3, 2020".
                            date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        // Neither artist nor album, so show the year only
                        date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                // The title is non-empty in this branch, so a space always separates it from the
                // uri.
                nowPlaying = title;
                if (nowPlaying.length() > 0)
                    nowPlaying += " ";
                nowPlaying += item.uri;
            }
            else {
                // Without a title only the uri is shown. If both are empty, nowPlaying stays "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        
        return getString(R.string.listening_to, nowPlaying);
    }
    
    /**
     * type 1, 2 or 3 selects ringtone, notification or alarm, and is also the runtime-permission
     * request code, so onRequestPermissionsResult can map it back. If permission is already
     * granted the save runs at once. Otherwise the request goes straight to the system, or first
     * through a rationale dialog when Android asks for one.
     */
    private void requestStoragePermissionThenSave(int type, int trackIndex) {
        // Store pending action
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // Check if permission already granted
        if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Android returns true here after an earlier denial without "don't ask again", so a
            // rationale is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why: show info dialog first
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType still equals type here, so the
                                        // request code matches the action.
                                        ActivityCompat.requestPermissions(Podcast32482.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionType);
                                        break;

                                    // Declining, any other button or cancelling the dialog ends
                                    // the flow with nothing pending.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User denied - clear pending
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // First time: request directly
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Permission granted: proceed with save
            switch (type) {
                // Maps the action code to the RingtoneManager type that setTrackAsSound and
                // getSoundTypeName expect.
                case 1: setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3:
                    int soundType = RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(trackIndex, soundType);
                    break;
                default:
                    break;
            }
            // Clear pending
            pendingPermissionType = -1;
            // Cleared after the synchronous save so a later onActivityResult does not repeat it.
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Asks the manager service to load the saved playlist file if it is newer than timeoutMillis.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second
     * one triggers expandPlaylist.
     */
    private void loadPlaylist(long timeoutMillis) {
        Intent loadIntent = new Intent(
                "com.dormeren.ansheedmp3.Podcast32482.PlaylistManager.action.LOAD", null, this,
                Podcast32482_PlaylistManager.class);

        loadIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                timeoutMillis);

        startService(loadIntent);
    }

    /**
     * Ends a track-info lookup. The task and pending item are cleared first so a later
     * onSaveInstanceState does not save a finished lookup. The dialog work is posted to the
     * main-thread handler because callers may run off the UI thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // re-creates it through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    // A new dialog starts at the top. Only recreation restores a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields onPrepareDialog shows. A real result appends its song title after two line
     * separators, for example "Live" plus "Song X" on separate lines. Five stream lines follow:
     * online or offline, current/unique, peak and max listeners, and bitrate. Artist, album and
     * year are always cleared, so those dialog blocks are hidden.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;
        // Compares by reference with DownloadResult.empty(), so only that exact object counts as
        // having no stream metadata.
        if (result != null && result != DownloadResult.empty()) {
            // Show track with shoutcast metadata
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (result.getSongTitle().length() > 0) ?
                item.title + lineSeparator + lineSeparator + result.getSongTitle() :
                item.title;
            // A non-zero status shows "online", zero shows "offline".
            shoutcast = getString(result.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                lineSeparator +
                getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners),
                    Integer.valueOf(result.uniqueListeners)) +
                lineSeparator +
                getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners)) +
                lineSeparator +
                getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners)) +
                lineSeparator +
                getString(R.string.metadata_bitrate,
                    Integer.valueOf(result.bitrate));
        }
        else {
            // Show track without shoutcast metadata
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the service and the playlist when present, and saves it in PREF_NAME
     * with a synchronous commit. A non-empty message is shown in one reused Toast, so quick taps
     * replace the text instead of queueing toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // The toast is created once with empty text and reused with setText.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }
    
    /**
     * Both buttons share onClickListener, which tells them apart by the which argument. Back or a
     * tap outside goes to onCancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }
    
    /**
     * Returns the OFF constant. The playlist receivers apply this value to each loaded or expanded
     * playlist.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // Whether the cached file for the given path is present on storage
    private boolean isCachedFilePresent(String path) {
        // Read once into a local so the null check and the use see the same reference.
        // CacheSyncTask calls this from a background thread while onStop may null the field.
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * False for a null uri or one equal to lastBadHtml. For a live stream, false skips the network
     * lookup and shows info without stream metadata.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }
    
    /**
     * Stores the pending action, then explains the need for system write-settings access. OK opens
     * the settings screen for this package, and the result returns to onActivityResult with
     * REQUEST_SETTINGS_PERMISSION, which goes on to the storage-permission step.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        // Store pending action
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // Show dialog explaining need for permission
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Go to settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                                // User denied - clear pending
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Adopts the audio service's state into the given playlist and hands it to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new playlist nothing changes, and the service keeps its
        // current playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                // When the service's playlist already equals the activity's, the index search is
                // skipped. Only the playback state is copied and the new playlist handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service on a different playlist is left alone: the new playlist is not
                    // given to it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is trusted only if it points at the item the service is
                    // playing. Otherwise the playing item is found in the new list by item, then
                    // by uri. Example: the service plays item X at index 4, and the new list has X
                    // at index 6, so 6 is used.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    // An index not found in the new list (-1) is not applied, and the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // Copies the live playback state so context menus built from
                // playlist.playbackState match the service.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist, so the service always ends up holding
            // newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
    
    /**
     * Stores the text for onSaveInstanceState and shows it in the track title view. The view is
     * looked up lazily because playTrack and onStop null it.
     */
    private void showStatusText(String text) {
        statusText = text;
    
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        
        if (titleView != null)
            titleView.setText(text);
    }
    
    /**
     * Marks index current, takes the item from the adapter, and asks AudioService to play it. The
     * saved resume position, if any, is sent as SEEK_TO. Without an adapter item or a service
     * reference nothing is sent. startService runs the command, and bindService is added only when
     * not yet bound.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            
            // Create play intent
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", index);

            // Resume from the saved position, if any
            if (cacheService != null) {
                // Any value of 0 or more is sent. A negative progress means no saved position, so
                // playback starts from the service's default.
                int seekTo = cacheService.getProgress(item.uri);
                if (seekTo >= 0)
                    intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekTo);
            }
            
            startService(intent);
            
            // Forces showStatusText to look the title view up again.
            titleView = null;
            
            // Binding here covers a play request made before onStart's binding completed;
            // audioServiceStarting stops onStart from binding again.
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track, and
     * telephony for ringtones. Each failure shows a toast and stops. On success SetRingtoneService
     * does the work, and its result comes back as a SetRingtoneService broadcast.
     */
    private void setTrackAsSound(int position, int type) {
        // Check if external storage is available
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                else
                    item = null;

                if (item != null) {
                    // Live streams cannot be used as sounds
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone needs a phone
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start service to set audio item as ringtone/notification/alarm
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist's folder and the RingtoneManager type travel as
                    // extras; the folder gives where the item's uri is found.
                    ringtoneIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the localized name for TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Any other
     * type throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
            nameRes = R.string.alarm_sound;
        return getString(nameRes);
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild: an expander with this playlist's id and modes becomes the manager's
     * current playlist, then an EXPAND intent passes the four track resource arrays and asks for a
     * save afterwards. The result arrives as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING;
     * both stop the animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.dormeren.ansheedmp3.Podcast32482.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast32482_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast32482/podcast_playlist_8";
        expander.trigger = Playlist.PlaylistTrigger.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32482_Episode";
        // Must come before startService, since the intent carries only resource ids and the
        // filename, not the playlist.
        Podcast32482_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast32482_track_files);
        expandIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast32482_track_titles);
        expandIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast32482_track_descriptions);
        expandIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast32482_track_types);
        expandIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist and cache source, which
     * keeps the RecyclerView's adapter. It then restores the saved scroll and runs pending
     * autoplay. Autoplay starts only when the service is stopped, or paused on another playlist; a
     * playing service is not interrupted.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        
        if (recyclerView.getAdapter() == null) {
            // The activity fills the three listener parameters, and cacheService may still be null
            // until the cache service connects.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                           this,
                                           this,
                                           playlist,
                                           cacheService,
                                           R.layout.podcast_list_row_podcast32482));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCacheSource(cacheService);
            }
        }
    
        restoreScrollPosition();
        
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Autoplay specific track?
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: play when stopped, or when paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                // Autoplay the first track?
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                    playTrack(0);
            }
            
            // Cleared only once both playlist and service exist. Until then the flag waits for
            // onServiceConnected to act on it.
            pendingAutoPlay = false;
        }
    }

    /**
     * Returns SEQUENTIAL, since the local is set to it before the null check.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first-visible index saved by saveScrollPosition. With no saved value it goes
     * to item 0.
     */
    private void restoreScrollPosition() {
        // Retrieve index/position from preferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Looks the view up lazily and ignores the call while the layout has no time_current view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, for example an empty
     * list. With a playlist it also saves the playback state name and current index. commit writes
     * synchronously, so onPause has finished writing before the activity stops.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;  // Empty list?

            // Save index/position to preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE,
                            playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK,
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Determine if the current playlist is the same playlist that the player is playing from
    private boolean isPlayingThisPlaylist() {
        // False when the service is unbound or holds another playlist. The receivers and the
        // prev/next buttons use it to act only on this list's playback.
        return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * System write-settings access exists from API 23 (M). Earlier versions always return true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Replaces any running sync, then starts a new one.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute();
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * With the refresh item present its action view is expanded now; otherwise the request is
     * stored in refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;  // start animation when toolbar button is provisioned
    }
    
    /**
     * Collapses the action view if present and always clears the pending flag, so a later menu
     * build does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshAnimating = false;
    }
    
    /**
     * Puts the activity's playlist in the manager's static current slot, then sends SAVE with only
     * the filename. The outcome comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.dormeren.ansheedmp3.Podcast32482.PlaylistManager.action.SAVE", null,
                this, Podcast32482_PlaylistManager.class);

        saveIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast32482_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Negative positions, such as -1 for a row with no adapter position, are ignored. The detail
     * activity gets the index while the playlist sits in the manager's static slot. AdLoader may
     * show an interstitial before StartActivityAction launches it.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0)
            return;
        
        Intent intent = new Intent(this, Podcast32482_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        
        Podcast32482_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new StartActivityAction(this, intent));
    }

    /**
     * Builds a long-press menu from the item and its cache state. A remote, non-local, uncached
     * item gets download, stream and transport actions. Any other item gets play, transport and
     * delete. Without cacheService only the header and share are added. Each added item's id is
     * the position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null) {
                boolean currentTrackOfThisPlaylist = true;
                // This branch covers items that can only be fetched over the network and are not
                // yet cached.
                if (item != null && item.isRemote() && !item.isLocal()
                        && !cacheService.isCached(item.uri)) {
                    if (downloadMenuEnabled) {
                        CacheItem.CacheState status;
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing. "Download and play" is also hidden while the item
                        // is streaming.
                        boolean canDownload = cacheService != null
                                && (status = cacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // Download and play
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0,
                                        R.string.audio_context_menu_download_and_play);

                            // Download only
                            menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only during an active download.
                    if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0,
                                R.string.audio_context_menu_cancel_download);

                    CacheItem.CacheState status;
                    // Streaming is offered only when the item is not already streaming,
                    // downloading, downloaded or playing.
                    boolean canStream = cacheService != null
                            && (status = cacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING;
                    if (canStream)
                        menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);

                    // True only if the service holds this playlist and position is its current
                    // index. Otherwise pause, stop and live rewind are not offered.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position))
                        currentTrackOfThisPlaylist = false;

                    // currentTrackOfThisPlaylist true implies audioService is non-null, so these
                    // calls do not need their own null check.
                    if (currentTrackOfThisPlaylist && audioService.isPlaying())
                        menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);

                    // Example: the current track is paused at 90 s, so stop and rewind are added.
                    // A stopped track with a saved resume position gets rewind only.
                    if (currentTrackOfThisPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        // Rewind option for a stopped track that has been resumed
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Same current-track test as the remote branch, for local or cached items.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position))
                        currentTrackOfThisPlaylist = false;

                    // Uses the playlist's copy of the playback state, which
                    // syncWithServicePlaylist and the shared instance keep in step with the
                    // service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!currentTrackOfThisPlaylist || state != AudioService.PlaybackState.Playing)
                        menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);

                    if (currentTrackOfThisPlaylist) {
                        // Pause is also offered while Preparing, so loading can be stopped before
                        // sound starts.
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing)
                            menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete option applies only to downloaded tracks
                    if (item != null && cacheService.isCached(item.uri))
                        menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }

            // Share context track
            if (shareMenuEnabled)
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title string is also what this activity reports for analytics.
        return getString(R.string.Podcast32482_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper, with this activity, whether a parent activity can be navigated
        // to.
        return parentReachability.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if access is now granted, the stored action
        // goes on to the storage-permission step. Otherwise it is dropped.
        if (requestCode == REQUEST_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Permission granted: retry the pending operation
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    requestStoragePermissionThenSave(pendingPermissionType, pendingTrackIndex);
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Play, pause and stop go to AudioService as start-service
     * commands, and need a bound service reference. Prev and next go to the service only when it
     * plays this playlist; otherwise they move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev) {
                // When the service plays another playlist, that playback is not disturbed; only
                // this list's highlight moves.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                    return;
                }
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step. A null playlist counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the list position set in onCreateItemContextMenu. -1 goes to the superclass.
     * Handled groups return true even when a guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != MENU_GROUP_TRACK_INFO) {
                switch (groupId) {
                    case MENU_GROUP_RINGTONE:  // Set as ringtone
                        if (ringtoneMenuEnabled) {
                            // On API 23 and later, setting a sound also needs system
                            // write-settings access, so that is requested first and the storage
                            // step follows in onActivityResult.
                            if (canWriteSettings())
                                requestStoragePermissionThenSave(1, index);
                            else
                                requestSettingsPermission(1, index);
                        }
                        break;

                    case MENU_GROUP_NOTIFICATION:  // Set as notification sound
                        if (notificationMenuEnabled) {
                            if (canWriteSettings())
                                requestStoragePermissionThenSave(2, index);
                            else
                                requestSettingsPermission(2, index);
                        }
                        break;

                    case MENU_GROUP_ALARM:  // Set as alarm sound
                        if (alarmMenuEnabled) {
                            if (canWriteSettings())
                                requestStoragePermissionThenSave(3, index);
                            else
                                requestSettingsPermission(3, index);
                        }
                        break;

                    case MENU_GROUP_SHARE:
                        if (shareMenuEnabled) {
                            Intent sendIntent = null;
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(index);
                                if (track != null) {
                                    // getNowPlayingText always wraps its text in listening_to, so
                                    // an empty result is unlikely. The app-name fallback covers it
                                    // anyway.
                                    String shareText = getNowPlayingText(track);

                                    // Use last resort if necessary
                                    if (shareText.length() == 0)
                                        shareText = getString(R.string.listening_to,
                                                AppUtils.getAppName(this, themeColor));
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                }
                                else
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            if (sendIntent != null)
                                startActivity(sendIntent);
                        }
                        break;

                    case MENU_GROUP_DOWNLOAD_AND_PLAY:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                                // A fresh request code keeps this track's PendingIntent from
                                // reusing another track's extras.
                                int requestCode = RequestCodes.next();
                                PendingIntent playIntent = createPlayPendingIntent(this, playlist,
                                    index, track.title, requestCode);
                                if (playIntent != null) {
                                    // With the cache service bound the download starts directly.
                                    // Otherwise a DOWNLOAD intent starts the service with AUTOPLAY
                                    // and the play PendingIntent, so playback can begin after the
                                    // download.
                                    if (cacheService != null)
                                        cacheService.downloadFile(track.uri, false, true, playIntent);
                                    else {
                                        Intent downloadIntent = new Intent(
                                            "com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI",
                                            track.uri);
                                        downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        break;

                    case MENU_GROUP_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                                // Same split as above but without autoplay: a direct call when
                                // bound, otherwise a start-service intent.
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent(
                                        "com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI",
                                        track.uri);
                                    downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                else
                                    cacheService.download(track.uri, false);
                            }
                        }
                        break;

                    case MENU_GROUP_CANCEL_DOWNLOAD:
                        if (playlist != null && cacheService != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null)
                                cacheService.cancelDownload(track.uri);
                        }
                        break;

                    // Streaming and playing both go through playTrack. AudioService picks a cached
                    // or remote source.
                    case MENU_GROUP_STREAM:
                    case MENU_GROUP_PLAY:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    case MENU_GROUP_PAUSE:
                        // Only the current track of the playlist the service holds can be paused
                        // or stopped from its row.
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                        }
                        break;

                    case MENU_GROUP_STOP:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                        }
                        break;

                    // For the current track, the player seeks to 0 and the saved progress resets.
                    // For any other track only the saved progress resets. Example: a stopped track
                    // saved at 300 s restarts at 0 next time.
                    case MENU_GROUP_REWIND:
                        if (audioService != null && playlist != null) {
                            boolean updated = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (cacheService != null)
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                updated = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                updated = true;
                            }
                            // Rows show the resume position, so the list is redrawn only when a
                            // reset happened.
                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;

                    case MENU_GROUP_DELETE:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                // Without a bound cache service the delete goes as a DELETE
                                // intent; its DELETED broadcast then shows a toast for tracks of
                                // this playlist.
                                if (cacheService == null) {
                                    Intent deleteIntent = new Intent(
                                        "com.dormeren.ansheedmp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI",
                                        track.uri);
                                    startService(deleteIntent);
                                }
                                else
                                    cacheService.deleteFile(track.uri);
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (playlist != null) {
                // Track info
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    // Stored before showDialog, because onPrepareDialog reads pendingItem to start
                    // the fetch.
                    pendingItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores dialog and status state, and reads the deep-link track. The
     * playlist is then built in one of three ways: an expandable playlist is loaded by the manager
     * service, a fixed one is built from the resource arrays, or a load already running is left to
     * finish. Services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32482_activity_title);
        inflatePlayerBar(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once per instance. Later configuration changes keep the value only through
        // recreation, which repeats this check.
        if (themeColor == -1)
            themeColor = AppUtils.getThemeColor(this);
        // True when a track-info lookup was pending at save time. It then counts like a showing
        // dialog when choosing the load timeout.
        boolean showingTrackInfoRetrieved = false;
        
        // Restore state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null)
                showingTrackInfoRetrieved = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Restores the last status text into the title view.
            if (statusText != null)
                showStatusText(statusText);

            refreshAnimating = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_SHARE_ACTION_READY);
            refreshActionNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no deep-linked track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        
        // While the manager is loading or expanding, no second request is sent. The outcome
        // arrives through the playlist receiver.
        if (!Podcast32482_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast32482_track_types,
                    R.array.Podcast32482_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Example: a fresh launch uses 86,400,000 ms, while recreation with a track-info
                // dialog showing or pending passes 0.
                long timeout = (!showingTrackInfo && !showingTrackInfoRetrieved) ?
                        PLAYLIST_TIMEOUT :
                        0;
                loadPlaylist(timeout);
            }
            else {
                // Create playlist for the adapter
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast32482/podcast_playlist_8";
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                        R.array.Podcast32482_track_files,
                        R.array.Podcast32482_track_titles,
                        R.array.Podcast32482_track_descriptions,
                        R.array.Podcast32482_track_types);
                expander.trigger = Playlist.PlaylistTrigger.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32482_Episode";
                playlist = expander.build();
                
                refreshAdapter();
            }
        }
        else {
            // On a fresh start the flags come from the resource arrays; on recreation the restored
            // values are kept.
            if (savedInstanceState == null) 
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast32482_track_types,
                    R.array.Podcast32482_track_files);
            // Only an expand gets the refresh animation. A plain load runs without it.
            if (Podcast32482_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // Volume buttons control music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Records the current screen rotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
    }

    /**
     * The track-info dialog inflates its view once and keeps it in trackInfoView for
     * onPrepareDialog. OK or cancel clears showingTrackInfo. The progress dialog's cancel stops a
     * running lookup and removes the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling with no task running leaves the dialog managed. It is removed
                        // later by showTrackInfo or the error path.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is kept only when shareActionVisible, and refresh only when refreshActionNeeded. The
     * refresh item is captured here, and an animation asked for before the menu existed is
     * started. The menu is rebuilt after supportInvalidateOptionsMenu, so refreshItem is refreshed
     * each time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
            
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
            
        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();  // connect current menu item to animation
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into contentAdLayout when the base class signals a delayed ad load.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup so its callback does not post dialog work to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled stays true for cases that acted, even when guards skipped the work. Unhandled ids go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
            {
                // Opens the detail screen for the service's current track, but only when the
                // service plays this playlist and an index is current. Otherwise a toast says
                // there is no current track.
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (playingThisPlaylist && currentTrackIndex != -1) {
                        intent = new Intent(this, Podcast32482_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast32482_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.refresh:
                // Saves the scroll position before expanding so refreshAdapter restores the same
                // spot once PLAYLIST_EXPANDED arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            // Prefers the service's now-playing text, minus the no_track placeholder, followed by
            // the playing uri. Otherwise it uses the playlist's current item. If still empty, it
            // falls back to the app name in listening_to.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null &&
                        trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackName);
                    
                    // Also append Uri to the end
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                
                // Use last resort if necessary
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.stop:
                // Stop acts on whatever the service is playing, even another playlist.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                break;

            default:
                handled = false;
                break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }

    @Override 
    public void onPause() {
        super.onPause();
        // Persists scroll and player state each time the activity leaves the foreground.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Called on every showDialog. DIALOG_TRACK_INFO fills five blocks from the trackInfo fields,
     * and a block whose text is empty is hidden (GONE) together with its heading and rule.
     * DIALOG_GETTING_TRACK_INFO starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is set and the view exists, so a dialog restored
            // after its flag cleared keeps its old content.
            if (showingTrackInfo && trackInfoView != null) {
                // Show title text
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                
                // Artist block (heading, rule, text)
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                
                // Album block (heading, rule, text)
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                
                // Year block (heading, rule, text)
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                
                // Shoutcast block (heading, rule, text)
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                
                // Description block (heading, rule, text)
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(
                    R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        // Restore the saved scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(
                            R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout; scrolling before the text
                            // is measured would have nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks a fetch by item type: StreamInfoTask for a live stream with new HTML,
            // AssetInfoTask for a bundled asset, HttpInfoTask for anything else. Each task's
            // listener finishes in showTrackInfo. A live stream whose uri equals lastBadHtml shows
            // info at once with an empty result.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        // Get live shoutcast info
                        pendingItem = item;
                        StreamInfoTask.DownloadListener requester = new Podcast32482DownloadListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(requester);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoListener requester = new Podcast32482TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    // Get local track info
                    AssetInfoTask assetInfoTask = new AssetInfoTask(requester);
                    trackInfoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folderPath = playlist.folder;
                        String path;
                        // Example: folder "audio" and uri "ep1.mp3" open asset "audio/ep1.mp3". An
                        // empty folder opens "ep1.mp3".
                        if (folderPath != null && !"".equals(folderPath))
                            path = folderPath + "/" + uri;
                        else
                            path = uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Get remote track info
                HttpInfoTask httpInfoTask = new HttpInfoTask(requester);
                trackInfoTask = httpInfoTask;
                httpInfoTask.execute(new String[] {
                    item.uri
                });
                return;
            }

            // No pending item, for example after cancelling, removes the progress dialog and shows
            // a toast.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Podcast32482.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shown only when the service plays this playlist and it has a current index, the same
        // test onOptionsItemSelected uses.
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean gotoCurrentTrackVisible = false;
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (playingThisPlaylist && currentTrackIndex != -1)
                    gotoCurrentTrackVisible = true;
            }
            gotoCurrentTrackItem.setVisible(gotoCurrentTrackVisible);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the action types 1 to 3 from requestStoragePermissionThenSave. An empty
     * grantResults array means the request was interrupted, and nothing is saved.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including the superclass branch, so no stale action remains.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist, an EXPANDED status makes it expand again, and SAVED reloads
        // it with the one-day limit. Any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast32482_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_TIMEOUT);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag that activity is retaining the instance
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Saved only during a lookup. On restore its presence sets showingTrackInfoRetrieved in
        // onCreate.
        if (pendingItem != null)
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        
        // The live scroll offset is read only while the dialog is showing. Otherwise the key is
        // not written and onCreate reads its default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_SHARE_ACTION_READY, refreshAnimating);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshActionNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds AudioService with BIND_AUTO_CREATE and no start command. The cache service is both
     * started and bound, so it keeps running after onStop unbinds. An already bound cache service
     * reloads its two files instead. Each receiver is registered only when its field is null, and
     * onStop nulls them all.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The preference is read on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service for streaming audio
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Start Audio Cache Service for saving/caching/resuming streamed audio
        if (!audioCacheBound && !audioCacheStarting) {
            audioCacheStarting = true;
            Intent cacheServiceIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheServiceIntent);
            // BIND_IMPORTANT asks the system to treat the cache service's process as important as
            // this activity.
            bindService(cacheServiceIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (audioCacheBound && cacheService != null) {
            cacheService.load(AUDIO_CACHE_FILENAME);
            cacheService.loadAndMerge(CACHE_FILENAME);
        }

        // Create receiver for audio cache broadcasts
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Create receiver for audio service broadcasts
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        // Create receiver for set ringtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dormeren.ansheedmp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // Create receiver for playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.dormeren.ansheedmp3.Podcast32482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dormeren.ansheedmp3.Podcast32482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dormeren.ansheedmp3.Podcast32482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dormeren.ansheedmp3.Podcast32482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dormeren.ansheedmp3.Podcast32482.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
    }

    /**
     * Order matters: the playlist is saved unless the manager is already saving or expanding. The
     * sync task is cancelled before the services go. The adapter loses its cache source, and
     * requestSave runs while cacheService still holds the bound instance. Then both services are
     * unbound, the receivers unregistered and view references dropped.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        if (playlistExpandable && !Podcast32482_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {     
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbind from the audio service
        if (audioServiceBound || audioServiceStarting) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheSource(null);

        // Save cached status (cache/resume status of streamed audio files)
        AudioCacheService.requestSave(this, cacheService);

        // Unbind from the audio cache service
        if (audioCacheBound || audioCacheStarting) {
            // cacheService is nulled only after requestSave above used it.
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarting = false;
            cacheService = null;
        }

        // Unregister broadcast manager receivers
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Null pointers to prevent memory leaks
        titleView = null;
        seekBar = null;

        // Runs before the menu is torn down, so refreshAnimating is cleared and no animation is
        // pending on the next start.
        stopRefreshAnimation();  // Keep this here (menu item will become null)
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int primaryDark) {
        // -1 means no color was found, so the previous toolbar color is kept.
        if (primary != -1)
            toolbarColor = primary;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must contain the recycler, contentAdLayout, track_title and time_current
        // views found elsewhere in this class.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dormeren.ansheedmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Applies manager results. LOADED and EXPANDED both adopt the manager's current playlist, set
     * repeat and shuffle from getRepeatMode and getShuffleMode, reconcile it with the service and
     * refresh the list. LOADED also saves the playlist, while EXPANDED stops the refresh
     * animation. NOT_LOADED starts an expand, and ERROR handles ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        
            if ("com.dormeren.ansheedmp3.Podcast32482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Activate the new playlist only if the service has none or is on this one
                boolean activatePlaylist = !(audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Podcast32482_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    // Writes the loaded instance, now carrying this activity's repeat and shuffle
                    // modes, back to the file.
                    savePlaylist();

                    if (activatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the menu so goto_current_track reflects the new instance.
                    supportInvalidateOptionsMenu();
                }
                return;
            }

            if ("com.dormeren.ansheedmp3.Podcast32482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.dormeren.ansheedmp3.Podcast32482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean activatePlaylist = !(audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Podcast32482_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();

                    if (activatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // Stopped even when the manager had no playlist, so the animation does not run
                // forever.
                stopRefreshAnimation();
                return;
            }

            if (!"com.dormeren.ansheedmp3.Podcast32482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dormeren.ansheedmp3.Podcast32482.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must be the exact name of a PlaylistStatus constant,
                    // because Enum.valueOf throws IllegalArgumentException on any other string. A
                    // missing extra is skipped by the null check above.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the list from cache-service broadcasts. STATUS_CHANGE redraws it. DELETED shows a
     * toast only for uris in this playlist. LOADED for either of this activity's cache files
     * resyncs and redraws. ERROR shows the message extra when it is non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Returns at once so a status flood only redraws and does not parse extras.
            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if (!"com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                    // A delete of a track from another playlist shows no toast here.
                    if (uri != null && uri.length() > 0 && playlist != null
                            && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast32482.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
                    // LOADED broadcasts for other file names are ignored, since they do not affect
                    // this list.
                    if (filename != null &&
                        (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals(CACHE_FILENAME))) {
                        // Reconcile cached status with the playlist
                        startCacheSync();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    return;
                }

                if (!"com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
                    String warning = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                    if (warning != null && warning.length() > 0)
                        Toast.makeText(Podcast32482.this, warning, Toast.LENGTH_LONG).show();
                }
                return;
            }

            // Download completed or already in cache
            String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && playlist != null)
                playlist.indexOfUri(uri);
        }
    }

    /**
     * Handles AudioService broadcasts only while the service plays this playlist; all others are
     * dropped at once. STATE_CHANGED redraws the list, POSITION_CHANGED moves the seek bar and
     * time text, and ERROR shows the error in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isPlayingThisPlaylist())
                return;
                
            if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
                intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only while a seek bar is attached. SEEK_POSITION
                // defaults to 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatTime(position));
                }
                return;
            }

            if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                return;

            if (!"com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
                // Alert user
                String errorText = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                // A null message leaves the current status text as it is.
                if (errorText != null)
                    showStatusText(errorText);
            }
        }
    }

    // Reconciles the cache status of each playlist item with storage and player state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs on a background thread and reads playlist and audioService straight from the
         * activity, and cacheService once at the start. onStop cancels it, and each loop checks
         * isCancelled() so it stops between items.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Each field is read once into a local so the loops keep one consistent reference. The
            // fields may change on the main thread while this runs.
            AudioCacheService cacheService = Podcast32482.this.cacheService;
            Playlist playlist = Podcast32482.this.playlist;

            if (playlist != null && cacheService != null) {
                // Storage and download policy are checked once per run, not per item.
                boolean externalStorage = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as
                    // currentTrack. isCurrentTrack is only acted on together with
                    // playingThisPlaylist.
                    AudioItem currentTrack = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            if (cacheService.isDownloading(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A locked entry whose file is missing, or whose storage is
                                // unavailable, is unlocked so it can be downloaded again.
                                if (cacheItem.locked) {
                                    // Unlock item if file is missing
                                    if (!(externalStorage && isCachedFilePresent(cacheItem.fileName))) {
                                        cacheService.setLocked(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Lock or reset item, depending on whether or not file exists
                                    if (externalStorage && isCachedFilePresent(cacheItem.fileName))
                                        cacheService.setLocked(uri, true);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start only when StorageUtils allows downloads, and
                                // never for local or live-stream items.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start queued items
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        cacheService.download(item.uri, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !isCurrentTrack)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mirror the player's state on the current track
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the lock and file reconciliation runs,
                    // since there is no player state to mirror.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isDownloading(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.locked) {
                                    // A locked entry with its file present needs no change, so
                                    // changed is not set.
                                    if (externalStorage && isCachedFilePresent(cacheItem.fileName))
                                        continue;
                                    cacheService.setLocked(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (externalStorage && isCachedFilePresent(cacheItem.fileName))
                                        cacheService.setLocked(uri, true);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // True when any status or lock changed, so onPostExecute redraws only when needed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the main thread. A cancelled task or a cleared view skips the redraw.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
