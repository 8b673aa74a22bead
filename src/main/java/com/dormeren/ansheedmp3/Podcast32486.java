/*
 * Shows a podcast's episode list in a RecyclerView, plays episodes through a bound AudioService
 * and downloads them through a bound AudioCacheService. onCreate either builds the playlist
 * directly from resource arrays or asks Podcast32486_PlaylistManager to load or expand it. The
 * manager answers with local broadcasts, which PlaylistManagerReceiver turns into the `playlist`
 * field, reconciling it with whatever playlist the player service already holds. onStart binds
 * both services and registers the broadcast receivers; onStop saves, unbinds and unregisters them,
 * so the service fields are only usable between those two calls. CacheSyncTask reconciles each
 * episode's cache state on a background thread after every bind or cache load. Episode context
 * menus lead to play, stream, download, rewind, delete, share, or set-as-ringtone, the last only
 * after the settings and storage permission steps.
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
 * The activity itself is the adapter's click, context-menu, cache and playlist listener:
 * refreshEpisodeList passes `this` for three of the PlaylistAdapter constructor's listener
 * arguments, so row taps and long presses come back to onEpisodeClick and onCreateItemContextMenu.
 */
public class Podcast32486 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.AdapterCacheListener,
        PlaylistAdapter.AdapterPlaylistListener {
    /**
     * Obtained once in onCreate; onStart registers the four receivers through it and onStop
     * unregisters them, so broadcasts reach this activity only while it is started.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Many receivers and service callbacks call episodeList.getAdapter() without a null check, so
     * onCreate must find R.id.recycler before any of them can run.
     */
    protected RecyclerView episodeList;
    /**
     * Also read by savePlaybackState and restoreScrollPosition to store and restore the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // media player
    private PlayerType playerType = PlayerType.STREAM;

    // toast alert
    private Toast toast = null;


    // constants
    private static final int MILLISECONDS_PER_SECOND = 1000;
    /**
     * Written into every play intent and into audioService.playerType before the service is told
     * to play, so the service treats the request as coming from this player.
     */
    private static final int AUDIO_PLAYER_TYPE = 2;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, one day; sent as the manager's
     * MAX_AGE_MILLISECS extra when loading the saved playlist file. onCreate passes 0 instead
     * while track info is on screen or being restored.
     */
    private static final long MAX_PLAYLIST_AGE = 86400000L;

    /**
     * Name of the saved playlist file the manager loads from and saves to; it travels in the
     * PLAYLIST_EXTRA_FILENAME extra of load, save and expand intents.
     */
    private static final String PLAYLIST_FILENAME = "Podcast32486_playlist.json";
    /**
     * The cache service loads this file first and then merges PODCAST_CACHE_FILENAME into it; a
     * LOADED broadcast for either name restarts the cache sync.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String PODCAST_CACHE_FILENAME = "Podcast32486_cache.dat";

    /**
     * These extra keys are read by AudioService, AudioCacheService and the playlist manager, so
     * the strings must match the names those services look up.
     */
    private static final String EXTRA_TRACK_INDEX = "com.dormeren.ansheedmp3.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.dormeren.ansheedmp3.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.dormeren.ansheedmp3.extra.FROM_URI";
    private static final String PLAYLIST_EXTRA_FILENAME = "com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME";

    // Context menus; the first three groups are also used as permission request codes
    private static final int MENU_RINGTONE_GROUP = 1;
    private static final int MENU_NOTIFICATION_GROUP = 2;
    private static final int MENU_ALARM_GROUP = 3;
    private static final int MENU_SHARE_GROUP = 4;
    private static final int MENU_TRACK_INFO_GROUP = 6;
    /**
     * In onContextItemSelected the group id picks the action and the item id carries the track
     * index, so each group must stay distinct from the others.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int MENU_DOWNLOAD_GROUP = 12;
    private static final int MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int MENU_STREAM_GROUP = 14;
    private static final int MENU_PLAYER_PLAY_GROUP = 15;
    private static final int MENU_PLAYER_PAUSE_GROUP = 16;
    private static final int MENU_PLAYER_STOP_GROUP = 17;
    private static final int MENU_PLAYER_REWIND_GROUP = 18;
    private static final int MENU_DELETE_FILE_GROUP = 19;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed showDialog/removeDialog API: the lookup id is the spinner shown while
     * tags are fetched, then replaced by the info dialog once showTrackInfo runs.
     */
    private static final int DIALOG_TRACK_INFO_LOOKUP = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult checks it to resume a
     * pending ringtone save.
     */
    private static final int REQUEST_APP_PERMISSIONS_WRITE_SETTINGS = 50;

    // UI elements
    private TextView currentTimeView;
    private SeekBar progressBar;
    private TextView titleView;
    /**
     * Kept so an error message shown in the title view survives recreation through the saved
     * instance state.
     */
    private String statusText;

    /**
     * Updated from onToolbarSwatchReady only when the swatch is not -1.
     */
    private int toolbarColor;

    /**
     * With ringtoneEnabled and notificationEnabled, gates the three set-as-sound context actions;
     * onContextItemSelected checks the flag before any permission request.
     */
    private boolean alarmEnabled = false;
    /**
     * Non-null only between onStart and onStop; onStart registers the receiver only while this is
     * null, so start and stop pairs never register it twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when Playlist.isExpandable says the list comes from the manager; then onStop saves the
     * playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null.
     */
    private boolean refreshNeeded;


    // Service receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field follows the same rule as playlistReceiver: set and registered in onStart
     * only when null, unregistered and nulled in onStop.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Holds the most recently started sync task so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;


    // Autoplay
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers that a refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it; also saved across recreation.
     */
    private boolean refreshAnimating;

    // Track info
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, 0 for a fresh dialog and the saved value after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a tag lookup is in progress; onSaveInstanceState stores it so a recreated
     * activity knows a lookup was running.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Cleared by the info dialog's OK and cancel listeners, so a closed dialog is not reopened
     * after recreation.
     */
    boolean showingTrackInfo;

    // Bad HTML detection in stream pages
    volatile String lastBadHtml;

    /**
     * Null when the menu has no refresh item; startRefreshAnimation and stopRefreshAnimation check
     * it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Reported to the base activity's analytics as the activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * The localized activity title, also used as the title for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32486_activity_title);
    }

    /**
     * Shared by every instance; used in isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Static, so the same value applies to every instance; while false, onCreateItemContextMenu
     * offers no download entries.
     */
    private static boolean downloadFeatureEnabled;


    // Playlist
    private Playlist playlist;

    // Handlers
    private final Handler mainHandler = new Handler();

    /**
     * -1 means the theme colour is not yet resolved; onCreate fills it once and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int themeRes = -1;

    /**
     * Filled from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; reset to -1 once it
     * has been acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * The save request waiting for a permission answer; -1 in both fields means nothing is
     * pending, and every path that ends the request resets both.
     */
    private int pendingSaveGroup = -1;
    private int pendingSaveIndex = -1;


    /**
     * Creates a PendingIntent to start the AudioService to play an episode and load the specified
     * playlist after the service is started.
     *
     * @param context     the Context from which the service will be started
     * @param playlist    the playlist the AudioService will use
     * @param trackIndex  the track index to start playing
     * @param title       the text to show in the notification and Media Session information
     * @param requestCode the request code of the PendingIntent
     * @return the new PendingIntent
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist, int trackIndex,
                                                 String title,
                                                 int requestCode) {
        // The request code keeps PendingIntents for different tracks apart, because PendingIntents
        // with equal intents and equal request codes are treated as the same one.
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, title), 0);
    }


    /**
     * Builds a PLAY action aimed at AudioService that carries the track index, player type,
     * playlist id, manager action prefix, an optional title, and a PendingIntent that loads
     * PLAYLIST_FILENAME, so the started service has a way to load the playlist file itself.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex,
                                           String title) {
        Intent playIntent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null,
                context, AudioService.class);
        playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        playIntent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
        // A null playlist simply leaves out the id extra.
        if (playlist != null) {
            playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast32486_PlaylistManager.getActionPrefix());
        // Empty titles are left out rather than sent as an empty string.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.dormeren.ansheedmp3.extra.TITLE", title);
        }
        Intent loadIntent = Podcast32486_PlaylistManager.createLoadIntent(context,
                PLAYLIST_FILENAME);
        // The nested load PendingIntent gets its own request code from RequestCodes.next(), so it
        // does not replace the outer play PendingIntent or another load intent.
        playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(),
                        loadIntent, 0));
        return playIntent;
    }

    private String buildShareText(AudioItem item) {
        // Stays empty for a null item or an item with neither title nor uri; the string resource
        // is then filled with an empty argument.
        String playlistTitle = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists artist, album and formatted date in that order,
                // separated by ", " and skipping absent ones. Example: title "Ep 1", artist "Ann",
                // album "Live", no date gives "Ep 1 (Ann, Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";

                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            // The date string is parsed and shown as an abbreviated date without
                            // time, using the device locale.
                            Date date = DateParser.parse(year);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        // Without an artist the album leads, and the date follows after a comma
                        // only when both exist.
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                text += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            // Only a date: it goes straight after the opening parenthesis with no
                            // leading comma.
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                text += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title = text + ")";
                }
                // The uri follows the title after one space, so the example above becomes "Ep 1
                // (Ann, Live) U" for uri U.
                playlistTitle = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                // Untitled items share just their uri.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    playlistTitle = item.uri;
                }
            }
        }
        // The listening_to string resource wraps the assembled text.
        return getString(R.string.listening_to, playlistTitle);
    }

    /**
     * Saves the item in the current playlist at the specified index as a
     * ringtone, notification sound or alarm sound. If the app does not have
     * <code>WRITE_EXTERNAL_STORAGE</code> permission, this method will
     * request permission, showing a dialog explaining the need for permission
     * first if
     * <code>Activity.shouldShowRequestPermissionRationale()</code> returns
     * <code>true</code>.
     *
     * @param group ringtone group (MENU_RINGTONE_GROUP, MENU_NOTIFICATION_GROUP,
     *              or MENU_ALARM_GROUP)
     * @param index index of an item in the current playlist
     */
    private void saveEpisodeWithPermission(int group, int index) {
        // Stored before branching so the rationale dialog, onRequestPermissionsResult and
        // onActivityResult all know which item and which sound type are waiting.
        pendingSaveGroup = group;
        pendingSaveIndex = index;
        // Saving needs WRITE_EXTERNAL_STORAGE; the WRITE_SETTINGS step has already been passed by
        // the caller.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The platform asks for a rationale after an earlier refusal; the request only goes
            // out if the user accepts the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The group, 1 to 3, doubles as the request code, so
                                        // onRequestPermissionsResult can map the answer back to
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Podcast32486.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSaveGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any other button, drops the pending
                                        // request so a later grant cannot save a stale item.
                                        pendingSaveGroup = -1;
                                        pendingSaveIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or a touch outside the dialog is treated like declining.
                                pendingSaveGroup = -1;
                                pendingSaveIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: request straight away, again with the group as request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {
            // Permission already held, so the save happens at once; an unknown group does nothing.
            switch (group) {
                case MENU_RINGTONE_GROUP:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION_GROUP:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM_GROUP:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is finished here, so nothing stays pending.
            pendingSaveGroup = -1;
            pendingSaveIndex = -1;
        }
    }


    private void loadPlaylistWithMaxAge(long maxAge) {
        // Asks the manager service to load the saved playlist file; the answer arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the
        // list from resources instead.
        Intent loadPlaylistIntent = new Intent("com.dormeren.ansheedmp3.Podcast32486.PlaylistManager.action.LOAD",
                null, this,
                Podcast32486_PlaylistManager.class);
        loadPlaylistIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // maxAge is forwarded untouched in the MAX_AGE_MILLISECS extra; how a saved file's age is
        // judged against it is decided inside the manager.
        loadPlaylistIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadPlaylistIntent);
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clearing these marks the lookup as finished, so onSaveInstanceState no longer stores
        // GettingTrackInfo and a recreated activity does not restart the lookup.
        trackInfoTask = null;
        trackInfoItem = null;

        // The lookup listeners call this method, so the dialog work is posted to the main thread
        // rather than run on the caller's thread.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the managed dialog is
                    // built afresh for the next lookup.
                    removeDialog(DIALOG_TRACK_INFO_LOOKUP);
                    fillTrackInfo(item, result);
                    // A new result always opens at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills the views from the fields just set by fillTrackInfo.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track info fields from the item and, if available, the stream metadata.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastText;
        // The empty test compares identity with the object DownloadResult.empty() returns, so only
        // that object counts as "no metadata".
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // With a song title the header becomes the item title, a blank line, then the song,
            // e.g. "Show", "", "Song" on three lines.
            trackInfoTitle = result.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + result.getSongTitle() :
                    item.title;

            // A non-zero status reads as online. The block then lists current and unique
            // listeners, peak, maximum and bitrate, one per line.
            shoutcastText = getString(result.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            // Without stream metadata only the item title is shown and the stream section stays
            // empty.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;

        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String request,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by `which`; back or touching
        // outside goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(request).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Returns <code>true</code> if the cached file at the specified path exists.
     */
    private boolean cachedFileExists(String path) {
        // The field is copied into a local first because CacheSyncTask calls this from a
        // background thread while onStop can set the field to null.
        AudioCacheService cacheService = audioCacheService;
        // False for a null or empty path, or when no cache service is bound; otherwise it checks
        // the file the service maps the path to.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    private boolean isNewBadHtml(String html) {
        // True for any non-null value that differs from the last recorded one; null always gives
        // false.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Turns a millisecond position into the display text used by the progress updater and the
     * position broadcasts.
     */
    static String getFormattedTime(int msecs) {
        return FormatUtils.formatTime(msecs);
    }

    private void requestSettingsPermission(int group, int index) {
        // Stored so onActivityResult can continue the save once the user returns from the system
        // settings screen.
        pendingSaveGroup = group;
        pendingSaveIndex = index;
        // WRITE_SETTINGS cannot be granted through the runtime permission dialog; the user must
        // enable it on the system screen, so this dialog explains and then opens that screen.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the write-settings page for this app
                                // rather than the general list.
                                intent.setData(Uri.parse(
                                        "package:" + getPackageName()));
                                // The result comes back to onActivityResult with
                                // REQUEST_APP_PERMISSIONS_WRITE_SETTINGS, which then calls
                                // canWriteSettings.
                                startActivityForResult(intent,
                                        REQUEST_APP_PERMISSIONS_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the pending save.
                                pendingSaveGroup = -1;
                                pendingSaveIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSaveGroup = -1;
                        pendingSaveIndex = -1;
                    }
                });
    }

    /**
     * Hands the given playlist to the AudioService, keeping the service's current track
     * and playback state when the service already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the player service is bound and a playlist exists; a service without
        // a playlist skips straight to receiving the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareCompare runs immediately before isEqualTo.
                Playlist.prepareCompare();
                // Callers assign the new playlist to the field first, so this compares the
                // service's list with the one just installed.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing a different playlist is left alone: the return also
                        // skips setPlaylist below, so the service keeps its own list.
                        return;
                    }
                    // Keep the service's index when it still points at the service's current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        // Otherwise look the service's current item up in the new list, first as
                        // an item, then by uri; with no current item the index becomes -1.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs for equal lists too, so the new playlist always reports the service's
                // playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // From here the service and the activity hold the same playlist object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AUDIO_PLAYER_TYPE;
        }
    }

    private void setStatusText(String text) {
        statusText = text;
        // The view is looked up lazily because playTrack and onStop set titleView to null, forcing
        // a fresh lookup after the layout may have changed.
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // Same lazy lookup as setStatusText; a null view simply drops the text.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // Mark current track in playlist.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item;
        // The item comes from the adapter, so nothing plays until refreshEpisodeList has installed
        // one.
        PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        // Without a bound service the current index is still moved but playback does not start.
        if (item != null && audioService != null) {
            // Set service player type and playlist.
            audioService.setPlaylist(playlist);
            // The service takes our playlist and player type before the play intent arrives, so
            // the index refers to this list.
            audioService.playerType = AUDIO_PLAYER_TYPE;
            audioService.setActive(true);

            // Get intent to start service playing the current track.
            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            // The index chooses which track the service plays from the playlist just handed to it.
            playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);

            // Seek to previous playback position for this item.
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                // A negative progress means no stored position; 0 and above, including a position
                // reset by the rewind action, is sent as SEEK_TO so playback resumes there.
                if (progress >= 0) {
                    playIntent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", progress);
                }
            }

            // Send intent to service.
            startService(playIntent);

            // Reset text view that show current track.
            titleView = null;

            // If service is not bound, bind to it.
            if (!serviceBound) {
                // Marks the binding as requested so onStart does not bind a second time and onStop
                // knows to unbind.
                serviceStarting = true;
                // The play intent doubles as the bind intent.
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets the item in the current playlist at the specified index as a ringtone,
     * notification sound, or alarm sound.
     *
     * @param index index of an item in the current playlist
     * @param type  ringtone type (e.g., RingtoneManager.TYPE_RINGTONE)
     */
    private void setAsRingtone(int index, int type) {
        // Checked in order: storage mounted, playlist present, valid index, not a live stream, and
        // for ringtones a phone radio; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no fixed file to save, so it is refused for every sound
                    // type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        describeRingtoneType(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the copying; its outcome comes back as
                        // RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder goes along with the item.
                        ringtoneIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    // An out-of-range index also lands here, because item stays null.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            describeRingtoneType(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every caller in this class passes one of the three RingtoneManager types, so the throwing
     * default is not reached from here.
     */
    private String describeRingtoneType(int type) {
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(typeId);
    }


    private static String getEventName() {
        // Lower-casing gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }


    /**
     * Receives broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dormeren.ansheedmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any cache status change redraws every row, since the adapter reads states from the
            // cache source.
            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A download or already-cached notice carries the remote uri in EXTRA_FROM_URI.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    // The toast is shown only when the deleted uri belongs to this playlist.
                    int index = playlist.indexOfUri(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast32486.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
                // The cache service broadcasts LOADED for any file it loads; only the two files
                // this activity uses start a new sync and redraw.
                if (filename != null &&
                        (filename.equals(CACHE_FILENAME) ||
                                filename.equals(PODCAST_CACHE_FILENAME))) {
                    cacheSyncTaskStart();
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
                // Only non-empty messages are shown.
                String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast32486.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // playback from another list does not move this screen's progress or status.
            if (!isServiceOnPlaylist()) return;
            if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Update Playlist adapter.
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Both the bar and the time text follow the position reported in the broadcast.
                if (progressBar != null) {
                    int pos = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    setCurrentTimeText(getFormattedTime(pos));
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title text.
                String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Toggles the visibility of the current time view.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Runs only once the time view has been looked up; before that the toggle state is not
            // flipped.
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first run hides the view and the next shows
                // it, flipping on each later run.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Returns <code>true</code> if the current AudioService is playing the
     * current playlist. Returns <code>false</code> otherwise.
     *
     * @return <code>true</code> if the current AudioService is playing the
     * current playlist; <code>false</code> otherwise.
     */
    private boolean isServiceOnPlaylist() {
        // The playlist comparison decides whether service broadcasts and the prev/next buttons act
        // on this screen.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Synchronises the cache states of the playlist's items with the cached files
     * and with the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs in separate thread.
         *
         * @return <code>true</code> if any cache state was changed
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes the task's result, and onPostExecute redraws the list only when it is true.
            boolean changed = false;
            // Local copies, so that onStop clearing the cache field or a load replacing the
            // playlist cannot affect this scan.
            AudioCacheService audioCacheService = Podcast32486.this.audioCacheService;
            Playlist playlist = Podcast32486.this.playlist;
            // Without a playlist or bound cache service nothing is scanned and the result is
            // false.
            if (playlist != null && audioCacheService != null) {
                // Storage and download permission are read once per scan, not once per item.
                boolean hasStorage = StorageUtils.isExternalStorageAvailable();
                boolean allowsDownload = StorageUtils.isDownloadAllowed();

                // With a player service the scan also aligns play states; the else branch only
                // reconciles files with the cache.
                if (audioService != null) {
                    boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list the empty item matches nothing, so no
                    // item counts as current.
                    AudioItem currentItem = onPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    // isCancelled is checked on every item so the cancel(true) in onStop ends a
                    // long scan between items.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only items for which the cache service reports isDownloading get
                            // their file state reconciled.
                            if (audioCacheService.isDownloading(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                // A locked entry whose file is gone, or whose storage is
                                // unavailable, is unlocked.
                                if (cacheItem.locked) {
                                    if (!(hasStorage && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setLocked(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download with its file present is locked; a
                                    // missing file sends the entry back to NONE.
                                    if (hasStorage && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setLocked(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is taken from the CacheItem fetched above, before the
                                // calls that just changed it.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote episodes are downloaded when downloads are
                                // allowed; live streams never are.
                                if (allowsDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!onPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on an item that is not currently
                                    // playing is reset to STOPPED.
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state is set from the service even when the cache
                            // check above did not apply to it.
                            if (onPlaylist && isCurrent) {
                                // Playing maps to STREAMING or PLAYING depending on whether the
                                // service streams; paused maps to PAUSED, and any other state
                                // leaves the entry untouched.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player service: only the file and lock reconciliation runs, the same
                    // rules as above.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.isDownloading(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.locked) {
                                    if (!(hasStorage && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setLocked(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasStorage && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setLocked(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to a Boolean for onPostExecute.
            return changed;

        }

        /**
         * Runs on UI thread. Refreshes the list if anything changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so the cast cannot fail.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && episodeList != null) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns <code>true</code> if an external storage device is mounted;
     * <code>false</code> otherwise.
     *
     * @return <code>true</code> if an external storage device is mounted;
     * <code>false</code> otherwise
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes; any other state, such as a read-only mount, counts as not
        // mounted.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps a reference to the service object; getting it back gives direct
            // method access to the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // If the service has no playlist, give it ours; if it plays the same playlist, use the service's one.
            if (playlist != null && audioService != null) {
                // A service that already holds a non-empty playlist wins when it is the same list:
                // the activity adopts the service's object so both share index and state.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A service playing a different, non-empty list is not touched here.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) episodeList
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setActive(true);
                }
                // With the service known, cache states can now be aligned with actual playback.
                cacheSyncTaskStart();

                // An explicit track from the launch intent takes priority over the generic
                // autoplay; both are cleared so autoplay happens at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Recomputes the options menu, because goto_current_track's visibility depends on the
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Starts a new cache synchronisation task.
     */
    private void cacheSyncTaskStart() {
        // Each call starts a new task; the field keeps only the newest, and onStop cancels the one
        // it holds at that time.
        cacheSyncTask = new Podcast32486.CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    private boolean hasTelephony() {
        // Devices without a TelephonyManager are treated as having a phone radio.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // PHONE_TYPE_NONE means no phone radio, which blocks setting a ringtone.
            hasTelephony = telephonyManager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is usable from here until onServiceDisconnected or onStop.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The base cache file is loaded first and the podcast file merged into it; each load
            // also broadcasts LOADED, which restarts the sync.
            audioCacheService.load(CACHE_FILENAME);
            audioCacheService.loadAndMerge(PODCAST_CACHE_FILENAME);
            // The player service is marked active only when it already plays this playlist.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Rows read download states from the cache service from now on.
            PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            cacheSyncTaskStart();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter loses its cache source so rows stop reading from a service that is gone.
            cacheBound = false;
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };

    private CacheSource cacheSnapshot;
    private int lastSeekPosition = -536870913;
    private int lastDuration = -536870913;

    /**
     * Handle to audio player service.
     */
    private AudioService audioService;

    /**
     * serviceStarting covers the time between bindService and onServiceConnected; onStop unbinds
     * when either flag is set, because a binding that is requested but not yet connected must
     * still be released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;

    /**
     * Cache service connection.
     */
    private boolean cacheBound;
    /**
     * Same pattern for the cache service: set when it is started and bound, cleared in onStop.
     */
    private boolean cacheStarted;
    /**
     * Gates the context-menu share entry; showShareAction separately decides whether share stays
     * in the options menu.
     */
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    private AudioCacheService audioCacheService;

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing until both the service and the progress bar exist.
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means no position; the text then shows "0:00".
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(getFormattedTime(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself once a second only while the service is playing, so the
                    // updates stop after pause or stop.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, MILLISECONDS_PER_SECOND);
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Each button maps to a service action or a playlist change; taps that come with a null
        // view are ignored.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play button hands our playlist to the service and starts from its
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop send the action to whatever the service is playing.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev and next go through the service;
                // otherwise only the playlist's own cursor moves and the rows are redrawn, with no
                // playback.
                if (isServiceOnPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServiceOnPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL is the advance mode used for a user's tap.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (currentPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each new
                // mode.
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

    /*
     * Called when the Activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32486_activity_title);
        inflatePlayerBar(this);

        // Set up RecyclerView to take its items from the current Playlist
        episodeList = findViewById(R.id.recycler);
        // The row size does not depend on the adapter's contents.
        episodeList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(layoutManager);
        // The theme colour is read once per instance.
        if (themeRes == -1) {
            themeRes = AppUtils.getThemeColor(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // The keys read here must match those written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved lookup item means a lookup was running when the activity was destroyed,
            // which counts as restoring track info.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restored text is pushed into the title view straight away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Fresh instances never autoplay track 0 unless something sets this later.
        autoPlayPending = false;

        // While the manager is already loading, its broadcast will deliver the playlist, so no new
        // request is sent.
        if (!Podcast32486_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast32486_track_types, R.array.Podcast32486_track_files);
            // Expandable lists come from the manager's saved file; a missing file leads, through
            // PLAYLIST_NOT_LOADED, to expanding from resources.
            if (playlistExpandable) {
                refreshNeeded = true;
                // The age limit is 0 while track info is on screen or being restored, and one day
                // otherwise.
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? MAX_PLAYLIST_AGE : 0L);
            } else {
                // Fixed lists are built at once from the four resource arrays and shown without
                // the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is used in refreshPlaylist.
                expander.id = "Podcast32486/podcast_playlist_11";
                Playlist.PlaylistExpander filledExpander = expander.addTracks(this,
                        R.array.Podcast32486_track_files,
                        R.array.Podcast32486_track_titles,
                        R.array.Podcast32486_track_descriptions,
                        R.array.Podcast32486_track_types);
                filledExpander.trigger = Playlist.PlaylistTrigger.MANUAL;
                filledExpander.shuffleMode = currentPlaybackOrder();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32486_Episode";
                // The list is usable at once; the adapter is created in refreshEpisodeList.
                playlist = filledExpander.build();
                refreshEpisodeList();
            }
        } else {
            if (savedInstanceState == null) {
                // Chained assignment: both flags get the expandability result, on a fresh start
                // only.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast32486_track_types, R.array.Podcast32486_track_files);
            }
            // An expansion already in progress gets its refresh animation back.
            if (Podcast32486_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the hardware buttons to control the music player.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the content ad container once the layout exists.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialogs are created once per id and reused by showDialog until removeDialog
        // discards them; onPrepareDialog runs before every showing.
        switch (id) {
            case (DIALOG_TRACK_INFO_LOOKUP): {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner aborts the lookup task and drops the dialog so it is
                // built fresh next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOOKUP);
                        }
                    }
                });
                break;
            }
            case (DIALOG_TRACK_INFO): {
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // OK and cancel both mark the dialog closed so it is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate our menu
        MenuInflater menuInflater = getMenuInflater();
        // The menu is inflated fully and entries are removed below according to the flags.
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // With showShareAction the share entry always stays in the toolbar as an icon; otherwise
        // it is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists the manager can expand, and a refresh requested
        // before the menu existed starts animating now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base activity's own menu handling.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Retries the banner once the base activity reports a delayed ad load.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A lookup still running would otherwise call back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // The bound service reference is dropped with the activity.
        audioService = null;
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the episode screen only when the service plays this list and it has a current
            // track; otherwise a toast says there is none.
            case (R.id.goto_current_track): {
                boolean opened = false;
                if (playlist != null && audioService != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (sameList && index != -1) {
                        Intent intent = new Intent(this, Podcast32486_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        // The intent carries only the index, so the playlist is passed through the
                        // manager's static holder before the activity starts.
                        Podcast32486_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        opened = true;
                    }
                }
                if (!opened) {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case (R.id.preferences): {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            case (R.id.refresh): {
                // Scroll position and playback state are stored before the list is replaced, so
                // restoreScrollPosition can return to them.
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The three repeat entries apply only with a playlist and show no toast.
            case (R.id.repeat_mode_all): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case (R.id.repeat_mode_off): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case (R.id.repeat_mode_single): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case (R.id.share): {
                String playlistTitle = "";

                // The service's now-playing text comes first, skipping the no_track placeholder,
                // followed by the current item's uri after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // Example: now-playing "Song" and uri U give the listening_to text for "Song",
                    // then " U".
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        playlistTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (playlistTitle.length() > 0) {
                            playlistTitle += " ";
                        }
                        playlistTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without an active service the text is built from the playlist's current
                    // item.
                    playlistTitle = buildShareText(playlist.getCurrentItem());
                }

                // Nothing found falls back to the app name.
                if (playlistTitle.length() == 0) {
                    playlistTitle = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeRes));
                }
                // A plain-text ACTION_SEND lets the user pick the app to share with.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playlistTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case (R.id.shuffle_mode_off): {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case (R.id.shuffle_mode_on): {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case (R.id.stop): {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                // Counted as handled even when no service is bound.
                handled = true;
                break;
            }
            default:
                break;
        }

        // Unhandled items, including the two shuffle entries, go to the base activity.
        return handled || super.onOptionsItemSelected(item);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible; 0 is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // Activity-private preferences; restoreScrollPosition reads listIndex back.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state is stored by enum name, together with the current
                        // index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing always stores the list position, so a later restore starts there.
        savePlaybackState();
        // Cleared so a later pause is not taken as part of instance retention.
        retainingInstance = false;
    }

    /**
     * Prepares the track info dialogs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the info dialog each section, made of heading, divider and text, is shown only when
        // its text is non-empty, and hidden entirely otherwise.
        if (id == DIALOG_TRACK_INFO) {
            // Display track info dialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title falls back to the no-title string.
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist is always empty after fillTrackInfo, so this section is hidden for
                // lookups done there.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                // Holds the stream status block; it is empty for non-stream items.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out the
                        // description; trackInfoScrollY is 0 for a fresh dialog and the saved
                        // offset after recreation.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_LOOKUP) {
            // Start running background task to get track info.
            final AudioItem item = trackInfoItem;
            // For the lookup dialog the item was set just before showDialog; each branch below
            // starts exactly one lookup or posts the dialog's removal.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri differs from lastBadHtml is queried through
                    // StreamInfoTask; otherwise the dialog opens straight away with no stream
                    // metadata.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        // The listener gets the activity and item, and ends in showTrackInfo.
                        StreamInfoTask.DownloadListener responseListener = new Podcast32486DownloadListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(responseListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                trackInfoItem = item;
                // One listener serves both asset and HTTP lookups. It ends the lookup and opens
                // the info dialog with the tags found.
                TrackInfoListener responseListener = new Podcast32486TrackInfoCallback(this, item);
                // Bundled assets are read from an opened AssetFileDescriptor; other items are
                // queried over HTTP.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(responseListener);
                    trackInfoTask = assetTask;
                    try {
                        String name = item.uri;
                        String folder = playlist.folder;
                        // Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a null
                        // or empty folder leaves "ep1.mp3".
                        String filename = folder != null && !"".equals(folder) ? folder + "/" + name : name;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException ex) {
                        // A missing asset ends the lookup silently: the fields are cleared and the
                        // spinner is removed.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // Removal is posted so it runs after this preparation call has returned.
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_LOOKUP);
                                }
                            });
                        }
                        return;
                    }
                }
                // Everything else, remote files included, is queried by uri over HTTP.
                HttpInfoTask httpTask = new HttpInfoTask(responseListener);
                trackInfoTask = httpTask;
                httpTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the spinner is removed again.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_LOOKUP);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service plays this list and the list has a
        // current index, the same test onOptionsItemSelected applies.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (onPlaylist && index != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the ringtone group used when the permission was requested.
        switch (requestCode) {
            case MENU_RINGTONE_GROUP: {
                // grantResults is empty when the request was interrupted, so the length is checked
                // before reading the first entry.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingSaveIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_NOTIFICATION_GROUP: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingSaveIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_ALARM_GROUP: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingSaveIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Other request codes belong to the base activity.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending save ends here whatever the answer was.
        pendingSaveGroup = -1;
        pendingSaveIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-built lists need refreshing after the activity comes back.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast32486_PlaylistManager.getStatus(this);
            // A list already expanded by the manager is fetched again through a new expansion; a
            // saved list is reloaded from its file with the one-day limit.
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(MAX_PLAYLIST_AGE);
            }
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
        // Records that the activity is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a lookup is running, so recreation can tell a lookup was in progress.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Get ScrollView position.
        if (showingTrackInfo && trackInfoView != null) {
            // The offset is read from the live dialog only while it is shown; otherwise no offset
            // is saved and the restore falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Carries a pending refresh animation and the refresh-item flag across recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the AudioService and the AudioCacheService and registers the
     * broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The default play mode comes from the podcast preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Skipped while a bind is already requested or connected, for example by playTrack.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The START action only binds; it does not start the service as a started service
            // here.
            Intent startIntent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound so that it outlives the activity.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            // The application context is used for the cache intent.
            Intent cacheIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // BIND_IMPORTANT raises the cache service's priority while this activity is bound to
            // it.
            bindService(cacheIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Already bound from an earlier start: the cache files are loaded again, which also
            // broadcasts LOADED and restarts the sync.
            audioCacheService.load(CACHE_FILENAME);
            audioCacheService.loadAndMerge(PODCAST_CACHE_FILENAME);
        }

        if (cacheReceiver == null) {
            // Covers every cache action AudioCacheServiceReceiver handles.
            IntentFilter cacheFilter = new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Covers the state, position, track and error actions of the player service.
        if (audioServiceReceiver == null) {
            IntentFilter stateChangedFilter = new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
            stateChangedFilter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChangedFilter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
            stateChangedFilter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
            stateChangedFilter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
            stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        stateChangedFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dormeren.ansheedmp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Listens for the manager's load, save, expand and error results.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.dormeren.ansheedmp3.Podcast32486.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dormeren.ansheedmp3.Podcast32486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dormeren.ansheedmp3.Podcast32486.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dormeren.ansheedmp3.Podcast32486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dormeren.ansheedmp3.Podcast32486.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves the playlist if needed, unbinds the services and unregisters the
     * broadcast receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Manager-built lists are saved on every stop unless a save is already running.
        if (playlistExpandable && !Podcast32486_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The running scan is cancelled before the services it reads are released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The player binding is released whether it finished connecting or not.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Rows stop reading from the cache service before it is released.
        PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }
        // Asks for the cache to be saved using the reference held at this point, before that
        // reference is cleared below.
        AudioCacheService.requestSave(this, audioCacheService);
        // The cache binding is released and its reference dropped; the started cache service
        // itself keeps running.
        if (cacheBound || cacheStarted) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        // Each receiver is unregistered and nulled so onStart registers a new one next time.
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so they are looked up again after the next start.
        titleView = null;
        progressBar = null;

        // Any refresh spinner stops with the activity.
        stopRefreshAnimation();
    }

    /**
     * Receives broadcasts from PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces the current one, with repeat off and the shuffle mode
            // from currentPlaybackOrder.
            if ("com.dormeren.ansheedmp3.Podcast32486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares with the old list; a
                // service with no playlist counts as being on it.
                boolean onPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackOrder();
                // The manager publishes the loaded list through its static holder rather than in
                // the intent.
                Playlist loadedPlaylist = Podcast32486_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and playback state are carried into the new list
                    // before the rows are rebuilt.
                    syncServicePlaylist(playlist);
                    refreshEpisodeList();
                    // The list is written back to its file right after loading.
                    savePlaylist();
                    // A service that was on the old list is moved to the new object.
                    if (onPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.dormeren.ansheedmp3.Podcast32486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file: the list is built again from resources.
                refreshPlaylist();

            } else if ("com.dormeren.ansheedmp3.Podcast32486.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as for a load, except there is no save here: the expand intent
                // already asked the manager to save after expanding.
                boolean onPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackOrder();
                Playlist expandedPlaylist = Podcast32486_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshEpisodeList();
                    if (onPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Ends the refresh spinner started in refreshPlaylist.
                stopRefreshAnimation();

            } else if ("com.dormeren.ansheedmp3.Podcast32486.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.dormeren.ansheedmp3.Podcast32486.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extraStatus = intent.getStringExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS");
                if (extraStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // A failed expansion stops the spinner; other error statuses are
                            // ignored.
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }

            }
        }
    }

    /**
     * Sets the repeat mode for the service and the current playlist, stores it and
     * shows the given message, if any.
     *
     * @param repeatMode new repeat mode
     * @param message    text to show in a toast, or <code>null</code>
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Both the service and the playlist get the new mode, so whichever advances next uses it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Stored by enum name under REPEAT_MODE in a preferences file opened by that name.
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.dormeren.ansheedmp3.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so rapid taps replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Supplies the shuffle mode for each new, loaded or expanded playlist; the local starts as
     * SEQUENTIAL, and that is the value returned.
     */
    private Playlist.ShuffleMode currentPlaybackOrder() {
        // Get shuffle mode for new Playlist.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the Playlist used by this activity.
     */
    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself goes through the manager's
        // static holder.
        Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32486.PlaylistManager.action.SAVE", null,
                this, Podcast32486_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The manager saves whatever playlist the holder contains when it handles the intent, so
        // it is set before the service starts.
        Podcast32486_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // The base activity does not manage the window colour for this screen.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Lists the class names of the parent activities from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // This is the list screen; the episode screen is the detail activity.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Enables the toolbar whose title onCreate sets.
        return true;
    }


    @Override
    protected void onToolbarSwatchReady(int swatchNormal, int swatchSelected) {
        // -1 means no swatch was found, so the previous colour stays.
        if (swatchNormal != -1) {
            toolbarColor = swatchNormal;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to install the audio player layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached, with the "material"
        // argument.
        return helper.isReachable(this, "material");
    }

    public void startRefreshAnimation() {
        // Without the menu item yet, the request is remembered in refreshAnimating for
        // onCreateOptionsMenu.
        refreshAnimating = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the animation.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    public void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a remembered request is dropped too.
        refreshAnimating = false;
    }

    // Asks the playlist manager to expand the playlist from the resources again.
    private void refreshPlaylist() {
        Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32486.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast32486_PlaylistManager.class);

        // An empty template list with the same id and settings as onCreate's is placed in the
        // manager's holder; the manager fills it from the four resource arrays named in the
        // extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast32486/podcast_playlist_11";
        expander.trigger = Playlist.PlaylistTrigger.MANUAL;
        expander.shuffleMode = currentPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32486_Episode";

        // Must be set before the service starts, since the manager reads the holder when it
        // handles the intent.
        Podcast32486_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast32486_track_files);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast32486_track_titles);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast32486_track_descriptions);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast32486_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The manager saves the expanded list itself, which is why the EXPANDED handler does not
        // save again.
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The result arrives as PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING.
        startService(intent);

        startRefreshAnimation();
    }

    // Opens each episode
    @Override
    public final void onEpisodeClick(int position) {
        // Negative positions, such as a row that no longer has a position, are ignored.
        if (position < 0) return;
        Intent intent = new Intent(this, Podcast32486_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the back stack instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen gets the playlist through the manager's static holder; the intent
        // carries only the index.
        Podcast32486_PlaylistManager.setCurrentPlaylist(playlist);
        // The activity starts through the ad loader, which may show an interstitial first.
        AdLoader.showInterstitial(this, new StartActivityAction(this, intent));
    }

    private void refreshEpisodeList() {
        // Safe to call before onCreate has found the list.
        if (episodeList == null) return;
        // The first call creates the adapter, with a cache source that may still be null; later
        // calls only swap in the new playlist and, when bound, the cache service.
        if (episodeList.getAdapter() == null) {
            episodeList.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast32486));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        // Returns to the row stored by savePlaybackState.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Autoplay waits for both a playlist and a service; until then the flags stay set for
            // onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit launch track plays only when the service is stopped, or paused on
                // another list, so a paused episode of this list is not replaced; the index is
                // consumed either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !onPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay nothing more happens.
                if (!autoPlayPending) {
                    return;
                }
                // The generic case plays track 0 under the same stopped-or-paused-elsewhere rule.
                boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !onPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // 0 when nothing has been stored yet.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    // Builds the context menu of an episode
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Invalid indexes get no menu at all; every entry uses the track index as item id so
        // onContextItemSelected can get it back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // The episode title heads the menu; a missing item falls back to a generic title.
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service only the share entry can appear.
            if (audioCacheService != null) {
                // Remote, non-local, uncached episodes get entries based on their cache status;
                // everything else gets entries based on the playlist's playback state.
                if (item != null && item.isRemote() && !item.isLocal() &&
                        !audioCacheService.isCached(item.uri)) {
                    if (downloadFeatureEnabled) {
                        CacheItem.CacheState status = audioCacheService.getStatus(item.uri);
                        // Example: status NONE with downloads enabled offers Download and play,
                        // Download and Stream; status STREAMING offers only Download, and no
                        // Stream entry.
                        boolean startable = status != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                        if (startable) {
                            if (audioCacheService.getStatus(item.uri) !=
                                    CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_DOWNLOAD_AND_PLAY_GROUP, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_DOWNLOAD_GROUP, index, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Only an active download can be cancelled.
                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(MENU_CANCEL_DOWNLOAD_GROUP, index, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamStatus = audioCacheService.getStatus(item.uri);
                    if (streamStatus != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING) {
                        menu.add(MENU_STREAM_GROUP, index, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // Pause, stop and rewind through the service apply only to the current item of
                    // the list the service is playing.
                    boolean playing = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);

                    if (playing && audioService.isPlaying()) {
                        menu.add(MENU_PLAYER_PAUSE_GROUP, index, 0,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop appears for a playing or paused current item, and rewind once its
                    // position is past 0.
                    if (playing &&
                            (audioService.isPlaying() ||
                                    audioService.isPaused())) {
                        menu.add(MENU_PLAYER_STOP_GROUP, index, 0,
                                R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_PLAYER_REWIND_GROUP, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_PLAYER_REWIND_GROUP, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local or cached items the entries follow the playlist's recorded
                    // playback state rather than the cache status.
                    boolean playable = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this item is the current one and the list is marked
                    // Playing.
                    if (!playable || state != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_PLAYER_PLAY_GROUP, index, 0,
                                R.string.audio_context_menu_play);
                    }

                    // Pause also appears while preparing, and stop in any state except Stopped.
                    if (playable) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_PLAYER_PAUSE_GROUP, index, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_PLAYER_STOP_GROUP, index, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        // When not current, rewind still appears if a playback position is stored
                        // for the item.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_PLAYER_REWIND_GROUP, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_PLAYER_REWIND_GROUP, index, 0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Only cached files can be deleted.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(MENU_DELETE_FILE_GROUP, index, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added at the end for both item kinds.
            if (shareEnabled) {
                menu.add(MENU_SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stores the track index as item id; -1 means the item did not
        // come from that menu.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        // Track info stores the item and opens the lookup spinner, whose onPrepareDialog starts
        // the lookup.
        if (group == MENU_TRACK_INFO_GROUP) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    trackInfoItem = selectedItem;
                    showDialog(DIALOG_TRACK_INFO_LOOKUP);
                }
            }
            return true;
        }
        switch (group) {
            case MENU_RINGTONE_GROUP: {
                // The three sound groups need WRITE_SETTINGS first, through the system screen, and
                // then storage permission inside saveEpisodeWithPermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveEpisodeWithPermission(MENU_RINGTONE_GROUP, trackIndex);
                    } else {
                        requestSettingsPermission(MENU_RINGTONE_GROUP, trackIndex);
                    }
                }
                break;
            }
            case MENU_NOTIFICATION_GROUP: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveEpisodeWithPermission(MENU_NOTIFICATION_GROUP, trackIndex);
                    } else {
                        requestSettingsPermission(MENU_NOTIFICATION_GROUP, trackIndex);
                    }
                }
                break;
            }
            case MENU_ALARM_GROUP: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveEpisodeWithPermission(MENU_ALARM_GROUP, trackIndex);
                    } else {
                        requestSettingsPermission(MENU_ALARM_GROUP, trackIndex);
                    }
                }
                break;
            }
            // Sharing is only possible while shareEnabled is set.
            case MENU_SHARE_GROUP: {
                // Shares the selected item's description.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String shareString = buildShareText(selectedItem);
                            // An empty text falls back to the app name.
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case MENU_DOWNLOAD_AND_PLAY_GROUP: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    // Only remote episodes that are not live streams can be downloaded.
                    if (selectedItem != null && selectedItem.isRemote() &&
                            !selectedItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        // The PendingIntent tells the cache service how to start playback once the
                        // download finishes.
                        PendingIntent playIntent =
                                createPlayPendingIntent(this, playlist,
                                        trackIndex, selectedItem.title, requestCode);
                        if (playIntent != null) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with the autoplay PendingIntent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri, false,
                                        true, playIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                                downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MENU_DOWNLOAD_GROUP: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isRemote() &&
                            !selectedItem.type.isLiveStream()) {
                        // Same two routes as above, without autoplay.
                        if (audioCacheService == null) {
                            Intent downloadIntent =
                                    new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                            downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            // The false argument matches the one CacheSyncTask passes when
                            // downloading queued episodes.
                            audioCacheService.download(selectedItem.uri, false);
                        }
                    }
                }
                break;
            }
            case MENU_CANCEL_DOWNLOAD_GROUP: {
                // Cancelling needs a bound cache service.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // Streaming and playing both go through playTrack, which seeks to any stored position.
            case MENU_STREAM_GROUP:
            case MENU_PLAYER_PLAY_GROUP: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_PLAYER_PAUSE_GROUP: {
                // Pause and stop act only when the selected row is the service's current item on
                // this list.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            }
            case MENU_PLAYER_STOP_GROUP: {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            }
            case MENU_PLAYER_REWIND_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // For the playing item the service seeks to 0 and the stored progress is
                    // reset; for any other item only the stored progress is reset, so the next
                    // playTrack sends a seek to 0.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        // Rows are redrawn to show the reset position.
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_DELETE_FILE_GROUP: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Without a bound cache service the delete goes out as an intent; either
                        // way the DELETED broadcast later shows the toast.
                        if (audioCacheService == null) {
                            Intent deleteIntent =
                                    new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFile(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            // Groups not handled here go to the base activity.
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /*
     * Return true if the write access settings permission is granted. If
     * the platform is below M, this permission is granted automatically.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // Handle comeback from App Permission settings
        if (requestCode == REQUEST_APP_PERMISSIONS_WRITE_SETTINGS) {
            // The user comes back from the settings screen; a grant continues the pending save,
            // which next checks storage permission.
            if (canWriteSettings()) {
                // Granted the WRITE_SETTINGS permission from Settings. Go ahead and save the
                // file now.
                if (pendingSaveGroup != -1 && pendingSaveIndex != -1) {
                    saveEpisodeWithPermission(pendingSaveGroup, pendingSaveIndex);
                }
            } else {
                // Without the grant the pending save is dropped.
                pendingSaveGroup = -1;
                pendingSaveIndex = -1;
            }
        }
        // The base activity sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }
}
