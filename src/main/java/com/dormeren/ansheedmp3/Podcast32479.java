/*
 * Shows a podcast's episodes in a RecyclerView and controls their playback through a bound
 * AudioService and their downloads through a bound AudioCacheService. onStart binds both services
 * and registers four local broadcast receivers, and onStop saves state, unbinds them and
 * unregisters the receivers, so the service fields can be null at many points and most methods
 * check for that first. The playlist is either built directly from resource arrays or, when it is
 * expandable, loaded or expanded by Podcast32479_PlaylistManager, which passes it back through a
 * shared static slot and a broadcast handled by PlaylistManagerReceiver. Context-menu entries
 * built in onCreateItemContextMenu carry a group id and the track index, and onContextItemSelected
 * dispatches on them. CacheSyncTask brings the cache states in line with the files on storage and
 * with playback in the background, then redraws the list.
 */
package com.dormeren.ansheedmp3;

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
 * Activity listing the podcast episodes and controlling their playback.
 */
public class Podcast32479 extends AndromoActivity
        implements	View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.AdapterCacheListener,
        PlaylistAdapter.AdapterPlaylistListener {

    /**
     * Dialog ids for the managed-dialog calls. showDialog(DIALOG_TRACK_INFO_PROGRESS) starts a
     * track-info fetch in onPrepareDialog, and showTrackInfo later swaps that progress dialog for
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Static, so it is shared by every instance of this activity. When false,
     * onCreateItemContextMenu adds neither download entry (groups 11 and 12).
     */
    private static boolean downloadEnabled;

    /**
     * -1 means the theme colour has not been read yet. onCreate fills it once, and it is passed to
     * AppUtils.getAppName when building the fallback share text.
     */
    int defaultColor = -1;
    /**
     * Group (1 ringtone, 2 notification, 3 alarm) and track index parked while a permission flow
     * runs. -1 in either field means nothing is pending, and onActivityResult resumes the flow
     * only when both are set.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so rapid repeat-mode changes replace the visible text instead of
     * queueing one toast per tap.
     */
    private Toast toast = null;
    private static AndromoActivity.ActivityHelper compatHelper = new AndromoActivity.ActivityHelper();

    private int savedPosition = -536870913;
    private int savedDuration = -536870913;

    /**
     * playerBound becomes true in onServiceConnected, while playerBinding covers the time from
     * bindService until onStop. Checking both in onStart prevents a second bind, and either one
     * makes onStop call unbindService.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    /**
     * cacheServiceStarted is set as soon as onStart starts and binds the cache service, and
     * cacheServiceBound is set once the connection arrives. onStop resets both after unbinding.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * These three flags decide whether context groups 1, 2 and 3 start the permission chain that
     * leads to setAsRingtone.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled controls the share entry of the context menu (group 4) and its handling.
     * shareVisible decides whether the options-menu share item is kept as an action or removed.
     */
    private boolean shareEnabled = false;
    private boolean shareVisible = false;

    private int toolbarColor;
    /**
     * trackInfoView is inflated in onCreateDialog and reused by onPrepareDialog and
     * onSaveInstanceState. showingTrackInfo and trackInfoScrollY are saved across recreation so
     * the dialog and its scroll offset come back.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * Text of the track-info dialog. showTrackInfo fills these fields, onPrepareDialog shows the
     * non-empty ones, and onSaveInstanceState persists all of them.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The item whose info is being fetched. While it is non-null it is saved as a parcelable, and
     * onCreate then asks for a fresh playlist load (maximum age 0).
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask infoTask;
    private String statusText;
    /**
     * Marked volatile so a write from any thread is visible to the next read. isNewHtml compares a
     * uri against it, and it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable decides whether the playlist goes through the playlist manager (load,
     * expand, save) or is built in place. autoPlayPending asks refreshList or the player
     * connection to start track 0.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set when the activity is about to be recreated for a configuration change, and cleared in
     * onPause.
     */
    private boolean retainedForConfigChange;

    /**
     * Each receiver is registered in onStart only while its field is null, and onStop unregisters
     * it and sets the field back to null. Null therefore means "not registered".
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu contains the refresh item (needRefresh was true when
     * the menu was built). updateRefreshAction and hideProgress expand or collapse it.
     */
    private MenuItem refreshMenuItem;
    private boolean blinkVisible = false;

    /**
     * progressRequested records that the refresh spinner was asked for before the menu existed,
     * and onCreateOptionsMenu applies it later. needRefresh keeps the refresh item in the menu.
     */
    private boolean progressRequested;
    private boolean needRefresh;

    private AudioCacheService cacheService;
    private AudioService audioService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSource cacheItemHolder;
    /**
     * The latest reconciliation task. onStop cancels it, and each new connection or cache load
     * replaces it.
     */
    private CacheSyncTask cacheSyncTask;

    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * Looked up on demand and set to null in onStop and playTrack, so the next use finds the view
     * again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * Created on the activity's thread, so work posted here (dialog changes in showTrackInfo,
     * failure tasks) runs on the main thread.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 when there is none. It is consumed by
     * whichever comes first: refreshList, or the player connection once the service is bound.
     */
    private int autoPlayTrack = -1;

    /**
     * Create pending intent to start playing.
     * @param context
     * @param playlist
     * @param track
     * @param title
     */
    static PendingIntent getPlaybackPendingIntent(Context context, Playlist playlist, int track, String title, int uniqueRequestCode) {
        // The play intent is wrapped as a service PendingIntent. Requests with equal intents and
        // the same request code would share one PendingIntent, so callers pass a fresh code
        // (onContextItemSelected takes it from RequestCodes.next).
        Intent serviceIntent = Podcast32479.buildPlayIntent(context, playlist, track, title);
        return PendingIntent.getService(context,

                uniqueRequestCode,		// this needs to be unique for every PendingIntent created
                serviceIntent,
                0);
    }

    /**
     * Build intent to start playing.
     * @param context
     * @param playlist
     * @param track
     * @return
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int track, String title) {
        // An explicit intent for AudioService with the PLAY action. It carries the track index,
        // the player type and, when given, the playlist id and title.
        Intent retVal = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY",
                null, context, AudioService.class);
        retVal.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", track);
        // Player type 2 is the same value this activity assigns to audioService.playerType
        // everywhere, so the service treats the request the same way as a direct call.
        retVal.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            retVal.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_ID", playlist.id);
        }
        // The playlist manager's action prefix is passed along so the service can address that
        // manager.
        retVal.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast32479_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            retVal.putExtra("com.dormeren.ansheedmp3.extra.TITLE", title);
        }
        // A second PendingIntent is embedded as an extra: it starts a load of
        // "Podcast32479_playlist.json" through the playlist manager, and it uses its own request
        // code.
        Intent loadIntent = Podcast32479_PlaylistManager.createLoadIntent(context, "Podcast32479_playlist.json");
        PendingIntent loadPending = PendingIntent.getService(context,
                RequestCodes.next(),		// this needs to be unique for every PendingIntent created
                loadIntent,
                0);
        retVal.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_LOAD_INTENT", loadPending);
        return retVal;
    }

    /**
     * Compose description of the item for display.
     * @param item
     * @return
     */
    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, date) uri" and wraps it in the listening_to string. For
        // example, title "Ep1" with only artist "Ann" and uri "ep1.mp3" gives "Ep1 (Ann) ep1.mp3"
        // inside that template. With no title, only the uri is used. With neither a title nor a
        // uri, an empty string goes into the template.
        String retVal = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                retVal = title;
                // The parenthesised part appears only if at least one detail exists. Album comes
                // first, then artist, then date, joined with ", ", and the comma is left out
                // before whichever detail comes first.
                if (hasAlbum || hasArtist || hasYear) {
                    retVal += " (";
                    if (hasAlbum) {
                        retVal += album;
                        if (hasArtist) {
                            retVal += ", " + artist;
                        }
                        if (hasYear) {
                            // The date string goes through DateParser, and DateUtils formats it
                            // with an abbreviated month and no time of day.
                            Date releaseDate = DateParser.parse(year);
                            retVal += ", " + DateUtils.formatDateTime(
                                    this,
                                    releaseDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasArtist) {
                        retVal += artist;
                        if (hasYear) {
                            Date releaseDate = DateParser.parse(year);
                            retVal += ", " + DateUtils.formatDateTime(
                                    this,
                                    releaseDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasYear) {
                        Date releaseDate = DateParser.parse(year);
                        retVal += DateUtils.formatDateTime(
                                this,
                                releaseDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    retVal += ")";
                }
                // In this branch retVal already starts with the non-empty title, so a single space
                // always separates the details from the uri.
                if (retVal.length() > 0) {
                    retVal += " ";
                }
                retVal += item.uri;
            } else {
                // An item without a title gets no parenthesised details, just its uri if there is
                // one.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    retVal = item.uri;
                }
            }
        }
        retVal = getString(R.string.listening_to, retVal);
        return retVal;
    }

    /**
     * Runs the ringtone action at once if WRITE_EXTERNAL_STORAGE is already granted. Otherwise it
     * parks group and item and requests the permission, using the group number as the request code
     * so onRequestPermissionsResult can map the answer back to ringtone, notification or alarm.
     */
    private void requestStoragePermission(int group, int item) {
        pendingPermissionGroup = group;
        pendingPermissionItem = item;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the request goes through
            // showPermissionDialog first. Only the positive button goes on to the system prompt,
            // while negative or cancel clears the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when the button
                                        // is clicked, which is the group stored at the start of
                                        // this call.
                                        ActivityCompat.requestPermissions(Podcast32479.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        break;
                                    // BUTTON_NEGATIVE has no break and falls into default, so
                                    // declining clears the parked request just as any other button
                                    // does.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // do nothing
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {
            // Permission is already held, so the group maps straight to a RingtoneManager type: 1
            // ringtone, 2 notification, 3 alarm. Other values are ignored.
            switch (group) {
                case 1: {
                    setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    // not a recognized group -- do nothing
                }
            }
            // The action already ran synchronously, so nothing is left pending.
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the playlist manager service to load the saved JSON file, passing how old it may
        // be. The answer comes back as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
        // handled by PlaylistManagerReceiver.
        Intent serviceIntent = new Intent(
                "com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.action.LOAD", null, this, Podcast32479_PlaylistManager.class);
        serviceIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32479_playlist.json");
        serviceIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Show track info in a track info dialog.
     * @param item
     * @param result
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clearing these first marks the fetch as finished, so onSaveInstanceState no longer saves
        // pendingItem and the progress dialog's cancel listener has nothing to cancel.
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            // All dialog and field updates are posted to mainHandler, so they run on the main
            // thread whichever thread the fetch callback arrives on.
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // removeDialog discards the managed progress dialog instead of only
                            // hiding it, so the next showDialog for it goes through onCreateDialog
                            // and onPrepareDialog again and starts a new fetch.
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            String shoutcastInfo = "";
                            String title = "";
                            // DownloadResult.empty() is compared by reference and stands for "no
                            // metadata". In that case only the item's own title is shown, and the
                            // status block stays empty.
                            if (result != null && result != DownloadResult.empty()) {
                                String lineSeparator = System.getProperty("line.separator");
                                title = item.title;
                                // A song title from the result goes under the item title after a
                                // blank line.
                                if (result.getSongTitle().length() > 0) {
                                    title += lineSeparator + lineSeparator + result.getSongTitle();
                                }
                                // The status block has five lines: online when status is non-zero
                                // (offline otherwise), current and unique listeners, peak
                                // listeners, maximum listeners and bitrate.
                                shoutcastInfo = getString(result.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        System.getProperty("line.separator") +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                        System.getProperty("line.separator") +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                        System.getProperty("line.separator") +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) +
                                        System.getProperty("line.separator") +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                            } else {
                                title = item.title;
                            }
                            trackTitle = title;
                            trackShoutcast = shoutcastInfo;
                            // Artist, album and year are blanked, so onPrepareDialog hides those
                            // sections for dialogs shown from here.
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showDialog leads to onPrepareDialog, which copies the fields set
                            // above into trackInfoView.
                            showDialog(DIALOG_TRACK_INFO);
                            isNewHtml(item.uri);
                            }
                    }
            );
        }
    }

    /**
     * Set repeat mode in playlist and preferences, and give the user feedback via toast.
     * @param newMode RepeatMode.OFF, RepeatMode.ONE_TRACK, or RepeatMode.ALL_TRACKS.
     * @param message Message to show user via toast. If message is null or has 0 length, toast will not be shown.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // The mode is applied to the service, to this playlist, and to the "REPEAT_MODE"
        // preference under its enum name, so it is stored in three places. Each target is skipped
        // if it is null.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.dormeren.ansheedmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously, so the preference is on disk before the toast
                // appears.
                editor.commit();
            }
        }
        // A null or empty message skips the toast. The options-menu repeat items rely on this,
        // because they pass null.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Display a permission dialog asking the user to grant a specific permission.
     * @param message
     * @param listener where to forward events from dialog
     * @param cancelListener where to forward cancel event from dialog
     */
    private void showPermissionDialog(String message,
                                            DialogInterface.OnClickListener listener,
                                            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to the same listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing the dialog any other way goes to
        // cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns true only for a non-null uri that differs from lastBadHtml. For example, with
     * lastBadHtml "a", "b" gives true, "a" gives false and null gives false. onPrepareDialog uses
     * the result to choose between fetching stream info and showing an empty result.
     */
    private boolean isNewHtml(String html) {
        boolean retVal = false;
        if (html != null && !html.equals(lastBadHtml)) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Request permission to modify system Settings.
     *
     * The permission is needed to set a song as the phone's
     * ringtone, notification sound, or alarm sound.
     * @param group group ID for permission callback
     * @param item item ID for permission callback
     */
    private void requestWriteSettingsPermission(int group, int item) {
        // Parks group and item, then offers the system write-settings screen for this package.
        // Request code 50 brings control back to onActivityResult, which goes on to the
        // storage-permission step with the parked values.
        pendingPermissionGroup = group;
        pendingPermissionItem = item;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // do nothing
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Set the text of the status display.
     * @param text
     */
    private void setStatusText(String text) {
        // The text is kept in statusText so onSaveInstanceState can restore it. The view is looked
        // up again when titleView was cleared in onStop or playTrack.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Start playing the given track of this playlist in the audio service,
     * resuming from its saved position if there is one.
     * @param index index of the song the user wants to play
     */
    private void playTrack(int index) {
        // The current index is set before the service receives the playlist, so the service and
        // the list both see the selected track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is assigned in onCreate, so it is non-null from then on. The adapter is
        // null only before the first refreshList.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // Nothing happens unless both the item and the bound service exist. Before the service
        // connects, a pending autoplay is handled by playerConnection instead.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", index);
            // Resumes from the position stored in the cache service. A negative value means none
            // was stored, so SEEK_TO is left out. A stored 0 is still sent.
            if (cacheService != null) {
                int position = cacheService.getProgress(item.uri);
                if (position >= 0) {
                    serviceIntent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", position);
                }
            }
            // The service is started as well as bound, so playback keeps going after onStop
            // unbinds.
            startService(serviceIntent);
            titleView = null;
            // Binding is needed only when there is no binding yet. playerBinding is set so that
            // onStart does not bind a second time.
            if (!playerBound) {
                playerBinding = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Set the given track as ringtone, notification sound or alarm sound.
     * @param trackIndex
     * @param ringtoneType
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in this order: external storage mounted, playlist present, valid index, not a
        // live stream, and (for TYPE_RINGTONE only) a telephony-capable device. Each failed check
        // shows its own toast. Once all pass, the item, the playlist folder and the type go to
        // SetRingtoneService, whose reply arrives at SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get name of sound type.
     * @param ringtoneType One of the following, from RingtoneManager:
     * 				TYPE_RINGTONE
     * 				TYPE_NOTIFICATION
     * 				TYPE_ALARM
     * @return String containing name of ringtone type
     */
    private String ringtoneTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to a display string. Any type other than ringtone,
        // notification or alarm throws IllegalArgumentException, so callers must pass one of those
        // three.
        int id = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(id);
    }

    /**
     * Whether the cached file with the given name exists.
     * @param cacheService
     * @param fileName
     */
    private boolean isCachedFilePresent(AudioCacheService cacheService, String fileName) {
        // Short-circuit evaluation means getFilePath is called only with a bound service and a
        // non-empty file name. The result is whether that path exists on the file system.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hand the new playlist to the audio service, keeping the current track
     * and playback state if the service is playing the same playlist.
     * @param newPlaylist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service already holds a playlist that is not equal to this.playlist but is the
        // same playlist as the new one, the service's current track is located in the new list,
        // first by object with indexOf and then by uri with indexOfUri. For example, a current
        // item that moved from index 3 to 5 ends up as current index 5. The service's playback
        // state is copied over before the service is given the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                // Callers assign playlist = newPlaylist before calling, so this compares the
                // service's list with the new one.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A different playlist in the service is left alone, and the method returns
                    // without handing over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service reports as current. Otherwise the item is searched for in the new
                    // list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    ///////////////////////////////////////////////////////////////////
    // Overrides
    ///////////////////////////////////////////////////////////////////

    @Override
    public void onEpisodeClick(int index) {
        // Negative indices are ignored. The playlist goes through the manager's static slot so the
        // episode screen reads the same instance instead of an intent extra. The launch goes
        // through AdLoader.showInterstitial with a StartActivityAction rather than a direct
        // startActivity.
        if (index < 0) return;
        Intent intent = new Intent(this, Podcast32479_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast32479_PlaylistManager.setSharedPlaylist(playlist);
        StartActivityAction action = new StartActivityAction(this, intent);
        AdLoader.showInterstitial(this, action);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry carries a group id for the action and the track index as its item id, and
        // onContextItemSelected reads both back. For example, a remote, uncached, non-current item
        // in state NONE with downloads enabled gets download-and-play (11), download (12) and
        // stream (14), plus rewind (18) if it has saved progress.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isCurrent = false;
                // This branch covers remote items that are not local and not cached. The other
                // branch covers local or cached items and gets play (15) and delete (19) entries
                // instead of download and stream entries.
                if (item != null && item.isRemote() && !item.isLocal() && !cacheService.isCached(item.uri)) {
                    if (downloadEnabled) {
                        boolean canDownload = false;
                        String uri = item.uri;
                        if (cacheService != null) {
                            CacheItem.CacheState cacheState = cacheService.getStatus(uri);
                            // Downloading is offered only when the item is not already queued,
                            // downloading, downloaded or playing.
                            if (cacheState != CacheItem.CacheState.QUEUED &&
                                    cacheState != CacheItem.CacheState.DOWNLOADING &&
                                    cacheState != CacheItem.CacheState.DOWNLOADED &&
                                    cacheState != CacheItem.CacheState.PLAYING) {
                                canDownload = true;
                            }
                        }
                        if (canDownload) {
                            // Download-and-play is left out while the item is streaming, but a
                            // plain download is still offered.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    boolean downloading;
                    if (cacheService != null) {
                        CacheItem.CacheState cacheState = cacheService.getStatus(uri);
                        downloading = cacheState == CacheItem.CacheState.DOWNLOADING;
                    } else {
                        downloading = false;
                    }
                    if (downloading) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String streamUri = item.uri;
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheState cacheState = cacheService.getStatus(streamUri);
                        // Streaming is offered only when the item is not already streaming,
                        // downloading, downloaded or playing.
                        if (cacheState != CacheItem.CacheState.STREAMING &&
                                cacheState != CacheItem.CacheState.DOWNLOADING &&
                                cacheState != CacheItem.CacheState.DOWNLOADED &&
                                cacheState != CacheItem.CacheState.PLAYING) {
                            canStream = true;
                        }
                    }
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent can become true only when the service exists and holds this
                    // playlist. That is why audioService can be dereferenced below whenever
                    // isCurrent is true.
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isCurrent = playlist.isCurrentIndex(index);
                    }
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop and position-based rewind apply to the current track while it is
                    // playing or paused. For other tracks, rewind depends on the progress saved in
                    // the cache service.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isCurrent = playlist.isCurrentIndex(index);
                    }
                    // For local or cached items, the state comes from the playlist's
                    // playbackState, which syncServicePlaylist copies from the service, and not
                    // from the service itself.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this exact track is already playing, so a paused
                    // current track can be resumed from here.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // allow delete if possible
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Sharing is offered for any valid index, whether or not the cache service is bound.
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reports the activity's title string as its analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32479_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Reports the fixed type "Podcast" for analytics.
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names are read from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static compatHelper decides reachability with the "material" argument.
        return compatHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen opened by
        // requestWriteSettingsPermission. resultCode is not used. The permission is read again,
        // and if it was granted the parked request moves on to the storage-permission step.
        // Otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    requestStoragePermission(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this playlist and starts at its current index, or at 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service.
                // Otherwise only the local playlist's current index moves and the list is redrawn,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE :
                        Playlist.ShuffleMode.SEQUENTIAL;
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_off);
                } else {
                    message = getString(R.string.audio_shuffle_is_on);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting
                // from OFF when there is no playlist. setRepeatMode shows a toast for each step.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are track indices set in onCreateItemContextMenu. An id of -1, or an unknown
        // group in the default case, goes to the superclass instead.
        boolean retVal;
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            Intent actionIntent = null;
            switch (group) {
                case 1: {
                    // Ringtone-type groups check for write-settings permission first. If it is
                    // missing, the system screen is opened and the flow resumes in
                    // onActivityResult. Otherwise the storage-permission step runs at once.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(group, index);
                        } else {
                            requestWriteSettingsPermission(group, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(group, index);
                        } else {
                            requestWriteSettingsPermission(group, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(group, index);
                        } else {
                            requestWriteSettingsPermission(group, index);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = describeItem(audioItem);
                                // Falls back to "listening to" plus the app name when the
                                // description is empty.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                    }
                    if (audioItem != null) {
                        // The fetch is not started here. It starts when showDialog calls
                        // onPrepareDialog for the progress dialog, which reads pendingItem.
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Download-and-play applies only to remote, non-live items. Any other
                            // item falls through without action.
                            if (audioItem.isRemote() &&
                                    !audioItem.type.isLiveStream()) {
                                // create a pending intent to start playing
                                int requestCode = RequestCodes.next();
                                // The PendingIntent that starts playback goes along with the
                                // download request, either to the bound cache service or as the
                                // AUTOPLAY_INTENT extra of a DOWNLOAD intent when the service is
                                // not bound.
                                PendingIntent pendingIntent = Podcast32479.getPlaybackPendingIntent(this, playlist, index, audioItem.title, requestCode);
                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isRemote() &&
                                    !audioItem.type.isLiveStream()) {
                                // Downloads without autoplay. When the cache service is not bound,
                                // an intent is built here and started once after the switch.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false);
                                } else {
                                    // use the service directly
                                    actionIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    actionIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", audioItem.uri);
                                    actionIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Stream (14) and play (15) take the same path. Whether the service streams or
                // reads a cached file is left to playTrack and the service.
                case 14:
                case 15: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // only pause it if it's current
                    boolean pausing = false;
                    // Pause and stop act only on the current track of the playlist the service
                    // holds. The intent is kept in actionIntent and started after the switch.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            pausing = true;
                        }
                    }
                    if (pausing) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                    break;
                }
                case 17: {
                    // only stop it if it's current
                    boolean stopping = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            stopping = true;
                        }
                    }
                    if (stopping) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                    break;
                }

                case 18: {
                    // For the current track, both the service position and the saved cache
                    // progress go back to 0. For other tracks, only the saved progress is reset.
                    // The list is redrawn whenever anything changed.
                    if (audioService != null && playlist != null) {
                        boolean markChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            // rewind both the audio service and the cached position to 0
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            markChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            markChanged = true;
                        }
                        if (markChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes the cached file through the bound service, or through a
                            // DELETE intent started after the switch.
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                // use the service directly
                                actionIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                actionIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Returns directly, so any actionIntent is skipped and the superclass result
                    // is used.
                    return super.onContextItemSelected(item);
            }
            // One start for the intent that groups 12, 16, 17 and 19 may have built.
            if (actionIntent != null) {
                startService(actionIntent);
            }
            retVal = true;
        } else {
            retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast32479_activity_title);
        inflatePlayerBar(this);
        // Initialize the recyclerView
        recyclerView = findViewById(R.id.recycler);
        // The RecyclerView and its layout manager are set up before refreshList, which requires
        // recyclerView, and before restoreScrollPosition, which uses layoutManager.
        recyclerView.setHasFixedSize(true);
        // Set layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppUtils.getThemeColor(this);
        }
        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means a fetch was running when the activity went away. The
            // maximum age is then forced to 0 below.
            if (pendingItem != null) {
                needTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the restored status text back into the title view.
                setStatusText(statusText);
            }
            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is idle: an expandable playlist is loaded from its saved file (maximum
        // age 0 when track info is showing or pending, otherwise 86,400,000 ms, which is one day),
        // and a fixed playlist is built here from the resource arrays. If the manager is busy, its
        // result arrives through PlaylistManagerReceiver once onStart registers it.
        if (!Podcast32479_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =  Playlist.isExpandable(
                    this, R.array.Podcast32479_track_types, R.array.Podcast32479_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(
                        (showingTrackInfo || needTrackInfo) ?
                        0 : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This id is also used by expandPlaylist, so playlists built either way count as
                // the same playlist.
                expander.id = "Podcast32479/podcast_playlist_4";
                Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Podcast32479_track_files,
                        R.array.Podcast32479_track_titles,
                        R.array.Podcast32479_track_descriptions,
                        R.array.Podcast32479_track_types);
                builder.trigger = Playlist.PlaylistTrigger.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32479_Episode";
                playlist = builder.build();
                // The playlist is ready now, so the list can be filled right away.
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed. After recreation it keeps the
            // value restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable =  Playlist.isExpandable(
                        this, R.array.Podcast32479_track_types, R.array.Podcast32479_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast32479_PlaylistManager.isExpanding(this)) {
                // An expansion already running shows the refresh spinner, or asks for it until the
                // menu exists.
                updateRefreshAction();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the content ad shown below the list
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is stored in displayRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog retVal = null;
        switch (which) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                retVal = new android.support.v7.app.AlertDialog.Builder(Podcast32479.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The OK button and cancelling both clear showingTrackInfo, so the
                                // dialog is not restored on recreation.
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
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                retVal = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next request
                // builds a new one. If no task exists, cancelling changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                retVal = super.onCreateDialog(which);
                break;
            }
        }
        return retVal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item becomes an always-visible action with the share icon, or is removed when
        // shareVisible is false.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh is set. A spinner requested before the
        // menu existed is applied now through updateRefreshAction.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the superclass's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content banner once the delayed ad load fires.
        super.onDelayedAdLoad();
        // Load the content ad shown below the list
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running fetch so it does not post to a destroyed activity. The service
        // binding was already released in onStop, and only the reference is cleared here.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the episode screen for the current track only when the service holds this
            // playlist and a current index is set, the same test that onPrepareOptionsMenu uses to
            // show this item. Otherwise a toast explains, and the item still counts as handled.
            case R.id.goto_current_track: {
                boolean samePlaylist = false;
                int trackIndex = -1;
                if (playlist != null && audioService != null) {
                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                }
                if (samePlaylist && trackIndex != -1) {
                    Intent intent = new Intent(this, Podcast32479_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast32479_PlaylistManager.setSharedPlaylist(playlist);
                    startActivity(intent);
                    handled = true;
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }
            case R.id.preferences: {
                Intent launchPreferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(launchPreferencesIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items from the menu pass a null message, so no toast is shown, and they
                // count as handled only when a playlist exists.
                if (playlist != null)  {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null)  {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null)  {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // this always shares -- no need to check value
                String message = "";
                // Prefers the service's now-playing text, ignoring the placeholder no_track
                // string, followed by the current item's uri. Without a track in the service, the
                // current playlist item is described instead, and the app name is the last
                // fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }
                if (message == null || message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        // The superclass is consulted only when no case handled the item.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is stored on each pause, so refreshList can restore it.
        saveListPosition();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        // Called each time one of the two dialogs is shown. The track-info case fills the views,
        // and the progress case starts the fetch.
        super.onPrepareDialog(which, dialog);
        switch (which) {
            case DIALOG_TRACK_INFO: {
                // Each section (artist, album, year, status, description) shows its heading,
                // divider line and text only when its value is non-empty, and hides all three
                // otherwise. An empty title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = null;
                    // title
                    text = trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String title = trackTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        text.setText(title);
                    }
                    View label = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved offset is applied with post rather than at once, so
                                // the scroll happens after the description text has been set.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // restore the saved scroll position
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                AudioItem item = pendingItem;
                if (item != null) {
                    // For a live stream, info is fetched only when its uri differs from
                    // lastBadHtml. Otherwise showTrackInfo is given the empty result and shows
                    // just the item title.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackLoadCallback caller = new TrackLoadCallback(this, item);
                            infoTask = new StreamInfoTask(caller);
                            ((StreamInfoTask)infoTask).execute(item.uri);
                        } else {
                           showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback caller = new TrackInfoCallback(this, item);
                        // An asset item is opened from the APK assets, with the playlist folder as
                        // prefix when one is set. For example, folder "audio" and uri "ep1.mp3"
                        // open "audio/ep1.mp3". Other items are fetched by HttpInfoTask from their
                        // uri.
                        if (item.isAsset()) {
                            infoTask = new AssetInfoTask(caller);
                            // if we can't open fd, report failure
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (!(folder == null || "".equals(folder))) {
                                    filename = folder + "/" + filename;
                                }
                                ((AssetInfoTask)infoTask).execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch is abandoned and
                                // ShowTrackInfoTask is posted for the item.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            infoTask = new HttpInfoTask(caller);
                            ((HttpInfoTask)infoTask).execute(item.uri);
                        }
                    }
                } else {
                    // With no item pending, TrackInfoFailureTask is posted instead of starting a
                    // fetch.
                    if (mainHandler != null) {
                        mainHandler.post(new TrackInfoFailureTask(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean showCurrent = false;
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            // Visible only when the service holds this playlist and a current index exists, the
            // same test used when the item is selected.
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (samePlaylist && trackIndex != -1) {
                    showCurrent = true;
                }
            }
            item.setVisible(showCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the group number passed by requestStoragePermission, and
        // pendingPermissionItem holds the track. An empty grantResults array means the request was
        // interrupted, so nothing runs.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The parked request is cleared after every result, whether it was granted, denied or had
        // an unknown code.
        this.pendingPermissionGroup = -1;
        this.pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here. The manager's stored status picks the
        // step: EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast32479_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that this instance is being retained for a configuration change.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when a fetch is running, so its absence tells onCreate that
        // nothing is pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing. Otherwise the last
        // stored value is written, or nothing when the view is missing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again each time the activity becomes visible.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The player is bound (not started) with the START action unless a bind is already in
        // place or in progress. playTrack starts the service when playback actually begins.
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            Intent serviceIntent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // If it is already bound, both cache files are reloaded instead, base file first and then
        // this podcast's file merged in.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent serviceIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheServiceBound && cacheService != null) {
                cacheService.load("audio_cache.dat");
                cacheService.loadAndMerge("Podcast32479_cache.dat");
            }
        }
        // Each receiver is registered once per onStart/onStop cycle, and the null check prevents
        // registering the same one twice.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dormeren.ansheedmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // An expandable playlist is saved on stop unless the manager is already saving or
            // expanding.
            if (!Podcast32479_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService runs even when only a bind is in progress, which also drops that pending
        // connection.
        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        // The adapter loses its cache source before cacheService is set to null, so it does not
        // keep using the unbound service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        // Asks for the cache to be saved before the binding is released.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again after the next start.
        // hideProgress collapses any refresh spinner.
        titleView = null;
        seekBar = null;
        hideProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // -1 means no swatch colour, and the previous toolbarColor is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The activity uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Whether this device has a phone; devices without telephony have no ringtone.
     * @return true if there is no telephony manager or the device has a phone type
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns
        // false, and setAsRingtone then refuses to set a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Whether external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        // Storage counts as available only in the MEDIA_MOUNTED state. Read-only or absent storage
        // fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Below API level 23 (M) there is no runtime write-settings permission, so the result is
        // always true there.
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * Show the current playlist in the list, restore the scroll position and
     * start any pending auto-play.
     */
    private void refreshList() {
        // Nothing happens before onCreate has set up recyclerView.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its listeners. Later calls
        // replace the playlist, and replace the cache source only when one is bound, so a null
        // service never clears it here.
        if (recyclerView.getAdapter() == null) {
            // Specify an adapter
            RecyclerView.Adapter adapter =
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast32479);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }
        restoreScrollPosition();
        // Autoplay is handled only when the service is bound. Otherwise playerConnection does it.
        // A track from the intent starts only if the service is stopped or is paused on a
        // different playlist, and it is consumed even when it does not start.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // if stopped, or paused on another playlist, start the new audio item playing
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // if stopped, or paused on another playlist, start the new audio item playing
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retVal = Playlist.ShuffleMode.SEQUENTIAL;
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retVal;
    }

    private void expandPlaylist() {
        // The EXPAND request carries the resource array ids and the file name, and asks the
        // manager to save after expanding.
        Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast32479_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast32479/podcast_playlist_4";
        builder.trigger = Playlist.PlaylistTrigger.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32479_Episode";
        // Before the request, the shared slot holds a playlist built with the same id and mode
        // settings but with no tracks added.
        Podcast32479_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast32479_track_files);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast32479_track_titles);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast32479_track_descriptions);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast32479_track_types);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32479_playlist.json");
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh spinner. It is hidden again by PLAYLIST_EXPANDED or by an ERROR
        // broadcast with status ERROR_EXPANDING.
        updateRefreshAction();
    }

    /**
     * Scroll the list to the saved position.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Reads "listIndex" from this activity's preferences, written by saveListPosition, and
            // defaults to the top (0).
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save top position of list and the playlist's playback state.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Position of the first completely visible item, or 0 if there is none.
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == RecyclerView.NO_POSITION) {
                topPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        // Along with the scroll index, the playlist's playback state name and
                        // current track are stored when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();   // save changes
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds the same playlist as this activity, whether it is
        // playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static slot, and the intent carries
        // only the file name.
        Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.action.SAVE", null, this, Podcast32479_PlaylistManager.class);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32479_playlist.json");
        // store this activity's current playlist, so the service can save it.
        Podcast32479_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private static String getEventName() {
        // Evaluates to "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private void updateRefreshAction() {
        // With the refresh item present, it expands at once and the request is cleared. Otherwise
        // progressRequested keeps the request until onCreateOptionsMenu applies it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRequested = false;
        } else {
            progressRequested = true;
        }
    }

    private void hideProgress() {
        // Collapses the spinner if it is present and always clears any request that is waiting.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRequested = false;
    }

    /////////////////////////////////////////////////////
    // Broadcast receivers
    /////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The ringtone service's success and error broadcasts are received but cause no
            // change.
            if ("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing
            } else if ("com.dormeren.ansheedmp3.SetRingtoneService.ERROR".equals(action)) {
                // do nothing
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds the old one, so the service is given the new instance afterwards.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast32479_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    // The loaded playlist always gets repeat OFF and the activity's shuffle mode.
                    // It is then synced to the service, shown, and saved again.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the list is rebuilt by expanding from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast32479_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    // Same steps as for a loaded playlist, but without savePlaylist, since the
                    // expand request already asked the manager to save, and the spinner is hidden
                    // afterwards.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideProgress();
            } else if ("com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.dormeren.ansheedmp3.Podcast32479.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not an enum constant. Only ERROR_EXPANDING changes anything (it hides the
                    // spinner).
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts from the service are ignored unless it holds this playlist, so another
            // playlist's playback never changes this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Any state change redraws every row, since the adapter reads per-item state
                    // itself.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // update seek bar
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatTime(newPosition));
                    }
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // do nothing
            } else if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            } else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Playback errors go to the status line instead of a toast.
                    setStatusText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Cache status changes redraw the list so download indicators stay current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The deletion toast appears only when the deleted uri belongs to this
                    // playlist.
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast32479.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
                if (filename != null) {
                    // After either cache file (the base file or this podcast's merge file)
                    // finishes loading, cache states are reconciled and the list is redrawn.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast32479_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute(new Void[0]);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    // Cache errors with a non-empty message are shown as a long toast.
                    Toast.makeText(Podcast32479.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    // Connections
    ///////////////////////////////////////////////////////////////////////////

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder baseBinder) {
            // The binder exposes the service through serviceReference. The activity keeps its own field
            // and clears it in onDestroy.
            audioService = (AudioService) ((ServiceBinder)baseBinder).serviceReference.get();
            playerBound = true;
            if (playlist != null && audioService != null) {
                // take over the audio service's playlist if it is the same one
                Playlist sharedList = audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist is adopted, so the
                // activity and the service share one instance. An empty or missing one is replaced
                // by this playlist. A different non-empty playlist is left alone.
                if (sharedList != null && sharedList.size() != 0) {
                    if (playlist.isSamePlaylist(sharedList)) {
                        playlist = sharedList;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sharedList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Cache states are reconciled now that playback state can be read from the
                // service.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }
                // Deferred autoplay starts here without the stopped/paused check that refreshList
                // applies.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The options menu is rebuilt so the current-track item's visibility reflects the new
            // binding.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // The base cache file is loaded first and this podcast's file is merged in, matching
            // the reload order in onStart.
            cacheService.load("audio_cache.dat");
            cacheService.loadAndMerge("Podcast32479_cache.dat");
            // Activates the service only when it holds this playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter is given the live cache service so rows can show download state.
                adapter.setCacheSource(cacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Clears cacheItemHolder and detaches the adapter from the lost service. cacheService
            // itself stays set until onStop.
            cacheItemHolder = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Brings the cache states of the playlist's items up to date with the
     * cached files and the audio service's playback.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // The service and the playlist are copied into locals once, so replacing the
            // activity's fields during the run does not change what this loop works on.
            // audioService is still read from the activity field.
            final AudioCacheService cacheService = Podcast32479.this.cacheService;
            final Playlist playlist = Podcast32479.this.playlist;
            if (playlist != null && cacheService != null) {
                boolean sdCardAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    // Each item is checked against its file on storage, and the loop stops early
                    // once the task is cancelled. For example, an unlocked DOWNLOADED entry whose
                    // file is gone (or storage unavailable) is reset to NONE, and changed becomes
                    // true.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrack);
                            if (cacheService.isDownloading(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A locked entry is unlocked when its file is missing. An unlocked
                                // DOWNLOADED entry is locked when its file exists and reset to
                                // NONE when it does not.
                                if (cacheItem.locked) {
                                    boolean fileExists = sdCardAvailable && isCachedFilePresent(cacheService, cacheItem.fileName);
                                    if (!fileExists) {
                                        cacheService.setLocked(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = sdCardAvailable && isCachedFilePresent(cacheService, cacheItem.fileName);
                                        if (!fileExists) {
                                            // mark as available for re-download
                                            cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        } else {
                                            cacheService.setLocked(uri, true);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are queued again for download when downloading is
                                // allowed, and only for remote, non-live items.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    // if it says queued, re-queue it
                                    if (item.isRemote() &&
                                            !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        // only mark it stopped if it's not the current item
                                        if (!playingThisPlaylist || !isCurrent) {
                                            cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track of this playlist gets STREAMING or PLAYING while
                            // the service plays, and PAUSED while it is paused.
                            if (playingThisPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isDownloading(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.locked) {
                                    boolean fileExists = sdCardAvailable && isCachedFilePresent(cacheService, cacheItem.fileName);
                                    if (!fileExists) {
                                        cacheService.setLocked(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = sdCardAvailable && isCachedFilePresent(cacheService, cacheItem.fileName);
                                        if (!fileExists) {
                                            // mark as available for re-download
                                            cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        } else {
                                            cacheService.setLocked(uri, true);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread. The list is redrawn only when something changed and the
            // task was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Update UI
    ///////////////////////////////////////////////////////////////////////////

    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        // Each tick toggles the elapsed-time view between visible and invisible.
                        // The flag flips only while the view exists.
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    ///////////////////////////////////////////////////////////////////////////
    // Progress updater
    ///////////////////////////////////////////////////////////////////////////

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Reads the service position into the seek bar and the time text. A position
                    // of -1 shows "0:00".
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(FormatUtils.formatTime(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // The updater schedules itself again after 1000 ms only while the service is
                    // playing. It stops once playback pauses or stops, or when the service or
                    // seekBar is null.
                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                }
            }
        }
    };
}
