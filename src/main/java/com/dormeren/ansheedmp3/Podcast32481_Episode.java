/*
 * Shows one episode of a loaded podcast playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete it. On start the activity takes the playlist from the playlist
 * manager and shows the track held in trackIndex. It then binds AudioService for playback and
 * AudioCacheService for cached files and saved positions, and registers three local broadcast
 * receivers. On stop it asks the cache to save, unbinds and unregisters everything. The service
 * connections reconcile the local playlist with the player's, the receivers push state, position,
 * track and download events into the controls, status text and menus, and most helpers treat a
 * null service field as "not bound yet".
 */
package com.dormeren.ansheedmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The displayed episode is identified by trackIndex within playlist. The base activity's hooks
 * below supply the layout, toolbar colouring, analytics names and parent lookup.
 */
public class Podcast32481_Episode extends AndromoActivity {

    /**
     * View references are looked up lazily with findViewById by the helper that first needs them.
     * onStop clears statusView and seekBar so they are looked up again after a restart.
     */
    private TextView statusView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Created once in onCreate and used to register and unregister all three receivers, so only
     * broadcasts sent within this app process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * cacheBindRequested is set when bindService is called, and cacheConnected only when the
     * callback arrives. onStart binds only when both are false, and onStop unbinds when either is
     * true, so a bind still in flight is also released.
     */
    private boolean cacheConnected;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    /**
     * On connect, the shared cache file is loaded first and this podcast's own file is merged into
     * it. The status text and menu items for the displayed track are then refreshed. The saved
     * position is restored only when the player is not on this track, because otherwise
     * setupSeekBar and the position broadcasts supply the live position.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The result of get() is checked for null below; with null nothing is loaded and no
            // status or menu refresh happens.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheConnected = true;
            if (cacheService != null) {
                cacheService.load("audio_cache.dat");
                cacheService.loadAndMerge("Podcast32481_cache.dat");
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        refreshStatusText(currentTrack.uri);
                        // Set play position if not currently playing this track
                        boolean isPlayTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        // Same test as isPlayingThisTrack: the service holds an equal playlist and
                        // its trackIndex matches the one shown here.
                        if (!isPlayTrack) {
                            restoreSeekProgress(currentTrack.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheConnected= false;
            cacheService = null;
        }
    };

    /**
     * Null until the playlist manager or the player supplies one. After reconciliation in
     * onServiceConnected it may be the player's own instance, so its current index and playback
     * state are read from the shared object.
     */
    private Playlist playlist;

    private boolean audioServiceConnected;
    private AudioService audioService;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A null service returns before audioServiceConnected is set, so every later check
            // still takes its "no service" path.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null)
                return;

            audioServiceConnected = true;
            // Called first so the seek bar, time texts and play/pause buttons reflect the service
            // as soon as it connects. It reads playlist, which may be swapped just below.
            setupSeekBar();

