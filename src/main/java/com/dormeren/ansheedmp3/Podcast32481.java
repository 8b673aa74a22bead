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
 * Implements the adapter's callback interfaces so that row clicks, per-row context menus and cache
 * and playlist events from PlaylistAdapter arrive here; setupAdapter passes this activity into the
 * adapter's constructor three times for that purpose.
 */
public class Podcast32481 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.AdapterCacheListener,
        PlaylistAdapter.AdapterPlaylistListener
{
    /**
     * Static, so it is shared by every instance of the activity; it gates the download and
     * download-and-play entries that onCreateItemContextMenu adds for remote tracks that are not
     * cached.
     */
    private static boolean downloadOptionsEnabled;

    /**
     * Last status or error text shown in the track title view; onSaveInstanceState stores it and
     * onCreate shows it again after recreation.
     */
    private String statusText;
    /**
     * Playlist shown in the list. It is replaced by the manager's loaded playlist on
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED, and by the service's own instance when
     * onServiceConnected finds the same playlist there, so the adapter and the service can end up
     * holding one shared object.
     */
    private Playlist playlist;
    private CacheSource cacheDataSource;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The episode list; its adapter is created once in setupAdapter and only swapped to a new
     * playlist afterwards.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaybackState can read the first fully visible row and restoreScrollPosition can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Set only while the options menu contains the refresh action; it is null before the menu is
     * created and whenever needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; decides whether the refresh action stays in the options
     * menu, and survives recreation through the saved state.
     */
    private boolean needRefreshAction;

    /**
     * True while info dialog 2 is open; onPrepareDialog fills the dialog only when it is set, and
     * the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and reused by onPrepareDialog and
     * onSaveInstanceState to reach the text rows and the scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's scroll view; saved with the instance state and
     * applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is showing. onSaveInstanceState
     * parcels it so onCreate can treat the dialog as still in use, and it is cleared when the
     * fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with live-stream URIs by isNewBadHtml to decide whether a stream info fetch is
     * started; volatile so that a write from another thread becomes visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Reference obtained from the binder in onServiceConnected; null before the connection and
     * after onDestroy.
     */
    private AudioService audioService;
    /**
     * Audio service connection state. The requested flag is set before bindService so that onStart
     * and playTrack do not bind twice while the connection callback is pending; onStop clears both
     * after unbinding.
     */
    private boolean audioServiceConnected = false;
    private boolean audioServiceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Cache service reference, set on connection and dropped to null in onStop after unbinding, so
     * every use is guarded against null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Set before the cache bind in onStart, so a second onStart before the connection arrives does
     * not bind again; onStop unbinds when either this or cacheBound is set.
     */
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Request type of a ringtone flow in progress, where 1 is ringtone, 2 notification sound and 3
     * alarm, as the switch in requestStoragePermissionAndSave maps them; -1 means none. The same
     * number is passed as the requestCode to requestPermissions, so onRequestPermissionsResult can
     * match it.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index for that flow, read back by onRequestPermissionsResult and onActivityResult; it
     * is reset to -1 together with pendingPermissionRequest whenever the flow ends or is
     * abandoned.
     */
    private int pendingPermissionTrack = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Created on first use in setRepeatMode and then reused, so quick taps on the repeat indicator
     * replace the text of one toast instead of queuing several.
     */
    private Toast toast = null;
    private int lastPosition = -536870913;
    private int lastDuration = -536870913;

    /**
     * Each flag gates its context-menu group: 1 ringtone, 2 notification, 3 alarm. A selection in
     * a group whose flag is false falls through and does nothing.
     */
    private boolean allowSetRingtone = false;
    private boolean allowSetNotification = false;
    private boolean allowSetAlarm = false;

    /**
     * Gates the per-track share entry, group 4, in both the context menu and
     * onContextItemSelected.
     */
    private boolean shareEnabled = false;
    /**
     * Chooses between showing the toolbar share action always and removing it in
     * onCreateOptionsMenu.
     */
    private boolean shareMenuVisible = false;

    /**
     * Flipped on each blinkTimer tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted to it from task
     * callbacks run dialog changes on the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Remains -1 until onCreate reads the theme colour; the share fallback text uses it to look up
     * the app name.
     */
    int themeId = -1;

    private int toolbarColor;

    /**
     * All four receivers register here in onStart and unregister in onStop, so they receive only
     * broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Track to start playing, taken from the launching intent's AutoPlayTrack extra; it is
     * consumed once, by onServiceConnected or setupAdapter, whichever runs first with both a
     * playlist and a service, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Requests playing track 0 once the playlist and service are ready; onCreate sets it to false,
     * and onServiceConnected and setupAdapter clear it after use.
     */
    private boolean shouldAutoPlay;

    /**
     * True when the track resource arrays can be expanded by the playlist manager; restart
     * handling, saving in onStop and the refresh action all depend on it.
     */
    private boolean playlistExpandable;

    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Lower-casing "Podcast" gives "podcast", so the result is always "podcast_event".
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Fixed at OFF, so every playlist delivered by the manager starts with repeat off, whatever
     * REPEAT_MODE was stored by setRepeatMode.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Wraps the play intent as a service PendingIntent. With flags 0, an existing PendingIntent
     * with the same request code and an equal intent is returned with its old extras, so callers
     * pass a fresh RequestCodes.next() value to get the current track index and title.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackNumber, String playlistTitle, int requestCode) {
        return PendingIntent.getService(context,
                requestCode,
                createPlayIntent(context, playlist, trackNumber, playlistTitle),
                0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist
     * id, the manager's action prefix and an optional title, plus a PendingIntent for the
     * manager's load of the saved JSON file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackNumber, String playlistTitle) {
        Intent playAudioIntent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        playAudioIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackNumber);
        playAudioIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
        // The playlist id extra is left out when no playlist is passed.
        if (playlist != null) playAudioIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_ID", playlist.id);
        playAudioIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast32481_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra at all, rather than an empty one.
        if (playlistTitle != null && !playlistTitle.isEmpty()) {
            playAudioIntent.putExtra("com.dormeren.ansheedmp3.extra.TITLE", playlistTitle);
        }
        Intent loadPlaylistIntent = Podcast32481_PlaylistManager.createLoadIntent(context, "Podcast32481_playlist.json");
        // The nested load PendingIntent gets its own request code from RequestCodes.next(),
        // separate from the one the caller used for the play PendingIntent.
        playAudioIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0));
        return playAudioIntent;
    }

    /**
     * Builds "title (artist, album, date) uri" from whichever parts are non-empty and wraps it in
     * the listening_to string. For example, title "Intro", no artist, album "Live" and no date
     * give "Intro (Live) <uri>". With no title the URI alone is used, and a null item gives an
     * empty text that is still wrapped.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                // Parentheses are added only when at least one of artist, album or date is
                // present, so a bare title becomes just "title uri".
                if (hasArtist || hasAlbum || hasDate) {
                    text += " (";
                    // Separators depend on which parts come first: artist leads and album and date
                    // follow after commas; without an artist, album leads; a date alone is written
                    // without a leading comma.
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            text += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL
                            );
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            text += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL
                            );
                        }
                    } else if (hasDate) {
                        // The date string is parsed and then formatted for the device locale as an
                        // abbreviated date without a time.
                        Date d = DateParser.parse(date);
                        text += DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL
                        );
                    }
                    text += ")";
                }

                // The text always has the non-empty title at this point, so the URI is separated
                // from it by a single space.
                if (text.length() > 0) text += " ";
                text += item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        // Even an empty text is passed through listening_to, so callers check the result length
        // only after further changes of their own.
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the pending type and track first, because the outcome can arrive later in
     * onRequestPermissionsResult, which reads pendingPermissionTrack. There are three paths: a
     * rationale dialog that asks again on OK, a direct permission request, or, when permission is
     * already granted, an immediate setAsRingtone followed by clearing the pending state.
     */
    private void requestStoragePermissionAndSave(int resultType, int trackIndex) {
        pendingPermissionRequest = resultType;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int btnCode) {
                                // OK requests the permission, using the pending type as the
                                // request code; any other button abandons the flow.
                                switch (btnCode) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast32481.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Clearing here keeps a later onActivityResult for request
                                        // 50 from replaying a flow the user declined.
                                        pendingPermissionRequest  = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingPermissionRequest  = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, resultType);
            }
        } else {
            // We already have permission, so handle as normal
            switch (resultType) {
                // Maps request types to RingtoneManager types: 1 is ringtone, 2 notification and 3
                // alarm; any other value sets nothing but still clears the pending state below.
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The synchronous path is complete, so no pending state may remain for the permission
            // callbacks.
            pendingPermissionRequest  = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Starts the playlist manager's LOAD action for the saved JSON file, passing maxAge under its
     * milliseconds extra; onCreate uses 86400000, which is 24 × 60 × 60 × 1000, or 0. The reply
     * comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent loadPlaylistIntent = new Intent("com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast32481_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME",
                "Podcast32481_playlist.json");
        loadPlaylistIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Clears the fetch state right away, then on the handler's thread closes progress dialog 3,
     * fills the trackInfo fields and opens dialog 2, whose onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String shoutcast = "";
                // A null result or the shared empty() instance gives just the item title with no
                // stream status block.
                if (result == null || result == DownloadResult.empty()) {
                    trackInfoTitle = item.title;
                } else {
                    // The song title, when present, goes below the item title after two line
                    // separators; each status line below is joined with one separator.
                    String crlf = System.getProperty("line.separator");
                    trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + crlf + crlf + result.getSongTitle()
                            : item.title;
                    // A non-zero status selects the online text and zero the offline text; the
                    // listener, peak, maximum and bitrate lines follow in that order.
                    shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + crlf +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                            crlf +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) +
                            crlf +
                            getString(R.string.metadata_max_listeners, result.maxListeners) +
                            crlf +
                            getString(R.string.metadata_bitrate, result.bitrate);
                }

                trackInfoShoutcast = shoutcast;

                // Artist, album and year are cleared so onPrepareDialog hides their rows; only the
                // title, status block and description can show.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // Scroll is reset so a new dialog opens at the top instead of at a previous item's
                // position.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Applies the mode to the service and the playlist when they exist, persists its enum name
     * under REPEAT_MODE, and shows the message as a toast only when one is given. The options menu
     * passes null, so it changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        // Stored in a named preferences file rather than the activity's own getPreferences file
        // used by savePlaybackState.
        SharedPreferences settings = getSharedPreferences("com.dormeren.ansheedmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes synchronously on the calling thread, so the value is on disk
                // before the toast appears.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by btnCode; the cancel listener
     * covers dismissal by back or touch outside, which calls neither button.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns false for a null URI and true for any URI that differs from lastBadHtml;
     * onPrepareDialog starts a live-stream fetch only when this is true.
     */
    private boolean isNewBadHtml(String html) {
        if (html == null) return false;
        return !html.equals(lastBadHtml);
    }

    /**
     * False without a cache service or with an empty name. Otherwise it asks the service
     * for the file path and checks that the file exists.
     */
    private boolean isCachedFileAvailable(AudioCacheService cacheService, String fileName) {
        // The short-circuit order keeps getFilePath from being called when there is no service or
        // no name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Shows the write-settings rationale; OK opens the system screen for this package with request
     * code 50, and onActivityResult continues into the storage permission step when settings
     * access has been granted there.
     */
    private void requestWriteSettingsPermission(int resultType, final int trackIndex) {
        pendingPermissionRequest = resultType;
        pendingPermissionTrack = trackIndex;

        // Unlike the storage path, this dialog is shown every time, because write-settings access
        // cannot be requested with requestPermissions.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int btnCode) {
                        switch (btnCode) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest  = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest  = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Keeps the text in statusText so it survives recreation, and looks the view up lazily because
     * playTrack and onStop clear the cached reference.
     */
    private void showStatusText(String status) {
        statusText = status;
        // The lookup is repeated on each call while the view is still missing, so text set before
        // the player bar is inflated is simply not shown.
        if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(status);
    }

    /**
     * Same lazy lookup as showStatusText; the text is dropped when the view cannot be found.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Moves the playlist's current index first so the adapter and the service agree on it, then
     * hands the playlist to the service and starts playback. Nothing is played unless both an
     * adapter item and a bound service exist.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        // The item comes from the adapter, not the playlist, so an index the adapter cannot
        // resolve stops playback here.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
            // A saved position of 0 or more from the cache service is sent as SEEK_TO so playback
            // resumes; a negative value means no resume point and adds no extra.
            if (cacheService != null) {
                int position = cacheService.getProgress(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", position);
                }
            }
            // The service is started as well as bound, so it keeps playing after onStop unbinds.
            startService(intent);
            // Clearing the cached view makes the next showStatusText look the view up again.
            trackTitleView = null;
            // Binding with the play intent covers a call made before onStart's bind has connected.
            if (!audioServiceConnected) {
                audioServiceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for the ringtone type only, that the device has telephony;
     * each failure shows its own toast. On success SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    setRingtoneIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name used inside the failure toasts; any type other than the three
     * RingtoneManager constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    //region AndromoActivity

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32481_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Loads the banner into the content ad layout after the base class finishes its own delayed
     * loading.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //endregion AndromoActivity

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // A colour of -1 is treated as "no colour", so the previous toolbarColor is kept.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    //region Options menu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows "go to current track" only when the service holds this same playlist and the
        // playlist has a current index. supportInvalidateOptionsMenu calls from the service
        // connection and the playlist receiver re-run this check.
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean canGotoCurrentTrack =
                    (playlist != null && audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            playlist.getCurrentIndex() != -1;
            gotoCurrentTrack.setVisible(canGotoCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the podcast menu, then keeps or removes the share and refresh actions. The base
        // three-argument overload runs last, so it sees the adjusted menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When visible, share is forced into the toolbar with its own icon; otherwise it is
        // removed from the menu entirely.
        if (shareMenuVisible) {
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
        // The refresh item exists only for expandable playlists. A refresh that was started before
        // the menu existed is resumed here through startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the reference makes startRefreshAnimation defer to the flag instead of
            // expanding a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles stop, share, the three repeat modes, go to current track, refresh and
        // preferences; anything not handled goes to the superclass.
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            // Sends the service's stop action and reports the item as handled even when no service
            // is bound.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Share text priority: the service's now-playing text plus the current track URI, then
            // the playlist's current item through buildNowPlayingText, then listening_to with the
            // app name.
            case R.id.share:
                String trackInfo = "";

                // The no_track placeholder is excluded, so an idle service adds only the track
                // URI.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackInfo.length() > 0) trackInfo += " ";
                        trackInfo += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when no track is loaded in the service, so the shared text describes
                    // the playlist's current selection instead.
                    AudioItem trackItem = playlist.getCurrentItem();
                    trackInfo = buildNowPlayingText(trackItem);
                }
                if (trackInfo.length() == 0) trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(sendIntent);

                handled = true;
                break;

            // Repeat changes from the menu pass a null message, so no toast is shown; without a
            // playlist the item falls through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Opens the episode screen for the current index only when the service holds this
            // playlist. The playlist is handed over through the manager's static slot because the
            // intent carries only the index.
            case R.id.goto_current_track:
                boolean canGotoCurrentTrack =
                        (playlist != null && audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()));
                int index = (playlist != null) ? playlist.getCurrentIndex() : -1;
                if (canGotoCurrentTrack && index != -1) {
                    intent = new Intent(this, Podcast32481_Episode.class);
                    // CLEAR_TOP brings an existing episode screen to the front, closing any
                    // activities above it, instead of stacking another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast32481_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // Refresh saves the scroll and playback state, then re-expands from the resource
            // arrays; expandPlaylist starts the spinner and PLAYLIST_EXPANDED or an expansion
            // error stops it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // When access was granted and a flow is pending, the flow continues into the storage
        // permission step; otherwise the flow is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest  != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermissionAndSave(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest  = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default: {
                break;
            }
        }
        // The superclass is called for every request code, including 50, after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //endregion Options menu

    //region Context Menu

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Builds the per-track menu. The item id is the track index and the group id is the
        // action: 11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17
        // stop, 18 rewind, 19 delete, 4 share. An invalid index produces no header and no entries.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service only the header and, if enabled, share are offered.
            if (cacheService != null) {
                // The first branch covers remote, non-local tracks not yet in the cache; every
                // other track goes to the play, pause and delete branch below.
                if (item != null && item.isRemote() && !item.isLocal() && !cacheService.isCached(item.uri)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheState downloadState = cacheService.getStatus(item.uri);
                        // Downloading is offered unless the track is already queued, downloading,
                        // downloaded or playing.
                        boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // While the track streams, plain download is still offered but
                            // download-and-play is not.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while the download is in progress.
                    if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.CacheState streamState = cacheService.getStatus(item.uri);
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause, stop and rewind apply only to the track that is current in the
                    // service's copy of this playlist.
                    boolean ours = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean current = ours && playlist.isCurrentIndex(trackIndex);

                    if (current && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Here the service's own playing and paused flags decide, and rewind needs a
                    // position above 0.
                    if (current && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }

                    } else if (cacheService.getProgress(item.uri) > 0) {
                        // A track that is not current can still be rewound when the cache service
                        // holds a saved progress above 0.
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean ours = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean current = ours && playlist.isCurrentIndex(trackIndex);
                    // This branch decides from the playlist's recorded playbackState, not from the
                    // service's flags.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this track is current and playing; for example a
                    // current paused track gets Play, Stop and, with a position above 0, Rewind.
                    if (!current || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (current) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered for any state of the current track other than Stopped,
                        // including Preparing and Paused.
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for tracks that the cache service reports as cached.
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The menu stores the track index as the item id, so -1 marks an entry that was not built
        // by onCreateItemContextMenu and is left to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);

        // The group id selects the action; every handled group returns true, and unknown groups go
        // to the superclass.
        switch (item.getGroupId()) {
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // Deletes through the bound service, or starts the cache service with a DELETE intent
            // when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteFile(trackItem.uri);
                        }
                    }
                }
                break;

            // Downloads remote, non-live tracks only, with autoplay off, either directly or
            // through a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(trackItem.uri, false);
                        }
                    }
                }
                break;

            // Builds a play PendingIntent with a fresh request code so each download-and-play
            // request keeps its own track index, then passes it to the cache service as the
            // autoplay intent.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this,
                                playlist,
                                trackIndex,
                                trackItem.title,
                                requestCode);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(trackItem.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
                                intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Play and stream both go through playTrack, which also resumes from any saved cache
            // progress.
            case 15:
            case 14:
                playTrack(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause acts only when this track is current in the service's copy of this playlist;
            // otherwise the selection is consumed without effect.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean ours = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean current = ours && playlist.isCurrentIndex(trackIndex);
                    if (ours && current) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // A current track is seeked to 0 and its saved progress reset; any other track only
            // has its saved progress reset, which needs the cache service. Rows are redrawn only
            // when one of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean ours = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean current = ours && playlist.isCurrentIndex(trackIndex);
                    boolean rewound = false;
                    if (ours && current) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Shares text built from the chosen track; a missing playlist or item shows an error
            // toast instead of opening the chooser.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    String trackInfo = "";

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackInfo = buildNowPlayingText(trackItem);
                            // Text from buildNowPlayingText is wrapped in listening_to and so is
                            // not empty; the app-name fallback covers an empty result.
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean ours = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean current = ours && playlist.isCurrentIndex(trackIndex);
                    if (ours && current) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Write-settings access is checked first; only when it is available does the storage
            // permission step run, which then sets the ringtone.
            case 1:
                if (allowSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSave(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (allowSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSave(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (allowSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSave(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            // Stores the item and shows progress dialog 3; onPrepareDialog starts the actual
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    //region Permissions

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from requestStoragePermissionAndSave. A grant sets the pending
        // track as the matching sound; a denial does nothing; unknown codes go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending state is cleared in every case, including denials and foreign request codes.
        pendingPermissionRequest  = -1;
        pendingPermissionTrack = -1;
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant, so the check passes without
        // asking.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as phone-capable; only an explicit PHONE_TYPE_NONE
        // blocks setting a ringtone.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //endregion Permissions

    //endregion Context Menu

    @Override
    public void onClick(View view) {
        // Handles the player bar buttons by view id; a null view is ignored.
        if (view == null) return;

        int id = view.getId();
        // Play hands the playlist to the service and starts the current index, or index 0 without
        // a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist it steps to the previous track itself;
            // otherwise only the local current index moves and the rows are redrawn, with no
            // playback.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Same rule as previous, advancing with the MANUAL mode when the service is
                // playing something else.
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast for each; with no
            // playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Places the playlist in the manager's static slot before starting the SAVE action, because
     * the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast32481_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32481_playlist.json");

        Podcast32481_PlaylistManager.setLoadedPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    @Override
    public void onEpisodeClick(int trackIndex) {
        // Negative indices are ignored. Otherwise the episode screen is opened through the
        // interstitial helper, which runs StartActivityAction to start the prepared intent.
        if (trackIndex < 0) return;

        Intent intent = new Intent(this, Podcast32481_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // The playlist travels through the manager's static slot, as in go to current track.
        Podcast32481_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new StartActivityAction(this, intent));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, in the activity's
     * private preferences, plus the playback state name and current index when a playlist exists;
     * restoreScrollPosition reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist matches with the one shown
     * here; broadcasts and prev and next handling depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it sets the flag so
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is always cleared, so a deferred start cannot fire after the refresh has finished.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and playback state are saved on every pause, not only when the
        // activity is finished.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the track-info dialog state and the refresh and status state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending fetch item is saved so onCreate can treat the dialog flow as still active
        // after recreation.
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch so its callback cannot show dialogs after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only expandable playlists react on restart. An EXPANDED status re-runs the expansion and
     * SAVED reloads the file with a 24-hour age limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast32481_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the info dialog (2) and the progress dialog (3); other ids go to the superclass.
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int btnCode) {
                                // Both OK and cancel clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog only when
                // a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the cached dialog so the next showDialog(3)
                            // builds it again.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title falls back to track_has_no_title instead of leaving the
                        // line blank.
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied only when a description is shown,
                            // since that is the only section that can be long.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // Scrolling is posted so it runs after layout; before layout the
                            // scroll view has no content height to scroll within.
                            if (scrollView != null) scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // The pending item is copied to a final local because the runnables below need it
                // after the field may have been cleared.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams fetch stream info only when the URI differs from lastBadHtml;
                    // otherwise the dialog shows the title alone through showTrackInfo with the
                    // empty result.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            final StreamInfoTask.DownloadListener callback = new Podcast32481DownloadListener(this, item);
                            pendingTrackItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // Non-live items use a track-info callback that is given this activity and
                        // the item.
                        final TrackInfoListener callback = new Podcast32481TrackInfoCallback(this, item);

                        // Assets are opened by file descriptor and read in the background; other
                        // URIs are fetched over HTTP.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = item.uri;
                                String audioPath = playlist != null ? playlist.folder : null;
                                // The playlist folder prefixes the asset name: folder "audio" and
                                // URI "a.mp3" give "audio/a.mp3", while a null or empty folder
                                // leaves "a.mp3".
                                if (audioPath != null && !"".equals(audioPath)) assetPath = audioPath + "/" + assetPath;
                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // On a failed open the fetch state is dropped and the info dialog
                                // opens on the handler with just the title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        } else {
                            HttpInfoTask httpTask = new HttpInfoTask(callback);
                            trackInfoTask = httpTask;
                            httpTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a cancel, the progress dialog is
                    // removed on the handler instead of waiting for a fetch.
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores track-info and refresh state, reads the autoplay request and
        // then either asks the manager for the playlist or builds it directly from resources.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast32481_activity_title);
        inflatePlayerBar(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme colour is read only while themeId still holds its -1 default.
        if (themeId == -1) {
            themeId = AppUtils.getThemeColor(this);
        }

        // Tracks whether the info dialog was open or a fetch was pending before recreation; either
        // case makes the playlist load below ask for an age limit of 0.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as showing info, so the same load choice applies as for an
            // open dialog.
            if (pendingTrackItem != null) wasShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status is shown again at once, since the text view is new after
            // recreation.
            if (statusText != null) showStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra defaults to -1, which means no autoplay.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = false;

        // When the manager is already loading, the activity waits for its broadcast instead of
        // starting another load.
        if (!Podcast32481_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast32481_track_types,
                    R.array.Podcast32481_track_files);
            // Expandable playlists load the saved JSON with a 24-hour limit, or 0 when the info
            // dialog was in use; the reply arrives in PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built at once from the resource arrays with the
                // same id, modes and detail screen that expandPlaylist uses, so isSamePlaylist can
                // match them.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast32481/podcast_playlist_7";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Podcast32481_track_files,
                        R.array.Podcast32481_track_titles,
                        R.array.Podcast32481_track_descriptions,
                        R.array.Podcast32481_track_types);
                resourceExpander.trigger = Playlist.PlaylistTrigger.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32481_Episode";
                playlist = resourceExpander.build();
                // The adapter is set up right away here, because no manager broadcast will arrive
                // for this playlist.
                setupAdapter();
            }
        } else {
            // On a fresh start during a manager load, the expandable flag is computed again
            // because there is no saved state to restore it from.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast32481_track_types,
                        R.array.Podcast32481_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh spinner, deferred until the menu exists if
            // necessary.
            if (Podcast32481_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
    }

    //region Service binding, service receivers

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggles the current-time view between visible and invisible on each tick, and does
            // nothing while the view has not been found.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position on the seek bar and time label, then reposts itself after 1000 ms
     * only while the service reports playing, so updates stop when playback pauses or stops.
     */
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 shows "0:00" instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast32481.this.updateProgressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Receives the audio service's local broadcasts; the check at the top drops all of them unless
     * the service holds the playlist shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to broadcasts for the playlist shown here
            if (!isPlayingPlaylist()) return;

            // A state change redraws every row so play, pause and cache indicators follow the
            // service.
            if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
                intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else
            if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the time label, looking the label up
                // lazily; both stay unchanged while the seek bar is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatTime(seekPosition));
                    }
                }
            } else
            if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else
            if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else
            if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
                // Service errors replace the status text in the player bar.
                String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Connects the activity to AudioService and reconciles the two playlists when the connection
     * arrives.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName classname, final IBinder localBinder) {
            // The binder carries a reference to the service object, which is read and cast here;
            // the service runs in this process.
            audioService = (AudioService) ((ServiceBinder) localBinder).serviceReference.get();

            audioServiceConnected = true;

            // If the service already holds a non-empty playlist that matches this one, its
            // instance is adopted so the index and state are shared; an empty or missing service
            // playlist is replaced by this one; a different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(serviceList);
                            }
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Each connection starts a new cache sync, because playing states depend on what
                // the service now holds.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) cacheSyncTask.execute();

                // An explicit autoplay index wins over shouldAutoPlay, and both are consumed here
                // so setupAdapter does not play again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    playTrack(0);
                    shouldAutoPlay = false;
                }

            }

            // The menu is rebuilt so "go to current track" reflects the new service.
            supportInvalidateOptionsMenu();

        }

        @Override
        public void onServiceDisconnected(final ComponentName classname) {
            // Only the flag is reset; audioService keeps its old reference until onDestroy.
            audioServiceConnected = false;
        }
    };

    /**
     * Connects the activity to AudioCacheService, loads the cache records and gives them to the
     * adapter.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName classname, final IBinder localBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceReference.get();

            cacheBound = true;

            // The shared cache file is loaded first, then this podcast's file is merged into it.
            cacheService.load("audio_cache.dat");
            cacheService.loadAndMerge("Podcast32481_cache.dat");

            // Marks the audio service active again when it plays this playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The adapter starts showing download states once it has the cache source.
            if (adapter != null) ((PlaylistAdapter)adapter).setCacheSource(cacheService);

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) cacheSyncTask.execute();

        }

        @Override
        public void onServiceDisconnected(final ComponentName classname) {
            cacheBound = false;
            // The adapter's cache source is detached so rows stop asking a service that is gone.
            cacheDataSource = null;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) ((PlaylistAdapter)adapter).setCacheSource((CacheSource)null);
        }
    };

    /**
     * Receives cache service broadcasts for any track, not only this playlist's; a status change
     * redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else
            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else
            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the deleted URI belongs to this playlist.
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast32481.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else
            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
                // Only reloads of the two cache files this activity uses trigger a new sync and a
                // redraw.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                                fileName.equals("Podcast32481_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) cacheSyncTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            } else
            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else
            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors are shown as a long toast when the message is non-empty.
                String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast32481.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Reconciles cache records with storage and player state off the UI thread and returns whether
     * any record changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... o) {

            // The fields are copied once into locals so a service or playlist change mid-run does
            // not switch objects between steps.
            final AudioCacheService cacheService = Podcast32481.this.cacheService;
            final Playlist playlist = Podcast32481.this.playlist;
            boolean saveCache = false;

            if (playlist != null && cacheService != null) {
                // Storage availability and the download permission are read once per run and
                // reused for every track.
                boolean storageMounted = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();

                // With a bound audio service it also mirrors playing, streaming and paused states;
                // without one it only locks and unlocks downloaded files.
                if (audioService != null) {
                    boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist the empty item stands as the playing
                    // item, so no track here is treated as playing.
                    AudioItem playingItem = (inPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // The loop stops early once the task is cancelled, as onStop does.
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean playing = item.isSameAs(playingItem);
                            // Cache records are checked only for URIs the cache service reports as
                            // downloading.
                            if (cacheService.isDownloading(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                // A locked record whose file is gone, or whose storage is not
                                // mounted, is unlocked and marked for saving.
                                if (cacheItem.locked) {
                                    if (!(storageMounted && isCachedFileAvailable(cacheService, cacheItem.fileName))) {
                                        cacheService.setLocked(fromUri, false);
                                        saveCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded record whose file exists is locked; otherwise
                                    // its state is reset to NONE.
                                    if (storageMounted && isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setLocked(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    saveCache = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live tracks start downloading when downloads
                                // are allowed.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!inPlaylist || !playing)) {
                                    // A record left as playing or streaming for a track that is
                                    // not the current playing one is set to STOPPED.
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    saveCache = true;
                                }
                            }
                            // The current playing track takes its state from the service, as
                            // STREAMING or PLAYING while playing and PAUSED when paused.
                            if (inPlaylist && playing) {
                                if (audioService.isPlaying()) {
                                    cacheService.setStatus(fromUri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    saveCache = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    saveCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the locked and downloaded checks run.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (cacheService.isDownloading(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                if (cacheItem.locked) {
                                    if (!(storageMounted && isCachedFileAvailable(cacheService, cacheItem.fileName))) {
                                        cacheService.setLocked(fromUri, false);
                                    } else {
                                        // A locked record with its file present needs no change,
                                        // so the rest of this iteration and the save flag are
                                        // skipped.
                                        continue;
                                    }
                                    saveCache = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setLocked(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    saveCache = true;
                                }
                            }
                        }
                    }
                }
            }

            // Only the flag is returned; onPostExecute uses it to decide whether to redraw the
            // rows.
            return saveCache;
        }

        @Override
        protected void onPostExecute(Boolean saveCache) {
            // A cancelled task does not touch the list, so a sync finishing after onStop has no
            // effect.
            if (!isCancelled()) {
                if (saveCache && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else
            if ("com.dormeren.ansheedmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track and state
     * when the service is already playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist; a service with no playlist simply receives the
        // new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                // The service's playlist is compared with the playlist field, which the receivers
                // have already set to newPlaylist. A different playlist that is not the same
                // podcast returns early, so the service keeps playing it.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item still matches the
                    // service's current item; otherwise the item is searched in the new list,
                    // first by identity and then by URI. For example, a track at index 3 that now
                    // sits at index 5 sets index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied, so rows keep the right play or pause
                // marks after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Receives the playlist manager's results: loaded and expanded playlists replace the shown
     * one, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one shown until now.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat is fixed to OFF and shuffle taken from getShuffleMode for every delivered
                // playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast32481_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synchronised before the adapter changes, so the current index
                    // set there is drawn.
                    syncServicePlaylist(playlist);

                    setupAdapter();

                    // A loaded playlist is saved back at once through the manager's static slot.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else
            if ("com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A missing or too old saved playlist falls back to expanding the resource arrays.
                expandPlaylist();

            } else
            if ("com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same flow as a load but without saving here, because the expand request asked
                // the manager to save after expanding.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast32481_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();

                }

                // The spinner stops even when the manager delivers no playlist.
                stopRefreshAnimation();
            } else
            if ("com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else
            if ("com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusText = intent.getStringExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS text must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other value.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
     * Asks the manager to expand the track resource arrays into a playlist and save it to the JSON
     * file, then shows the refresh spinner; the result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast32481_PlaylistManager.class);
        // The expander is built with the same id as the playlist built in onCreate, so
        // isSamePlaylist can match the results; it is built without addTracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast32481/podcast_playlist_7";
        expander.trigger = Playlist.PlaylistTrigger.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32481_Episode";

        // The base playlist reaches the manager through its static slot; the intent carries only
        // resource ids, the file name and the save flag.
        Podcast32481_PlaylistManager.setLoadedPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast32481_track_files);
        expandPlaylistIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast32481_track_titles);
        expandPlaylistIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast32481_track_descriptions);
        expandPlaylistIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast32481_track_types);
        expandPlaylistIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME",
                "Podcast32481_playlist.json");
        expandPlaylistIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandPlaylistIntent);
        // The spinner starts after the request, deferred if the menu is not created yet.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist and cache
     * source, restores the scroll position, then handles any pending autoplay request.
     */
    private void setupAdapter() {
        if (recyclerView == null) return;

        // Recreating the adapter only when none exists keeps the RecyclerView's adapter from being
        // reset on every playlist update.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast32481));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) adapter.setCacheSource(cacheService);
            }
        }
        // Scrolls back to the row index saved by savePlaybackState, or 0 when none was saved.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay runs only when the service is stopped, or paused on another playlist; a
                // service paused on this playlist keeps its paused track. The index is consumed
                // either way.
                boolean shouldPlay = (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying));
                if (shouldPlay) playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else if (shouldAutoPlay) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldPlay = (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying));
                if (shouldPlay) playTrack(0);
            } else {
                // Without an autoplay request the method returns here and leaves shouldAutoPlay
                // unchanged.
                return;
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Reads listIndex from the activity's private preferences, defaulting to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Binds the audio and cache services and registers the four local receivers, each only once;
     * onStop undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The preferred play mode is read again on every start, so changes made in the preferences
        // screen apply on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind audio service
        if (!audioServiceConnected && !audioServiceBindRequested) {
            // The audio service is only bound here, with the START action; playTrack starts it as
            // a started service when playback begins.
            audioServiceBindRequested = true;
            Intent startAudioServiceIntent = new Intent("com.dormeren.ansheedmp3.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startAudioServiceIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
            bindService(startAudioServiceIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Bind cache service
        if (!cacheBound && !cacheBindRequested) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while this activity is bound.
            cacheBindRequested = true;
            Intent i = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(i);
            bindService(i, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // When already bound, the two cache files are reloaded so the records reflect changes
            // made while the activity was stopped.
            cacheService.load("audio_cache.dat");
            cacheService.loadAndMerge("Podcast32481_cache.dat");
        }

        // Register receivers
        if (cacheServiceReceiver == null) {
            // Each filter lists exactly the actions its receiver tests for, in the default
            // category.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dormeren.ansheedmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dormeren.ansheedmp3.Podcast32481.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Saves, cancels, unbinds and unregisters, in the reverse of what onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is busy, so it does not overlap a load or expansion
        // in progress.
        if (playlistExpandable && !Podcast32481_PlaylistManager.isBusy(this)) savePlaylist();

        // Cancelling the sync stops its loop and makes onPostExecute skip the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is done when the connection exists or was requested, so a bind still waiting
        // for its callback is released too.
        if (audioServiceConnected || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBindRequested = false;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) ((PlaylistAdapter)adapter).setCacheSource((CacheSource)null);

        // The cache save is requested before cacheService is set to null below, while the bound
        // instance is still available.
        AudioCacheService.requestSave(Podcast32481.this, cacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregister receivers
        if (cacheServiceReceiver != null) {
            // Each receiver is unregistered and nulled, so the next onStart registers a fresh one.
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped; the lookups in showStatusText and setCurrentTimeText find them
        // again when needed.
        trackTitleView = null;
        seekBar = null;

        // Stopping here also clears a deferred start, so no spinner reappears when the menu is
        // rebuilt.
        stopRefreshAnimation();
    }

    //endregion Service binding, service receivers

}
