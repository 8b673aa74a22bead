/*
 * Shows one podcast episode from a playlist and drives its playback, download, delete and share
 * actions. The shared state is the playlist, the shown trackIndex, and the bound AudioService and
 * AudioCacheService; both services stay null until their connection callbacks run. onStart loads
 * the playlist, shows the track, binds both services and registers three local broadcast
 * receivers, and onStop undoes all of this. Buttons, the context menu and the options menu start
 * playback or downloads, mostly through intents to the services. The receivers then keep the seek
 * bar, the status text, the play/pause buttons and the menu visibility in step with what the
 * services report.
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

// Activity that plays the audio for a single podcast episode
public class Podcast32480_Episode extends AndromoActivity {
    /**
     * Static, so it is shared by every instance. It gates the download entries in
     * onCreateContextMenu and all three cache-related items in onPrepareOptionsMenu.
     */
    private static boolean canDownloadEnabled;
    /**
     * Used only by isParentReachable to decide whether up-navigation to a parent activity is
     * possible.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    // Menu item IDs
    protected static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * These are the item IDs that addMenuItemIfAbsent passes to ContextMenu.add, and
     * onContextItemSelected switches on them. Each must be unique, and none may collide with IDs
     * that the superclass puts in the same menu.
     */
    protected static final int MENU_DOWNLOAD = 12;
    protected static final int MENU_CANCEL_DOWNLOAD = 13;
    protected static final int MENU_STREAM = 14;
    protected static final int MENU_PLAY = 15;
    protected static final int MENU_PAUSE = 16;
    protected static final int MENU_STOP = 17;
    protected static final int MENU_REWIND = 18;
    protected static final int MENU_DELETE = 19;

    /**
     * Stays -1 until onCreate looks up this activity's index. It is used only to build an activity
     * name in showTrack.
     */
    int pageId = -1;
    /**
     * Null until onStart, onNewIntent or the audio service connection supplies one. It may be
     * swapped for the service's own instance when isSamePlaylist matches, so it can then share the
     * service's current index.
     */
    private Playlist playlist;
    /**
     * Index of the episode on screen, which is not necessarily the one the service is playing. -1
     * means no track is shown. showTrack sets it only when the index resolves to an item, and
     * onSaveInstanceState saves it under "Track".
     */
    private int trackIndex = -1;

    /**
     * While this stays false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareOptionEnabled = false;

    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop. The null check in onStart therefore registers each one exactly once per start.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * audioBound becomes true only after the connection callback gets a service.
     * audioBindRequested is set as soon as bindService is called, so a second onStart before the
     * callback arrives does not bind again. onStop unbinds when either flag is set.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    private AudioService audioService;
    /**
     * Same pair of flags as for the audio service, for the cache service.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    /**
     * Defaults to streaming. onStart replaces it with the preference value, and the play button
     * and the context menu's Play entry use it.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Set only by onToolbarSwatchReady, and only when it receives a color other than -1.
     */
    private int toolbarColor;

    /**
     * Found lazily by findViewById, so code that touches these views must tolerate null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgress;

    /*
     *	Connection to the audio playback service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the audio service binds. It reconciles this activity's playlist with the
        // service's, then refreshes the seek bar, the menu and the blinking state.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through a reference that can yield null. In that case
            // the activity is not marked bound and nothing else runs.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            // Runs before the playlists are reconciled, so it compares the service against the
            // activity's current playlist object.
            updateSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance so that getCurrentIndex follows the track actually loaded.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // The service is idle, hand it our playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // The service has no playlist or an empty one, so this activity's playlist
                    // becomes the service's, tagged with the same player-type value 2 used in
                    // every intent here.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Menu visibility depends on the service being bound, so the options menu is
                // rebuilt now.
                supportInvalidateOptionsMenu();
                // If the service is paused on exactly the track shown here, the current-time text
                // starts blinking, the same as after a Paused broadcast.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
                // Returning here skips the adoption path below, which is only for an activity that
                // has no playlist yet.
                return;
            }
            // No playlist yet: adopt the service's playlist if it belongs to this activity
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist of its own, the activity takes the service's playlist only if it is
            // non-empty and was started with player type 2.
            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                String className = Podcast32480_Episode.this.getClass().getName();
                // Ownership is accepted on an exact class-name match or on containment. For
                // example, an ownerName of "Podcast32480" is contained in
                // "com.dormeren.ansheedmp3.Podcast32480_Episode".
                if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerName)) {
                    playlist = servicePlaylist;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        // audioBindRequested is left set, so onStart does not bind again while the system may
        // still reconnect. onStop still unbinds because that flag is true.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    /*
     *	Connection to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service binds. It loads the cache files, then refreshes the status,
        // progress and menus of the shown track.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // cacheBound is set before the null check, so it is true even if the reference yielded
            // no service; every other use of the service here tests cacheService for null.
            cacheBound = true;
            if (cacheService != null) {
                // The shared cache file is loaded first and the podcast-specific file is merged
                // into it. onStart repeats the same pair when the service is already bound.
                cacheService.load("audio_cache.dat");
                cacheService.loadAndMerge("Podcast32480_cache.dat");
                if (playlist != null) {
                    // Uses the shown trackIndex, not the playlist's current index, because the
                    // status and progress belong to the episode on screen.
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateStatus(currentItem.uri);
                        // Saved progress is restored only when the player is not on this track.
                        // Otherwise the live position from updateSeekBar would be overwritten with
                        // a stale value.
                        if (!isCurrentPlaying()) {
                            restoreSeekProgress(currentItem.uri);
                        }
                    }
                    refreshMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /*
     *	Periodically updates the seek bar while audio is playing
     */
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms while the service is playing. When playback pauses it runs
        // once more and stops reposting, and it also stops when the service or the seek bar is
        // gone. updateSeekBar starts it.
        @Override
        public final void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // The seek bar moves only when the service holds this activity's playlist at the
                // shown index, so browsing another episode leaves its saved position on screen.
                if (isCurrentPlaying()) {
                    int seekPosition = audioService.getPosition();
                    // A position of 0 or less shows 0:00, so a negative value from the player
                    // never reaches the seek bar.
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(FormatUtils.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /*
     *	Initialize Action Bar
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The super call sets up the layout, so the views looked up below exist only after it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Podcast32480_activity_title);

        // Initialize playback control buttons
        ViewStub stub = findViewById(R.id.music_controls);
        // The episode_controls layout replaces the music_controls stub. If inflation yields no
        // view, the stub is hidden so it takes no space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID); // Keep the inflated layout's own ID
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // A long press on either button or on the controls container opens onCreateContextMenu.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (controlsView == null) controlsView = findViewById(R.id.buttons);
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        // Only looked up while still -1, so it is computed once per instance.
        if (pageId == -1) {
            pageId = AppUtils.getActivityIndex(this, "com.dormeren.ansheedmp3.Podcast32480");
        }

        // The activity can be re-created while playing audio, we have to restore the Track
        if (savedInstanceState != null) {
            // Restores the index saved by onSaveInstanceState. The track is actually shown in
            // onStart, which prefers a restored index over the intent's.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // If not created by orientation change, load from PlaylistManager and Intent
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // This local variable shadows the field. showTrack updates the field only if the
                // index resolves to an item in the playlist.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32480_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        LinearLayout contentView = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad loads the banner into the same container again later.
        AdLoader.loadBanner(this, contentView);

        // While this activity is in front, the hardware volume keys adjust the music stream
        // instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyIconColor to resolve the color from the toolbar theme attribute.
        applyIconColor(-1); // Use the color of the toolbar theme
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the fixed key "material" to the shared navigation helper.
        return navigationHelper.isReachable(this, "material");
    }

    /*
     *	Inflate the menu; this adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The menu items are kept in fields so updateGotoMenuItem, refreshMenuItems and
        // onPrepareOptionsMenu can toggle their visibility later without searching the menu again.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing disabled, the share item is removed from the inflated menu instead of
        // hidden, so later findItem calls return null for it.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // Always place icon in app bar
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // Always place icon in app bar
                    shareItem.setIcon(R.drawable.ic_share_black_24dp); // Material Design icon
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }
        // Hands the inflater and the populated menu to the superclass; the meaning of the flag is
        // defined there.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /*
     *	Update 'Goto current track' menu item visibility
     */
    private MenuItem gotoCurrentTrackItem;
    /**
     * The Goto item is shown when the service is bound, a track is shown, the service plays this
     * playlist, and the shown track is not the playlist's current one. For example, current index
     * 3 with trackIndex 5 shows it. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentTrackItem != null) {
            boolean current = gotoCurrentTrackItem.isVisible();
            boolean should = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistPlaying() &&
                    !isCurrentTrack();

            if (current != should) {
                gotoCurrentTrackItem.setVisible(should);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /*
     *	Update other menu items
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Brings the Download, Cancel and Delete items in line with the cache state of the shown
     * track. Several items can change in one call, but the options menu is invalidated at most
     * once, at the end.
     */
    private void refreshMenuItems() {
        boolean showInvalidate = false;
        if (cacheService != null && playlist != null) {
            String fromUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);

            // Only a remote item that is not yet cached can be downloaded or cancelled. Local and
            // asset items never show these entries.
            boolean downloadable =
                    currentItem != null &&
                            currentItem.isRemote() &&
                            !cacheService.isCached(fromUri);

            if (downloadItem != null) {
                // Download also requires a cache status other than QUEUED, DOWNLOADING, DOWNLOADED
                // or PLAYING, so an in-progress or finished file is not requested twice.
                boolean showDownload = downloadable && canDownload(fromUri);
                if (downloadItem.isVisible() != showDownload) {
                    downloadItem.setVisible(showDownload);
                    showInvalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                // Cancel appears only while the file is QUEUED or DOWNLOADING. With Download, it
                // forms a pair that is shown one at a time.
                boolean showCancelDownload = downloadable && isQueuedOrDownloading(fromUri);
                if (cancelDownloadItem.isVisible() != showCancelDownload) {
                    cancelDownloadItem.setVisible(showCancelDownload);
                    showInvalidate = true;
                }
            }

            if (deleteItem != null) {
                // Delete is the complement of downloadable: the item is remote and its file is
                // already in the cache.
                boolean showDelete = currentItem != null && currentItem.isRemote() && cacheService.isCached(getCurrentUri());
                if (deleteItem.isVisible() != showDelete) {
                    deleteItem.setVisible(showDelete);
                    showInvalidate = true;
                }
            }
        } else {
            // Without a cache service or playlist the state is unknown, so all three items are
            // hidden.
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    showInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    showInvalidate = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    boolean showDelete = false;
                    deleteItem.setVisible(showDelete);
                    showInvalidate = true;
                }
            }
        }

        if (showInvalidate) supportInvalidateOptionsMenu();
    }

    /**
     * True when the service holds the same playlist and its own track index equals the shown one.
     * It does not check whether playback is running, so a paused or prepared track also counts.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Compares the playlist's current index with the shown index without asking the service. After
     * the service's playlist is adopted, both indexes refer to the same object.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True whenever the service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Without a cache service the placeholder status is NONE, but the result is still false, so no
     * download is offered.
     */
    private boolean canDownload(String fromUri) {
        CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(fromUri) : CacheItem.CacheState.NONE;
        return cacheService != null &&
                status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
    }

    private boolean isDownloading(String fromUri) {
        CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(fromUri) : CacheItem.CacheState.NONE;
        return cacheService != null && status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Used to show the Cancel entry in both the options and context menus.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(fromUri) : CacheItem.CacheState.NONE;
        return cacheService != null &&
                (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Returns the URI of the shown track, or an empty string when there is no playlist or item.
     * Broadcast handlers require a non-empty URI before comparing against it.
     */
    private String getCurrentUri() {
        String result = "";
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                result = currentItem.uri;
            }
        }
        return result;
    }

    /*
     *	Display the track at the specified index
     */
    private void showTrack(int currentTrack) {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(currentTrack);
            if (currentItem != null) {
                trackIndex = currentTrack; // Keep track of current index

                String title = currentItem.title;
                String description = currentItem.description;
                String pubDate = "";
                String author = "";
                // A parsed date is shown relative to now at minute resolution with abbreviated
                // units and months. A date that DateParser cannot read is shown as the raw string.
                if (currentItem.date != null && currentItem.date.length() > 0) {
                    Date d = DateParser.parse(currentItem.date);
                    Date now = new Date();
                    if (d != null) {
                        pubDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubDate = currentItem.date;
                    }
                }

                // Set the episode name (title)
                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) titleText.setText(title);

                // Set the track position
                final TextView trackText = findViewById(R.id.track_text);
                String trackPosition;
                if (trackIndex != -1 && playlist != null) {
                    // The position is one-based. For example, trackIndex 0 in a 12-item playlist
                    // passes 1 and 12 to the x_of_y format.
                    trackPosition = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackPosition);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                // Set the date
                final TextView dateText = findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(pubDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }

                // Set the description
                TextView descriptionView = findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description string. An empty one is shown as
                    // is.
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
                }

                // Set the artist
                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);

                TextView artistText = findViewById(R.id.artist_text);
                if (author.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(author);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                updateStatus(currentItem.uri);
                // The download bar stays visible only while this track's file is DOWNLOADING.
                // Otherwise a bar left over from a previously shown episode is hidden.
                if (getCacheStatus(currentItem.uri) != CacheItem.CacheState.DOWNLOADING) hideDownloadProgress();
                // The item duration is in seconds and the seek bar works in milliseconds. For
                // example, 125 s sets max to 125000 and the total text from formatSeconds(125). A
                // duration of 0 leaves the previous max and total text unchanged.
                if (currentItem.duration > 0) {
                    setTotalTimeText(FormatUtils.formatSeconds(currentItem.duration));
                    // getSeekBar also stores the view in the seekBar field, so the field is
                    // non-null on the following call.
                    if (getSeekBar() != null) seekBar.setMax(currentItem.duration * 1000);
                }
                // Runs after the max is set, so a saved position within the track is not clipped
                // by an older, smaller max.
                restoreSeekProgress(currentItem.uri);

                // Enable/disable 'Goto current track' menu item as needed
                updateGotoMenuItem();

                // Enable/disable download menu items (if needed)
                refreshMenuItems();

                // Runs last so the controls reflect the service state after all of the above has
                // been reset for the new track.
                syncPlaybackState();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, pageId)).append(")");
            }
        }
    }

    private SeekBar seekBar;
    /**
     * The field is cleared in onStop, so the next access looks up the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        return seekBar;
    }

    // Blinks the current time text while playback is paused
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });
    private boolean statusBlinkOn;
    // Start blinking the current time
    private void startBlinking() {
        // Started from the Paused state in syncPlaybackState, the STATE_CHANGED receiver, and the
        // service connection.
        if (statusBlinker != null) statusBlinker.start();
    }
    // Stop blinking the current time
    private void stopBlinking() {
        // The view is forced visible after stopping, so a blink cycle cut off in its invisible
        // phase does not leave the time hidden.
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE); // Make sure current time is visible
        }
    }

    /*
     *	Show coalesced cache status. Ignores status values
     *	STOPPED and READY.
     */
    private void showCacheStatus(CacheItem.CacheState status) {
        // Lazy-load status TextView
        if (statusTextView == null) statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusTextView.setText("");
            } else {
                // Every other state is turned into user text by the enum's own getLabel with this
                // context.
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /*
     *	Lazy-load seek bar (deferred access to audio_info_view layout)
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean matchesPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean currentTrackLoaded = matchesPlaylist &&
                    audioService.trackIndex == trackIndex;

            // Live values are used only when the player is prepared and holds this exact track.
            // Otherwise the player's position would belong to a different episode.
            if (audioService.isPrepared() && currentTrackLoaded) {
                // Duration and position from the service are in milliseconds, the same unit
                // formatTime and seekTo use.
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(FormatUtils.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // A duration of 0 or less, as before preparation completes, shows 0:00 instead of
                // a negative or empty time.
                int totalTime = audioService.getDuration();
                setTotalTimeText(totalTime > 0 ? FormatUtils.formatTime(totalTime) : "0:00");
                // The progress updater takes over from here and keeps reposting itself while
                // playback continues.
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            } else {
                // The player is not on this track, so the position comes from the progress the
                // cache service saved for its URI.
                AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;

                if (cacheService != null && currentItem != null) {
                    int seekPosition = cacheService.getProgress(currentItem.uri);

                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(FormatUtils.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // With no cache service or no item, only the bar resets; the time text keeps
                    // its previous value.
                    seekBar.setProgress(0);
                }
            }

            // Reacts only to user drags. The player seeks only when it holds this track, but the
            // new position is always stored in the cache, so the next play of this episode starts
            // there.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        // Only seek the player if it is playing this track
                        if (isCurrentPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(FormatUtils.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });

            // Shows the pause button only when the service is playing this exact track; any other
            // playback leaves the play button visible.
            updatePlaybackControls(audioService.isPlaying() && currentTrackLoaded);
        }
    }

    /*
     *	Reset state of SeekBar
     */
    private void resetSeekBar() {
        // Resets the time text even when the seek bar cannot be found.
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * The seek bar's position becomes the SEEK_TO start point when playback is launched. It is 0
     * when there is no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private TextView currentTimeView;
    /**
     * The view reference is cached after the first lookup. The time is written only when the view
     * exists.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private TextView totalTimeView;
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Found lazily and cleared in onStop, like seekBar, so it is looked up again after the
     * activity restarts.
     */
    private TextView statusTextView;

    /*
     *	Synchronize state of controls with audioService
     *	call this when the audio service is bound but
     *	we missed a broadcast.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            updatePlaybackControls(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                // resolveCacheStatus prefers a meaningful cache status. For example, DOWNLOADING
                // is shown as is, while NONE or PAUSED falls back to PLAYING.
                showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();

                // Buffering is shown only when the file will come from the network, meaning the
                // item is remote and either no cache service is bound or the file is not cached.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    boolean currentStreaming = currentItem != null && currentItem.isRemote() &&
                            (cacheService == null || !cacheService.isCached(currentItem.uri));
                    if (currentStreaming) setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    private void setStatusText(String text) {
        // Lazy-load statusTextView
        if (statusTextView == null) statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    /**
     * Without a cache service the status text keeps whatever it showed before.
     */
    private void updateStatus(String fromUri) {
        if (cacheService != null) {
            showCacheStatus(cacheService.getStatus(fromUri));
        }
    }

    private void restoreSeekProgress(String fromUri) {
        // The field is read once into a local, so the checks and calls below all use the same
        // reference.
        AudioCacheService cacheService = this.cacheService;
        if (cacheService != null) {
            int cacheProgress = cacheService.getProgress(fromUri);
            // A saved progress of 0 resets the seek bar, so no other track's position stays on it.
            if (cacheProgress > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(cacheProgress);
                    setCurrentTimeText(FormatUtils.formatTime(cacheProgress));
                }
            } else {
                resetSeekBar();
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) downloadProgress = findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Returns NONE when no cache service is bound, so callers can compare the result without a
     * null check.
     */
    private CacheItem.CacheState getCacheStatus(String fromUri) {
        CacheItem.CacheState result = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            result = cacheService.getStatus(fromUri);
        }
        return result;
    }

    private CacheItem.CacheState resolveCacheStatus(String fromUri, CacheItem.CacheState defaultState) {
        CacheItem.CacheState result = getCacheStatus(fromUri);
        // NONE and PAUSED give no useful label here, so the caller's default is shown in their
        // place. For example, NONE with a default of STOPPED yields STOPPED.
        if (result == CacheItem.CacheState.NONE || result == CacheItem.CacheState.PAUSED) result = defaultState;
        return result;
    }

    /**
     * A null or empty name never matches, even when getCurrentUri returns an empty string.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
    }

    // Function used to add menu items to context menu if they don't exist
    private static void addMenuItemIfAbsent(ContextMenu menu, int groupItemId, int menuItemStringId) {
        if (menu.findItem(groupItemId) == null) {
            menu.add(0, groupItemId, 0, menuItemStringId);
        }
    }

    // View that contains play, pause, and stop buttons
    private View controlsView;

    // Context menu controls playback and stops
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);

            // The same downloadable rule as refreshMenuItems: a remote item whose file is not in
            // the cache.
            boolean useDownloader = currentItem != null && currentItem.isRemote()
                    && !cacheService.isCached(getCurrentUri());

            if (useDownloader) {
                // Both download entries also need the static canDownloadEnabled flag and a status
                // that canDownload accepts.
                if (canDownloadEnabled && canDownload(getCurrentUri())) {
                    // Option to play after download completes
                    addMenuItemIfAbsent(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);

                    // Option to download without playing
                    addMenuItemIfAbsent(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused. The status is queried once for each of the five
                // checks.
                boolean canStream = cacheService != null &&
                        cacheService.getStatus(getCurrentUri()) != CacheItem.CacheState.STREAMING &&
                        cacheService.getStatus(getCurrentUri()) != CacheItem.CacheState.DOWNLOADING &&
                        cacheService.getStatus(getCurrentUri()) != CacheItem.CacheState.DOWNLOADED &&
                        cacheService.getStatus(getCurrentUri()) != CacheItem.CacheState.PLAYING &&
                        cacheService.getStatus(getCurrentUri()) != CacheItem.CacheState.PAUSED;

                if (canStream) {
                    // Playback options
                    addMenuItemIfAbsent(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }
                // Pause and Stop apply only when the service holds this exact track. Stop covers
                // the paused case as well.
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isCurrentPlaying is false, so the negation short-circuits and
                // Play is added without calling the null service.
                if (audioService == null) {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Reads the seekBar field directly, so after onStop clears it Rewind is left out until
            // the view is looked up again.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isCached(getCurrentUri())) {
                addMenuItemIfAbsent(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /*
     *	Handle context menu item selections
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_PLAY: {
                // Play uses the mode from the preferences, while Stream below always forces
                // streaming, even when the preference is to download first.
                playCurrentTrack(playMode);
                break;
            }
            case MENU_STREAM: {
                playCurrentTrack(PlayerType.STREAM); // Play without downloading
                break;
            }
            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        // A fresh request code from RequestCodes.next keeps this PendingIntent
                        // separate from earlier ones built from an equal intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast32480.getPlayPendingIntent(this, playlist, trackIndex, current.title, requestCode);

                        // When bound, the request goes straight to the cache service. Otherwise
                        // the same request is sent with startService as a DOWNLOAD intent carrying
                        // FROM_URI, AUTOPLAY and the PendingIntent.
                        if (cacheService != null) {
                            cacheService.downloadFile(getCurrentUri(), false, true, autoplayIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
                            cacheIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", autoplayIntent);

                            startService(cacheIntent);
                        }
                        break;
                    }
                }
                return true;
            }
            case MENU_DOWNLOAD: {
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    Intent cacheIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
                    cacheIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);

                    startService(cacheIntent);
                }
                return true;
            }
            case MENU_CANCEL_DOWNLOAD: {
                if (cacheService != null) cacheService.cancelDownload(getCurrentUri());
                return true;
            }
            case MENU_REWIND: {
                // Runs whenever the service holds this playlist, even on another track. The saved
                // progress is cleared for the playlist's current item, which is the one being
                // rewound, while the seek bar resets only if that item is the track shown here.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    // Reset progress in cache service if needed
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) cacheService.setProgress(currentItem.uri, 0);
                    }
                    // Reset the seek bar if we're in the same track
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case MENU_DELETE: {
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentUri());
                } else {
                    Intent cacheIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
                    startService(cacheIntent);
                }
                return true;
            }
            case MENU_STOP: {
                // Stop is sent as a STOP intent through startService, not as a call on the bound
                // service.
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            case MENU_PAUSE: {
                // pausePlayback checks again that the service is on this track before sending
                // PAUSE.
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /*
     *	Handle option menu selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Jumps the view to the track the playlist marks as current. It shows a toast when the
            // playlist has no current track or when there is no playlist.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Same path as the context menu's Download entry: a direct call when the cache service
            // is bound, a DOWNLOAD intent otherwise.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    Intent cacheIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
                    cacheIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);

                    startService(cacheIntent);
                }

                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentUri());
                } else {
                    Intent cacheIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
                    startService(cacheIntent);
                }
                return true;
            // Shares plain text built as title, an optional parenthesized list, a space, then the
            // URI. For example, title "Ep 5" with subtitle "Intro", no author and a parseable date
            // gives "Ep 5 (Intro, <short date>) <uri>". Without a playlist the activity title is
            // shared instead.
            case R.id.share:
                String listeningTo = this.getTitle().toString();
                String body = "";
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        String title = trackItem.title;
                        // The parenthesized text uses the item's subtitle, not the description
                        // shown on screen.
                        String description = trackItem.subtitle;
                        String author = trackItem.author;
                        String pubDate = trackItem.date;

                        boolean hasDescription = description != null && description.length() > 0;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                        // An unparseable date is left out. If it was the only part, the result is
                        // an empty "()" after the title.
                        if (hasDescription || hasAuthor || hasPubDate) {
                            title += " (";
                            if (hasDescription) {
                                title += description;
                                if (hasAuthor) title += ", " + author;
                                if (hasPubDate) {
                                    Date d = DateParser.parse(pubDate);
                                    if (d != null) {
                                        title += ", " +
                                                DateUtils.formatDateTime(this,
                                                        d.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAuthor) {
                                title += author;
                                if (hasPubDate) {
                                    Date d = DateParser.parse(pubDate);
                                    if (d != null) {
                                        title += ", " +
                                                DateUtils.formatDateTime(this,
                                                        d.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date d = DateParser.parse(pubDate);
                                if (d != null) {
                                    // When the date is the only part, it follows the opening
                                    // parenthesis with no leading comma.
                                    title += DateUtils.formatDateTime(this,
                                            d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";

                        }
                        title += " ";
                        body = title + trackItem.uri;
                    }
                    // With a playlist but no item at trackIndex, body stays empty and the empty
                    // string replaces the activity title.
                    listeningTo = body;
                }
                // This is a plain-text ACTION_SEND; the chosen app receives the listening_to
                // string with listeningTo filled in.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
                startActivity(intent);
                return true;
            // Same behavior as the context menu's Rewind entry.
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    // Reset progress in cache service if needed
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) cacheService.setProgress(currentItem.uri, 0);
                    }
                    // Reset the seek bar if we're in the same track
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*
     *	Update option menu items before the menu is shown
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean matchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(matchesPlaylist && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (canDownloadEnabled && cacheService != null && playlist != null) {
            String fromUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = currentItem != null && currentItem.isRemote() && !cacheService.isCached(fromUri);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(fromUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fromUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && cacheService.isCached(getCurrentUri()));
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same content container that onCreate uses.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /*
     *	A new intent is received (e.g. from notification)
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, including the one in onStart, see this intent
            // instead of the one the activity was launched with.
            setIntent(intent);

            // Get current playlist from PlaylistManager
            Playlist currentPlaylist = Podcast32480_PlaylistManager.getCurrentPlaylist();
            // The playlist is replaced only when the manager has one, so a null never overwrites a
            // loaded playlist.
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            // This local shadows the field. Without a TRACK_INDEX extra the shown track stays the
            // same.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /*
     *	Intercept back button press
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /*
     *	Activity resumed
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /*
     *	Save state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save current track being played
        outState.putInt("Track", trackIndex);
    }

    /*
     *	Restore saved instance
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The track is restored in onCreate
    }

    /*
     *	Activity started
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get current playlist and track index from savedInstanceState bundle / intent (if any)
        if (playlist == null) {
            playlist = Podcast32480_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // Prefer the restored track, else the one from the intent
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Use the play mode specified in app settings
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to services
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // The audio service is only bound, with BIND_AUTO_CREATE. The cache service below is
            // also started, so it keeps running after this activity unbinds.
            Intent audioIntent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && cacheService != null) {
            cacheService.load("audio_cache.dat");
            cacheService.loadAndMerge("Podcast32480_cache.dat");
        }

        // Register broadcast receivers
        if (audioReceiver == null) {
            // Audio broadcasts handled by AudioServiceReceiver. CATEGORY_DEFAULT is added to each
            // filter.
            IntentFilter pmIntentFilter = new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
            pmIntentFilter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            pmIntentFilter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED"); // Receive SeekBar updates
            pmIntentFilter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
            pmIntentFilter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
            pmIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, pmIntentFilter);
        }
        if (downloaderReceiver == null) {
            // Download progress, cancel and error broadcasts from the file downloader.
            IntentFilter fdIntentFilter = new IntentFilter("com.dormeren.ansheedmp3.FileDownloader.broadcast.DOWNLOADED");
            fdIntentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS"); // Receive download progress updates
            fdIntentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED");
            fdIntentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR");
            fdIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, fdIntentFilter);
        }
        if (cacheReceiver == null) {
            // Cache service broadcasts about load, download, delete, cancel, error and status
            // changes.
            IntentFilter ciIntentFilter = new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
            ciIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
            ciIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING");
            ciIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE"); // Receive new state
            ciIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            ciIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
            ciIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
            ciIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
            ciIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, ciIntentFilter);
        }

        // On a first start audioService is still null here, so the real refresh comes from
        // onServiceConnected.
        updateSeekBar();
    }

    /*
     *	Activity stopped
     */
    @Override
    public void onStop() {
        super.onStop();
        // Runs before unbinding, while the current-time view reference is still valid.
        stopBlinking();

        // Save the cache when activity stops
        AudioCacheService.requestSave(Podcast32480_Episode.this, cacheService);

        // Unbind from services
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregister broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached view references are dropped, so the next onStart and later calls look the
        // views up again.
        statusTextView = null;
        seekBar = null;
    }

    /*
     *	Activity destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     *	Activity paused
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Starts the audio service with the intent, then binds it if needed. When already bound the
     * seek bar refreshes right away; otherwise onServiceConnected refreshes it once binding
     * completes.
     */
    private void launchAudioIntent(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     * Starts the shown track if its index is valid. Local and asset items play directly. Live
     * streams and other non-remote items do nothing. Remote items play from the cache, stream, or
     * start a download that will autoplay, depending on cache state and playerType. Without a
     * cache service, remote items only show a toast.
     */
    private void playCurrentTrack(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) { // Index is OK
            if (audioService != null) {
                // When bound, the service is given this playlist and marked active before the PLAY
                // intent reaches it, so the intent's TRACK_INDEX refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                if (currentItem.isLocal() || currentItem.isAsset()) {
                    Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);

                    // The current seek bar position becomes the start point. For example, a bar
                    // dragged to 60000 sends SEEK_TO 60000, and the same value is stored as the
                    // cached progress.
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekTo);

                    // Update cache marker immediately or we'll lose the progress
                    if (cacheService != null) cacheService.setProgress(currentItem.uri, seekTo);
                    // Update cache status text to reflect playing
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    launchAudioIntent(intent);
                } else if (currentItem.isLiveStream() || !currentItem.isRemote()) {
                    // Nothing to play
                } else {
                    if (cacheService != null) {
                        if (cacheService.isCached(currentItem.uri)) { // Item is cached locally - play it
                            Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekPosition();
                            intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekTo);

                            // Update cache marker immediately or we'll lose the progress
                            cacheService.setProgress(currentItem.uri, seekTo);
                            // The status reads STREAMING only when the service reports streaming
                            // for this very file; otherwise it reads PLAYING.
                            boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                            showCacheStatus(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            launchAudioIntent(intent);
                        } else if (playerType == PlayerType.STREAM) {
                            // Stream media
                            Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekPosition();
                            intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekTo);

                            // Update cache marker immediately or we'll lose the progress
                            cacheService.setProgress(currentItem.uri, seekTo);
                            // Conversely, the status reads PLAYING only when the service is
                            // already playing this file from the cache; otherwise it reads
                            // STREAMING.
                            boolean playing = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache();
                            showCacheStatus(playing ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            launchAudioIntent(intent);
                        } else {
                            // When canDownload refuses, because the file is queued, downloading,
                            // downloaded or playing, nothing happens.
                            if (canDownload(currentItem.uri)) { // Initiate download
                                final String fromUri = currentItem.uri;

                                if (fromUri != null && fromUri.length() > 0) {
                                    // Download item if storage is mounted
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // The current position is saved first, so playback started
                                        // by the autoplay PendingIntent can resume from it.
                                        cacheService.setProgress(currentItem.uri, getSeekPosition());
                                        // A false return from downloadFile means the download did
                                        // not start, and the user gets a toast.
                                        if (!cacheService.downloadFile(fromUri, false, true, Podcast32480.getPlayPendingIntent(this, playlist, trackIndex, currentItem.title, RequestCodes.next()))) {
                                            Toast.makeText(Podcast32480_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(Podcast32480_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(Podcast32480_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the service holds this exact track. PAUSED is written to the cache before
     * the intent is sent, so the status is already recorded when the service reacts.
     */
    private void pausePlayback() {
        boolean matchesPlaylist = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        boolean currentTrackLoaded = matchesPlaylist &&
                audioService.trackIndex == trackIndex;

        if (audioService != null && playlist != null && currentTrackLoaded) {
            // Update cache marker
            if (cacheService != null) cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            // Send PAUSE intent to AudioService
            startService(new Intent("com.dormeren.ansheedmp3.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
        }
    }

    /*
     *	Handle click events for playback control buttons
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playCurrentTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * While playing, the pause button is shown and a tap on the controls container pauses.
     * Otherwise the play button is shown and a tap plays. The container's listener is replaced on
     * every call.
     */
    private void updatePlaybackControls(boolean playing) {
        if (playButton == null) playButton = findViewById(R.id.play);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (controlsView == null) controlsView = findViewById(R.id.buttons);

        // Use click listener to pause playback when view acts as button
        if (controlsView != null) controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /*
     *	Color that icons will be updated to
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * Created as field initializers, so both listeners exist before onCreate assigns them to the
     * buttons.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /*
     *	Apply this color to all icons; -1 takes the color from the toolbar theme
     */
    private void applyIconColor(int color) {
        if (color == -1) {
            int style = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (style != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, style));
                iconColor = color;
            }
        } else iconColor = color;

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(iconColor);
        }
        TextView statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(iconColor);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(iconColor);
        }

        TextView trackTextView = findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(iconColor);
        }
        TextView dateTextView = findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(iconColor);
        }
    }

    // Called after asynchronously rendering Toolbar background color
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;

            final LinearLayout changeView = findViewById(R.id.music_controls);
            if (changeView != null) {
                changeView.setBackgroundColor(toolbarColor);
            }
            final LinearLayout headerView = findViewById(R.id.episode_header);
            if (headerView != null) {
                headerView.setBackgroundColor(toolbarColor);
            }
        }

        applyIconColor(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false to the superclass hook of the same name.
        return false;
    }

    @Override
    protected void setContentView() {
        // The content layout contains the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Handles audio service broadcasts. STATE_CHANGED updates the controls only when the player
     * type is 2 and the reported item is both the playlist's current item and the shown track; in
     * every other case the controls reset. POSITION_CHANGED and TRACK_CHANGED follow playback, and
     * ERROR shows an error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
                String audioStateText = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);

                AudioItem currentItem = intent.getParcelableExtra("com.dormeren.ansheedmp3.extra.CURRENT_ITEM");

                // Update UI for new state
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) { // Current track matches this item and it matches the current track in the playlist
                    // The STATE extra must be exactly the name of a PlaybackState constant,
                    // because Enum.valueOf throws on anything else, including null.
                    AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(audioStateText);
                    updatePlaybackControls(currentState == AudioService.PlaybackState.Playing);

                    if (currentState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (currentState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (currentState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (currentState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            currentItem = playlist.getItem(trackIndex);
                            boolean currentStreaming = currentItem != null && currentItem.isRemote() &&
                                    (cacheService == null || !cacheService.isCached(currentItem.uri));
                            if (currentStreaming) setStatusText(getString(R.string.buffering));
                        }
                    }

                    // Enable 'Goto current track' menu item if needed
                    if (AudioService.PlaybackState.valueOf(audioStateText) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    // The broadcast concerns another track or player, so this screen shows a
                    // stopped, non-blinking state.
                    resetSeekBar();
                    updatePlaybackControls(false);
                    stopBlinking();
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
                // Only positions for the shown file are applied. Each one is also saved as the
                // file's cached progress.
                if (isCurrentFile(fileName)) {
                    int seekPosition = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar(); // Lazy-load SeekBar element
                    if (seekBar != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(FormatUtils.formatTime(seekPosition));
                    }
                    // Update cache marker
                    if (cacheService != null) cacheService.setProgress(fileName, seekPosition);
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", -1);
                // Follows the service to its new track, but only when it plays this playlist and
                // the index differs from the one shown.
                if (isPlaylistPlaying() && newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
                // Shows the error only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Created with the looper of the thread that builds the activity, the main thread, so delayed
     * runnables can touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Handles cache service broadcasts. Each branch except LOADED acts only when the URI in the
     * broadcast matches the shown track. STATUS_CHANGE takes its URI from the FILE extra; the
     * other branches use FROM_URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
                // Only the two cache files this activity loads trigger a refresh of the menu
                // items.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast32480_cache.dat"))) {
                    refreshMenuItems();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    refreshMenuItems();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    refreshMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                    // Unless the bound audio service is playing this episode, the saved progress
                    // is left alone and only the DOWNLOADED status is stored.
                    if (cacheService != null && playlist != null) {
                        // -1 marks "no position known". Unless the bound audio service is on this
                        // episode, only the DOWNLOADED status is stored and the saved progress
                        // stays as it was.
                        int progress = -1;
                        if (audioService != null && isCurrentPlaying()) {
                            progress = audioService.getPosition();
                        }
                        if (progress != -1) {
                            cacheService.setProgressAndStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (deletedUri != null && deletedUri.length() > 0 && deletedUri.equals(getCurrentUri())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            showCacheStatus(cacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                } else if (cacheService != null) {
                                    showCacheStatus(cacheService.getStatus(getCurrentUri()));
                                }
                                refreshMenuItems();
                            }
                        }, 1500 * 3);
                    }

                    // Show status message
                    Toast.makeText(Podcast32480_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // Update cache status text
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    refreshMenuItems();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // Show status text
                    String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    refreshMenuItems();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The status name must match a CacheState constant exactly, or valueOf throws.
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String statusString = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATUS");
                    if (statusString != null) {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusString);
                        showCacheStatus(state);
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    // Receives download progress from the file downloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("com.dormeren.ansheedmp3.extra.PROGRESS_BYTES", 0);
                    long target = intent.getLongExtra("com.dormeren.ansheedmp3.extra.TOTAL_BYTES", 0);

                    // A total of 0 or less means the size is unknown, so the text shows only the
                    // bytes received and the bar keeps its previous state.
                    if (target > 0) {
                        setStatusText(FormatUtils.formatProgress(context,
                                progress,
                                target,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        final int progressKB = FormatUtils.toKilobytes(progress);
                        final int totalKB = FormatUtils.toKilobytes(target);

                        if (downloadProgress == null) downloadProgress = findViewById(
                                R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKB);
                            downloadProgress.setProgress(progressKB);

                            // The bar hides once the received kilobytes reach the total. For
                            // example, equal values for progressKB and totalKB give GONE.
                            downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(FormatUtils.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    refreshMenuItems();
                }
            } else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
                    // Show status text
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    // Hide the download progress bar
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            } else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
                    // Show status text
                    String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    // Hide the download progress bar
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string resource that onCreate uses for the toolbar.
        return getString(R.string.Podcast32480_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed type label for analytics, independent of the episode shown.
        return "Podcast Episode";
    }
}
