/*
 * Shows one episode of a loaded podcast playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, cancel and delete it through a bound AudioService and a bound
 * AudioCacheService. onStart obtains the playlist, loads the track into the views, binds both
 * services and registers three local broadcast receivers; onStop saves the cache, unbinds and
 * unregisters, so service and receiver references are only usable between those two calls.
 * Commands go to a service by direct method call when it is bound, or as a startService intent
 * carrying an action string when it is not. Broadcasts about playback state, position, downloads
 * and cache status come back through the receivers into shared view helpers, which first compare
 * the broadcast's URI or track index with trackIndex before changing the screen.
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

public class Podcast32477_Episode extends AndromoActivity
{
    /**
     * Gate for the download entries: onCreateContextMenu adds the two download items, and
     * onPrepareOptionsMenu shows download, cancel and delete, only while this is true. Being
     * static, its value is shared by every instance of this activity.
     */
    private static boolean downloadEnabled;

    /**
     * Index of this activity among the app's activities; onCreate looks it up only while it is
     * still -1, and loadTrack passes it to AppUtils.getActivityName.
     */
    int activityIndex = -1;

    // Audio service objects
    private AudioService audioService;
    /**
     * True once audioConnection has received a non-null AudioService; onStop and
     * onServiceDisconnected clear it.
     */
    private boolean serviceConnected;
    /**
     * Set just before bindService and cleared only by onStop; with serviceConnected it stops
     * onStart from binding a second time and tells onStop that unbindService is due.
     */
    private boolean serviceBindPending;

    /**
     * Set by cacheConnection and cleared in onStop, so every use checks for null and most actions
     * fall back to a startService intent when it is missing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set when cacheConnection connects, even if the service reference it receives turns out to be
     * null.
     */
    private boolean cacheBound;
    /**
     * Same role as serviceBindPending, for the cache service: set before binding in onStart and
     * cleared in onStop after unbinding.
     */
    private boolean cacheBindPending;

    /**
     * Playlist whose item at trackIndex is shown; audioConnection may swap in the service's own
     * instance when both describe the same list, so state changes made through the service are
     * seen here.
     */
    private Playlist playlist;
    /**
     * Position of the shown episode in playlist, -1 until loadTrack accepts an index;
     * onSaveInstanceState stores it under "Track" so it survives recreation.
     */
    private int trackIndex = -1;

    /**
     * When false, onCreateOptionsMenu removes the share item; when true it pins the item to the
     * toolbar with a share icon.
     */
    private boolean shareAvailable = false;

    // Default play mode
    private PlayerType playerType = PlayerType.STREAM;

    // Custom Broadcast Receiver and the LocalBroadcastManager (support library version)
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so each is registered at most once per
     * start.
     */
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Local broadcasts stay inside the app process; all three receivers are registered and
     * unregistered through this one instance.
     */
    private LocalBroadcastManager broadcastManager;

    // View elements
    private ProgressBar downloadProgress;
    /**
     * Views cached on first lookup by the setters below; onStop forgets statusText and seekBar so
     * they are looked up again after the next start.
     */
    private TextView statusText;
    private TextView timeTotalText;
    private TextView timeCurrentText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Palette colour from onToolbarSwatchReady, painted behind the playback controls and the
     * episode header.
     */
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and text colour for the time, status, track and date
     * views; applyToolbarColor replaces it with the swatch text colour or the theme's text colour.
     */
    private int toolbarIconColor = 0xDFFFFFFF;

    // Menu items that follow the cache state
    private MenuItem downloadItem;
    /**
     * Kept from onCreateOptionsMenu so updateMenuItems and updateGotoItem can change visibility
     * without inflating again; all stay null until the options menu has been created.
     */
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoCurrentItem;

    // Click handlers for Play/Pause button
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Single listener instances, reused so setPlayingState can swap the buttons container's click
     * handler between play and pause.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Blinking current time
    private boolean timeBlinkVisible;
    /**
     * Each tick of the blink timer flips the current-time text between visible and invisible;
     * startTimeBlink runs it while paused, and stopTimeBlink stops it and forces the text visible.
     * Ticks before the time view has been looked up change nothing.
     */
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Created on the thread that builds the activity, so the delayed status refresh posted after a
     * cache delete runs on that same thread.
     */
    private final Handler handler = new Handler();


    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached with the "material" argument.
     */
    static private AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * A color of -1 means no swatch is available, so the backgrounds keep their layout colour and
     * only the tint is refreshed; a textColor of -1 is passed on so applyToolbarColor reads the
     * theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // Color the controls background
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout linearLayout;

            linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }

            linearLayout = findViewById(R.id.episode_header);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Looks the seek bar up on first use and caches it in the field; returns null when the layout
     * has no R.id.seekbar, which is why callers test the result before touching seekBar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Click handler for the play button, and for the buttons container while nothing is playing;
     * playTrack uses the play mode read from preferences in onStart.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Start/resume playback (if not currently playing/paused))
            playTrack(playerType);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Click handler for the pause button, and for the buttons container while playing;
     * pausePlayback does nothing unless the service is on this exact track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Example: if the cache says DOWNLOADED during playback, DOWNLOADED is shown. If the cache
     * says NONE or PAUSED or is unbound, the fallback (PLAYING, say) is shown.
     */
    private CacheItem.CacheState resolveCacheState(String fromUri, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fromUri);
        }
        if (status == CacheItem.CacheState.NONE || status == CacheItem.CacheState.PAUSED) {
            status = fallback;
        }
        return status;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * With textColor -1 the toolbar_theme attribute is resolved; a resource id of 0 means the
     * attribute is unset, and toolbarIconColor then keeps its previous value.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            toolbarIconColor = textColor;
        }

        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN draws the tint only where the icon itself is opaque, so the icon keeps its
            // shape and takes the single colour.
            playImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentTextView = findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(toolbarIconColor);
        }
        TextView tv;
        tv = findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
        tv = findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
        tv = findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass onCreate runs first, which presumably calls setContentView, so every
        // findViewById below can see the episode layout.
        super.onCreate(savedInstanceState);

        // Create the Local Broadcast Manager (support library version)
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Podcast32477_activity_title);

        // Inflate the playback controls stub
        ViewStub stub = findViewById(R.id.music_controls);
        // setInflatedId(NO_ID) leaves the inflated root with the id its own layout gives it;
        // onToolbarSwatchReady finds a LinearLayout under R.id.music_controls only if
        // episode_controls uses that id.
        if (stub != null)
        {
            // Specify the playback controls layout
            stub.setLayoutResource(R.layout.episode_controls);

            // Inflate the stub (so that its ID is removed) and make it visible
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space in the layout.
            if (stubView == null) {
                // If the controls were not inflated, hide the stub
                stub.setVisibility(View.GONE);
            }
        }

        // Button click handlers
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Registering the play, pause and container views lets a long press on any of them
            // open the menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // -1 means the index has not been looked up yet; the string is the activity name AppUtils
        // searches for.
        if (activityIndex == -1)
        {
            activityIndex = AppUtils.getActivityIndex(this, "com.dormeren.ansheedmp3.Podcast32477");
        }

        // Restore playlist and loaded track from saved instance state, or
        // load playlist and track from intent
        if (savedInstanceState != null)
        {
            // Restore activity state
            this.trackIndex = savedInstanceState.getInt("Track");
            // loadTrack needs a playlist; when none is set yet the restored trackIndex is kept,
            // and onStart loads it once it has obtained the playlist.
            if (playlist != null && trackIndex != -1)
            {
                // Reload track details
                loadTrack(trackIndex);
            }
        }

        // The intent is read here only when a playlist already exists and no track was restored;
        // loadTrack changes nothing unless playlist.getItem returns an item for the index, for
        // example when TRACK_INDEX is missing and -1 is used.
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast32477_PlaylistManager.getLoadedPlaylist();
                loadTrack(trackIndex);
            }
        }

        // Load the ad
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this activity is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Find and apply the theme color
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Guards against a null menu before the header and items are added.
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Entries depend on both the cache service and the playlist; without either one the menu
        // shows only its header.
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // First branch: a remote item that is not yet cached, where the download, cancel and
            // stream entries make sense.
            if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
                // isDownloadable rejects QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so both
                // download entries are hidden once a download has been queued.
                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    // Download menu options
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                // If queued or downloading, enable a cancel download option
                if (isQueuedOrDownloading(getCurrentFile()))
                {
                    // Shown for QUEUED or DOWNLOADING, the same states isDownloadable rejects, so
                    // cancel replaces the download entries.
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // If the file isn't currently streaming from the cache, enable streaming from the cache
                CacheItem.CacheState status = getCacheStatus(getCurrentFile());
                // Example: a status of QUEUED passes all five tests and offers streaming;
                // DOWNLOADING or PAUSED does not.
                if (status != CacheItem.CacheState.STREAMING &&
                        status != CacheItem.CacheState.DOWNLOADING &&
                        status != CacheItem.CacheState.DOWNLOADED &&
                        status != CacheItem.CacheState.PLAYING &&
                        status != CacheItem.CacheState.PAUSED)
                {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause current track
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    // isPlayingCurrent is false when audioService is null, so the && stops before
                    // audioService is dereferenced here and in the stop test.
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                // Stop playback
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // This branch runs only when no audio service is bound; isPlayingCurrent is then
                // false, so the test short-circuits and Play is always added without touching
                // audioService.
                if (!isPlayingCurrent() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Start/resume playback
                if (!isPlayingCurrent() || !audioService.isPlaying()) {
                    // Play appears unless this exact track is playing; pause appears only while it
                    // plays; stop appears while it is playing or paused.
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                // Pause current track
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                // Stop playback
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                // Reads the field, not getSeekBar, so rewind is offered only when the bar has
                // already been looked up and shows a position above 0.
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete the file from the cache
            if (audioCacheService.isCached(getCurrentFile()))
            {
                // Delete follows cache membership regardless of which branch above ran, since it
                // is outside those branches.
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        // Item ids 11 to 19 are those added by onCreateContextMenu; cases that break reach the
        // analytics call after the switch, and the others return at once.
        switch (item.getItemId()) {
            // Play uses the preference play mode, whereas id 14 forces streaming.
            case 15:
                // Start/resume playback
                playTrack(playerType);
                break;

            // Pause is sent only when the service is on this track; the selection is consumed
            // either way.
            case 16:
                // Pause current track
                if (isPlayingCurrent())
                {
                    pausePlayback();
                }
                return true;

            // A bound service gets a direct call; otherwise a DOWNLOAD intent with AUTOPLAY false
            // makes AudioCacheService start and download without playing.
            case 12:
                // Download the file
                if (audioCacheService != null)
                {
                    // Request a download
                    audioCacheService.download(getCurrentFile(), false);
                }
                else
                {
                    // Download via a service intent
                    intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Download and play: needs the shown item so a PendingIntent that replays this
            // playlist and track can be built for when the download completes.
            case 11:
                // Download the file and play it when ready
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // A fresh request code keeps this PendingIntent distinct from others built
                        // by buildPlayPendingIntent, since the system treats PendingIntents with
                        // equal intents and request codes as one.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast32477.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        if (audioCacheService != null)
                        {
                            // Direct call with the play PendingIntent, matching the intent path
                            // below that sets AUTOPLAY true and passes the same PendingIntent.
                            audioCacheService.downloadFile(getCurrentFile(),
                                    false, true, playIntent);
                        }
                        else
                        {
                            // Download and immediately start playback when ready
                            intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached when there is no playlist or no item, in which case nothing is
                // requested.
                return true;

            // Streams even when the preference play mode is download.
            case 14:
                // Start/resume playback from the internet
                playTrack(PlayerType.STREAM);
                break;

            case 19:
                // Delete the file from the cache
                if (audioCacheService != null)
                {
                    audioCacheService.deleteFile(getCurrentFile());
                }
                else
                {
                    // Delete via a service intent
                    intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            // Cancel has no intent fallback; without a bound cache service the selection is
            // consumed and nothing happens.
            case 13:
                // Cancel existing download
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // The service holding this playlist is enough; its STATE_CHANGED broadcast later
            // resets this screen's buttons and progress.
            case 17:
                // Stop the current track
                if (isPlaylistPlaying())
                {
                    // Send "STOP" intent to audio service
                    intent = new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Seeks the service to 0 and stores 0 for the playlist's current item, which may
            // differ from the shown track; the seek bar is reset only when the service is on the
            // shown track.
            case 18:
                // Rewind current track
                if (isPlaylistPlaying())
                {
                    // Seek to beginning
                    audioService.seekTo(0);

                    // Remember progress
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    // Reset seek bar
                    if (this.getSeekBar() != null && isPlayingCurrent())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Ids not added by this activity go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        // Runs after cases 15 and 14, and after case 11 when an item was found; its result is not
        // used here.
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Remember menu items for updating
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareAvailable)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove share option
            menu.removeItem(R.id.share);
        }

        // AndromoActivity's three-argument variant receives the same inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        Intent intent;
        switch (item.getItemId()) {
            // Jumps the screen to the playlist's current index; -1 means nothing is current and
            // produces a toast instead.
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    // This local shadows the field; loadTrack sets the field when the index has an
                    // item.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1)
                    {
                        loadTrack(trackIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // Same as context item 12: direct call when bound, DOWNLOAD intent with AUTOPLAY false
            // otherwise.
            case R.id.download:
                // Download the file
                if (audioCacheService != null)
                {
                    // Request a download
                    audioCacheService.download(getCurrentFile(), false);
                }
                else
                {
                    // Download via a service intent
                    intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // Cancel existing download
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // Same as context item 19: direct delete when bound, DELETE intent otherwise.
            case R.id.delete:
                // Delete the file from the cache
                if (audioCacheService != null)
                {
                    audioCacheService.deleteFile(getCurrentFile());
                }
                else
                {
                    // Delete via a service intent
                    intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case R.id.stop:
                // Stop the current track
                if (isPlaylistPlaying())
                {
                    // Send "STOP" intent to audio service
                    startService(new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;

            // Same as context item 18, except getSeekBar is used so a forgotten seek bar is looked
            // up again.
            case R.id.rewind:
                // Rewind current track
                if (isPlaylistPlaying())
                {
                    // Seek to beginning
                    audioService.seekTo(0);

                    // Remember progress
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    // Reset seek bar
                    if (getSeekBar() != null && isPlayingCurrent())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.preferences:
                // Display preferences
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Example: title "Ep 5", artist "A", no album and a parseable date give "Ep 5 (A,
            // formatted date) " plus the URI; with no artist, album or date it is "Ep 5 " plus the
            // URI.
            case R.id.share:
                // Share current track's name and path
                String text = "";
                String activityTitle = getTitle().toString();

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        text = audioItem.title;

                        // Add detail
                        boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                        boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                        boolean hasDateStr = audioItem.date != null && audioItem.date.length() > 0;
                        // If the only detail is a date that fails to parse, the parentheses still
                        // appear empty, as in "Ep 5 () " followed by the URI.
                        if (hasArtist || hasAlbum || hasDateStr)
                        {
                            text += " (";
                            if (hasArtist) {
                                text += audioItem.artist;
                                if (hasAlbum) {
                                    text += ", " + audioItem.album;
                                }

                                if (hasDateStr) {
                                    Date date = DateParser.parse(audioItem.date);
                                    if (date != null) {
                                        text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                text += audioItem.album;

                                if (hasDateStr) {
                                    Date date = DateParser.parse(audioItem.date);
                                    if (date != null) {
                                        text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDateStr) {
                                Date date = DateParser.parse(audioItem.date);
                                if (date != null) {
                                    text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            text += ")";
                        }
                        text += " ";

                        text += audioItem.uri;
                    }
                    // Once a playlist exists, the built text replaces the activity title, even
                    // when no item was found and the text stayed empty.
                    activityTitle = text;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The listening_to resource wraps the text, which is sent as plain text to any app
                // handling ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Example: shown track 2 and playlist current index 5 make the item visible; current index
        // 2 or -1 hides it; no bound service hides it too.
        if (gotoCurrentItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isPlaylistPlaying && playlistTrackIndex != -1 &&
                        playlistTrackIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        // cacheDownloads means a remote item not yet cached; download and cancel need it, while
        // delete needs the opposite cached state.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fromUri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean cacheDownloads = item != null && item.isRemote() && !audioCacheService.isCached(fromUri);
            if (downloadItem != null) {
                downloadItem.setVisible(cacheDownloads && isDownloadable(fromUri));
            }
            // Cancel follows QUEUED or DOWNLOADING here.
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(cacheDownloads && isQueuedOrDownloading(fromUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast32477_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the superclass handles back, so the activity ends even if the
        // superclass would do something else.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the shown index so onCreate can restore it; -1 is stored when nothing was loaded.
        super.onSaveInstanceState(outState);

        // Remember the currently-loaded track
        outState.putInt("Track", trackIndex);
    }


    @Override
    public void onNewIntent(Intent intent)
    {
        // Save the updated intent so that we can use it in onStart
        if (intent != null)
        {
            // Keeping the new intent means getIntent in onStart reads this one rather than the
            // original launch intent.
            setIntent(intent);

            // Obtain loaded playlist
            Playlist playlist = Podcast32477_PlaylistManager.getLoadedPlaylist();
            // The loaded playlist replaces the current one only when the manager has one;
            // otherwise the old playlist stays.
            if (playlist != null) {
                this.playlist = playlist;
            }

            // Load new track
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // A missing TRACK_INDEX gives -1, which leaves the shown track as it is.
            if (trackIndex != -1) {
                this.loadTrack(trackIndex);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A playlist already set, restored or adopted from the service, is kept rather than
        // replaced.
        if (playlist == null) {
            // Obtain loaded playlist
            playlist = Podcast32477_PlaylistManager.getLoadedPlaylist();
        }
        // A stored trackIndex wins over the intent; the intent's TRACK_INDEX is used only while
        // nothing has been loaded.
        if (playlist != null) {
            // If a track index is loaded, then load it now
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                // Find the current track from the intent
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Obtain the default play mode
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!serviceConnected && !serviceBindPending) {
            // Set before bindService so a second onStart before onServiceConnected does not bind
            // twice; onStop clears it when it unbinds.
            serviceBindPending = true;
            // Start audio service
            Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            // PLAYER_TYPE 2 is the same value playTrack writes to audioService.playerType,
            // STATE_CHANGED is filtered on, and audioConnection compares with getPlayerType.
            intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected arrives later on
            // the main thread, not during this call.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the download service
        if (!cacheBound && !cacheBindPending) {
            // Set before binding, as for the audio service, so a second onStart before the
            // connection arrives does not bind twice.
            cacheBindPending = true;
            // Preload the cache service
            Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting as well as binding keeps the cache service running after onStop unbinds,
            // since a started service runs until it is stopped.
            startService(intent);
            // BIND_IMPORTANT raises the cache service's priority to that of this client while
            // bound.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Reloads the shared cache file and merges in this podcast's file, as cacheConnection
            // does on its first connection.
            audioCacheService.load("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast32477_cache.dat");
        }

        // Create filter
        if (audioReceiver == null) {
            // The audio service's five broadcasts; a filter category does not exclude broadcasts
            // that carry no categories, so both kinds match.
            IntentFilter ifi = new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
            ifi.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifi.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
            ifi.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
            ifi.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
            ifi.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, ifi);
            }
        }

        // Download progress, completion, cancel and error broadcasts; DOWNLOADED has no branch in
        // FileDownloaderReceiver, so only the other three change the screen.
        if (downloadReceiver == null) {
            IntentFilter fi = new IntentFilter("com.dormeren.ansheedmp3.FileDownloader.broadcast.DOWNLOADED");
            fi.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS");
            fi.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED");
            fi.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR");
            fi.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, fi);
            }
        }

        // Cache service broadcasts; AudioCacheServiceReceiver handles each of these by name.
        if (cacheReceiver == null) {
            IntentFilter cfi = new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
            cfi.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
            cfi.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
            cfi.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cfi.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
            cfi.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
            cfi.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
            cfi.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cfi);
            }
        }

        // Perform an initial sync
        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // The cache save is requested first, while audioCacheService still refers to the bound
        // service.
        super.onStop();

        // Update the cache file
        AudioCacheService.requestSave(this, audioCacheService);

        // Unregister receivers and services
        if (serviceConnected || serviceBindPending)
        {
            // Unbind from audio service
            unbindService(audioConnection);
            // Clearing both flags and the reference lets the next onStart bind again and makes
            // every other method treat the service as absent.
            serviceConnected = false;
            serviceBindPending = false;
            audioService = null;
        }

        // The cache service keeps running after unbinding because onStart also started it.
        if (cacheBound || cacheBindPending)
        {
            // Unbind from audio cache service
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        // Unregistering stops broadcasts from reaching views of an activity that is no longer
        // visible.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Forget views
        statusText = null;
        // Forgetting seekBar also ends the progressUpdater chain, since it checks seekBar for null
        // before posting itself again.
        seekBar = null;
    }

    /**
     * Ignores indices whose item is null; otherwise sets trackIndex and refreshes text, cache
     * status, times, menus and playback state in that order.
     */
    private void loadTrack(int trackIndex)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // The field is set before anything else so getCurrentFile, the menu updaters and
                // the state sync all see the new track.
                this.trackIndex = trackIndex;

                // Obtain track text
                String title = item.title;
                String extract = item.description;
                String dateString = "";
                // A parseable date becomes a span relative to now at minute resolution; an
                // unparseable one is shown as the raw string; a missing or empty one hides the
                // date view.
                if (item.date != null && item.date.length() > 0)
                {
                    // Format the date relative to now
                    Date date = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (date != null)
                    {
                        CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(),
                                currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateString = relativeDate.toString();
                    }
                    else
                    {
                        dateString = item.date;
                    }
                }

                // Update content of the view elements
                TextView tv = findViewById(R.id.title_text);
                if (tv != null)
                {
                    tv.setText(title);
                }

                tv = findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // Example: trackIndex 0 in a playlist of 12 items passes 1 and 12 to the
                    // x_of_y resource.
                    String timeString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

                    if (tv != null) {
                        tv.setText(timeString);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0)
                {
                    if (tv != null)
                    {
                        tv.setText(dateString);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = findViewById(R.id.description_text);
                if (tv != null)
                {
                    // Only null is replaced by the no_description text; an empty description is
                    // shown as empty.
                    if (extract == null)
                    {
                        extract = getString(R.string.no_description);
                    }

                    tv.setText(extract);
                }

                TextView artistTitle = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                tv = findViewById(R.id.artist_text);
                String details = "";
                if (details.length() > 0)
                {
                    if (artistTitle != null)
                    {
                        artistTitle.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(details);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistTitle != null)
                    {
                        artistTitle.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Update cache status
                updateCacheStatus(item.uri);
                // Hide the download progress bar if not currently downloading
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    // The bar is hidden unless the cache reports DOWNLOADING, so a bar left from a
                    // previous track does not stay visible.
                    hideDownloadProgress();
                }

                // Setup total track time
                if (item.duration > 0)
                {
                    // The duration is in seconds; the seek bar works in milliseconds, so 90
                    // seconds gives a max of 90000.
                    String durationString = FormatUtils.formatSeconds(item.duration);
                    setTotalTime(durationString);

                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Runs after setMax because SeekBar clamps progress to its current max, so a saved
                // position could be cut short by the previous track's max.
                restoreProgress(item.uri);

                updateGotoItem();
                updateMenuItems();
                // Aligns buttons, blink and status with the service; it returns early while no
                // service is bound.
                syncPlaybackState();

                String description = getActivityTitleForAnalytics();
                String activityTitle = "Podcast (" + AppUtils.getActivityName(this, Podcast32477_Episode.this.activityIndex) + ")";
            }
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex; callers that match broadcast
     * URIs reject empty strings so "" never matches.
     */
    private String getCurrentFile() {
        String fromUri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                fromUri = item.uri;
            }
        }
        return fromUri;
    }

    /**
     * Example: a null or empty fromUri is never the current file, even when no track is shown and
     * getCurrentFile also returns "".
     */
    private boolean isCurrentFile(String fromUri) {
        return (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()));
    }

    /**
     * Does nothing without a bound cache service; only positive saved positions are applied, so 0
     * leaves the bar and time as they are.
     */
    private void restoreProgress(String fromUri) {
        if (audioCacheService == null) {
            return;
        }
        int savedPos = audioCacheService.getProgress(fromUri);
        if (savedPos > 0 && getSeekBar() != null) {
            seekBar.setProgress(savedPos);
            setCurrentTime(FormatUtils.formatTime(savedPos));
        }
    }

    /**
     * Compares each item's current visibility with its target and invalidates the menu only when
     * something changed; the invalidation makes the system call onPrepareOptionsMenu, which
     * recomputes these items and also applies downloadEnabled.
     */
    private void updateMenuItems() {
        boolean menuItemsChanged = false;
        boolean shouldBeVisible = false;
        boolean remoteNotCached;

        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // remoteNotCached drives both download and cancel; delete uses the cached test
            // directly below.
            if (item != null && item.isRemote() && !audioCacheService.isCached(currentFile)) {
                remoteNotCached = true;
            } else {
                remoteNotCached = false;
            }

            if (downloadItem != null) {
                boolean menuItemVisible = downloadItem.isVisible();
                if (remoteNotCached && isDownloadable(currentFile)) {
                    shouldBeVisible = true;
                } else {
                    shouldBeVisible = false;
                }
                if (menuItemVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    menuItemsChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean menuItemVisible = cancelDownloadItem.isVisible();
                // Here cancel follows DOWNLOADING only.
                if (remoteNotCached && isDownloading(currentFile)) {
                    shouldBeVisible = true;
                } else {
                    shouldBeVisible = false;
                }
                if (menuItemVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    menuItemsChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean menuItemVisible = deleteItem.isVisible();
                if (item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile())) {
                    shouldBeVisible = true;
                } else {
                    shouldBeVisible = false;
                }
                if (menuItemVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    menuItemsChanged = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuItemsChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuItemsChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                // shouldBeVisible is still false in this branch, so the delete item is hidden like
                // the other two.
                deleteItem.setVisible(shouldBeVisible);
                menuItemsChanged = true;
            }
        }

        if (menuItemsChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Does nothing before the options menu exists; invalidates the menu only when the visibility
     * really changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentItem == null) {
            return;
        }

        boolean menuItemVisible = gotoCurrentItem.isVisible();
        // Visible when a service is bound, a track is shown, the service holds this playlist and
        // the playlist's current index differs from the shown track.
        boolean gotoVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
        if (menuItemVisible != gotoVisible) {
            gotoCurrentItem.setVisible(gotoVisible);
            supportInvalidateOptionsMenu();
        }
    }

    private void updateCacheStatus(String fromUri) {
        CacheItem.CacheState cacheStatus;

        // Show cache status
        if (audioCacheService != null) {
            // Without a bound cache service the status text is left unchanged.
            cacheStatus = audioCacheService.getStatus(fromUri);
            setStatusState(cacheStatus);
        }
    }

    /**
     * Reports NONE when the cache service is unbound, which the menu checks treat like an unknown
     * file.
     */
    private CacheItem.CacheState getCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fromUri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Applies the same state-to-view mapping as the STATE_CHANGED broadcast, but reads the service
     * directly and does not first check that the service is on this track.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }

        setPlayingState(audioService.isPlaying());
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopTimeBlink();
            setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startTimeBlink();
            setStatusState(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopTimeBlink();
            setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopTimeBlink();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                // Buffering is shown only for a remote item that is not cached; with no cache
                // service every remote item counts as uncached.
                if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * False without a bound cache service; otherwise, for example, NONE gives true while QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING give false.
     */
    private boolean isDownloadable(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
    }

    /**
     * True for QUEUED or DOWNLOADING only; false without a bound cache service.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING;
    }

    private void setCurrentTime(String text)
    {
        if (timeCurrentText == null)
        {
            timeCurrentText = findViewById(R.id.time_current);
        }

        if (timeCurrentText != null)
        {
            timeCurrentText.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (timeTotalText == null)
        {
            timeTotalText = findViewById(R.id.time_total);
        }

        if (timeTotalText != null)
        {
            timeTotalText.setText(text);
        }
    }

    /**
     * STOPPED and READY clear the text; any other state shows its own label.
     */
    private void setStatusState(CacheItem.CacheState state)
    {
        if (statusText == null)
        {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Shows free text such as download progress or errors; a later setStatusState call replaces
     * it.
     */
    private void setStatusMessage(String status)
    {
        if (statusText == null)
        {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            statusText.setText(status);
        }
    }

    /**
     * Puts the seek bar at 0 and the time at "0:00"; the time text is set even when no seek bar
     * exists.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again, and returns before attaching the listener while no
     * service is bound; audioConnection calls this again on connection, so the listener is
     * attached then.
     */
    private void setupSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService == null)
            {
                return;
            }

            // The service's playlist must be this one and its track index the shown one; the
            // service's own index is used, not the playlist's current index.
            boolean isCurrentlyPlayingTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);

            // Live values need a prepared player on this track; otherwise the position saved in
            // the cache is shown.
            if (audioService.isPrepared() && isCurrentlyPlayingTrack) {
                // Update seek bar range
                seekBar.setMax(audioService.getDuration());

                // Get current position
                int progress = audioService.getPosition();
                // A position of 0 or below shows "0:00".
                if (progress > 0)
                {
                    // Update the elapsed time
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatTime(progress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // Get total duration
                int total = audioService.getDuration();
                // A duration of 0 or below shows "0:00" rather than a formatted time.
                if (total > 0)
                {
                    String totalString = FormatUtils.formatTime(total);
                    setTotalTime(totalString);
                }
                else
                {
                    setTotalTime("0:00");
                }

                // Starts the once-per-second refresh; progressUpdater posts itself again while the
                // service keeps playing.
                if (audioService.isPlaying())
                {
                    // Schedule a task to keep the seek bar in sync
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        // Update time to remembered value
                        seekBar.setProgress(progress);
                        setCurrentTime(FormatUtils.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or an item the bar is reset but the time text is
                    // left as it was.
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on each call, so only the newest one receives changes.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // fromUser is false for setProgress calls made in code, so the updater and
                    // broadcast updates never trigger seeks or cache writes.
                    if (!fromUser || audioService == null) {
                        // Only handle changes made by the user
                        return;
                    }

                    // Skip to the selected time on the track (in milliseconds)
                    boolean isCurrentlyPlayingTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                    // For a track the service is not playing, dragging only moves the bar and
                    // stores the position; playTrack later sends it as SEEK_TO.
                    if (isCurrentlyPlayingTrack) {
                        audioService.seekTo(progress);
                    }

                    // Update the time
                    setCurrentTime(FormatUtils.formatTime(progress));

                    // Remember the progress
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            });

            // Set initial play/pause button state
            setPlayingState(audioService.isPlaying() && isCurrentlyPlayingTrack);
        }
    }

    /**
     * Ends when the seek bar is forgotten, the service is unbound, or the service is neither
     * playing nor paused; it posts itself again only while playing, so pausing ends the chain
     * after one more update.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Update track position
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                // Positions from the service are applied only while it is on the shown track of
                // this playlist.
                boolean matchesTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
                if (matchesTrack)
                {
                    // Get the progress of playback
                    int elapsed = audioService.getPosition();
                    if (elapsed > 0)
                    {
                        // Set the progress on the seek bar and current time
                        seekBar.setProgress(elapsed);
                        setCurrentTime(FormatUtils.formatTime(elapsed));
                    }
                    else
                    {
                        // Zero, not playing or unknown
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    // Schedule a new timer event in 1000 milliseconds
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Looks up the buttons on first use; the container's click toggles to pause while playing and
     * to play otherwise.
     */
    private void setPlayingState(boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        // Display the play button if not playing
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        // Display the pause button if playing
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Compares with the playlist's current index, not the service's track index as
     * isPlayingCurrent does.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Stricter than isPlaylistPlaying: the service's track index must also equal the shown one.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    /**
     * 0 when there is no seek bar; playTrack passes the value as SEEK_TO and stores it in the
     * cache.
     */
    private int getSeekPosition() {
        int seekPos = 0;
        if (getSeekBar() != null) {
            seekPos = seekBar.getProgress();
        }
        return seekPos;
    }

    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    private void pausePlayback()
    {
        // Marks the file PAUSED in the cache before sending the PAUSE intent; for any other track
        // nothing is sent.
        if (isPlayingCurrent()) {
            // Save playback position and set track to "paused" (by the user)
            if (audioCacheService != null)
            {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }

            // Send "PAUSE" intent to audio service
            startService(new Intent("com.dormeren.ansheedmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    private void playTrack(PlayerType playerType)
    {
        // setCurrentIndex must accept trackIndex; if it refuses, nothing is played.
        if (playlist != null && playlist.setCurrentIndex(trackIndex))
        {
            // Load the playlist into the audio service
            if (audioService != null)
            {
                // When bound, the service gets this playlist and player type 2 before any PLAY
                // intent arrives.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // Local files and assets play directly; everything else must be a remote, non-live
                // item to reach the cache logic, and a live stream that is neither local nor an
                // asset reaches no branch here.
                if (!item.isLocal() && !item.isAsset())
                {
                    if (!item.isLiveStream() && item.isRemote())
                    {
                        // Without a bound cache service a remote item cannot be played and a toast
                        // reports it.
                        if (audioCacheService != null)
                        {
                            // A cached file is played first, whatever the play mode.
                            if (audioCacheService.isCached(item.uri))
                            {
                                // Play the cached file
                                Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                // Shows STREAMING when the service's current item is this file and
                                // it is streaming; otherwise PLAYING.
                                setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startAudioService(intent);
                                return;
                            }

                            // In stream mode the remote file plays without downloading; PLAYING is
                            // shown instead of STREAMING if the service reports playing from the
                            // cache.
                            if (playerType == PlayerType.STREAM)
                            {
                                // Stream the file from the internet
                                Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
                                        ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAudioService(intent);
                                return;
                            }

                            // Any other play mode downloads first and plays through the
                            // PendingIntent; if the file is already queued or downloading, nothing
                            // more happens.
                            if (isDownloadable(item.uri))
                            {
                                // Download the file first
                                String url = item.uri;
                                if (url != null && url.length() > 0)
                                {
                                    // Needs external storage; the seek position is stored first so
                                    // playback can resume from it after the download.
                                    if (StorageUtils.isExternalStorageAvailable())
                                    {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        // A false result from downloadFile means the download did
                                        // not start, which a toast reports.
                                        if (!audioCacheService.downloadFile(url, false, true, Podcast32477.buildPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next())))
                                        {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    // Play the local file directly
                    Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    // Local and asset items use the same PLAY extras as the remote paths; the
                    // cache progress is stored only when the cache service is bound.
                    intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    setStatusState(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }

    /**
     * Starts the service, then binds if not yet connected; in that case setupSeekBar runs from
     * onServiceConnected instead of here.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);
        if (!serviceConnected)
        {
            // Bind to the audio service once it has been started
            serviceBindPending = true;
            // Binding with the PLAY intent; since the pending flag is set, onStop will unbind it.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        setupSeekBar();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load the ad (delayed)
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Adds the item only when its id is not already in the menu, so repeated calls do not create
     * duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int menuItem, int labelId) {
        MenuItem item = menu.findItem(menuItem);
        if (item == null) {
            item = menu.add(android.view.Menu.NONE, menuItem, android.view.Menu.NONE, labelId);
        }
    }

    /**
     * Receives the audio service's broadcasts while registered between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the action that was broadcast by the service
            String action = intent.getAction();

            if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
                final int serviceId = intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra(
                        "com.dormeren.ansheedmp3.extra.CURRENT_ITEM");
                // Applies only for player type 2, when the playlist's current index is the shown
                // track and the broadcast item is the playlist's current item; any other state
                // change resets progress, shows play and stops the blink.
                if (serviceId == 2 && playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // valueOf requires the STATE extra to name a PlaybackState constant exactly;
                    // any other string throws IllegalArgumentException.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    setPlayingState(playbackState == AudioService.PlaybackState.Playing);
                    // Example: Playing refreshes the seek bar and stops the blink; Paused starts
                    // the blink; Stopped resets progress.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopTimeBlink();
                        setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopTimeBlink();
                        setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopTimeBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() &&
                                    (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                        // Preparing returns here, so updateGotoItem below runs only for the other
                        // states.
                        return;
                    }

                    // The goto item is refreshed only when playback starts.
                    AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                    if (ps == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    setPlayingState(false);
                    stopTimeBlink();
                }
            }
            else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the user interface when the seek position has changed
                final String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");

                // Position broadcasts are matched by file URI, so a position for another file is
                // ignored.
                boolean matchesTrack = isCurrentFile(fromUri);
                if (matchesTrack) {
                    final int seekPos = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(FormatUtils.formatTime(seekPos));
                    }

                    // Update progress in the cache (so that it can be restored later)
                    if (audioCacheService != null)
                    {
                        // Stored positions are what restoreProgress and setupSeekBar show later
                        // when the service is not on this track.
                        audioCacheService.setProgress(fromUri, seekPos);
                    }
                }
            }
            else if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Do nothing ("now playing" is not relevant to an episode)
            }
            else if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action))
            {
                // Update the current track details
                int trackIndex = intent.getIntExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", -1);
                // Loads the service's new track only when the service plays this playlist and the
                // track differs from the shown one; a missing extra gives -1.
                if (isPlaylistPlaying() && trackIndex != Podcast32477_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            }
            else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action))
            {
                // Display the error
                if (audioService != null) {
                    // Only the status text changes, and only while a service is bound.
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives file downloader broadcasts; every handled action first checks that FROM_URI is the
     * shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the action that was broadcast by the service
            String action = intent.getAction();

            if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // Get progress details
                    long progress = intent.getLongExtra("com.dormeren.ansheedmp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.dormeren.ansheedmp3.extra.TOTAL_BYTES", 0);
                    // With a known total the message and bar show both sizes; with a total of 0
                    // only the byte count is shown and the bar is left as it was.
                    if (total > 0)
                    {
                        String progressString = FormatUtils.formatProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));

                        setStatusMessage(progressString);

                        // ProgressBar takes int values, so both byte counts go through
                        // FormatUtils.toKilobytes before use.
                        int value = FormatUtils.toKilobytes(progress);
                        int max = FormatUtils.toKilobytes(total);

                        // Update the progress bar
                        if (downloadProgress == null)
                        {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(value);
                            // Example: 512 of 1024 shows a half-filled bar; 1024 of 1024 hides it.
                            downloadProgress.setVisibility((value < max) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        String progressString = FormatUtils.formatProgress(context, progress,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressString);
                    }

                    // Changed download options menu, if visible
                    updateMenuItems();
                }
            }
            else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");

                boolean matchesTrack = (fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile());
                if (matchesTrack)
                {
                    // Cancel and error also hide the bar and refresh the menu for the shown file.
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");

                boolean matchesTrack = (fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile());
                if (matchesTrack)
                {
                    String errorString = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is shown inside the error_message text; otherwise
                    // the generic ERROR label is used.
                    if (errorString != null && errorString.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorString));
                    }
                    else
                    {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Does nothing if the animator is null; the timer's runnable toggles the time view each tick.
     */
    private void startTimeBlink() {
        if (blinkAnimator != null) {
            blinkAnimator.start();
        }
    }

    private void stopTimeBlink() {
        // Stops the animator and restores visibility only once timeCurrentText has been looked up,
        // which setCurrentTime does.
        if (blinkAnimator != null && timeCurrentText != null) {
            blinkAnimator.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the progress bar up on first use; the layout may not contain it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Connection callbacks for the audio service, bound from onStart and startAudioService.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Called when the connection is made to the service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // A null reference leaves serviceConnected false, while serviceBindPending stays true,
            // so no new bind happens until onStop.
            if (audioService == null)
            {
                // Service was garbage collected
                return;
            }

            serviceConnected = true;

            // Runs as soon as audioService is set, since setupSeekBar returns early without it and
            // only then attaches the listener.
            setupSeekBar();

            // Use the playlist, if available
            if (playlist != null)
            {
                // Tell the service which playlist to use
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist is simply replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // For the same playlist the service's instance is adopted so both share one
                    // current index and state; a different one replaces the service's playlist
                    // only while that is not paused, preparing or playing.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Services' playlist is same as ours, so use it instead
                        playlist = servicePlaylist;
                    }
                    else
                    {
                        // Load our playlist if the service isn't busy with its own
                        if (!(servicePlaylist.playbackState == AudioService.PlaybackState.Paused ||
                                servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                                servicePlaylist.playbackState == AudioService.PlaybackState.Playing))
                        {
                            // Load the new playlist
                            audioService.setPlaylist(playlist);
                            // Player type 2 marks the service as driven by this screen, matching
                            // the PLAY intents' extras.
                            audioService.playerType = 2;
                        }
                    }
                }
                else
                {
                    // Load our playlist into the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Redraw the menu so that features are hidden/displayed as required
                supportInvalidateOptionsMenu();

                // Blink the time if the current track is paused
                boolean isCurrentTrack = audioService != null && playlist.getCurrentIndex() == trackIndex;
                // Starts the blink when the shown track is the playlist's current one, the service
                // is paused and its current item is the same item.
                if (isCurrentTrack && audioService.state == AudioService.PlaybackState.Paused)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startTimeBlink();
                    }
                }
            }
            else
            {
                // Use the service's defaults
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist of its own, the activity adopts the service's when it is
                // non-empty, of player type 2 and owned by this activity class.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    // Check if the service is playing a track from here
                    String activityClassName = Podcast32477_Episode.this.getClass().getName();
                    // Ownership matches on the exact class name, or on the class name containing
                    // ownerName.
                    if (activityClassName.equals(servicePlaylist.ownerClassName)
                            || activityClassName.contains(servicePlaylist.ownerName))
                    {
                        // Switch playlists
                        playlist = servicePlaylist;
                        // Shows the service's current track instead of an intent index.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The pending flag stays set, so onStop still unbinds the connection.
            serviceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Connection callbacks for the cache service; on connection it loads cache files and
        // updates the shown track's status and menus.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Called when the connection is made to the service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Marked bound even when the reference is null, which stops onStart from binding again
            // before onStop.
            cacheBound = true;
            if (audioCacheService != null)
            {
                // Load the cache file
                audioCacheService.load("audio_cache.dat");
                // Loading the shared file first and then merging this podcast's file gives one
                // combined view; LOADED broadcasts for either name refresh the menu.
                audioCacheService.loadAndMerge("Podcast32477_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        boolean isCurrentlyPlayingTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        // Saved progress is restored only when the service is not on this track,
                        // so live positions from setupSeekBar are not overwritten.
                        if (!isCurrentlyPlayingTrack) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Receives cache service broadcasts; each branch acts only when the broadcast's URI is the
     * shown file, except LOADED, which checks the file name.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the action that was broadcast by the service
            String action = intent.getAction();

            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
                if (filename != null)
                {
                    // Only the two cache files this activity loads trigger a menu refresh.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast32477_cache.dat"))
                    {
                        // Update menu icons
                        updateMenuItems();
                    }
                }
            }
            else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");

                boolean matchesTrack = fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile());
                if (matchesTrack)
                {
                    // Update menu icons
                    updateMenuItems();
                }
            }
            else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");

                // Downloaded and already-in-cache are handled alike: progress hidden, menu
                // refreshed and DOWNLOADED shown.
                boolean matchesTrack = (fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile());
                if (matchesTrack)
                {
                    // Hide the download progress bar
                    hideDownloadProgress();

                    // Update menu icons
                    updateMenuItems();

                    setStatusState(CacheItem.CacheState.DOWNLOADED);

                    if (audioCacheService != null && playlist != null) {
                        // If playing track, flush its position to cache
                        int seekPos = -1;
                        // While the service plays this track its position is read so the
                        // DOWNLOADED entry keeps the current place.
                        if (isPlayingCurrent()) {
                            seekPos = audioService.getPosition();
                        }
                        // -1 means the service is not on this track, so only the status becomes
                        // DOWNLOADED; otherwise the service's current position is stored with it.
                        if (seekPos != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, seekPos, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");

                boolean matchesTrack = (fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile());
                if (matchesTrack)
                {
                    // Display status message
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null)
                    {
                        // After 4.5 seconds the deleted message gives way to PLAYING, PAUSED or
                        // the cache status, and the menu is refreshed once the file is gone.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Update the status
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        setStatusState(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                else if (audioCacheService != null)
                                {
                                    setStatusState(audioCacheService.getStatus(getCurrentFile()));
                                }

                                // Update the available download options
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast appears at once, while the status text keeps the deleted message
                    // until the delayed refresh runs.
                    Toast.makeText(Podcast32477_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");

                boolean matchesTrack = fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile());

                if (matchesTrack)
                {
                    // The cancelled label is shown and the menu refreshed so the download entries
                    // return.
                    setStatusState(CacheItem.CacheState.CANCELLED);

                    // Update the available download options
                    updateMenuItems();
                }
            }
            else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");

                boolean matchesTrack = fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile());

                if (matchesTrack)
                {
                    String errorString = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                    if (errorString != null && errorString.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorString));
                    }
                    else
                    {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }

                    // Update the available download options
                    updateMenuItems();
                }
            }
            else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // STATUS_CHANGE carries the URI in the FILE extra, not in FROM_URI as the other
                // cache broadcasts do.
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");

                boolean matchesTrack = (fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile());
                if (matchesTrack)
                {
                    String status = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATUS");
                    if (status != null)
                    {
                        // valueOf requires the STATUS extra to name a CacheState constant exactly;
                        // any other string throws IllegalArgumentException.
                        CacheItem.CacheState result = CacheItem.CacheState.valueOf(status);
                        setStatusState(result);

                        // Update the available download options
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
