/*
 * Shows a fixed set of audio tracks as a list with a play/pause/seek control bar, playing them
 * through a bound AudioService and caching remote ones through a bound AudioCacheService. The
 * playlist is either built from resource arrays in onCreate or delivered by the
 * Audio478087_PlaylistManager service, which answers load, expand and save requests with local
 * broadcasts. Most handlers first check, through isPlayingCurrentPlaylist, whether the service
 * holds this activity's playlist. onStart binds the services and registers the receivers, and
 * onStop reverses both and saves the playlist. Row context menus lead to track info dialogs,
 * sharing, downloads and ringtone assignment.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Registers itself as the click listener of the control bar buttons in onCreate and passes itself
 * to PlaylistAdapter in refreshAdapter, so row taps arrive in onEpisodeClick and row context menus
 * are built by onCreateItemContextMenu.
 */
public class Audio478087 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.AdapterCacheListener,
        PlaylistAdapter.AdapterPlaylistListener {

    /**
     * Dialog id for the track info dialog, built in onCreateDialog and filled from the trackInfo
     * fields in onPrepareDialog each time it is shown.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Dialog id for the indeterminate progress dialog. Its onPrepareDialog branch starts the track
     * info lookup for pendingTrackInfoItem, so showing this dialog is how a lookup begins.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set from the default display in onCreate; -1 means it has not been read.
     */
    private int displayRotation = -1;
    /**
     * Created when the activity is constructed, so it posts to the main thread; lookup callbacks
     * use it to run dialog changes there.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;

    // Fields for set as sound permission
    private int pendingTrackIndex = -1;
    /**
     * Request code 1, 2 or 3 selects ringtone, notification or alarm sound in
     * setAsSoundWithPermission and onRequestPermissionsResult, and it is passed back to
     * requestPermissions when the rationale dialog is accepted.
     */
    private int pendingRequestCode = -1;

    // Fields for custom theme colors
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate then replaces it with the theme color, and it is handed
     * to AppUtils.getAppName when sharing text is built.
     */
    int accentColor = -1;

    // Fields for controlling track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied by a post in onPrepareDialog; reset to 0 for every newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the info dialog displays. fillTrackInfo writes them, the tag
     * listener overwrites artist, album and year, and all six are saved to and restored from the
     * instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it, and it is parcelled
     * on save so a recreated activity repeats the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Lookup task in progress, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; set back to null when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the stream lookup's onError callback and read by hasNewHtml on the main thread,
     * hence volatile; holds the last stream URI that failed with code -1 or -3.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded by the
     * playlist manager. It decides between loading the saved playlist and building one directly,
     * and enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and a bound service exist; onServiceConnected
     * and refreshAdapter consume it after autoPlayTrack.
     */
    private boolean pendingFirstTrackStart;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and drops refreshMenuItem.
     */
    private boolean needRefreshAction;
    /**
     * True from showDialog(DIALOG_SHOW_TRACK_INFO) until the OK button or cancel; onPrepareDialog
     * fills the view only while it is true, and onSaveInstanceState captures the scroll offset
     * only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh progress view should be expanded while no menu item existed yet;
     * onCreateOptionsMenu replays showRefreshAction when it is set.
     */
    private boolean progressActive;
    /**
     * serviceBound follows the connection callbacks, while bindRequested covers the gap between
     * bindService and onServiceConnected so onStart and playTrackAt do not bind twice; onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Same pairing for the cache service connection as serviceBound and bindRequested have for the
     * player connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested = false;
    /**
     * The activity's own playlist. onServiceConnected swaps it for the service's instance when
     * both describe the same playlist, so the two then share one object and its current position.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSource pendingPlaylistLoad;
    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // Fields for controlling audio playback
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
     * the null check in onStart prevents a second registration.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again before acting; showShareItem decides whether the options menu keeps its
     * share item.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareItem = true;
    /**
     * The options menu's refresh item, or null before the menu is built or when needRefreshAction
     * removed it; showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the current
     * time.
     */
    private boolean blinkState = false;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and refreshAdapter runs with both playlist and service present plays it
     * and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. It is compared
     * against the no_track string to decide whether an update may overwrite the title, and it is
     * saved across recreation.
     */
    private String statusText;
    /**
     * Views looked up lazily and cached; onStop drops seekBar and trackTitleView so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private static boolean sEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Connection to AudioService. Binding starts in onStart, or in playTrackAt when no binding
     * exists, and this callback aligns the service's playlist with the activity's before any
     * pending auto play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; the null checks below cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed first, so the seek bar and title reflect the service before
            // the playlist sync below.
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Service is connected. Sync its playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is handed this activity's playlist
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setActive(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The playlists match. Use the one from AudioService since it has the playlist position.
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setActive(false);
                    // The adapter is pointed at the adopted instance so the rows show the
                    // service's current position.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index from the launching intent wins over the request to start at track
                // 0; both are consumed here so refreshAdapter will not start playback a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingFirstTrackStart = false;
                } else if (pendingFirstTrackStart) {
                    // Playlist has been loaded. Start playing first track.
                    playTrackAt(0);
                    pendingFirstTrackStart = false;
                }
            }
            // Indicators are refreshed whether or not a playlist exists, reading the stored
            // preferences first.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still points at the last service object.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, which onStart both starts and binds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is loaded first and this activity's own cache file is merged
            // afterwards.
            audioCacheService.load("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio478087_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Any pending playlist load is dropped together with the binding.
            pendingPlaylistLoad = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position while playing. It reschedules itself 1000 ms later only if the
     * service still reports playing, so a pause or stop ends the loop after one more update.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // -1 is the service's answer when it has no position; the time then reads 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(FormatUtils.formatTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A title gets artist, album and year appended in
     * parentheses, comma separated and skipping empty ones, e.g. title Song, artist Band, year
     * 1999 gives Song (Band, 1999). Remote items then get a space and their URI; an item without a
     * title falls back to its URI alone, and a null item to an empty name inside the listening_to
     * string.
     */
    private String getListeningToText(AudioItem item) {
        String episodeName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String performer = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasPerformer = performer != null && performer.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasPerformer || hasAlbum || hasYear) {
                    episodeName = title + " (";
                    if (hasPerformer) {
                        episodeName += performer;
                        if (hasAlbum) {
                            episodeName += ", " + album;
                        }
                        if (hasYear) {
                            episodeName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        episodeName += album;
                        if (hasYear) {
                            episodeName += ", " + year;
                        }
                    } else if (hasYear) {
                        episodeName += year;
                    }
                    episodeName += ")";
                } else {
                    episodeName = title;
                }
                // Remote tracks carry their URI so the shared text includes the address.
                if (item.isRemote()) {
                    if (episodeName.length() > 0) {
                        episodeName += " ";
                    }
                    episodeName += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    episodeName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, episodeName);
    }

    /**
     * Second stage of setting a sound, reached once writing settings is allowed. Without
     * WRITE_EXTERNAL_STORAGE it either explains first through a dialog or asks directly, reusing
     * the request code as the permission request code, and returns; onRequestPermissionsResult
     * then finishes with pendingTrackIndex. With the permission it sets the sound at once and
     * clears the pending fields.
     */
    private void setAsSoundWithPermission(final int requestCode, final int trackIndex) {
        // Check for permission.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // Android asks for a rationale after an earlier denial; the dialog's positive button
            // then issues the same request, while negative or cancel forget the pending sound.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio478087.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        requestCode);
            }
            // The pending fields stay set here because the permission result callback reads
            // pendingTrackIndex.
            return;
        }
        // Codes 1, 2 and 3 are the context menu group ids for ringtone, notification and alarm
        // sound.
        switch (requestCode) {
            case 1: {
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.dormeren.ansheedmp3.Audio478087.PlaylistManager.action.LOAD",
                null, this, Audio478087_PlaylistManager.class);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME",
                "Audio478087_playlist.json");
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from the item and, for live streams, the stream statistics. A
     * non-empty song title is appended after a blank line, e.g. Radio and Tune give Radio, two
     * line separators, Tune; the statistics block lists online status, current and unique
     * listeners, peak, maximum and bitrate on five lines. With a null or empty result the title is
     * the item's and the statistics text is empty, which onPrepareDialog hides.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;
        if (result != null && result != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked; only a tag lookup fills them in afterwards, and
        // onPrepareDialog hides the sections left empty.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from lookup callbacks, so the work is posted to the handler and the dialog calls run
     * on the main thread. The task and pending item are cleared first so a save during the wait
     * does not restart the lookup; then the progress dialog is removed, the fields are filled and
     * the info dialog is shown.
     */
    private void showTrackInfoDialog(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: the primary color while shuffling, otherwise the shuffle icon is
     * reset and tinted with the secondary color. SHUFFLE keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        int color;
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE: {
                    color = primaryColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(
                                        R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(
                                        R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, persists it under
     * PLAYLIST_MODE and shows the toast text when non-empty. Turning shuffle on reshuffles the
     * activity playlist, and the service playlist takes a copy of that order when the sizes agree,
     * so the list and playback follow one order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Example: an activity order of 12 entries is copied into a service playlist of 12
                // items or of none; a service playlist of 15 items is shuffled on its own instead.
                boolean reusedOrder = false;
                // Reuse this activity's shuffle order when it fits the service's playlist
                if (playlist != null && playlist != null && playlist.shuffleOrder != null) {
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        // A new list is built so later changes to one playlist's order do not
                        // alter the other's.
                        servicePlaylist.shuffleOrder = new ArrayList(playlist.shuffleOrder);
                        reusedOrder = true;
                    }
                }
                if (!reusedOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes the preference synchronously; getShuffleMode reads this key before
                // any playlist value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows the repeat icon in the primary color for ALL_TRACKS, the repeat-one icon in the
     * primary color for ONE_TRACK, and the plain icon in the secondary color for OFF and any other
     * mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(
                                        R.drawable.ic_repeat_black_24dp));
                    // This filter is replaced by the SRC_IN filter set two lines below.
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                                            R.attr.colorPrimary));
                    color = primaryColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(
                                        R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(
                                        R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(
                                        R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity playlist, which may be the same
     * object, then updates the indicator, persists REPEAT_MODE and shows the toast text when
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button appears only when asked for and the service holds this playlist; in every
     * other case play is visible and pause is gone. Buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showPause = show && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound and the path it maps the given cache file name to
     * exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Returns false for a null URI and for the URI last recorded in lastBadHtml, so a stream that
     * has already failed is not queried again.
     */
    private boolean hasNewHtml(String uri) {
        return (uri == null || uri.equals(lastBadHtml)) ? false : true;
    }

    /**
     * First stage of setting a sound when Settings.System.canWrite is false. The dialog's positive
     * button opens the system write-settings screen for this package with request code 50, and
     * onActivityResult resumes with the pending fields; negative or cancel clear them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Launch the settings app so the user can grant permission for the app to modify settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:"
                                + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its current track. A
     * service without a playlist simply receives it. If the service's playlist equals the
     * activity's, only the playback state is copied; if it describes another playlist, the method
     * returns without touching the service; otherwise the current index is carried over first.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist existing = audioService.getPlaylist();
            if (existing != null) {
                Playlist.prepareCompare();
                if (!existing.isEqualTo(playlist)) {
                    if (!existing.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Playlists match, so make sure we don't skip tracks
                    int currentTrack = existing.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item being
                    // played; otherwise the item is searched in the new playlist with indexOf and
                    // then by URI. Example: the playing item sat at index 3 and appears at index 5
                    // in the new playlist, so the new playlist's current index becomes 5.
                    if (currentTrack == -1
                            || !AudioItem.areSame(existing.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The playback state is copied so the new object reports what the service is
                // doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * One Toast is reused, so rapid changes replace its text instead of queueing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Derives the control bar colors and tints its views. With -1 the primary color is the toolbar
     * theme's text color, otherwise the given color. The secondary color starts equal to the
     * primary and is replaced by the toolbar theme's secondary text color when that theme exists.
     * Play, pause, previous, next, title and times take the primary color, and the shuffle and
     * repeat buttons the secondary one until their mode indicators retint them.
     */
    private void applyThemeColors(int color) {
        int toolbarThemeId;
        if (color == -1) {
            toolbarThemeId = ThemeUtils.resolveAttribute(this,
                                    R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        toolbarThemeId = ThemeUtils.resolveAttribute(this,
                                R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId),
                                    primaryColor);
        }
        // Update the views
        ImageView playImageView = this.findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = this.findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = this.findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }
        TextView currentTimeTextView = this.findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }
        ImageView prevImageView = this.findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = this.findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = this.findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTextView = this.findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(primaryColor);
        }
    }

    /**
     * Validates the selection and hands the assignment to SetRingtoneService. The checks run in
     * order: storage mounted, playlist present, valid index, not a live stream, and a telephony
     * radio when setting a ringtone; each failure shows a long toast and stops. The service
     * receives the item, the playlist's folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reconciles cache entries with files on storage and with what the service is playing, on a
     * background thread; the activity field must be set before execute. It returns a Boolean
     * telling whether any entry changed, and onPostExecute redraws the list only then and only if
     * the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio478087 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            Playlist activityPlaylist = activity.playlist;
            // Nothing can be checked without a playlist or a bound cache service, so the task
            // reports no change.
            if (activityPlaylist == null || activity.audioCacheService == null) {
                return Boolean.valueOf(changed);
            }
            boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
            boolean downloadAllowed = StorageUtils.isDownloadAllowed();
            if (activity.audioService != null) {
                boolean samePlaylist = activityPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another playlist, samePlaylist is false. The state marking
                // below is then skipped, and every PLAYING or STREAMING entry is set to STOPPED.
                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                // Example: with the service playing item 4 of this same playlist, only item 4
                // counts as current and may be marked PLAYING, STREAMING or PAUSED below.
                int count = activityPlaylist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activityPlaylist.getItem(i);
                    if (item != null) {
                        boolean isCurrentTrack;
                        CacheItem cacheItem;
                        CacheItem.CacheState state;
                        String uri = item.uri;
                        isCurrentTrack = item.isSameAs(currentItem);
                        // Only items the cache service reports through isDownloading are
                        // reconciled against storage.
                        if (activity.audioCacheService.isDownloading(uri)) {
                            cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A locked entry stays locked only while storage is available and its
                            // file still exists; otherwise it is unlocked.
                            if (cacheItem.locked) {
                                boolean locked = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!locked) {
                                    activity.audioCacheService.setLocked(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download is locked when its file is present and reset
                                // to NONE when the file is gone, for example after storage was
                                // removed.
                                boolean cachedFileExists = storageAvailable
                                        && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (cachedFileExists) {
                                    activity.audioCacheService.setLocked(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            state = cacheItem.state;
                            // Queued remote files resume downloading when downloads are allowed;
                            // live streams are skipped.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                // Among these entries, playback markers are replaced by STOPPED on
                                // any entry that is not the service's current item.
                                if (!isCurrentTrack || !samePlaylist) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item gets the marker matching the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused; a stopped service leaves its
                        // status alone.
                        if (samePlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the lock and file checks run; no playback markers are
                // touched.
                int count = activityPlaylist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activityPlaylist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.audioCacheService.isDownloading(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.locked) {
                                boolean locked = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (locked) {
                                    // A locked entry whose file exists needs no change.
                                    continue;
                                }
                                activity.audioCacheService.setLocked(uri, false);
                                changed = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFileExists = storageAvailable
                                        && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (cachedFileExists) {
                                    activity.audioCacheService.setLocked(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread, so the adapter can be told to redraw here.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts. A loaded or expanded playlist replaces the
     * activity's, gets the stored repeat and shuffle modes, is synced into the service and shown;
     * a playlist that could not be loaded is expanded from resources instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean pushToService;
            if ("com.dormeren.ansheedmp3.Audio478087.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced because it compares against the old one:
                // true when a service exists and either has no playlist or holds the same one as
                // this activity. Example: a service playing another activity's playlist gives
                // false, so that playback is left alone.
                pushToService = audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                        ? false : true;
                // The stored modes are applied over whatever the loaded playlist holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio478087_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Set new playlist properties
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded playlist is saved back with the modes just applied.
                    savePlaylist();

                    // Sync service if necessary
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // Check state
                    updateControls();
                    // If the service is paused on this playlist, the time starts blinking right
                    // away.
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dormeren.ansheedmp3.Audio478087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy, so the tracks are expanded from resources; that answer
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.dormeren.ansheedmp3.Audio478087.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same rule as for a loaded playlist; no save is requested in this branch because
                // expandPlaylist asks the manager to save after expanding.
                pushToService = audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                        ? false : true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio478087_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    // Sync service if necessary
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The refresh progress started by expandPlaylist ends here.
                hideRefreshAction();
            } else if ("com.dormeren.ansheedmp3.Audio478087.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.dormeren.ansheedmp3.Audio478087.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING: {
                            // Only a failed expansion needs the refresh progress collapsed.
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives AudioService broadcasts and mirrors them in the control bar. Every broadcast is
     * ignored while the service holds a different playlist, so another screen's playback does not
     * change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.dormeren.ansheedmp3.extra.STATE");
                intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE",
                        0);
                // Example: Paused shows the play button and starts blinking; Playing refreshes all
                // controls, which also restarts the progress polling, shows pause and stops
                // blinking.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Paused: {
                        // Update play button to play mode
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared after a stop unless it is unset or already reads
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        // Show Preparing message
                        if (audioService != null) {
                            // While preparing, the title shows the service's now-playing text and
                            // the bar restarts from zero.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Update position
                    int pos = intent.getIntExtra(
                            "com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(FormatUtils.formatTime(pos));
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.dormeren.ansheedmp3.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text received while the service is
                // stopped blanks the title, unless the title is unset or already reads no_track,
                // matching the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Service is stopped.
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error replaces the title; updateControls does not overwrite it while it
                    // differs from no_track.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playback of one track through the service. The activity playlist's index is moved
     * first and the item is read from the adapter; with no adapter or no item there it returns,
     * leaving the moved index. With a service it pushes the playlist and sends the play action
     * with the track index; without one nothing is played.
     */
    private void playTrackAt(int trackIndex) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setActive(false);
            Intent intent = new
                    Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clear track title in case it's in error state
            trackTitleView = null;
            // If not yet bound, the play intent also serves as the bind intent, and
            // onServiceConnected refreshes the controls later.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Gives audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, and the callers pass only the three types.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons see the
     * intended title.
     */
    private void setTrackTitle(String track) {
        statusText = track;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(track);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays for files,
     * titles, descriptions and track types and to save it to the JSON file afterwards. Before
     * sending, it installs as the manager's current playlist one built from an expander that
     * carries only id, trigger, modes and this class name. The reply is PLAYLIST_EXPANDED or
     * ERROR, and the refresh progress shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dormeren.ansheedmp3.Audio478087.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio478087_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The id is Audio478087 and playlist_0 joined by the platform path separator; onCreate
        // builds the same id for the non-expandable case.
        expander.id = "Audio478087" + File.separator + "playlist_0";
        expander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.detailActivityClassName = getClass().getName();
        Audio478087_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio478087_track_files);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio478087_track_titles);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio478087_track_descriptions);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio478087_track_types);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME",
                "Audio478087_playlist.json");
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, restores the saved
     * scroll position and then handles pending auto play. Without a playlist or a bound service
     * the pending requests stay for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // Create adapter if necessary and update its contents
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,Audio478087.this,Audio478087.this,playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null) {
            if (audioService != null) {
                // The pending track is played only when the service is stopped, or paused on
                // another playlist; a service already playing, or paused on this playlist, is not
                // interrupted. Either way the request is used up. Example: service playing track 2
                // of this playlist and autoPlayTrack 5 give no change and autoPlayTrack -1.
                if (autoPlayTrack >= 0) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isSame)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingFirstTrackStart) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isSame)) {
                        playTrackAt(0);
                    }
                } else {
                    // Nothing was pending, so pendingFirstTrackStart is left as it is.
                    return;
                }
                pendingFirstTrackStart = false;
            }
        }
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private file getPreferences uses for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dormeren.ansheedmp3.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Stored preference first; the playlist, the service and OFF are fallbacks used only if no
     * preferences object is returned, because loadRepeatModePref defaults to OFF whenever prefs
     * exist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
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
     * Returns OFF when nothing is stored; a stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    /**
     * Returns SEQUENTIAL when nothing is stored; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the list index that saveScrollPosition stored, or to 0 if none was stored.
     */
    private void restoreScrollPosition() {
        // Restore scrolling position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state and current index in the activity-private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // Current scrolling position is saved in preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Looks up the seek bar if needed and puts progress and current time back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with this activity's,
     * whether or not audio is sounding.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; below it the check is skipped and true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }
        return canWriteSettings;
    }

    /**
     * PHONE_TYPE_NONE means the device has no telephony radio, such as a Wi-Fi-only tablet, where
     * a ringtone is refused; a null manager counts as having service.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }

    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        // mounted is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show that the playlist manager is working.
     */
    private void showRefreshAction() {
        // Without a menu item yet, remember to show progress once the action is ready
        boolean progressActive = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
        this.progressActive = progressActive;
    }

    /**
     * Collapses the refresh action view and forgets any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Brings the control bar in line with the service. When the service holds this playlist it
     * enables seeking, sets maximum, position and total time, may replace the title, starts
     * polling while playing and installs a listener that seeks on user drags. Otherwise everything
     * resets to zero, the title reads no_track and the list is redrawn. The seek bar is looked up
     * on every call, and without it nothing happens.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when there is no cached view, no status or the
                    // status is no_track, so an error message shown by the receiver survives.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(FormatUtils.formatTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // -1 means the service knows no duration; the total then reads 0:00.
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(FormatUtils.formatTime(total));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and they seek only while the service still
                        // holds this playlist; progress set by the code is ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(FormatUtils.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads its static current playlist, so it is set before the SAVE intent goes out;
     * the PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.dormeren.ansheedmp3.Audio478087.PlaylistManager.action.SAVE",
                null, this, Audio478087_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME",
                "Audio478087_playlist.json");
        Audio478087_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Reads the modes through the preference-first getters, so the indicators show the stored
     * choice.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The time is made visible because the blink may have ended in its hidden phase.
     */
    private void stopBlinking() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row taps from PlaylistAdapter; a negative position is ignored.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        String event = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back. Info comes first, then cache actions for
     * remote files that are not live streams, then the sound and share entries allowed by the
     * flags; the ringtone entry also needs a telephony radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // A remote file (not a live stream) is downloaded, its download cancelled or its copy deleted.
                if (audioCacheService != null && item.isRemote() && !item.type.isLiveStream()) {
                    CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                    // Exactly one cache choice is offered: cancel while queued or downloading,
                    // delete once cached, otherwise download-and-play plus download.
                    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if (audioCacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    } else {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Title and type reported to the base class for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio478087_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the activities that count as parents, from a string array resource.
     */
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
        // Delegates to the shared checker with the material key.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Insert TRUE to enable the toolbar or FALSE to disable the toolbar in the activity (and hide it).
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing settings is now allowed and a sound is pending, the flow continues to the storage
     * permission; otherwise the pending sound is dropped. Every code also reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
     * Handles the control bar buttons. Play hands the playlist to the service and plays its
     * current index, 0 without a playlist; pause and stop send their actions. Previous and next go
     * through the service while it holds this playlist, otherwise they only move this playlist's
     * cursor and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before playing, even when it held another
                    // one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    String event = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
                return;

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopPlayerIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopPlayerIntent);
                }
                return;

            } else {
                if (viewId == R.id.prev) {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(
                                audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;

                } else if (viewId == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(
                                audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if (viewId == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    return;

                } else if (viewId == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();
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
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Acts on a row context menu choice: getItemId is the row position and getGroupId the action
     * set in onCreateItemContextMenu. An id of -1 or an unknown group goes to the base class;
     * handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemPosition = item.getItemId();
        boolean refresh = false;
        if (itemPosition == -1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
            case 6: { // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        // Setting the pending item before showDialog matters, because
                        // onPrepareDialog for the progress dialog starts the lookup from it.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 1: { // Ringtone
                if (allowRingtone) {
                    // Writing system settings is checked first; if refused, the settings screen is
                    // offered and the flow resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, itemPosition);
                    } else {
                        requestWriteSettingsPermission(1, itemPosition);
                    }
                }
                break;
            }
            case 2: { // Notification sound
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, itemPosition);
                    } else {
                        requestWriteSettingsPermission(2, itemPosition);
                    }
                }
                break;
            }
            case 3: { // Alarm sound
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, itemPosition);
                    } else {
                        requestWriteSettingsPermission(3, itemPosition);
                    }
                }
                break;
            }
            case 4: { // Share
                if (allowShare) {
                    int errorMessageId = 0;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            String listeningToText = getListeningToText(audioItem);
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessageId = R.string.error_no_playlist;
                    }
                    if (errorMessageId != 0) {
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;
            }
            case 11: { // Play from cache, downloading first if needed
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        // The play request is packed into a PendingIntent for the cache service to
                        // use for autoplay, carrying track index, playlist id, manager prefix,
                        // title and a second PendingIntent that reloads the saved playlist. Each
                        // PendingIntent gets its own code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent returnIntent = new Intent(
                                "com.dormeren.ansheedmp3.audio.action.PLAY", null,
                                this, AudioService.class);
                        // Intent item extras
                        returnIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", itemPosition);
                        returnIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);
                        // Intent playlist check extras
                        if (playlist != null) {
                            returnIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_ID", playlist.id);
                        }
                        returnIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio478087_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            returnIntent.putExtra("com.dormeren.ansheedmp3.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio478087_PlaylistManager.createLoadIntent(this,
                                "Audio478087_playlist.json");
                        returnIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, returnIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent with autoplay and the same PendingIntent
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadCacheIntent = new Intent(
                                        "com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadCacheIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI",
                                        audioItem.uri);
                                downloadCacheIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
                                downloadCacheIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadCacheIntent);
                            }
                            String event = getEventName();
                            String screenName = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Same bound-or-intent choice as above, without autoplay.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent downloadCacheIntent = new Intent(
                                    "com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadCacheIntent.putExtra(
                                    "com.dormeren.ansheedmp3.extra.FROM_URI", audioItem.uri);
                            downloadCacheIntent.putExtra(
                                    "com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
                            startService(downloadCacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: { // Cancel download
                // Cancelling needs the bound service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: { // Play
                playTrackAt(itemPosition);
                String event = getEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            }
            case 16: { // Pause
                // Pause and stop act only when this row is the current track of the playlist the
                // service holds.
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(itemPosition)) {
                        audioService.playerType = 0;
                        audioService.setActive(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: { // Stop
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(itemPosition)) {
                        audioService.playerType = 0;
                        audioService.setActive(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: { // Restart from the beginning
                // For the current track of the service's playlist this seeks to 0 and zeroes the
                // stored progress; for any other row only the stored progress is zeroed. The list
                // is redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(itemPosition)) {
                        audioService.playerType = 0;
                        audioService.setActive(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        // Deletion goes to the bound service, or through a DELETE intent when it
                        // is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent deleteCacheIntent = new Intent(
                                    "com.dormeren.ansheedmp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteCacheIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteCacheIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Sets up views, restores saved state and starts obtaining the playlist. If the playlist
     * manager is idle, an expandable playlist is requested from the saved file and a plain one is
     * built from resources at once; if it is busy, its later broadcast delivers the playlist and
     * only the flags and refresh progress are set here. Ads, display rotation and theme colors
     * come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts stay within the process; onStart registers the receivers with this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio478087_activity_title);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            musicControlsStub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, it is hidden.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that item changes do not alter its own size, which
        // saves layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) accentColor = AppUtils.getThemeColor(this);

        boolean fetchingTrackInfo = false;
        // Only a recreated activity has these values; a fresh start keeps the field defaults.
        if (savedInstanceState != null) {
            // Restore instance fields
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a lookup was running, and onPrepareDialog restarts it
            // when the progress dialog is restored.
            fetchingTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Check for intent auto play
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent asked for no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingFirstTrackStart = false;
        // A load or expansion already in progress will answer by broadcast, so no second request
        // is made.
        if (!Audio478087_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio478087_track_types,
                    R.array.Audio478087_track_files);
            if (playlistExpandable) {
                // Expandable playlists get the refresh menu item; the saved copy is accepted when
                // it is at most 86400000 ms, that is 24 hours, old.
                needRefreshAction = true;
                // A restored dialog needs the saved playlist regardless of its age
                loadPlaylistWithMaxAge(!showingTrackInfo && !fetchingTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays with the stored modes and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio478087" + File.separator + "playlist_0";
                Playlist.PlaylistExpander filled = expander.addTracks(this,
                        R.array.Audio478087_track_files,
                        R.array.Audio478087_track_titles,
                        R.array.Audio478087_track_descriptions,
                        R.array.Audio478087_track_types);
                filled.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.detailActivityClassName = getClass().getName();
                playlist = filled.build();
                refreshAdapter();
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start they are computed as in
            // the idle branch.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio478087_track_types,
                        R.array.Audio478087_track_files);
            }
            // An expansion in progress shows the refresh progress until its broadcast arrives.
            if (Audio478087_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys then control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Colors start from the toolbar theme; onToolbarSwatchReady may recolor later.
        applyThemeColors(-1);
    }

    /**
     * Builds the two track info dialogs. The info dialog's inflated view is kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState, and both OK and cancel clear showingTrackInfo.
     * Cancelling the progress dialog while a lookup runs cancels it, clears the pending item and
     * removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu, forces the share item into the action bar when sharing is shown,
     * and keeps the refresh item only when needRefreshAction is set. A progress request made
     * before the menu existed is replayed now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu items. The shuffle items and any repeat item without a playlist report
     * false, so they also pass to the base class; the other handled items consume the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean consume = true;
        switch (itemId) {
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so refreshAdapter can restore it when the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                String event = getEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopPlayerIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopPlayerIntent);
                }
                break;
            }
            case R.id.share: {
                // Get the currently playing episode or last played episode
                String listeningToText = "";
                // The service's current track is preferred: its now-playing text unless that is
                // no_track, plus its URI if remote. Without a service track the playlist's current
                // item is used, and with neither the app name fills the listening_to string.
                if (audioService != null && audioService.hasTrack()) {
                    // Share currently playing episode
                    String audioName = audioService.getNowPlayingText();
                    if (audioName != null && audioName.length() > 0
                            && !audioName.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, audioName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningToText = getListeningToText(playlist.getCurrentItem());
                }
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                consume = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                consume = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items need a playlist; without one they are passed on unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consume = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consume = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consume = false;
                }
                break;
            }
            default: {
                consume = false;
                break;
            }
        }
        if (consume == true) {
            return consume;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save listening position in preferences
        saveScrollPosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    /**
     * Refreshes a dialog before each showing. The info dialog gets its title, with a no-title
     * fallback, and for artist, album, year, stream statistics and description hides heading,
     * divider and text together when the value is empty. The progress dialog starts the lookup for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog currentDialog) {
        super.onPrepareDialog(id, currentDialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                // The fields are applied only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleText = trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleText != null) {
                        trackInfoTitleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistText != null) {
                            trackInfoArtistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistText != null) {
                            trackInfoArtistText.setText(trackInfoArtist);
                            trackInfoArtistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumText != null) {
                            trackInfoAlbumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumText != null) {
                            trackInfoAlbumText.setText(trackInfoAlbum);
                            trackInfoAlbumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoYearText != null) {
                            trackInfoYearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearText != null) {
                            trackInfoYearText.setText(trackInfoYear);
                            trackInfoYearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setText(trackInfoShoutcast);
                            trackInfoShoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setText(trackInfoDescription);
                            trackInfoDescriptionText.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after layout, when the
                            // scroll view knows its content height; it is attempted only when a
                            // description is present.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio478087.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Live streams fetch stream statistics unless hasNewHtml rules the URI out, in
                // which case the dialog opens without them. Asset files are read for tags through
                // an asset file descriptor, and other files through HttpInfoTask. Without a
                // pending item the progress dialog is removed, for example when it is restored
                // after its lookup ended.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        boolean retrieve = hasNewHtml(item.uri);
                        if (retrieve) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.DownloadListener() {
                                public void onDownloadComplete(DownloadResult result) {
                                    showTrackInfoDialog(item, result);
                                }

                                public void onError(String url, int errorCode) {
                                    // A uri without a statistics page (-1, -3) is remembered in
                                    // lastBadHtml, which hasNewHtml then compares against.
                                    if (errorCode == -3 || errorCode == -1) {
                                        lastBadHtml = url;
                                        Toast.makeText(Audio478087.this, getString(R.string.track_stream_info_error_http, item.title), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                        } else {
                            showTrackInfoDialog(item, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            public void onTrackInfo(TrackInfo info) {
                                // The tags fill artist, album and year; without them those stay blank.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                fillTrackInfo(item, null);
                                if (info != null) {
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                }
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_SHOW_TRACK_INFO);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String audioFolder = playlist.folder;
                                // Example: folder audio and URI intro.mp3 open the asset
                                // audio/intro.mp3; an empty or null folder leaves the URI as the
                                // asset name.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    fileName = audioFolder + "/" + fileName;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            HttpInfoTask httpInfoTask = new HttpInfoTask(listener);
                            trackInfoTask = httpInfoTask;
                            httpInfoTask.execute(new String[] { item.uri });
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subShuffleItem = shuffleItem.getSubMenu();
            if (subShuffleItem != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = subShuffleItem.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subRepeatItem = repeatItem.getSubMenu();
            if (subRepeatItem != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem modeItem = subRepeatItem.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission requested by setAsSoundWithPermission, where request codes
     * 1 to 3 choose the sound type. The track index comes from pendingTrackIndex; a denial does
     * nothing, and the pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, picks up work the manager finished while the activity was stopped:
     * an EXPANDED status reloads by expanding again, and a SAVED status reloads the file with a
     * one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio478087_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Re-load refreshed playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state that onCreate restores. The scroll offset is read from the
     * live view only while the info dialog is showing; otherwise the key is not written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Save instance fields
        if (pendingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // LastBad7Html must match the key onCreate reads.
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services, registers the three local receivers and refreshes the
     * controls. The receivers exist only between onStart and onStop, so broadcasts sent while
     * stopped are not seen.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind flag is set before bindService so a second onStart does not request again
            // while the first is pending.
            Intent intent = new Intent(
                    "com.dormeren.ansheedmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service downloads the remote tracks; it is started as well as bound so that a
        // download outlives the activity.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver covers the state, now-playing text, position, track and error
        // broadcasts from AudioService.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dormeren.ansheedmp3.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio478087.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dormeren.ansheedmp3.Audio478087.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dormeren.ansheedmp3.Audio478087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dormeren.ansheedmp3.Audio478087.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dormeren.ansheedmp3.Audio478087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dormeren.ansheedmp3.Audio478087.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before any new binding completes; onServiceConnected refreshes the controls again
        // once it does.
        updateControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, asks the cache service to save,
     * unregisters the receivers, drops cached views and collapses the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio478087_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Called while the cache binding is still held.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Called with the toolbar's palette colors. A primary color other than -1 becomes the control
     * bar's background, and the text color becomes the control tint through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout llMusicControllers = findViewById(R.id.music_controls);
            if (llMusicControllers != null) {
                llMusicControllers.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the activity's layout to the base class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