            // Associate new service with active playlist
            if (playlist != null) {
                Playlist remotePlaylist = audioService.getPlaylist();
                // Three cases keep the player and this screen on one playlist. An empty player
                // adopts ours. An equal playlist replaces our copy with the player's instance. A
                // different playlist is replaced only while it is not preparing, playing or
                // paused, so playback already running from another playlist is left alone here.
                if (remotePlaylist == null || remotePlaylist.size() == 0) {
                    // Service has no playlist yet (or an empty one), use our loaded playlist
                    audioService.setPlaylist(playlist);
                    // The same player-type value 2 is also sent with the START and PLAY intents
                    // below and is required by the STATE_CHANGED handler, so state broadcasts
                    // carrying another player type are treated as not belonging to this screen.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(remotePlaylist)) {
                    // Service has the same playlist, use it
                    playlist = remotePlaylist;
                }
                else {
                    // Service has a different playlist loaded
                    // Replace it only if it's not preparing, playing or paused
                    if (remotePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            remotePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            remotePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Rebuilds the options menu so onPrepareOptionsMenu can recompute the
                // go-to-current-track item against the now-known service playlist.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // The paused blink starts only if the player is paused at the index shown and
                    // the playlist's item there matches the service's current item. Example:
                    // player paused at index 3 while this screen also shows index 3.
                    if (playlist.getCurrentIndex() == trackIndex && audioService
                            .state == AudioService.PlaybackState.Paused) {
                        // Turn on "paused" blink if we see that
                        // the playlist is paused at the displayed track
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem()))
                            startBlink();
                    }
                }
            }
            else {
                // No playlist loaded yet, try to load playlist from audio service
                Playlist remotePlaylist = audioService.getPlaylist();
                // With no local playlist, the player's one is adopted only when it is non-empty,
                // the player reports type 2, and the playlist belongs to this screen. It belongs
                // when its ownerClassName equals this class name exactly, or when its ownerName
                // occurs anywhere inside this class name. The adopted playlist's current index
                // then becomes the displayed track.
                if (remotePlaylist != null &&
                        remotePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityClassName = Podcast32481_Episode.this.getClass().getName();
                    if (activityClassName.equals(remotePlaylist.ownerClassName) || activityClassName.contains(remotePlaylist.ownerName)) {
                        playlist = remotePlaylist;
                        displayTrack(playlist.getCurrentIndex());
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    // Receives playback state, position, track and error broadcasts from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Each branch matches one action from the filter registered in onStart; the
            // NOW_PLAYING_TEXT_CHANGED action is received but deliberately does nothing.
            if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
                // Player state changed
                String state = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.dormeren.ansheedmp3.extra.CURRENT_ITEM");
                // The seek bar is reset unless this state belongs to the displayed track. That
                // needs player type 2, a loaded playlist whose current index equals trackIndex,
                // and a broadcast item matching the playlist's current item. Example: showing
                // track 2 while the player moves to track 3 resets the bar to 0:00, shows the play
                // button and stops the blink.
                if (playerType != 2 || playlist == null || item == null ||
                        playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem())) {
                    // Playing different file, clear seekbar position
                    resetSeekBar();
                    updateControls(false);
                    // Stop blinking current time
                    stopBlink();
                }
                else {
                    // Enum valueOf requires the STATE extra to be the exact name of a
                    // PlaybackState constant; a null or unknown name throws here instead of being
                    // ignored.
                    applyPlaybackState(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // The go-to-current-track menu item is recomputed when playback starts, so
                        // it appears once the player is busy at a different index than the one
                        // shown.
                        updateGoToCurrentTrackItem();
                    }
                }
            }
            else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Playback position changed
                String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
                // Positions are applied only for the displayed track's URI. An empty or missing
                // FILE extra never matches, because isCurrentTrackFile rejects empty names before
                // comparing.
                if (isCurrentTrackFile(filename)) {
                    // Positions share the units of the seek bar maximum, which setupSeekBar takes
                    // from getDuration and displayTrack derives as item.duration * 1000. Each
                    // reported position is also saved to the cache, so restoreSeekProgress shows
                    // the same spot when this track is displayed again while not playing.
                    int position = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        // Update current time text (while streaming)
                        setCurrentTimeText(FormatUtils.formatTime(position));
                    }
                    // Update cache service with latest progress data
                    if (cacheService != null)
                        cacheService.setProgress(filename, position);
                }
            }
            else if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignore streaming station text change
            }
            else if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Playlist track changed
                int newTrackIndex = intent.getIntExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", -1);
                // Only track changes within this screen's playlist are followed, and an unchanged
                // index is skipped. displayTrack changes nothing when getItem returns null for the
                // new index.
                if (isPlaylistActive() && newTrackIndex != trackIndex) {
                    // Switch displayed track, if the item is different than the one we're displaying
                    displayTrack(newTrackIndex);
                }
            }
            else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
                // Playback error occurred in the audio service
                if (audioService != null) {
                    // Set display error message in status area
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers it when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set before bindService and cleared in onStop. onStart checks it so a second bind is not
     * issued while one is still pending.
     */
    private boolean audioServiceBindRequested;

    private AudioCacheServiceReceiver cacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    // Delay between seek bar updates in milliseconds
    private static final int PPS = 1000;

    /**
     * Static, so one flag covers every instance of this screen. It gates the download entries in
     * the context menu and the download items in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled;
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists; the helpers that change
     * their visibility check for null first.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Set only from a palette swatch in onToolbarSwatchReady, where it becomes the background of
     * the controls and header.
     */
    private int toolbarColor;
    /**
     * Colour used to tint the control icons and status texts. applyToolbarColor replaces it,
     * except when given -1 while no toolbar theme attribute resolves; then this starting value
     * stays.
     */
    private int iconColor = -536870913;

    /**
     * -1 means not yet looked up; onCreate fills it once from the activity index.
     */
    int analyticsId = -1;

    /**
     * -1 means no track shown yet. displayTrack sets it only when the playlist has an item at the
     * new index. onSaveInstanceState stores it under "Track", and onStart shows it again whenever
     * it is not -1.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Reloaded from preferences in each onStart. playCurrentTrack uses it to choose between
     * streaming an uncached remote file and downloading it first.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentLookup = new AndromoActivity.ActivityHelper();

    // Blink state
    private boolean blinkVisible;
    /**
     * Created on the thread that constructs the activity, normally the main thread, so the
     * runnables it posts run there. One such runnable is the delayed status restore after a
     * delete.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick applies blinkVisible and then inverts it, so the current time alternates: a tick
     * with true shows the text and the next hides it. blinkVisible holds the visibility the next
     * tick will apply. stopBlink ends the cycle and forces the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Button click handlers
    final class PlayClickListener implements View.OnClickListener {
        /**
         * Reused both for the play button and, while not playing, for the whole buttons container
         * set in updateControls. It plays with the preference-driven playMode, whereas the context
         * menu's Stream entry forces STREAM.
         */
        @Override
        public final void onClick(View view) {

            // Start playback
            playCurrentTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Attached to the pause button and, while playing, to the buttons container. pauseTrack
     * ignores taps unless the player is on this exact track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {

            // Pause playback
            pauseTrack();
        }
    }

    /**
     * Every action except LOADED is ignored unless its URI equals the displayed track's URI, so
     * events for other episodes in the shared cache never change this screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
                // Reacts only to the two cache files that this activity itself asks the service to
                // load.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast32481_cache.dat"))) {
                    // Update menu items - current track may already be cached
                    updateCacheMenuItems();
                }
            }
            else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Starting download for current track
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                // getCurrentFilename returns an empty string when no track is shown, so the length
                // check stops an empty URI from matching that case.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename())) {
                    updateCacheMenuItems();
                }
            }
            else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Finished downloading/caching file, update view
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                // The view is updated first, then updateCacheState persists DOWNLOADED. It stores
                // the live position with it when the player is on this track, or only the status
                // otherwise.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename())) {
                    // Update views
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    // Set play status
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    // Update cache service status
                    updateCacheState(fromUri, CacheItem.CacheState.DOWNLOADED);
                }

            }
            else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
                // Cached file deleted, update view
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename())) {
                    // Display deleted message
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted notice stays for 4500 ms and is then replaced by the status that
                    // holds at that moment. When the player is bound, PLAYING or PAUSED comes from
                    // the player; otherwise the cache status of the displayed file is used. Menus
                    // are refreshed in the same step because the file is no longer cached.
                    if (handler != null) {
                        // Remove delete message and display original status message
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    else if (cacheService != null)
                                        setStatusText(cacheService.getStatus(getCurrentFilename()));
                                }
                                else if (cacheService != null) {
                                    setStatusText(cacheService.getStatus(getCurrentFilename()));
                                }
                                updateCacheMenuItems();
                            }}, 4500);
                    }
                    // Display status toast
                    Toast.makeText(Podcast32481_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Download cancelled, update view
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename())) {
                    // Display cancelled status
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            }
            else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
                // Download error occurred, update status text
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename())) {
                    // Get error message, if any
                    String errorMsg = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                    // A non-empty message is formatted into the error_message string; an empty or
                    // missing one falls back to the generic ERROR label.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        // Display error message
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    }
                    else {
                        // Display error status text
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateCacheMenuItems();
                }
            }
            else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Download status changed, update view
                String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
                // This action carries the URI under FILE and the new state as a CacheState name
                // under STATUS. A missing STATUS leaves the view unchanged, while an unknown name
                // makes valueOf throw.
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFilename())) {
                    // set status text
                    String stateName = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATUS");
                    if (stateName != null) {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateName);
                        setStatusText(state);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles progress, cancellation and errors for the displayed track's download. The finished
     * state is shown by AudioCacheServiceReceiver when its DOWNLOADED or ALREADY_IN_CACHE action
     * arrives.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Download progress update
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename())) {
                    // With a known total, the text shows "x of y" and the bar runs in kilobytes
                    // from toKilobytes. With a total of 0, only the bytes so far are shown and the
                    // bar is left as it was. setDownloadProgress hides the bar once progress
                    // reaches the total.
                    long progress = intent.getLongExtra("com.dormeren.ansheedmp3.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.dormeren.ansheedmp3.extra.TOTAL_BYTES", 0L);
                    // Update progress status
                    if (total > 0) {
                        setStatusMessage(FormatUtils.formatProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        setDownloadProgress(FormatUtils.toKilobytes(progress), FormatUtils.toKilobytes(total));
                    }
                    else {
                        setStatusMessage(FormatUtils.formatProgress(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateCacheMenuItems();
                }
            }
            else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download cancelled, update view
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    // Hide progress
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
            else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download error occurred, update status text
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilename())) {
                    // Get error message, if any
                    String errorMsg = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        // Display error message
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    }
                    else {
                        // Display error status text
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    // Hide progress
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Sets up the screen once: inflates the controls into the stub, wires the buttons and context
     * menu, and resolves the analytics index. It also loads the banner, routes the volume keys to
     * the music stream and applies the theme colours, where -1 asks applyToolbarColor to take the
     * icon colour from the toolbar theme until a swatch arrives. Binding, receivers and showing
     * the track happen in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32481_activity_title);

        // Inflate and initialize view controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = findViewById(R.id.play);
        // Play, pause and the buttons container are each registered for the context menu, so a
        // long press on any of them opens the same menu built in onCreateContextMenu.
        if (playButton != null) {
            // Set play button click listener
            playButton.setOnClickListener(playClickListener);
            // Context menu options apply when any control is clicked
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            // Set pause button click listener
            pauseButton.setOnClickListener(pauseClickListener);
            // Context menu options apply when any control is clicked
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            // Context menu options apply when any control is clicked
            registerForContextMenu(buttonsView);
        }

        if (analyticsId == -1)
            analyticsId = AppUtils.getActivityIndex(this, "com.dormeren.ansheedmp3.Podcast32481");

        if (savedInstanceState != null) {
            // The restored index is shown again by onStart, which calls displayTrack whenever
            // trackIndex is not -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                displayTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32481_PlaylistManager.getLoadedPlaylist();
                displayTrack(newTrackIndex);
            }
        }

        // Load ads into content layout
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Control the correct stream volume using volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize icon colors for overlay controls
        applyToolbarColor(-1);
    }

    /**
     * A primaryColor of -1 means no swatch colour, so the backgrounds stay as they are.
     * contentColor is passed on in every case, where -1 again selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contentColor) {
        if (primaryColor != -1) {

            toolbarColor = primaryColor;

            // Apply new background color to music controls and header area
            {
                LinearLayout musicControlLayout = findViewById(R.id.music_controls);
                if (musicControlLayout != null)
                    musicControlLayout.setBackgroundColor(toolbarColor);
            }

            {
                LinearLayout musicControlLayout = findViewById(R.id.episode_header);
                if (musicControlLayout != null)
                    musicControlLayout.setBackgroundColor(toolbarColor);
            }

        }

        // Apply icon color to overlay controls
        applyToolbarColor(contentColor);
    }

    /**
     * SRC_IN paints each icon pixel in iconColor while keeping the icon's own alpha, so the play
     * and pause glyphs take the new colour without changing shape. The same colour goes to the
     * current time, status, total time, track number and date texts.
     */
    private void applyToolbarColor(int contentColor) {
        // Setup toolbar colors
        if (contentColor == -1) {
            // No color given, read the toolbar text color from the theme
            int toolbarThemeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // A resource id of 0 means the toolbar_theme attribute did not resolve; iconColor is
            // then left unchanged.
            if (toolbarThemeResourceId != 0) {
                contentColor = ThemeUtils.getTextColor(
                        ThemeUtils.createThemedContext(this, toolbarThemeResourceId));
                iconColor = contentColor;
            }
        }
        else {
            // Custom color set by user
            iconColor = contentColor;
        }
        // Play/pause button
        {
            ImageView playButton = findViewById(R.id.play);
            if (playButton != null) {
                playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }

        }
        {
            ImageView pauseButton = findViewById(R.id.pause);
            if (pauseButton != null) {
                pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }

        }

        // Text status views
        {
            TextView textView = findViewById(R.id.time_current);
            if (textView != null)
                textView.setTextColor(iconColor);
        }
        {
            TextView textView = findViewById(R.id.status_text);
            if (textView != null) {
                textView.setTextColor(iconColor);
            }
        }
        {
            TextView textView = findViewById(R.id.time_total);
            if (textView != null)
                textView.setTextColor(iconColor);
        }
        {
            TextView textView = findViewById(R.id.track_text);
            if (textView != null)
                textView.setTextColor(iconColor);
        }
        {
            TextView textView = findViewById(R.id.date_text);
            if (textView != null)
                textView.setTextColor(iconColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, such as the fallback in onStart, read this
        // intent's TRACK_INDEX. The manager's playlist replaces the current one only when it is
        // non-null, and a missing index keeps the displayed track.
        if (intent != null) {
            setIntent(intent);

            // If we have a new playlist, reset the active playlist
            Playlist newPlaylist = Podcast32481_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;

            // Display new track
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                displayTrack(newTrackIndex);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32481_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Fixed type label reported to the base class for analytics, next to the title from
     * getActivityTitleForAnalytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Returns the displayed item's URI, which is the key for every cache lookup and broadcast
     * comparison in this activity. With no playlist or no item at trackIndex it returns an empty
     * string.
     */
    private String getCurrentFilename() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * False while unbound. Otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
     * allows a download, so NONE, CANCELLED, ERROR or PAUSED let the user start one again.
     */
    private boolean isDownloadable(String filename) {
        if (cacheService == null)
            return false;
        CacheItem.CacheState status = cacheService.getStatus(filename);
        return status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
    }

    private boolean isDownloading(String filename) {
        if (cacheService == null)
            return false;
        CacheItem.CacheState status = cacheService.getStatus(filename);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True for both waiting and active downloads, so Cancel is offered as soon as a download is
     * queued.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (cacheService == null)
            return false;
        CacheItem.CacheState status = cacheService.getStatus(filename);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Checks only that the player holds this playlist, not which track. isPlayingThisTrack adds
     * the track check, and isPlaylistAtTrack compares the playlist's own current index.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads the local playlist's current index, which reflects the player only when playlist is
     * the service's shared instance.
     */
    private boolean isPlaylistAtTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlayingThisTrack() {
        return audioService != null && // Music service must exist
                playlist != null && // Local playlist must not be null
                playlist.isSamePlaylist(audioService.getPlaylist()) && // We must be playing the same playlist
                audioService.trackIndex == trackIndex; // We must be playing this track
    }

    private boolean isCurrentTrackFile(String filename) {
        return filename != null && filename.length() > 0 &&
                filename.equals(getCurrentFilename());
    }

    /**
     * NONE while unbound, so displayTrack hides the download bar whenever it cannot ask the cache.
     */
    private CacheItem.CacheState getCacheState(String filename) {
        if (cacheService != null)
            return cacheService.getStatus(filename);
        return CacheItem.CacheState.NONE;
    }

    /**
     * getSeekBar resolves the field, so the seekBar read right after is the same view; with no
     * seek bar the result is 0.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState fallbackState) {
        CacheItem.CacheState result = cacheService != null ? cacheService.getStatus(filename) : CacheItem.CacheState.NONE;
        // A cache state other than NONE or PAUSED takes priority over the playback default. For example, a
        // DOWNLOADED file that is playing still shows DOWNLOADED. With the cache service unbound,
        // the fallback is used.
        return result != CacheItem.CacheState.NONE && result != CacheItem.CacheState.PAUSED ? result : fallbackState;
    }

    // Handles all player state change UI updates
    private void applyPlaybackState(AudioService.PlaybackState state) {
        // The play/pause buttons follow the state first. Playing, Paused and Stopped each pick a
        // status to show. Preparing only shows the buffering message for a remote file not in the
        // cache, then returns so that message is not overwritten. Any other state returns without
        // touching the status.
        updateControls(state == AudioService.PlaybackState.Playing);
        CacheItem.CacheState resolvedState;
        if (state == AudioService.PlaybackState.Playing) {
            // Update seek bar from the player
            setupSeekBar();
            // Stop blinking current time
            stopBlink();
            // Preserve cache state, default to PLAYING
            resolvedState = resolveCacheState(getCurrentFilename(), CacheItem.CacheState.PLAYING);
        }
        else if (state == AudioService.PlaybackState.Paused) {
            // Blink current time while paused
            startBlink();
            resolvedState = CacheItem.CacheState.PAUSED;
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            // Clear seekbar position
            resetSeekBar();
            // Stop blinking current time
            stopBlink();
            // Preserve cache state, default to STOPPED
            resolvedState = resolveCacheState(getCurrentFilename(), CacheItem.CacheState.STOPPED);
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            // Stop blinking current time
            stopBlink();
            // Check if buffering
            if (playlist != null) {
                // Get current item
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()) {
                    // Set buffering message if currently streaming
                    if (cacheService == null || !cacheService.isCached(item.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            return;
        }
        else {
            return;
        }
        // Update status text
        setStatusText(resolvedState);
    } // applyPlaybackState

    // Update entry/state in cache service
    private void updateCacheState(String filename, CacheItem.CacheState state) {
        if (filename != null && cacheService != null && playlist != null) {
            // -1 marks an audio service that is not on this track. In that case only the status
            // is stored, and the previously saved position is kept.
            int progress = isPlayingThisTrack() ? audioService.getPosition() : -1;
            if (progress != -1)
                cacheService.setProgressAndStatus(filename, progress, state);
            else
                cacheService.setStatus(filename, state);
        }
    }

    // Invalidates options menu and updates cache MenuItems
    private void updateCacheMenuItems() {
        // Visibility is changed only when it differs, and the menu is invalidated only then, so
        // frequent broadcasts such as progress updates do not rebuild the menu each time. The
        // invalidation runs onPrepareOptionsMenu, which sets the same three items again and also
        // requires downloadEnabled.
        boolean invalidateMenu = false;
        if (cacheService != null && playlist != null) {
            // Cache service is bound
            String filename = getCurrentFilename();
            // Check if current track is downloadable - i.e. is a web address, not local file
            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable means remote and not yet cached, so a local or cached item never shows
            // Download or Cancel. Example: a remote item in QUEUED state shows Cancel but not
            // Download, and a cached remote item shows only Delete.
            if (item != null && item.isRemote() && !cacheService.isCached(filename)) {
                downloadable = true;
            }
            // Update Download menu item
            if (downloadItem != null) {
                boolean itemVisible = downloadItem.isVisible();
                boolean downloadItemAllowed = downloadable && isDownloadable(filename);
                if (itemVisible != downloadItemAllowed) {
                    downloadItem.setVisible(downloadItemAllowed);
                    invalidateMenu = true;
                }
            }
            // Update Cancel menu item
            if (cancelDownloadItem != null) {
                boolean itemVisible = cancelDownloadItem.isVisible();
                boolean cancelDownloadItemAllowed = downloadable && isQueuedOrDownloading(filename);
                if (itemVisible != cancelDownloadItemAllowed) {
                    cancelDownloadItem.setVisible(cancelDownloadItemAllowed);
                    invalidateMenu = true;
                }
            }
            // Update Delete menu item
            if (deleteItem != null) {
                boolean itemVisible = deleteItem.isVisible();
                boolean deleteItemAllowed = item != null && item.isRemote() && cacheService.isCached(getCurrentFilename());
                if (itemVisible != deleteItemAllowed) {
                    deleteItem.setVisible(deleteItemAllowed);
                    invalidateMenu = true;
                }
            }
        }
        else {
            // If not bound to cache service, set edit menu items invisible
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }

        if (invalidateMenu)
            supportInvalidateOptionsMenu();
    }

    // Updates status TextView
    private void setStatusMessage(String message) {
        // The text is shown as given and stays until the next setStatusText or setStatusMessage
        // call.
        if (statusView == null)
            statusView = findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows its own label from getLabel.
     */
    private void setStatusText(CacheItem.CacheState state) {
        if (statusView == null)
            statusView = findViewById(R.id.status_text);
        if (statusView != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                // Stopped and ready states show no status text
                statusView.setText("");
            }
            else {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    // Updates download progress bar while downloading
    private void setDownloadProgress(int progressKB, int totalKB) {
        // Both values are in kilobytes. The bar is visible only while progress is below the total:
        // 300 of 1200 shows it, and 1200 of 1200 hides it.
        if (downloadProgress == null)
            downloadProgress = findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(totalKB);
            downloadProgress.setProgress(progressKB);
            if (progressKB < totalKB)
                downloadProgress.setVisibility(View.VISIBLE);
            else
                downloadProgress.setVisibility(View.GONE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the text as it is while the cache service is unbound; the cache connection callback
     * calls it again once bound.
     */
    private void refreshStatusText(String filename) {
        if (cacheService != null)
            setStatusText(cacheService.getStatus(filename));
    }


    /**
     * Looks the view up only while the field is null, whereas setupSeekBar looks it up on every
     * call.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        return seekBar;
    }

    // Updates current time TextView
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Updates total time TextView
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Clears both the bar and the current time text; the total time text is left unchanged.
     */
    private void resetSeekBar() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A saved position above 0 is shown on the bar and as time text, while 0 or less resets both;
     * nothing changes while the cache is unbound. displayTrack calls this after setting the bar
     * maximum, since the bar clamps progress to its maximum.
     */
    private void restoreSeekProgress(String filename) {
        // Restore saved seek progress from the cache service
        if (cacheService != null) {
            int seekProgress = cacheService.getProgress(filename);
            if (seekProgress > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(seekProgress);
                    setCurrentTimeText(FormatUtils.formatTime(seekProgress));
                }
            }
            else {
                resetSeekBar();
            }
        }
    }

    // SeekBar and player controls setup
    private void setupSeekBar() {
        // Returns early while there is no seek bar or no service. onServiceConnected and
        // startAudioService call it again once the service exists.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }
        boolean isPlayTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;

        // Live mode needs a prepared player on this playlist and track. Example: with a duration
        // of 300000 and a position of 45000, the bar gets max 300000 and progress 45000, and both
        // time texts show the formatted values.
        if (audioService.isPrepared() && isPlayTrack) {
            seekBar.setMax(audioService.getDuration());
            int currentPosition = audioService.getPosition();
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(FormatUtils.formatTime(currentPosition));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            // A duration of 0 or less shows 0:00 as total time. The refresh loop that follows is
            // started only while actually playing, so a paused player leaves the bar where it is.
            setTotalTimeText(duration > 0 ? FormatUtils.formatTime(duration) : "0:00");
            // Keep the seek bar updated while playing
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, PPS);
        }
        else {
            // Get current selected track
            AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
            // Restore saved seek progress if not currently playing the displayed track
            if (cacheService != null && currentItem != null) {
                // Off-track mode shows the saved position of the displayed item. Without a bound
                // cache or an item, the bar goes to 0 and the time text is left unchanged.
                int seekProgress = cacheService.getProgress(currentItem.uri);
                if (seekProgress > 0) {
                    seekBar.setProgress(seekProgress);
                    setCurrentTimeText(FormatUtils.formatTime(seekProgress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            else {
                seekBar.setProgress(0);
            }
        }
        // A new listener replaces the previous one on every call. Only user drags act:
        // programmatic setProgress calls from broadcasts and the refresh loop report fromUser as
        // false, and would otherwise feed back into seekTo.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser && audioService != null) {
                    // Seek bar enabled for playback track only
                    boolean isPlayTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.trackIndex == trackIndex;
                    // Dragging on a track the player is not on only moves the bar and saves the
                    // position. playCurrentTrack later sends that bar position as SEEK_TO, so
                    // playback starts where the user dragged.
                    if (isPlayTrack)
                        audioService.seekTo(progress);
                    // Always set the new time text
                    setCurrentTimeText(FormatUtils.formatTime(progress));
                    // Update cache service with latest progress data
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentFilename(), progress);
                    }
                }
            }

        });
        // Set play/pause buttons - shows play button if paused, pause button if playing
        boolean isPlaying = audioService.isPlaying() && isPlayTrack;
        // Uses the same track test as above, so while another track plays, this screen still shows
        // its play button.
        updateControls(isPlaying);
    }

    /**
     * Reposts itself every PPS milliseconds while playing and stops rescheduling once paused or
     * stopped. It also ends when onStop has cleared seekBar or the service is gone. Playback on
     * another track keeps the loop alive without touching the bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null)
                return;
            if (audioService.isPlaying() || audioService.isPaused()) {
                // Update seekbar progress position if currently playing the displayed track
                boolean isPlayTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.trackIndex == trackIndex;
                if (isPlayTrack) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(FormatUtils.formatTime(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, PPS);
            }
        }
    };

    // Blinks the current time text
    private void startBlink()
    {
        // blinkTimer schedules the ticks; the runnable handed to it in the field initialiser does
        // the toggling.
        if (blinkTimer != null)
            blinkTimer.start();
    }


    // Stops blinking and leaves the current time text visible
    private void stopBlink()
    {
        // Does nothing until currentTimeView has been looked up by setCurrentTimeText or the blink
        // runnable's owner, so the timer is stopped only once that view exists.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible, and tapping anywhere on the buttons container
     * performs the visible button's action.
     */
    private void updateControls(boolean isPlaying)
    {
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void updateGoToCurrentTrackItem() {
        // Visible when the player runs this playlist at an index other than the one shown, for
        // example player on 4 and screen on 2. The menu is invalidated only when the visibility
        // actually changes.
        if (goToCurrentTrackItem != null) {
            boolean itemVisible = goToCurrentTrackItem.isVisible();
            boolean gotoItemAllowed = audioService != null && trackIndex != -1 && isPlaylistActive() && !isPlaylistAtTrack();
            if (itemVisible != gotoItemAllowed) {
                goToCurrentTrackItem.setVisible(gotoItemAllowed);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * The playlist is handed to the player before anything else, so the player and this screen
     * agree on the index sent in the PLAY intent.
     */
    private void playCurrentTrack(PlayerType playMode)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem currentTrack = playlist.getItem(trackIndex);
            if (currentTrack != null)
            {
                // Local and asset files play directly from the bar's position, which is also saved
                // to the cache so both keep the same resume point.
                if (currentTrack.isLocal() || currentTrack.isAsset()) {
                    // Local track, play it directly
                    Intent playIntent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekProgress();
                    playIntent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPosition);
                    if (cacheService != null)
                        cacheService.setProgress(currentTrack.uri, seekPosition);
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(playIntent);
                }
                else if (!currentTrack.isLiveStream() && currentTrack.isRemote()) {
                    // Remote non-live items need the cache service to choose between cached
                    // playback, streaming and downloading, so while unbound only a toast is shown.
                    // A live stream matches neither this branch nor the local one, so nothing is
                    // started for it here.
                    if (cacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                    else if (cacheService.isCached(currentTrack.uri)) {
                        // Already cached, play the cached file
                        Intent playIntent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekProgress();
                        playIntent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPosition);
                        cacheService.setProgress(currentTrack.uri, seekPosition);
                        // STREAMING is shown only if the player is already on this file and
                        // reports streaming; in every other case the status is PLAYING.
                        setStatusText(audioService != null && isCurrentTrackFile(audioService.getCurrentItem().uri)
                                && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        startAudioService(playIntent);
                    }
                    else if (playMode == PlayerType.STREAM) {
                        // Stream the remote file
                        Intent playIntent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekProgress();
                        playIntent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPosition);
                        cacheService.setProgress(currentTrack.uri, seekPosition);
                        // Mirror of the cached case: PLAYING only when the player is on this file
                        // and plays from the cache, otherwise STREAMING.
                        setStatusText(audioService != null && isCurrentTrackFile(audioService.getCurrentItem().uri)
                                && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                        startAudioService(playIntent);
                    }
                    else if (isDownloadable(currentTrack.uri)) {
                        // Download the file before playing
                        String uri = currentTrack.uri;
                        // Download-first mode needs a non-empty URI and available external
                        // storage. The position is saved first, then downloadFile receives a
                        // pending intent that plays this track when done. A false return means the
                        // download could not start and is reported as a toast.
                        if (uri != null && uri.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                cacheService.setProgress(currentTrack.uri, getSeekProgress());
                                if (!cacheService.downloadFile(uri, false, true, Podcast32481.createPlayPendingIntent(this, playlist, trackIndex, currentTrack.title, RequestCodes.next()))) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * startService keeps the player running after this screen unbinds. Binding happens only when
     * not connected; otherwise the seek bar is refreshed right away, because no connection
     * callback will do it.
     */
    private void startAudioService(Intent playIntent) {
        startService(playIntent);
        if (!audioServiceConnected) {
            audioServiceBindRequested = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }

    private void pauseTrack()
    {
        // Pauses only when the player is on this exact track. The cache is marked PAUSED first,
        // and resolveCacheState treats PAUSED like NONE, so a later Playing state still shows the
        // playback default.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.trackIndex == trackIndex) {
            // Pause playback
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFilename(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.dormeren.ansheedmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    // Updates controls and status text from the audio service state
    private void refreshPlaybackUi() {
        // Same mapping as applyPlaybackState, but the state is read from the service instead of a
        // broadcast, and the buttons follow isPlaying whichever track is shown.
        if (audioService != null) {
            updateControls(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            CacheItem.CacheState resolvedState;
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                resolvedState = resolveCacheState(getCurrentFilename(), CacheItem.CacheState.PLAYING);
            }
            else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                resolvedState = CacheItem.CacheState.PAUSED;
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                resolvedState = resolveCacheState(getCurrentFilename(), CacheItem.CacheState.STOPPED);
            }
            else {
                if (state == AudioService.PlaybackState.Preparing) {
                    stopBlink();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
            setStatusText(resolvedState);
        }
    }

    /**
     * Shows the item at index and makes it the displayed track; an index with no item changes
     * nothing, including trackIndex. After filling the texts, it refreshes status, download bar,
     * seek bar, menus and playback controls from the services.
     */
    private void displayTrack(int index) {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Get item display info
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                // Parse date
                String date = "";
                // A parsable date is shown relative to now at minute resolution with abbreviated
                // units and months. An unparsable date is shown as given, and an empty or missing
                // date hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date itemDate = DateParser.parse(item.date);
                    Date today = new Date();
                    if (itemDate != null)
                        date = DateUtils.getRelativeTimeSpanString(
                                itemDate.getTime(), today.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        date = item.date;
                }
                String artistName = "";
                // Display track info
                TextView titleView = findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackTextView = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The zero-based index is shown one-based: index 0 in a 12-item playlist
                    // passes 1 and 12 to x_of_y.
                    String trackXOfY = getString(R.string.x_of_y, trackIndex + 1, playlist
                        .size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackXOfY);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                TextView dateTextView = findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = findViewById(R.id.description_text);
                // A null description shows the no_description text, while an empty one is shown as
                // empty.
                if (descriptionTextView != null)
                    descriptionTextView.setText(description == null ? getString(R
                        .string.no_description) : description);

                TextView artistHeader = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = findViewById(R.id.artist_text);
                if (artistName.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artistName);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Update status text from the cache state
                refreshStatusText(item.uri);
                // Ensure that the download progress status bar is hidden if not downloading
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();
                // Initialize Total Time TextView if duration is known
                if (item.duration > 0) {
                    // A known duration in seconds sets the total time and the bar maximum in
                    // milliseconds, so 1800 becomes 1800000. The maximum is set before
                    // restoreSeekProgress below, because the bar clamps progress to its maximum.
                    setTotalTimeText(FormatUtils.formatSeconds(item.duration));
                    // Set seek bar maximum
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Restore saved play position
                restoreSeekProgress(item.uri);
                // Update goto current track menu option availability
                updateGoToCurrentTrackItem();
                // Update actionbar button visibility based on current play state and playlist track index
                updateCacheMenuItems();
                // Runs after the cache-based status above, so while the player is preparing this
                // can replace that status with the buffering message.
                refreshPlaybackUi();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, analyticsId)).append(")");
            }
        }
    }

    // Bind services and register receivers
    @Override
    public void onStart() {
        // On each start the playlist comes from the manager if none is held, and the track is
        // shown from the saved index first or else from the intent. The play mode is reloaded,
        // both services are bound and the receivers are registered. The final setupSeekBar returns
        // at once if the player is not bound yet; onServiceConnected repeats it then.
        super.onStart();
        if (playlist == null) {
            playlist = Podcast32481_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                displayTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        displayTrack(newTrackIndex);
                    }
                }
            }
        }

        // Load play mode preference
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Initialize ALL the services/receivers!
        if (!audioServiceConnected && !audioServiceBindRequested) {
            // The player is bound with auto-create but not started here; startService is sent
            // later with the PLAY intents in startAudioService.
            audioServiceBindRequested = true;
            Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is both started and bound, so it keeps running after this screen
            // unbinds; BIND_IMPORTANT raises its priority along with this client.
            Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheConnected && cacheService != null) {
            // When already bound, both cache files are loaded again so the cache state is current
            // when the screen returns.
            cacheService.load("audio_cache.dat");
            cacheService.loadAndMerge("Podcast32481_cache.dat");
        }

        if (audioServiceReceiver == null) {
            // Registered through the local broadcast manager, so only broadcasts sent inside this
            // app process reach these receivers. Each filter also has the DEFAULT category added.
            IntentFilter transIntentFilter = new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
            transIntentFilter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            transIntentFilter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
            transIntentFilter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
            transIntentFilter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
            transIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, transIntentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter transIntentFilter = new IntentFilter("com.dormeren.ansheedmp3.FileDownloader.broadcast.DOWNLOADED");
            transIntentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS");
            transIntentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED");
            transIntentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR");
            transIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, transIntentFilter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter transIntentFilter = new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
            transIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
            transIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING");
            transIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
            transIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            transIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
            transIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
            transIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
            transIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, transIntentFilter);
            }
        }

        // Setup seekbar to match current playback position
        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Read back in onCreate under the same key; onStart then shows the track again.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Blinking stops and the cache is asked to save while cacheService is still set, because
        // the unbind below clears it to null.
        stopBlink();

        // Save cache state
        AudioCacheService.requestSave(this, cacheService);

        // Unbind all services/receivers
        if (audioServiceConnected || audioServiceBindRequested)
        {
            // Unbinding also covers a bind that was requested but never connected. All flags and
            // the reference are reset so the next onStart binds afresh.
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBindRequested = false;
            audioService = null;
        }

        if (cacheConnected || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Clear view refs
        statusView = null;
        // Cleared so getSeekBar and setStatusMessage look the views up again. A pending
        // progressRunnable also stops when it finds seekBar null.
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rebuilt each time it opens, and nothing beyond the title is added while the cache is unbound
     * or no playlist is loaded. Remote uncached items get download, cancel, stream, pause and stop
     * entries, while local or cached items get play, pause and stop. Rewind and delete are added
     * in either case when they apply, and the ids 11 to 19 are handled in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            // Check if current track is downloadable - i.e. is a web address, not local file
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFilename())) {

                // Disk cache/download menu items here
                if (downloadEnabled && isDownloadable(getCurrentFilename()))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFilename()))
                {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState cacheState;
                // Stream is offered only when the cache state is not STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED.
                boolean canStream = cacheService != null &&
                         (cacheState = cacheService.getStatus(getCurrentFilename())) != CacheItem.CacheState.STREAMING &&
                        cacheState != CacheItem.CacheState.DOWNLOADING &&
                        cacheState != CacheItem.CacheState.DOWNLOADED &&
                        cacheState != CacheItem.CacheState.PLAYING && cacheState != CacheItem.CacheState.PAUSED;
                if (canStream)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);

                // Play/Pause/Stop menu items here
                if (isPlayingThisTrack() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // Play/Pause/Stop menu items here
                if (audioService == null)
                {
                    // With the player unbound, isPlayingThisTrack is false, so the check
                    // short-circuits, play is offered and audioService is not dereferenced.
                    boolean canPlay = !isPlayingThisTrack() || !audioService.isPlaying();
                    if (canPlay)
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                else
                {
                    boolean canPlay = !isPlayingThisTrack() || !audioService.isPlaying();
                    if (canPlay)
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    if (isPlayingThisTrack() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind needs a position above 0. seekBar is read as a field here, so it counts only
            // after some helper has looked the view up.
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete appears for any cached file, whichever branch ran above.
            if (cacheService.isCached(getCurrentFilename())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }

    }

    /**
     * Skips an id already in the menu, so the same entry cannot be added twice.
     */
    private static void addMenuItem(ContextMenu menu, int id,int stringId) {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, stringId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids match onCreateContextMenu: 11 download and play, 12 download, 13 cancel, 14 stream,
        // 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        switch (item.getItemId()) {

            // Disk cache menu responses
            case 12: {
                // With the cache unbound, the request goes to AudioCacheService as a DOWNLOAD
                // intent with AUTOPLAY false, so the download still starts.
                if (cacheService != null) {
                    cacheService.download(getCurrentFilename(), false);
                }
                else {
                    // Start AudioCacheService
                    Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    // Add item URI
                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFilename());
                    intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        // Download the file and start playback when it completes
                        int requestCode = RequestCodes.next();
                        // The pending intent plays this track once the download finishes. Without
                        // a bound cache it travels in the DOWNLOAD intent with AUTOPLAY set to
                        // true.
                        PendingIntent intent = Podcast32481.createPlayPendingIntent(this,
                                playlist, trackIndex, currentTrack.title,
                                requestCode);
                        if (cacheService != null)
                            cacheService.downloadFile(getCurrentFilename(), false, true, intent);
                        else {
                            // Start AudioCacheService
                            Intent downloadIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            // Add item URI
                            downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFilename());
                            // Start playback with new intent
                            downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", intent);
                            startService(downloadIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 13: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFilename());
                }
                return true;
            }
            case 19: {
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFilename());
                }
                else {
                    Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    // Add item URI
                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFilename());
                    startService(intent);
                }
                return true;
            }
            case 14: {
                playCurrentTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            }
            case 15: {
                playCurrentTrack(playMode);
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                if (isPlayingThisTrack())
                    pauseTrack();
                return true;
            }
            case 17: {
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.dormeren.ansheedmp3.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            case 18: {
                if (isPlaylistActive()) {
                    // Seeks the player to 0 and resets the saved position of the playlist's
                    // current item, which is the player's track. The bar is reset only when that
                    // track is also the one displayed.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The four item references are kept for later visibility updates. Share is pinned to the
        // action bar with its own icon when shareEnabled is true; otherwise it is removed from the
        // menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // Change icon
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update menu item status
        if (goToCurrentTrackItem != null)
        {
            // Recomputed each time the menu is prepared. Go-to is visible only when the player
            // holds this playlist and its current index is set and differs from the one shown.
            if (playlist != null && audioService != null) {
                boolean isPlayTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(isPlayTrack && currentTrackIndex != -1 &&
                        currentTrackIndex != trackIndex);
            }
            else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // Disk cache/download menu items here
        if (downloadEnabled && cacheService != null && playlist != null) {
            // Same rules as updateCacheMenuItems, plus the downloadEnabled flag. While that flag
            // is off or the cache is unbound, all three items are hidden.
            String filename = getCurrentFilename();
            // Check if current track is downloadable - i.e. is a web address, not local file
            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !cacheService.isCached(filename)) {
                downloadable = true;
            }
            if (downloadItem != null)
                downloadItem.setVisible(downloadable && isDownloadable(filename));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(filename));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentFilename()));
        }
        else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.preferences:
                // Launch the app's Preferences screen
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            case R.id.share:
                // The shared text is "title (artist, album, date) uri", leaving out empty parts.
                // Example: title "Ep 5" with artist "A", no album and a parsable date gives "Ep 5
                // (A, formatted date) uri". A date that does not parse is left out.
                String trackInfo = "";

                String heading = getTitle().toString();
                // Without a playlist the activity title is shared; with one, only the built track
                // text is used.
                String listeningTo = heading;
                if (playlist != null) {
                    // Get current track info
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        String trackText = trackItem.title;
                        String artistName = trackItem.artist;
                        String albumTitle = trackItem.album;
                        String date = trackItem.date;
                        boolean validArtistName = artistName != null && artistName.length() > 0;
                        boolean validAlbumTitle = albumTitle != null && albumTitle.length() > 0;
                        boolean validDate = date != null && date.length() > 0;

                        if (validArtistName || validAlbumTitle || validDate) {
                            trackText += " (";
                            if (validArtistName) {
                                trackText += artistName;
                                if (validAlbumTitle) {
                                    trackText += ", " + albumTitle;
                                }
                                if (validDate) {
                                    Date trackDate = DateParser.parse(date);
                                    if (trackDate != null)
                                        trackText += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (validAlbumTitle) {
                                trackText += albumTitle;
                                if (validDate) {
                                    Date trackDate = DateParser.parse(date);
                                    if (trackDate != null)
                                        trackText += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (validDate) {
                                Date trackDate = DateParser.parse(date);
                                if (trackDate != null)
                                    trackText += DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            trackText += ")";
                        }
                        trackText += " ";
                        trackText += trackItem.uri;
                        trackInfo += trackText;
                    }
                    // With a playlist but no item at trackIndex, trackInfo stays empty, and so does the
                    // shared track text.
                    listeningTo = trackInfo;
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.listening_to, listeningTo));
                startActivity(share);
                return true;
            case R.id.goto_current_track:
                // -1 means no error; otherwise a toast explains whether the playlist or its
                // current track is missing.
                int errorMsgResourceId = -1;
                if (playlist != null) {
                    // Get current playlist track
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        // Switch UI to current track
                        displayTrack(currentTrackIndex);
                    }
                    else
                        errorMsgResourceId = R.string.no_current_track;
                }
                else
                    errorMsgResourceId = R.string.error_no_playlist;
                if (errorMsgResourceId != -1)
                    Toast.makeText(this, errorMsgResourceId,
                            Toast.LENGTH_LONG).show();
                return true;
            case R.id.download:
                // Same handling as context entry 12: direct request when bound, otherwise a
                // DOWNLOAD intent to the cache service.
                if (cacheService != null) {
                    cacheService.download(getCurrentFilename(), false);
                }
                else {
                    // Start AudioCacheService
                    Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    // Add item URI
                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFilename());
                    intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFilename());
                }

                return true;
            case R.id.rewind:
                // Same handling as context entry 18: the player seeks to 0 and the saved position
                // resets, while the bar resets only for the displayed track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.dormeren.ansheedmp3.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFilename());
                }
                else {
                    Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    // Add item URI
                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFilename());
                    startService(intent);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether a parent screen can be reached from here, passing this
        // activity and the "material" key.
        return parentLookup.isReachable(this, "material");
    }
}
