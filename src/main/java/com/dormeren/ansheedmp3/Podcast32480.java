/*
 * Drives a podcast episode list: it gets a playlist either by building it from bundled resource
 * arrays or by asking a playlist manager service to load or expand it, shows it in a RecyclerView,
 * and routes playback, download, ringtone and share requests to background services. onStart binds
 * an audio playback service and an audio cache service and registers four local broadcast
 * receivers, and onStop undoes both. The receivers swap in new playlists, redraw rows and start
 * CacheSyncTask to reconcile cache states with files on disk and with the player. Track details
 * are fetched behind a progress dialog and then shown in a second managed dialog.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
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
 * Implements the adapter's callback interfaces itself, so the PlaylistAdapter created in
 * refreshList, which receives this activity for its listener parameters, calls straight back into
 * this class for row clicks and context menus.
 */
public class Podcast32480 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.EpisodeClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.AdapterCacheListener,
    PlaylistAdapter.AdapterPlaylistListener
{
    /**
     * Managed dialog ids for showDialog and removeDialog: 3 is the progress dialog shown while
     * details are fetched, 2 is the dialog that shows them once onTrackInfoReady has filled the
     * trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone action. It is separate from the 1 to 3 codes sent with the storage
     * permission request, which come back through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Each context menu entry uses one of these as its group id and the row position as its item
     * id, so onContextItemSelected reads the action from getGroupId and the row from getItemId.
     */
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE_TRACK = 4;
    private static final int GROUP_SHOW_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_TRACK_DOWNLOAD = 13;
    private static final int GROUP_STREAM_TRACK = 14;
    private static final int GROUP_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_REWIND_TRACK = 18;
    private static final int GROUP_DELETE_DOWNLOADED_TRACK = 19;

    /**
     * Static flag that gates the download and download-and-play entries in
     * onCreateItemContextMenu; being static, it is shared by every instance of this activity.
     */
    private static boolean downloadEnabled;
    /**
     * Helper consulted by isParentReachable to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentLookup = new AndromoActivity.ActivityHelper();

    /** Handler for posting dialog changes. */
    private final Handler handler = new Handler();

    /**
     * Most recently started reconciliation task; a new one replaces it on each start, and onStop
     * cancels only the one held here.
     */
    private Podcast32480.CacheSyncTask cacheSyncTask;

    /** View for showing the track info dialog. */
    private View trackInfoView;

    /** Scroll position of the track info dialog. */
    int trackInfoScrollY;

    /**
     * Text for the sections of the details dialog. onTrackInfoReady fills them, onPrepareDialog
     * hides any section whose text is null or empty, and all six survive recreation through the
     * saved state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched; it is non-null while a fetch is pending and is saved
     * as a Parcelable under GettingTrackInfo so the pending state survives recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch in progress, kept so the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /** Html from the last bad stream encountered when viewing stream info. */
    volatile String lastBadHtml;

    /**
     * True while the details dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist must be loaded or expanded by the playlist manager instead of being
     * built from resources here; it also gates saving in onStop and re-syncing in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service are available; the service
     * connection or refreshList consumes it.
     */
    private boolean autoPlayFirst;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Episode list; its adapter is created lazily in refreshList, so code reading getAdapter must
     * tolerate null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /** Menu item that will have its progress status changed. */
    private MenuItem refreshMenuItem;

    /** Set if the progress indicator should start once the refresh item is available. */
    private boolean startProgressWhenReady;

    /** Set if we need a refresh action. */
    private boolean needRefreshAction;

    /** The currently active playlist. */
    private Playlist playlist;

    /** Source for cached items. */
    private CacheSource cacheSource;

    /**
     * Seek bar and elapsed time label updated by POSITION_CHANGED broadcasts and by
     * progressUpdater; timeCurrentView is looked up lazily by id, and both are null-checked before
     * use.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /** The text shown for the current status/track. */
    private String statusText;

    /** TextView showing the track title. */
    private TextView trackTitleView;

    /**
     * Service references taken from their binders in the ServiceConnection callbacks; they stay
     * null until a connection completes, so uses are null-checked.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Bound marks a completed connection, requested marks a bindService call already made; onStart
     * checks both to avoid binding twice, and onStop resets both after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Receivers registered with broadcastManager in onStart when null and unregistered and nulled
     * in onStop, so each is registered at most once at a time.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means not yet resolved; onCreate replaces it with the theme color, which is also passed
     * when fetching the app name for share text.
     */
    int iconColor = -1;
    /**
     * Replaced in onStart with the default play mode from the general settings.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reused toast for repeat mode feedback, so quick repeated taps update one toast
     * instead of queueing several.
     */
    private Toast toast = null;
    private int customTextColor = -536870913;
    private int customBackgroundColor = -536870913;
    private int toolbarColor;
    /**
     * Same bound and requested pair as the cache flags, here for the audio service connection.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    // Allowed actions
    private boolean ringtoneAllowed;
    /**
     * Flags gating the ringtone, notification, alarm and share context actions; shareAvailable
     * instead decides whether the toolbar share item is kept.
     */
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareAvailable;
    /**
     * Phase of statusBlinker, flipped on each tick so the elapsed time label alternates between
     * visible and invisible.
     */
    private boolean timeVisible = false;

    // Configuration changes
    private int displayRotation = -1;

    // Pending actions
    private int pendingRingtoneType = -1;
    /**
     * -1 means nothing pending. pendingRingtoneType (1 ringtone, 2 notification, 3 alarm) and
     * pendingTrackIndex carry one request across the permission and settings round trips and are
     * reset to -1 when a round trip ends.
     */
    private int pendingTrackIndex = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1; the first place that has both
     * playlist and service plays it and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Wraps the play intent for AudioService in a PendingIntent. Callers pass a fresh request code
     * from RequestCodes.next(), because with flags 0 the system hands back an existing matching
     * PendingIntent unchanged, extras included, when request code and intent match.
     */
    static PendingIntent getPlayPendingIntent(Context context,
            Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode,
                intent, 0);
        return pendingIntent;
    }

    /**
     * Builds the PLAY intent for the audio service: track index, player type 2, the playlist id
     * when a playlist is given, the playlist manager's package prefix, an optional non-empty
     * title, and a nested PendingIntent that asks the playlist manager to load
     * Podcast32480_playlist.json.
     */
    private static Intent createPlayIntent(Context context,
            Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null,
                context, AudioService.class);

        intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast32480_PlaylistManager.getPackagePrefix());

        if (trackTitle != null && ! trackTitle.isEmpty()) {
            intent.putExtra("com.dormeren.ansheedmp3.extra.TITLE", trackTitle);
        }

        // Pass an intent for getting the playlist
        Intent loadIntent = Podcast32480_PlaylistManager.createLoadIntent(
                context, "Podcast32480_playlist.json");
        // The nested load intent gets its own request code so it does not match another
        // PendingIntent built for the same manager intent.
        PendingIntent loadPendingIntent = PendingIntent.getService(
                context, RequestCodes.next(),
                loadIntent, 0);
        intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    /**
     * Builds the share sentence for one item. With a title, whichever of album, artist and date
     * have text follow in brackets, comma separated, then a space and the uri: title Ep 1, album
     * Show, artist Host and no date give Ep 1 (Show, Host) followed by the uri. Without a title
     * the uri alone is used, and a null item or empty uri leaves the argument empty. The result is
     * always formatted through listening_to.
     */
    private String getListeningToText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The bracket opens only when at least one of the three parts has text, so a bare
                // title gets no empty brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            // The raw date string is parsed and then reformatted as an abbreviated
                            // locale date before being appended.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(
                                    this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;

                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                title +=  ", " + DateUtils.formatDateTime(
                                        this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                title += DateUtils.formatDateTime(
                                        this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }

                    title += ")";
                }

                if (title.length() > 0)
                    title += " ";

                String path = item.uri;
                result = title + path;
            } else {
                String path = item.uri;

                if (path != null && path.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Entry point for the ringtone, notification and alarm actions, type 1, 2 or 3. The pending
     * fields are set first because the rationale dialog and onRequestPermissionsResult read them
     * later. Without storage permission it asks for it, using the type as request code; with
     * permission it applies the track at once and clears the pending state.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale appears only when the platform says an explanation is due; OK then
                // makes the real request, while Cancel, any other button or dismissing the dialog
                // drops the pending action.
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Reads the pending field instead of type, so the field
                                        // must still hold the type when the button is pressed.
                                        ActivityCompat.requestPermissions(Podcast32480.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the type code to the RingtoneManager constant; a code other than 1, 2 or 3
            // applies nothing here but still clears the pending state below.
            switch (type) {
                case 1: {
                    playTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    playTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    playTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds, for example 86,400,000 for one day. The receiver registered in onStart listens
     * for the manager's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32480.PlaylistManager.action.LOAD",
                null, this, Podcast32480_PlaylistManager.class);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME",
                "Podcast32480_playlist.json");
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * A color of -1 leaves toolbarColor unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int primaryColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    /**
     * Title and type strings this screen reports for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32480_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Toolbar on, custom window color handling off, and this screen is not a detail screen.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Receives the fetched details of item. The pending fetch state is cleared at once, then the
     * UI work is posted to the handler created with the activity, so removeDialog and showDialog
     * run on the main thread. A non-null result other than DownloadResult.empty() adds its song
     * title under the item title and builds the status, listener and bitrate lines; otherwise only
     * the item title is used and the status section is emptied, which hides it.
     */
    void onTrackInfoReady(final AudioItem item,
            final DownloadResult result) {
        trackInfoItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds it anew and onPrepareDialog starts a fresh fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (result != null && result != DownloadResult.empty()) {
                        String eol = System.getProperty("line.separator");
                        // Two line separators leave a blank line between the item title and a
                        // non-empty fetched song title.
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? (item.title + eol + eol + result.getSongTitle())
                                : item.title;

                        // A status of 0 selects the offline label and any other value the online
                        // label.
                        String onlineText = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentListenersText = getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        String peakListenersText = getString(
                                R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate,
                                result.bitrate);

                        trackInfoShoutcast = onlineText + eol
                                + currentListenersText + eol
                                + peakListenersText + eol
                                + maxListenersText + eol
                                + bitrateText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so their dialog sections stay hidden;
                    // only title, status and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top; onSaveInstanceState later
                    // overwrites this with the live scroll offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    //noinspection deprecation
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode wherever it is held: the bound service, the current playlist, and
     * shared preferences under REPEAT_MODE. The toast appears only for non-empty text, so the
     * options menu path, which passes null, changes the mode silently, while the indicator button
     * announces it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.dormeren.ansheedmp3.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    //noinspection deprecation
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shared two-button dialog: the same listener handles OK and Cancel and tells them apart by
     * the button id, while the cancel listener covers back press or touches outside the dialog.
     */
    private void showPermissionRationale(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    // Returns true if the uri is not the same as
    // the last bad html encountered
    private boolean isDifferentFromLastBad(String uri) {
        // A null uri counts as not different, so callers skip the fetch for it.
        return uri != null && (! uri.equals(lastBadHtml));
    }

    /**
     * Used while the app may not yet modify system settings. The pending fields are stored before
     * the dialog so onActivityResult can resume the same action when the settings screen returns.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the per-app write-settings screen for this package; its
                                // result returns to onActivityResult under REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The text is stored first so it can be saved and restored even when the title view is
     * missing; the view is looked up lazily because playTrack resets it to null.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts playback of one row. The playlist cursor moves even when nothing plays; playback
     * itself needs both an adapter item at the index and a connected audio service. The service is
     * handed this playlist, then a start intent with the track index and, when the cache has a
     * stored position of 0 or more, a SEEK_TO extra so the track resumes there.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                // allow the service to use the playlist we got from the playlist manager
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                // start the audio service
                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                startIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", index);

                // Add the track's last known progress if available
                // so we can start from where we left off,
                if (cacheService != null) {
                    int progress = cacheService.getProgress(item.uri);

                    if (progress >= 0) {
                        startIntent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", progress);
                    }
                }

                startService(startIntent);

                // Dropped so setStatusText looks the view up again.
                trackTitleView = null;

                // Binds with the same start intent when not bound yet; audioBindRequested keeps
                // onStart from binding a second time.
                if (! audioBound) {
                    audioBindRequested = true;
                    bindService(startIntent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks in order before starting SetRingtoneService: external storage must be mounted, a
     * playlist and an item at a valid index must exist, live streams are refused, and the ringtone
     * type also needs telephony. Each failure ends in a long toast naming the reason.
     */
    private void playTrackAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        //noinspection deprecation
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds pass on any device; only the ringtone type
                        // depends on hasTelephony, which also returns true when no
                        // TelephonyManager is available, so just a device reporting
                        // PHONE_TYPE_NONE is refused.
                        boolean canSetRingtone = hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE;

                        if (canSetRingtone) {
                            // Start a service that will copy the track to the sdcard
                            // and set it as the audio ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {
                            //noinspection deprecation
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    //noinspection deprecation
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                //noinspection deprecation
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            //noinspection deprecation
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its label for toasts; only ringtone, notification and
     * alarm are accepted, anything else throws IllegalArgumentException.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(id);
    }

    /**
     * Receives playback broadcasts from the audio service. Every action is ignored unless this
     * activity's playlist is the one the service holds, so playback of another playlist cannot
     * move this screen's seek bar or status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlaylistPlaying()) {
                // We only care about the playlist that's
                // currently playing
                return;
            }

            // A state change can alter which row shows as playing or paused, so the whole list is
            // redrawn.
            if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
                intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null; the same value feeds the
                // seek bar and the formatted time label.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);

                    if (timeCurrentView == null) {
                        timeCurrentView = findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null) {
                        timeCurrentView.setText(FormatUtils.formatTime(seekPos));
                    }
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");

                // A playback error replaces the status line; a broadcast without a message leaves
                // it unchanged.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts and keeps the rows and cache states in step with
     * downloads, deletions and cache loads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any status change may alter a row's download indicator, so the list is redrawn.
            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");

                // Watch for a track that is in the cache, either having
                // just been downloaded or already existing
                if (fromUri != null && fromUri.length() > 0
                        && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
                // Let the user know their downloaded file has been deleted
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");

                // The deletion toast appears only for uris found in this playlist, so deletions
                // for other playlists stay silent.
                if (fromUri != null && fromUri.length() > 0
                        && playlist != null && playlist.indexOfUri(fromUri) != -1) {

                    //noinspection deprecation
                    Toast.makeText(Podcast32480.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");

                if (fileName != null) {
                    // Either the shared cache file or this activity's own file finishing its load
                    // starts a new reconciliation and a redraw, since the states may now differ
                    // from what the rows show.
                    if (fileName.equals("audio_cache.dat")
                            || fileName.equals("Podcast32480_cache.dat")) {
                        // A new task is created each time because an AsyncTask instance can be
                        // executed only once.
                        cacheSyncTask = new CacheSyncTask();

                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");

                // Only non-empty messages are shown.
                if (errorMessage != null && errorMessage.length() > 0) {
                    //noinspection deprecation
                    Toast.makeText(Podcast32480.this,
                            errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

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
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the current one once
     * the repeat and shuffle modes are reapplied; positions are then synced with the service, the
     * list is rebuilt and the menu refreshed. A load that did not succeed triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dormeren.ansheedmp3.Podcast32480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old playlist. It is true when the service is connected and holds either no
                // playlist or the same one: a connected service with a null playlist gives true,
                // an unconnected service gives false.
                boolean playlistIsPlaying = ! (audioService == null
                        || audioService.getPlaylist() != null
                        && ! audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager exposes its result through a static current playlist; null means
                // nothing to adopt and the broadcast changes nothing.
                Playlist currentPlaylist = Podcast32480_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // setupPlaylistBlock runs before refreshList so the adapter sees the synced
                    // current index and playback state.
                    setupPlaylistBlock();
                    refreshList();
                    // Only the load path saves here; expansion requests are sent with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylistState();

                    // Hands the new playlist to the service when the old one was the service's,
                    // with the player type 2 used throughout this class.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.dormeren.ansheedmp3.Podcast32480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Falls back to expanding from the resource arrays, which also starts the refresh
                // progress indicator.
                expandPlaylist();
            } else if ("com.dormeren.ansheedmp3.Podcast32480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = ! (audioService == null
                        || audioService.getPlaylist() != null
                        && ! audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Podcast32480_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setupPlaylistBlock();
                    refreshList();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Stops the indicator even when no playlist was available, ending the progress
                // that expandPlaylist began.
                stopRefreshProgress();
            } else if ("com.dormeren.ansheedmp3.Podcast32480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dormeren.ansheedmp3.Podcast32480.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    // Only an expansion failure needs handling: it ends the progress indicator,
                    // and other statuses are ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Decide which position and playlist to use
        private void setupPlaylistBlock() {
            // Syncs the new playlist with the service's. When the service holds a different object
            // for the same playlist, the playing position carries over: the old current index is
            // kept if it still points at the service's current item, otherwise that item is
            // searched by identity and then by uri. Example: old index 4 holds another item, the
            // playing item is found at 6 in the new list, so 6 becomes current. The playback state
            // is copied and the service receives the new playlist, except when it holds an
            // unrelated one, which returns before the handover.
            if (audioService != null && playlist != null) {
                Playlist previousPlaylist = audioService.getPlaylist();

                // Sync up the positions between the service's playlist
                // and the new one we just acquired
                if (previousPlaylist != null) {
                    // Called ahead of the isEqualTo and isSamePlaylist comparisons below.
                    Playlist.prepareCompare();

                    // The same list object needs no position mapping; only the playback state is
                    // copied below.
                    if (! previousPlaylist.isEqualTo(playlist)) {
                        if (! previousPlaylist.isSamePlaylist(playlist)) {
                            // An unrelated playlist is playing, so the service's list and position
                            // are left alone.
                            return;
                        }

                        // See if the old playlist is playing, and
                        // if so get the track index - either from
                        // the index or the item
                        int oldPos = previousPlaylist.getCurrentIndex();

                        if (oldPos == -1
                                || ! AudioItem.areSame(
                                previousPlaylist.getItem(oldPos),
                                audioService.getCurrentItem())) {
                            AudioItem curItem = audioService.getCurrentItem();
                            oldPos = -1;

                            if (curItem != null) {
                                oldPos = playlist.indexOf(curItem);

                                if (oldPos == -1) {
                                    oldPos = playlist.indexOfUri(curItem.uri);
                                }
                            }
                        }

                        // If oldPos is valid then set the new playlist
                        // to have the equivalent position
                        if (playlist.isValidIndex(oldPos)) {
                            playlist.setCurrentIndex(oldPos);
                        }
                    }

                    // Copied whenever the service held a playlist of any kind, so the rows reflect
                    // the live player.
                    playlist.playbackState = audioService.getState();
                }

                // Give the service the new playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
            }
        }
    }

    /** Connection to the audio playback service. */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Casting the IBinder to ServiceBinder works only because the service runs in this
            // process.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            // A service with a missing or empty playlist takes this one. One already holding the
            // same playlist keeps it, and this activity adopts the service's instance so the list
            // shows the live index and state; an unrelated playlist is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist trackerPlaylist = audioService.getPlaylist();
                boolean needsNewPlaylist = (trackerPlaylist == null)
                        || (trackerPlaylist.size() == 0);

                if (needsNewPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(trackerPlaylist)){
                    // Playlist is already playing, so just start from
                    // where we left
                    playlist = trackerPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(trackerPlaylist);
                    }
                }

                // A fresh reconciliation runs now that the player state is known.
                cacheSyncTask = new CacheSyncTask();

                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit track request wins over autoPlayFirst; both are cleared once used.
                if (autoPlayTrack >= 0) {
                    // Got here from a notification click, so
                    // let's try to auto-play if not already
                    // playing
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Menu items such as go-to-current depend on the service, so the menu is rebuilt.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    /** Connection to the audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The shared cache file is loaded before this activity's file is merged into it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.load("audio_cache.dat");
            cacheService.loadAndMerge("Podcast32480_cache.dat");

            // A cache connection that arrives after the audio one reactivates the service if it is
            // playing this playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                // Rows read cache states from the service once it is attached to the adapter.
                adapter.setCacheSource(cacheService);
            }

            cacheSyncTask = new CacheSyncTask();

            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter drops its cache source so rows stop reading from a disconnected service.
            cacheBound = false;
            cacheSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };

    /**
     * Blink callback for the elapsed time label: each run shows the label when timeVisible is true
     * and hides it otherwise, then flips the flag, so successive runs alternate visible,
     * invisible, visible.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible
                        ? View.VISIBLE
                        : View.INVISIBLE);
                timeVisible = ! timeVisible;
            }
        }
    });

    /**
     * Polls the service position and mirrors it in the seek bar and time label; a position of -1
     * shows 0:00. It reposts itself every 1000 ms through the seek bar only while the service is
     * playing, so after a pause it stops and must be posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);

                    if (timeCurrentView == null) {
                        timeCurrentView = findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null) {
                        timeCurrentView.setText(FormatUtils.formatTime(pos));
                    }
                } else {
                    seekBar.setProgress(pos);

                    if (timeCurrentView == null) {
                        timeCurrentView = findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null) {
                        timeCurrentView.setText("0:00");
                    }
                }

                // If playing we can keep repositioning
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Opens the episode screen for a tapped row. The intent carries only the index, so the
     * playlist is published through the manager's static slot first, and the launch is wrapped in
     * a StartActivityAction handed to AdLoader.showInterstitial. CLEAR_TOP returns to an existing
     * episode screen in the task instead of stacking another.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast32480_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast32480_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new StartActivityAction(this, intent));
    }

    /**
     * Asks the playlist manager to expand the playlist from the four resource arrays and save it
     * afterwards. A playlist built by an expander with the same id and settings, but no tracks
     * added, is published as current first. The receiver stops the refresh indicator on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32480.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast32480_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Podcast32480/podcast_playlist_5";
        expander.trigger = Playlist.PlaylistTrigger.MANUAL;
        expander.shuffleMode = getShuffleMode();
        // Repeat is fixed at OFF, matching getRepeatMode.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32480_Episode";

        Podcast32480_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast32480_track_files);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast32480_track_titles);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast32480_track_descriptions);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast32480_track_types);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32480_playlist.json");
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Binds the playlist to the list and consumes any pending auto-play request. On the first call
     * the adapter is created with this activity for its listener parameters and the cache service,
     * which may still be null; later calls swap in the playlist and, when connected, the cache
     * source. The saved scroll position is then reapplied.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, cacheService,
                    R.layout.podcast_list_row_podcast32480));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }

        restoreScrollPosition();

        // If a track is waiting to auto-play, start it
        // when the service isn't already playing this playlist
        if (playlist != null && audioService != null) {
            // Auto-play needs both playlist and service; without the service the request stays
            // pending for the service connection callback. An explicit track index takes priority
            // over starting at track 0.
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||. Auto-play happens when the service is stopped, or when
                // it is paused on a different playlist. The request is used up either way, so it
                // is tried only once.
                if (audioService.isStopped()
                        || audioService.isPaused() && ! playlistIsPlaying) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || audioService.isPaused() && ! playlistIsPlaying) {
                    playTrack(0);
                }

                autoPlayFirst = false;
            }
        }
    }

    /**
     * Get the shuffle mode in effect.
     * @return                  SEQUENTIAL or SHUFFLE
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Starts from SEQUENTIAL; the playlist and service fallbacks below apply only when that
        // start value is null.
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Fixed at OFF for playlists adopted from the playlist manager.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the index saved under listIndex in this activity's private preferences, 0 when
     * nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row together with the playlist's state and current index. When
     * no row is fully visible the layout manager returns -1 (RecyclerView.NO_POSITION), which is
     * stored as 0. Nothing is saved without a layout manager.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The playback state is stored by enum name.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // return true if our current playlist is also what's playing
    private boolean isPlaylistPlaying() {
        // True only when the service is connected, a playlist exists and the service holds the
        // same playlist; the audio receiver and the previous and next buttons use it to decide
        // whether an action belongs to the service.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned; from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * True when a phone radio type is reported, and also when no TelephonyManager is available.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Checks if external storage is mounted
    private static boolean isExternalStorageMounted() {
        // Only the mounted read-write state counts; read-only or removed storage gives false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view to show progress. When the menu does not exist yet,
     * startProgressWhenReady records the request so onCreateOptionsMenu can start it later.
     */
    private void startRefreshProgress() {
        startProgressWhenReady = refreshMenuItem == null;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Also clears the deferred request so a later menu creation does not restart the indicator.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Sends SAVE for Podcast32480_playlist.json after publishing this playlist through the
     * manager's static current playlist; the intent itself carries only the filename.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32480.PlaylistManager.action.SAVE",
                null, this, Podcast32480_PlaylistManager.class);

        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME",
                "Podcast32480_playlist.json");

        Podcast32480_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Builds the long-press menu for one row, with the action as group id and the row position as
     * item id. Local or already cached tracks get play, pause, stop, rewind and delete; remote
     * uncached tracks get download, cancel and stream entries depending on their cache state. With
     * no cache service only share can be added, and an invalid position gets no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            CacheItem.CacheState state;
            boolean busy;
            AudioService.PlaybackState playbackState;
            // True only when this playlist is the service's and this row is its current index.
            boolean isPlaylistPlaying = (audioService != null
                    && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    && playlist != null && playlist.isCurrentIndex(position);
            boolean isPlayingCurrentTrack  = isPlaylistPlaying;

            // Null items, non-remote items, local items and uris already in the cache all take
            // this playable branch.
            if (item == null
                    || ! item.isRemote()
                    || item.isLocal()
                    || cacheService.isCached(item.uri)) {
                playbackState = playlist.playbackState;

                // Allow non-Remote content to be played
                if (! isPlayingCurrentTrack
                        || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(GROUP_PLAY_TRACK,
                            position,
                            0,
                            R.string.audio_context_menu_play);
                }

                // Pause needs the current track to be playing or preparing, stop needs any state
                // but Stopped, and rewind needs a player position above 0.
                if (isPlayingCurrentTrack) {
                    if (playbackState == AudioService.PlaybackState.Playing
                            || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(GROUP_PAUSE_TRACK,
                                position,
                                0,
                                R.string.audio_context_menu_pause);
                    }

                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(GROUP_STOP_TRACK,
                                position,
                                0,
                                R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND_TRACK,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For a row that is not the current track, rewind appears when the cache holds
                    // a resume position above 0.
                    if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_REWIND_TRACK,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                }

                if (item != null && cacheService.isCached(item.uri)) {
                    menu.add(GROUP_DELETE_DOWNLOADED_TRACK,
                            position,
                            0,
                            R.string.audio_context_menu_delete);
                }
            } else {
                // If it hasn't already been cached and
                // we're allowed to cache it,
                // then menu the options to download and cache
                // or stream
                if (Podcast32480.downloadEnabled) {
                    // canStream is false while the item is queued, downloading, downloaded or
                    // playing.
                    state = cacheService.getStatus(item.uri);

                    boolean canStream = state != CacheItem.CacheState.QUEUED
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;

                    if (canStream) {
                        // Don't show option if already in that state
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(GROUP_DOWNLOAD_AND_PLAY,
                                    position,
                                    0,
                                    R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(GROUP_DOWNLOAD,
                                position,
                                0,
                                R.string.audio_context_menu_download);
                    }
                }

                // If downloading then provide an option to cancel
                state = cacheService != null
                        ? cacheService.getStatus(item.uri)
                        : CacheItem.CacheState.NONE;
                // Cancel appears only while a download is in progress.
                busy = state == CacheItem.CacheState.DOWNLOADING;

                if (busy) {
                    menu.add(GROUP_CANCEL_TRACK_DOWNLOAD,
                            position,
                            0,
                            R.string.audio_context_menu_cancel_download);
                }

                // If we haven't streamed/downloaded then provide the
                // option to stream
                state = cacheService != null
                        ? cacheService.getStatus(item.uri)
                        : CacheItem.CacheState.NONE;
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean allowStream = state != CacheItem.CacheState.STREAMING
                    && state != CacheItem.CacheState.DOWNLOADING
                    && state != CacheItem.CacheState.DOWNLOADED
                    && state != CacheItem.CacheState.PLAYING;

                if (allowStream) {
                    menu.add(GROUP_STREAM_TRACK,
                            position,
                            0,
                            R.string.audio_context_menu_stream);
                }

                // Options for the current track/item
                if (isPlayingCurrentTrack && audioService.isPlaying()) {
                    menu.add(GROUP_PAUSE_TRACK,
                            position,
                            0,
                            R.string.audio_context_menu_pause);
                }

                // Stop is offered for the current track while playing or paused; for other rows
                // the stored progress decides whether rewind is offered.
                if (isPlayingCurrentTrack
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(GROUP_STOP_TRACK,
                            position,
                            0,
                            R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND_TRACK,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_REWIND_TRACK,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                }
            }
        }

        // Share does not depend on cache or playback state.
        if (shareAllowed) {
            menu.add(GROUP_SHARE_TRACK,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles the player bar buttons. Play starts the service on the playlist's current index, 0
     * without a playlist; pause and stop send the service's actions. Previous and next go to the
     * service only when it is playing this playlist; otherwise they just move this playlist's
     * cursor and redraw. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again,
     * with a toast each time.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // allow the service to use the playlist we got from the playlist manager
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    // start the audio service
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        //noinspection deprecation
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        //noinspection deprecation
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Carries out a context menu choice: the row comes from the item id and the action from the
     * group id. A position of -1 or an unknown group goes to the superclass, and every handled
     * group returns true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Records the item and shows the progress dialog; onPrepareDialog starts the fetch
                // when that dialog is shown.
                case GROUP_SHOW_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);

                        if (playlistItem != null) {
                            // Get the info about the track
                            trackInfoItem = playlistItem;

                            //noinspection deprecation
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                }

                // Play and stream share the playTrack path.
                case GROUP_PLAY_TRACK:
                case GROUP_STREAM_TRACK: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case GROUP_PAUSE_TRACK: {
                    // Pause and stop act only if this row is the current track of the playlist the
                    // service holds; for other rows they do nothing.
                    boolean trackIsPlaying = false;

                    if (audioService != null && playlist != null) {
                        trackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                    }

                    if (trackIsPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case GROUP_STOP_TRACK: {
                    boolean trackIsPlaying = false;

                    if (audioService != null && playlist != null) {
                        trackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                    }

                    if (trackIsPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case GROUP_CANCEL_TRACK_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }

                    break;
                }

                // Rewind sets the stored resume position to 0, and for the playing track also
                // seeks the player to 0. The list is redrawn only when a reset happened, which for
                // a non-playing track needs the cache service.
                case GROUP_REWIND_TRACK: {
                    if (audioService != null && playlist != null) {
                        boolean trackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        boolean fullyReset = false;

                        if (trackIsPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            // Reset the stored progress as well
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            fullyReset = true;
                        } else {
                            // Reset the stored progress so the
                            // track starts from the beginning next time
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                fullyReset = true;
                            }
                        }

                        if (fullyReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Queues a download for a remote, non-live track together with a PendingIntent
                // that starts playback of this row. A bound cache service is called directly;
                // otherwise a DOWNLOAD intent carries the uri, the auto-play flag and the same
                // PendingIntent to the service.
                case GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null
                                && trackItem.isRemote()
                                && ! trackItem.type.isLiveStream()) {

                            // A fresh request code keeps this PendingIntent distinct from others
                            // built for the play intent.
                            int requestCode = RequestCodes.next();
                            PendingIntent autoPlayIntent = getPlayPendingIntent(this,
                                    playlist, position, trackItem.title, requestCode);

                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(trackItem.uri, /*priority*/ false,
                                            /*streamNow*/ true, autoPlayIntent);
                                } else {
                                    intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                //noinspection deprecation
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                // Plain download without auto-play: the same remote, non-live check and the same
                // choice between a direct call and a DOWNLOAD intent.
                case GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null
                                && trackItem.isRemote()
                                && ! trackItem.type.isLiveStream()) {

                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, /*priority*/ false);
                            } else {
                                intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Deletes the cached copy; the cache receiver shows a toast when a DELETED
                // broadcast names a uri in this playlist.
                case GROUP_DELETE_DOWNLOADED_TRACK: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(trackItem.uri);
                            } else {
                                intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", trackItem.uri);

                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                // Shares the row's listening text as plain text through ACTION_SEND, falling back
                // to the app name when the text is empty.
                case GROUP_SHARE_TRACK: {
                    if (shareAllowed) {
                        intent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);

                            if (trackItem != null) {
                                String listeningText = getListeningToText(trackItem);

                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, iconColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                //noinspection deprecation
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            //noinspection deprecation
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                }

                // Ringtone, notification sound and alarm sound use type codes 1, 2 and 3; when
                // settings may not be written yet, the settings round trip runs first and
                // onActivityResult resumes with the same code.
                case GROUP_SET_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }

                    break;
                }

                case GROUP_SET_NOTIFICATION_SOUND: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }

                    break;
                }

                case GROUP_SET_ALARM_SOUND: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }

                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, restores dialog and status state, then decides how to get the playlist.
     * With the manager idle, an expandable playlist is requested from it, while a non-expandable
     * one is built here from the resource arrays and shown at once. With the manager busy, the
     * receiver picks up its result, so only the flags are set and, during an expansion, the
     * progress indicator started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        inflatePlayerBar(this);
        setToolbarTitle(R.string.Podcast32480_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (iconColor == -1) {
            iconColor = AppUtils.getThemeColor(this);
        }

        // True when a details dialog was open or a details fetch was pending at save time.
        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key is spelled LastBad7Html, matching onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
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

            statusText = savedInstanceState.getString("StatusText");

            // Restoring through setStatusText also writes the text into the title view when it
            // exists.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when absent; the service connection or refreshList plays this track once both
            // playlist and service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if (! Podcast32480_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32480_track_types,
                    R.array.Podcast32480_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start passes a one-day maximum age of 86,400,000 ms; while details are
                // shown or being restored it passes 0 instead.
                requestPlaylistLoad(! showingTrackInfo && ! restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A resource-only playlist is assembled directly from the four arrays with the
                // same id and settings used for expansion, so no service round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast32480/podcast_playlist_5";

                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Podcast32480_track_files,
                        R.array.Podcast32480_track_titles,
                        R.array.Podcast32480_track_descriptions,
                        R.array.Podcast32480_track_types);
                resourceExpander.trigger = Playlist.PlaylistTrigger.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32480_Episode";

                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is still computed so the
            // refresh action appears; after recreation the saved flags are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast32480_track_types,
                        R.array.Podcast32480_track_files);
            }

            if (Podcast32480_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Inflates the options menu, keeping share only when shareAvailable and refresh only when
     * needRefreshAction. The refresh item is cached for the progress indicator, and a progress
     * request made before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Show or hide the share option
        if (shareAvailable) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenuItem != null) {
                //noinspection deprecation
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            // With no refresh item, starting and stopping the indicator only changes the deferred
            // flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Handles toolbar items; anything not marked as handled goes to the superclass. The repeat
     * items act only when a playlist exists and set the mode without a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent;

        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                result = true;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);

                    result = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);

                    result = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);

                    result = true;
                }

                break;
            }

            // Opens the episode screen on the service's current track when this playlist is
            // playing; otherwise shows no_current_track.
            case R.id.goto_current_track: {
                boolean playingPlaylist = false;

                if (playlist != null && audioService != null) {
                    playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                }

                int currentPosition = playingPlaylist ? playlist.getCurrentIndex() : -1;

                if (! playingPlaylist || currentPosition == -1) {
                    //noinspection deprecation
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                } else {
                    intent = new Intent(this, Podcast32480_Episode.class);

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentPosition);
                    Podcast32480_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }

                result = true;
                break;
            }

            // Prefers the service's now-playing text plus the playing item's uri, leaving out text
            // equal to the no_track string. Without a track it falls back to the playlist's
            // current item, and finally to the app name.
            case R.id.share: {
                String listeningText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String description = audioService.getNowPlayingText();

                    if (description != null && description.length() > 0) {
                        if (! description.equals(getString(R.string.no_track))) {
                            listeningText = getString(R.string.listening_to,
                                    description);
                        }
                    }

                    AudioItem trackItem = audioService.getCurrentItem();

                    if (trackItem != null) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }

                        listeningText += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningToText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, iconColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);

                result = true;
                break;
            }

            // Saves the scroll position before expanding so restoreScrollPosition can return to it
            // when the list is rebuilt.
            case R.id.refresh: {
                saveScrollPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }

            default:
                break;
        }

        if (! result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Yields podcast_event.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Resumes a ringtone action after the write-settings screen. With the permission granted and
     * both pending values set, the action restarts at setRingtoneWithPermission, which may still
     * request storage permission; without the permission the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates each managed dialog once per id. The progress dialog is indeterminate, and
     * cancelling it cancels the fetch task and removes the dialog so the next request builds a new
     * one. The details dialog inflates its layout into trackInfoView, which onPrepareDialog fills;
     * OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        //noinspection deprecation
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                // Show a dialog that lets the user know we're getting the
                // info for the track
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;

                if (dialog != null) {
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Stop fetching the track info
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;

                                //noinspection deprecation
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                }

                break;
            }

            case DIALOG_TRACK_INFO: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int button) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            }

            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    /**
     * Runs each time a managed dialog is shown. For the details dialog it sets the title, falling
     * back to track_has_no_title, and five sections, each a heading, a divider line and a text
     * view, hiding all three when the text is null or empty. For the progress dialog it starts the
     * fetch that suits the item, or removes the dialog when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        //noinspection deprecation
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView, textView;

                titleTextView = trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    String unknown = getString(R.string.track_has_no_title);
                    String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : unknown;

                    titleTextView.setText(text);
                    titleTextView = null;
                }

                View header, line;
                // Views are found on trackInfoView, the one inflated in onCreateDialog; the same
                // show-or-hide pattern repeats for album, year, status and description.
                header = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);

                textView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        textView = null;
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                        header = null;
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                        line = null;
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                        textView = null;
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                textView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        textView = null;
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                        header = null;
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                        line = null;
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                        textView = null;
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                textView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        textView = null;
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                        header = null;
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                        line = null;
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                        textView = null;
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        textView = null;
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                        header = null;
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                        line = null;
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                        textView = null;
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                textView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        textView = null;
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                        header = null;
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                        line = null;
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text is laid out;
                            // ScrollView clamps scrollTo to the current content height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        textView = null;
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (trackInfoItem != null) {
                // Live streams use StreamInfoTask unless their uri matches lastBadHtml, in which
                // case the dialog goes straight to an empty result. Other items use AssetInfoTask
                // for bundled assets and HttpInfoTask otherwise.
                if (trackInfoItem.type.isLiveStream()) {
                    // Fetch the stream's metadata unless it failed last time
                    if (isDifferentFromLastBad(trackInfoItem.uri)) {
                        final AudioItem item = trackInfoItem;
                        trackInfoItem = item;

                        // The listener is tied to this activity and the item.
                        StreamInfoTask.DownloadListener listener = new Podcast32480DownloadListener(this, item);

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoReady(trackInfoItem, DownloadResult.empty());
                    }
                } else {
                    final AudioItem item = trackInfoItem;
                    trackInfoItem = item;

                    TrackInfoListener listener = new Podcast32480TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        // Get info from the asset file
                        // in a separate thread
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try {
                            // Try to open the asset
                            String filename = item.uri;
                            // Assets inside a playlist folder are opened as folder/uri; folder
                            // tracks and uri a.mp3 give tracks/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && ! "".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            AssetManager assets = getAssets();
                            // openFd throws IOException for a missing asset and also for one
                            // stored compressed in the package.
                            AssetFileDescriptor assetFd = assets.openFd(filename);

                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            // On failure the fetch state is cleared and the dialog is removed from
                            // a posted runnable instead of from inside onPrepareDialog.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //noinspection deprecation
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        // Don't try this file again for now
                                        lastBadHtml = item.uri;
                                    }
                                });
                            }
                        }
                    } else {
                        HttpInfoTask httpInfoTask = new HttpInfoTask(listener);
                        trackInfoTask = httpInfoTask;
                        httpInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Get rid of the dialog showing that we're getting the track info
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //noinspection deprecation
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Shows go-to-current only when this playlist is the service's and its current index is not
     * -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);

        if (gotoCurrentMenuItem != null) {
            boolean currentTrackIsPlaying = false;

            if (playlist != null && audioService != null) {
                currentTrackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            }

            int currentTrack = currentTrackIsPlaying ? playlist.getCurrentIndex() : -1;
            gotoCurrentMenuItem.setVisible(currentTrack != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types passed to requestPermissions. A grant
     * applies the pending track with the matching RingtoneManager type; an empty result array
     * means the request was cancelled. Pending state is cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    playTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    playTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    playTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Loads the content banner again when the base class runs its delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list position and playlist state whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For a manager-backed playlist, returning to the screen re-syncs with the manager's last
     * status: EXPANDED asks for a new expansion, SAVED reloads with a one-day maximum age,
     * 1000*60*60*24 = 86,400,000 ms; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast32480_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24;
                requestPlaylistLoad(maxAge);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, status and refresh flags under the keys onCreate reads back. The scroll offset
     * is captured only while the details dialog is showing; otherwise the field keeps its older
     * value and the key is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            // Only a pending fetch is saved; without one the key is absent and reads back as null.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and starts and binds the cache service unless a binding is already
     * in place or requested, reloads the cache files when already bound, and registers each of the
     * four local receivers that is still null. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Assign the play mode (STREAM or DOWNLOAD) that's set in the general settings
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (! audioBound && ! audioBindRequested) {
            audioBindRequested = true;

            // Binding with BIND_AUTO_CREATE creates the service if needed; audioConnection sets
            // audioService when the connection completes.
            Intent startIntent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null,
                    this, AudioService.class);

            startIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (! cacheBound && ! cacheBindRequested) {
            cacheBindRequested = true;

            Intent serviceIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START",
                    null,
                    getApplicationContext(), AudioCacheService.class);

            // Sending a start intent makes sure it won't go
            // away while we're pausing
            startService(serviceIntent);

            // Now bind to the cache so we can access the object
            bindService(serviceIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Already connected: reload the shared cache file and merge this activity's file
            // again, in the same order as the connection callback.
            cacheService.load("audio_cache.dat");
            cacheService.loadAndMerge("Podcast32480_cache.dat");
        }

        // Add a dynamic receiver that listens for downloads
        // and updates the cache list
        if (cacheReceiver == null) {
            // Listens for all seven cache actions that AudioCacheServiceReceiver tests for.
            IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            // Covers the five audio service actions that AudioServiceReceiver tests for.
            IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dormeren.ansheedmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Covers the playlist manager actions under this activity's own prefix, including
            // PLAYLIST_SAVED.
            IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.Podcast32480.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dormeren.ansheedmp3.Podcast32480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dormeren.ansheedmp3.Podcast32480.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dormeren.ansheedmp3.Podcast32480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dormeren.ansheedmp3.Podcast32480.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Releases what onStart acquired. A manager-backed playlist is saved unless the manager is
     * already saving or expanding, the sync task is cancelled, both services are unbound and all
     * receivers unregistered. The cache save request is made while cacheService is still set,
     * before that service is unbound and the field cleared.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && ! Podcast32480_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (audioBound || audioBindRequested) {
            // Unbinding also covers a bind that was requested but has not connected yet; resetting
            // both flags lets onStart bind again.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            // Detached first so rows stop reading the cache service that is about to be unbound.
            adapter.setCacheSource((CacheSource) null);
        }

        // Save the cache
        AudioCacheService.requestSave(this, cacheService);

        // Unbind from the cache service
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Clean up receivers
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

        // View references are dropped here and looked up again when needed.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Cancels any pending details fetch and drops the item and service references before the base
     * class finishes destruction.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout the base class installs.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the player. Fields are copied to locals at the start so the loop works on one playlist
     * and one cache service, and the loop stops early once cancelled. It returns whether any entry
     * changed, and onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean updateRecycler = false;
            AudioCacheService cacheService = Podcast32480.this.cacheService;
            Playlist playlist = Podcast32480.this.playlist;

            if (playlist != null && cacheService != null) {
                // Storage and network availability are read once for the whole pass.
                boolean isStorageReady = StorageUtils.isExternalStorageAvailable();
                boolean isNetworkAllowed = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean currentTrackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, rows are compared against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = currentTrackIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();

                    for (int i = 0; !isCancelled() && i < size; i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            // Only entries for which isDownloading is true are checked. A locked
                            // entry whose file is missing is unlocked; a DOWNLOADED entry is
                            // locked when its file exists and reset to NONE when it does not.
                            if (cacheService.isDownloading(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                if (cacheItem.locked) {
                                    boolean pathValid = false;

                                    if (isStorageReady
                                            && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String filePath = cacheService.getFilePath(cacheItem.fileName);
                                        File downloadFile = new File(filePath);

                                        pathValid = downloadFile.exists();
                                    }

                                    if (! pathValid) {
                                        cacheService.setLocked(uri, false);
                                        updateRecycler = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean pathValid = false;

                                    if (isStorageReady
                                            && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String filePath = cacheService.getFilePath(cacheItem.fileName);
                                        File downloadFile = new File(filePath);

                                        pathValid = downloadFile.exists();
                                    }

                                    if (pathValid) {
                                        cacheService.setLocked(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updateRecycler = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Within the same entries, a QUEUED remote, non-live item is
                                // resubmitted for download when downloads are allowed, and PLAYING
                                // or STREAMING entries of rows that are not the live current track
                                // are set to STOPPED.
                                if (isNetworkAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()
                                            && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, /*priority*/ false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Check to see if the item is currently playing
                                    if (! currentTrackIsPlaying || ! isCurrentTrack) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateRecycler = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // unchanged.
                            if (currentTrackIsPlaying && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    updateRecycler = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateRecycler = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the on-disk checks run and
                    // player-driven states are left as they are.
                    int size = playlist.size();

                    for (int i = 0; !isCancelled() && i < size; i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            // The service isn't running yet,
                            // but we can refresh the cache statuses
                            if (cacheService.isDownloading(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                if (cacheItem.locked) {
                                    boolean pathValid = false;

                                    if (isStorageReady
                                            && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String filePath = cacheService.getFilePath(cacheItem.fileName);
                                        File downloadFile = new File(filePath);

                                        pathValid = downloadFile.exists();
                                    }

                                    if (! pathValid) {
                                        cacheService.setLocked(uri, false);
                                        updateRecycler = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean pathValid = false;

                                    if (isStorageReady
                                            && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String filePath = cacheService.getFilePath(cacheItem.fileName);
                                        File downloadFile = new File(filePath);

                                        pathValid = downloadFile.exists();
                                    }

                                    if (pathValid) {
                                        cacheService.setLocked(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updateRecycler = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                cacheService = Podcast32480.this.cacheService;
            }

            return updateRecycler;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean returned by doInBackground is unboxed here.
            boolean updateRecycler = (Boolean) result;

            if (! isCancelled()) {
                if (updateRecycler) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
