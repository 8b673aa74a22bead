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
 * Podcast Episode Activity.
 */
public class Podcast32482_Episode extends AndromoActivity {

    private static boolean downloadsEnabled;
    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();
    /**
     * The current playlist
     */
    private Playlist playlist;
    /**
     * The current track being viewed.
     */
    private int trackIndex = -1;
    private boolean seekLabelVisible;
    private int toolbarColor;
    /**
     * Default icon and text tint until applyToolbarColor replaces it. As an ARGB int, -1 is
     * 0xFFFFFFFF, and subtracting 0x20000000 gives 0xDFFFFFFF: white with alpha 0xDF (223 of 255,
     * about 87%).
     */
    private int toolbarIconColor = -1 - 0x20000000;
    /**
     * The play button.
     */
    private ImageButton playButton;
    /**
     * The pause button.
     */
    private ImageButton pauseButton;
    /**
     * If true, a request has been made to bind
     * to the application's audio service.
     */
    private boolean serviceBindRequested;
    /**
     * True while bound to the audio service.
     */
    private boolean serviceBound;
    /**
     * The reference to the Audio Service.
     */
    private AudioService audioService;
    /**
     * If true, a request has been made to bind
     * to the application's audio cache service.
     */
    private boolean cacheBindRequested;
    /**
     * True while bound to the audio cache service.
     */
    private boolean cacheBound;
    /**
     * The reference to the Audio Cache Service.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set this to true to display the share item in the options menu.
     */
    private boolean showShareItem = false;
    /**
     * Identifier of the parent podcast activity, assigned by onCreate().
     */
    int parentId = -1;
    /**
     * AudioCacheService broadcast receiver.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * FileDownloader broadcast receiver.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * AudioService broadcast receiver.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * The play mode, read from the preferences in onStart().
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * The status text view.
     */
    private TextView statusText;
    /**
     * Toggles the visibility of the current time label while playback is paused.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(seekLabelVisible ?
                        View.VISIBLE : View.INVISIBLE);
                seekLabelVisible = !seekLabelVisible;
            }
        }
    });
    /**
     * Used to restore the status text after the "deleted" message.
     */
    private final Handler handler = new Handler();
    /**
     * The layout that holds the buttons and detects clicks.
     */
    private View buttonsLayout;
    /**
     * The current time label.
     */
    private TextView currentTimeText;
    /**
     * The progress bar.
     */
    private SeekBar seekBar;
    /**
     * The total time label.
     */
    private TextView totalTimeText;
    /**
     * The download progress bar.
     */
    private ProgressBar downloadProgressBar;
    /**
     * The "Goto Current Track" option.
     */
    private MenuItem gotoCurrentItem;
    /**
     * The "Download" option.
     */
    private MenuItem downloadItem;
    /**
     * The "Cancel Download" option.
     */
    private MenuItem cancelDownloadItem;
    /**
     * The "Delete Download" option.
     */
    private MenuItem deleteItem;
    /**
     * The broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /***
     * onClickListener for the {@link #playButton}.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    /***
     * onClickListener for the {@link #pauseButton}.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Provides access to the playback seekbar.
     *
     * @return reference to the playback seekbar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /***
     * Call this within onClick() for the play button to start
     * playing audio.
     */
    private final void startPlayback(PlayerType playerType) {
        // There are three paths. Local or embedded tracks play directly. Cacheable tracks that are
        // not streamable play from the cache when cached; otherwise they stream or download
        // depending on playerType. A track matching neither condition starts nothing.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                // Set the playlist and track index so that the
                // BaseAudioService knows what was requested.
                if (audioService != null) {
                    // The service is given this playlist before PLAY is sent, so TRACK_INDEX in
                    // the intent refers to it.
                    audioService.setPlaylist(playlist);
                    // The value 2 must match the PLAYER_TYPE extra put on every PLAY and START
                    // intent here. It must also match the checks in AudioServiceReceiver and
                    // onServiceConnected, which ignore other values.
                    audioService.playerType = 2;
                    // Start playback as soon as the player is initialized.
                    audioService.setActive(true);
                }
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    // Is this an embedded track?
                    if (track.isLocal() || track.isAsset()) {
                        // Start playback.
                        Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                        // Get the seek position. If this was the user-requested
                        // position, the cached position will already be there.
                        // If this was initiated by the system (e.g., a restore),
                        // then seekbar was updated from the cache.
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPosition);
                        if (audioCacheService != null) {
                            // The seek position is stored in the cache before the service starts,
                            // so cache status and position agree when playback begins.
                            audioCacheService.setProgress(track.uri, seekPosition);
                        }
                        showCacheStatus(CacheItem.CacheState.PLAYING);
                        startAudioService(intent);
                    } else if (!track.isLiveStream() && track.isRemote()) {
                        // Cacheable tracks can be either streamed or downloaded for offline playback.
                        if (audioCacheService != null) {
                            if (audioCacheService.isCached(track.uri)) {
                                // Start playback.
                                Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                                // See explanation above.
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(track.uri, seekPosition);
                                CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                                if (audioService != null) {
                                    // Even for a cached file, the status shows STREAMING if the
                                    // service is currently streaming this same file.
                                    if (isCurrentFile(audioService.getCurrentItem().uri)) {
                                        if (audioService.isStreaming()) {
                                            cacheState = CacheItem.CacheState.STREAMING;
                                        }
                                    }
                                }
                                showCacheStatus(cacheState);
                                startAudioService(intent);
                                return; // Started playback from the cached file. Our work is done.
                            }
                            // playerType comes from the caller. A click uses the preferred
                            // playerMode, and the context "stream" item forces STREAM.
                            if (PlayerType.STREAM == playerType) {
                                // The file should not be locally cached - stream it instead.
                                Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                                // See explanation above.
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(track.uri, seekPosition);
                                CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
                                if (audioService != null) {
                                    if (isCurrentFile(audioService.getCurrentItem().uri)) {
                                        // The reverse case: if the service is already playing this
                                        // file from the cache, the status shows PLAYING rather
                                        // than STREAMING.
                                        if (audioService.isPlayingFromCache()) {
                                            cacheState = CacheItem.CacheState.PLAYING;
                                        }
                                    }
                                }
                                showCacheStatus(cacheState);
                                startAudioService(intent);
                                return;
                            } else {
                                String uri = track.uri;
                                // canDownload rejects files that are queued, downloading,
                                // downloaded or playing, and returns false when there is no cache
                                // service.
                                if (canDownload(uri) && uri != null && uri.length() > 0) {
                                    // Make sure storage is available.
                                    // If it is, we can proceed with the download.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // Save the current progress.
                                        int seekPosition = getSeekPosition();
                                        // Progress is saved before the download, so playback of
                                        // the downloaded file can resume from the seek bar's
                                        // position.
                                        audioCacheService.setProgress(track.uri, seekPosition);
                                        // Start downloading the file using the cache service.
                                        boolean started = audioCacheService.downloadFile(uri, false, true, Podcast32482.createPlayPendingIntent(Podcast32482_Episode.this, playlist, trackIndex, track.title, RequestCodes.next()));
                                        // When download() returns false, nothing else changes;
                                        // only the toast reports it.
                                        if (!started) {
                                            Toast.makeText(Podcast32482_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(Podcast32482_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // Cacheable tracks need the cache service even to stream, so without
                            // the binding nothing plays.
                            Toast.makeText(Podcast32482_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The surrounding layout takes the click for
     * whichever action is currently offered.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ?
                    View.GONE :
                    View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ?
                    View.VISIBLE :
                    View.GONE);
        }
    }

    /**
     * Checks whether a file can be downloaded.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState cacheStatus = audioCacheService.getStatus(uri);
        // States other than these four allow a new download, including cancelled and error states.
        if (cacheStatus == CacheItem.CacheState.QUEUED ||
                cacheStatus == CacheItem.CacheState.DOWNLOADING ||
                cacheStatus == CacheItem.CacheState.DOWNLOADED ||
                cacheStatus == CacheItem.CacheState.PLAYING
        ) {
            return false;
        }
        return true;
    }

    /**
     * Nothing changes when there is no playlist or the index has no item; trackIndex keeps its old
     * value.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                trackIndex = index;
                // Retrieve the current track.
                String title = track.title;
                String description = track.description;
                String pubDate = "";
                if (track.date != null && track.date.length() > 0) {
                    // A date that DateParser cannot read is shown as the raw string instead of
                    // being dropped.
                    Date parsedDate = DateParser.parse(track.date);
                    Date currentDate = new Date();
                    if (parsedDate != null) {
                        CharSequence relativeDate
                                = DateUtils.getRelativeTimeSpanString(
                                parsedDate.getTime(),
                                currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        pubDate = relativeDate.toString();
                    } else {
                        pubDate = track.date;
                    }
                }
                // Update the UI.
                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = findViewById(R.id.track_text);
                String currentTrack = "";
                if (trackIndex != -1 && playlist != null) {
                    // Shown 1-based: index 0 in a 5-item playlist reads as "1 of 5" in the x_of_y
                    // format.
                    currentTrack = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(currentTrack);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
                TextView dateLabel = findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (dateLabel != null) {
                        dateLabel.setText(pubDate);
                        dateLabel.setVisibility(View.VISIBLE);
                    }
                } else if (dateLabel != null) {
                    dateLabel.setVisibility(View.GONE);
                }
                TextView descriptionText = findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }
                TextView artistLabel = findViewById(R.id.artist_heading);
                View artistSpacer = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                String artist = "";
                if (artist != null && artist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistSpacer != null) {
                        artistSpacer.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistSpacer != null) {
                        artistSpacer.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Display the status: streaming, synced, etc.
                updateStatus(track.uri);
                // Hide the download progress bar unless a download is in progress.
                if (getCacheStatus(track.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                if (track.duration > 0) {
                    // Update the total time.
                    String totalTime = FormatUtils.formatSeconds(track.duration);
                    setTotalTime(totalTime);
                    if (getSeekBar() != null) {
                        // The seek bar works in units 1000 times finer than track.duration, so a
                        // duration of 90 gives a maximum of 90000. The product is an int, so a
                        // duration above 2147483 overflows.
                        seekBar.setMax(track.duration * 1000);
                    }
                }
                // Restore the seek position saved in the cache.
                updateSeekFromCache(track.uri);
                // Show the button to return to the current playing item,
                // but only if it isn't currently displayed.
                updateGotoItem();
                // Menu items are refreshed after trackIndex changes, because they test
                // getCurrentUri().
                updateDownloadMenuItems();
                // Is this item currently playing?
                // If so, update the play/pause buttons.
                syncPlaybackState();
                String analyticsLabel = getActivityTitleForAnalytics();
                String message = "Podcast (" + AppUtils.getActivityName(this, parentId) + ")";
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
        return cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Returns true if the current track is equal to
     * the current playlist item.
     */
    private boolean isCurrentTrack() {
        // Compares against the playlist's own current index, not the service's track.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
        return cacheState == CacheItem.CacheState.QUEUED ||
                cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Checks whether the audio service has this playlist
     * and this track loaded.
     *
     * @return True if the audio service holds the displayed track,
     * otherwise False.
     */
    private boolean isPlayingThisTrack() {
        if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex) {
            return true;
        }
        return false;
    }

    private boolean isCurrentFile(String uri) {
        // getCurrentUri() returns "" when no track is shown, so empty and null uris are excluded
        // to avoid matching that case.
        return uri != null && uri.length() > 0 &&
                uri.equals(getCurrentUri());
    }

    private CacheItem.CacheState getCacheStatus(String uri) {
        CacheItem.CacheState cacheState
                = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(uri);
        }
        return cacheState;
    }

    private void pausePlayback() {
        // Pauses only when the service holds this playlist and this track. The PAUSED status is
        // stored in the cache before the PAUSE intent is sent.
        if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex) {
            // Pause the playback.
            if (audioCacheService != null) {
                // Save the current status.
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Displays a status message at the bottom of the screen.
     *
     * @param message The status message.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Retrieves the URI of the current Podcast.
     *
     * @return The URI of the current podcast, or
     * an empty string if it is not set.
     */
    private String getCurrentUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                uri = track.uri;
            }
        }
        return uri;
    }

    /**
     * Displays the cache status of the specified uri.
     */
    private void updateStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
            showCacheStatus(cacheState);
        }
    }

    /**
     * Hides the download progress bar.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    private void updateSeekFromCache(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            // Set the seek bar to the cached progress.
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    String progressText = FormatUtils.formatTime(progress);
                    setCurrentTime(progressText);
                }
            }
        }
    }

    /**
     * Updates the menu item for "Goto Current Track".
     */
    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            // Visible only when the service plays this playlist and its current index differs from
            // the displayed track.
            boolean currentVisible = gotoCurrentItem.isVisible();
            boolean shouldBeVisible = audioService != null &&
                    trackIndex != -1 &&
                    isPlayingThisPlaylist() &&
                    !isCurrentTrack();
            // The menu is invalidated only when visibility actually changes, so repeated calls
            // rebuild nothing.
            if (currentVisible != shouldBeVisible) {
                gotoCurrentItem.setVisible(shouldBeVisible);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates the total time display.
     *
     * @param totalTime The total time.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Updates the options menu entries for download,
     * cancel download, and delete.
     */
    private void updateDownloadMenuItems() {
        boolean invalidateMenu = false;
        // Without a cache service or a playlist, all three download items are hidden.
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
        } else {
            // Check the download status.
            String uri = getCurrentUri();
            boolean isRemoteStream = false;
            AudioItem track = playlist.getItem(trackIndex);
            // isRemoteStream is true only for a cacheable track that is not in the cache.
            // Non-cacheable tracks hide the download and cancel items.
            if (track != null && track.isRemote()) {
                isRemoteStream = !audioCacheService.isCached(uri);
            }
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = isRemoteStream && canDownload(uri);
                if (isVisible != shouldBeVisible) {
                    invalidateMenu = true;
                    downloadItem.setVisible(shouldBeVisible);
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isRemoteStream && isDownloading(uri);
                if (isVisible != shouldBeVisible) {
                    invalidateMenu = true;
                    cancelDownloadItem.setVisible(shouldBeVisible);
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = track != null && track.isRemote() && audioCacheService.isCached(getCurrentUri());
                if (isVisible != shouldBeVisible) {
                    invalidateMenu = true;
                    deleteItem.setVisible(shouldBeVisible);
                }
            }
        }
        // A single invalidation covers all three item changes.
        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Mirrors the STATE_CHANGED handling in AudioServiceReceiver, for use when the service state
     * is read directly instead of broadcast.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
            AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                String uri = getCurrentUri();
                // A cache state other than NONE or PAUSED wins over the plain playback state, so for example
                // DOWNLOADED stays visible while playing.
                CacheItem.CacheState cacheState = resolveCacheStatus(uri, CacheItem.CacheState.PLAYING);
                showCacheStatus(cacheState);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                stopBlinking();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();
                String uri = getCurrentUri();
                CacheItem.CacheState cacheState = resolveCacheStatus(uri, CacheItem.CacheState.STOPPED);
                showCacheStatus(cacheState);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (track.isRemote()) {
                            if (audioCacheService == null
                                    || !audioCacheService.isCached(track.uri)) {
                                // Buffering is shown only for cacheable tracks that still need to
                                // be fetched. Cached tracks keep their status.
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the seek bar and the current time label to
     * show "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private CacheItem.CacheState resolveCacheStatus(String uri,
                                                CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState cacheState
                = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(uri);
        }
        // NONE means the cache knows nothing of this uri, so the caller's state is shown instead.
        if (cacheState == CacheItem.CacheState.NONE || cacheState == CacheItem.CacheState.PAUSED) {
            cacheState = defaultStatus;
        }
        return cacheState;
    }

    /**
     * Displays the seek bar and initializes the maximum value.
     */
    private void updateSeekBar() {
        // Always looks the view up again, because onStop clears the seekBar field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean samePlaylist = playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean sameTrack = samePlaylist
                        && audioService.trackIndex == trackIndex;
                // Service duration and position are used only when the service holds the displayed
                // track. Otherwise the seek bar shows the position cached for this track, or 0.
                if (audioService.isPrepared() && sameTrack) {
                    seekBar.setMax(audioService.getDuration());
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        String progressText = FormatUtils.formatTime(pos);
                        setCurrentTime(progressText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    String totalTimeText;
                    if (totalTime > 0) {
                        totalTimeText = FormatUtils.formatTime(totalTime);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTime(totalTimeText);
                    if (audioService.isPlaying()) {
                        // Starts the one-second refresh loop in progressUpdater. The loop posts
                        // itself again only while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Handle the case where the audio service is bound,
                    // but the user has selected a different track.
                    int progress = 0;
                    AudioItem track = null;
                    if (playlist != null) {
                        track = playlist.getItem(trackIndex);
                    }
                    if (audioCacheService != null && track != null) {
                        progress = audioCacheService.getProgress(track.uri);
                        // Set the seek bar to the cached progress.
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            String progressText = FormatUtils.formatTime(progress);
                            setCurrentTime(progressText);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        // Without a cache service or a track, the bar is set to 0 but the current
                        // time label keeps its last text.
                        seekBar.setProgress(0);
                    }
                }
                // Set a listener to respond to changes in the playback seek bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are handled. The progress updater and the broadcasts
                        // call setProgress too, and without this check each such update would seek
                        // the player again.
                        if (fromUser) {
                            if (audioService != null) {
                                boolean samePlaylist = playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist());
                                boolean sameTrack = samePlaylist
                                        && audioService.trackIndex == trackIndex;
                                // For any other track the player is left alone. The new position
                                // is only written to the cache, and startPlayback later reads it
                                // from the seek bar as SEEK_TO.
                                if (sameTrack) {
                                    // Only seek the player when it holds this track.
                                    audioService.seekTo(progress);
                                }
                                String progressText = FormatUtils.formatTime(progress);
                                setCurrentTime(progressText);
                                // Update the cache with the new progress value for this uri.
                                if (audioCacheService != null) {
                                    // Keyed by the displayed track's uri, so a drag on a track
                                    // that is not playing is remembered for that track.
                                    audioCacheService.setProgress(getCurrentUri(), progress);
                                }
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Take no action.
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Take no action.
                    }
                });
                // Shows the pause button only when the service is playing this exact track.
                // Playback of another track in the same playlist shows play.
                boolean isPlaying = audioService.isPlaying() && sameTrack;
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Called when playback is paused; lets the blink timer toggle the current time label.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Calls the blink timer and keeps the current time label visible.
     */
    private void startBlinking() {
        if (blinkController != null) {
            if (currentTimeText != null) {
                blinkController.start();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Gets the lookup values.
     *
     * @return A String array containing the values to load into the menu.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Used for Analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32482_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns False so AndromoActivity will skip custom color processing so we can perform it here.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called during toolbar color processing. Implement this method
     * to set the colors of any specific widgets.
     *
     * @param toolbarColor The toolbar color.
     * @param textColor    The text color to use in toolbar widget
     *                     areas. Adjusts in case the image is light.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no swatch color, so the control and header backgrounds keep their layout
        // colors.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout headerLayout = findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    private void applyToolbarColor(int textColor) {
        // With -1 the tint comes from the theme's toolbar_theme attribute. If that cannot be
        // resolved (0), the previous toolbarIconColor stays, which at first is the 0xDFFFFFFF
        // default.
        if (textColor == -1) {
            int attributeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attributeResourceId != 0) {
                // Set the icon to the theme default.
                toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attributeResourceId));
            }
        } else {
            toolbarIconColor = textColor;
        }
        // Apply the text color to the buttons and labels.
        ImageView playimage = findViewById(R.id.play);
        if (playimage != null) {
            playimage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(toolbarIconColor);
        }
        TextView status = findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(toolbarIconColor);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(toolbarIconColor);
        }
        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarIconColor);
        }
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarIconColor);
        }
    }

    /*
     * Called when the seek bar is visible and we need to update the current time every second.
     */ private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    // The updater keeps refreshing while paused, so a final position is shown. It
                    // does not reschedule then, so pausing ends the loop after one more tick.
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        boolean samePlaylist = playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist
                                && audioService.trackIndex == trackIndex;
                        if (sameTrack) {
                            int pos = audioService.getPosition();
                            if (pos > 0) {
                                seekBar.setProgress(pos);
                                String progressText = FormatUtils.formatTime(pos);
                                setCurrentTime(progressText);
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * Updates the UI with the current cache status.
     *
     * @param cacheState The current cache status.
     */
    private void showCacheStatus(CacheItem.CacheState cacheState) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status line instead of showing a label.
            if (cacheState == CacheItem.CacheState.STOPPED
                    || cacheState == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * The service is started before binding, so it keeps running after onStop unbinds. A
     * bound-only service would be destroyed once the last client unbinds.
     */
    private void startAudioService(Intent audioIntent) {
        startService(audioIntent);
        if (!serviceBound) {
            serviceBindRequested = true;
            // serviceBindRequested marks the bind as pending, so onStart does not issue a second
            // bind before onServiceConnected arrives.
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already bound: just refresh the seek bar.
            updateSeekBar();
        }
    }

    /**
     * Audio Service Connection.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Get the service from the binder.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // serviceBound stays false in this case, so a later startAudioService or onStart will
            // try to bind again.
            if (audioService == null) {
                // Possible for WeakReference.get() to return null
                // if the Service has been garbage collected.
                return;
            }
            serviceBound = true;
            updateSeekBar();
            if (playlist != null) {
                // This activity was launched with a specific playlist.
                // Connect to its Audio Service.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service playlist that is null or empty counts as "no playlist", and this
                // activity's playlist is handed over.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // The audio service has no playlist. Play the episode
                    // that was loaded for this activity.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // If the audio service is playing the same playlist as this
                    // activity, use the service's instance.
                    playlist = audioServicePlaylist;
                } else if (audioServicePlaylist.playbackState == AudioService.PlaybackState.Preparing
                        || audioServicePlaylist.playbackState == AudioService.PlaybackState.Playing
                        || audioServicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
                    // The audio service is already running a playlist from
                    // a different activity. This activity's playlist is ignored.

                } else {
                    // The audio service holds a different playlist, but
                    // is currently stopped. Play the episode loaded for
                    // this activity.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Display the options menu, taking into account what
                // was selected from the audio service.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // When reconnecting to a paused service that holds the displayed track,
                    // stopBlinking is applied, as in syncPlaybackState.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem track = playlist.getCurrentItem();
                            if (track != null
                                    && track.isSameAs(audioService.getCurrentItem())) {
                                stopBlinking();
                            }
                        }
                    }
                }
            } else {
                // Was the last activity with the music player this one?
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // Reached when the activity has no playlist. It adopts the service's playlist only
                // if that playlist was started with player type 2 and belongs to this class. The
                // class matches if its name equals className exactly or contains
                // classNameFragment.
                if (audioServicePlaylist != null &&
                        audioServicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    // Check if the playlist's class names match. If so, we'll
                    // assume the user wanted to resume playback with the last
                    // episode viewed.
                    String className = Podcast32482_Episode.this.getClass().getName();
                    if (className.equals(audioServicePlaylist.ownerClassName) ||
                            className.contains(audioServicePlaylist.ownerName)) {
                        playlist = audioServicePlaylist;
                        // Shows the service's current track instead of any index saved for this
                        // activity.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Call when the user wants to pause the playback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Call when the user wants to start playback.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playerMode);
            String analyticsLabel = getActivityTitleForAnalytics();
        }
    }

    /**
     * Cache Service Connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service from the binder.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // The general cache file is loaded first, and the podcast-specific file is then
                // merged into it. The same order is repeated in onStart.
                audioCacheService.load("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast32482_cache.dat");
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Display the cache status.
                        updateStatus(track.uri);
                        boolean trackSynced = audioService != null &&
                                playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;
                        // The cached seek position is applied only when the service does not hold
                        // this track. Otherwise the live position from updateSeekBar stands.
                        if (!trackSynced) {
                            updateSeekFromCache(track.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // These ids must match the ids passed to addMenuItem in onCreateContextMenu.
            case 14: // stream
                PlayerType playType = PlayerType.STREAM;
                startPlayback(playType);
                break;
            case 15: // play
                playType = playerMode;
                startPlayback(playType);
                break;
            case 12: // download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // A fresh request code keeps each download's PendingIntent distinct.
                        // PendingIntents that differ only in extras would otherwise replace one
                        // another.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent
                                = Podcast32482.createPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentUri(), false, true, autoPlayIntent);
                        } else {
                            intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 13: // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 19: // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case 18: // rewind
                if (isPlayingThisPlaylist()) {
                    // Seeks the service even when it plays another track of this playlist. The
                    // cached 0 goes to the playlist's current item, and the seek bar resets only
                    // if that item is the displayed one.
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getCurrentItem();
                            if (currentTrack != null) {
                                // Update the cache with the new progress value for this uri.
                                audioCacheService.setProgress(currentTrack.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            String progressText = "0:00";
                            setCurrentTime(progressText);
                        }
                    }
                }
                return true;
            case 17: // stop
                // Only sent when the service holds this playlist, so playback started from another
                // activity is left running.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 16: // pause
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        String analyticsLabel = getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Called when the activity is first created.
     * This is where you should do all of your normal static
     * set up to create views, bind data to lists, and so on.
     * This method is passed a Bundle object containing the
     * activity's previous state, if that state was captured.
     * Always followed by onStart().
     *
     * @param savedInstanceState If the activity is being re-initialized
     *                           after previously being shut down then
     *                           this Bundle contains the data it most
     *                           recently supplied in
     *                           onSaveInstanceState(Bundle). Note: Otherwise
     *                           it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // AndromoActivity sets the content view, so the stub and buttons below can be found only
        // after this call.
        super.onCreate(savedInstanceState); // always call back to AndromoActivity
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast32482_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id. Once inflated, the stub leaves the hierarchy. So the later lookups of
            // R.id.music_controls as a LinearLayout find only a view that carries that id itself.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The buttons and their layout also open the audio context menu on long press.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }
        // Get the parent identifier.
        if (parentId == -1) {
            // Resolved only once per instance; the id is used in loadTrack.
            parentId = AppUtils.getActivityIndex(this, "com.dormeren.ansheedmp3.Podcast32482");
        }
        if (savedInstanceState != null) {
            // The restored index is loaded in onStart once the playlist has been fetched.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32482_PlaylistManager.getCurrentPlaylist();
                loadTrack(track);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Configure the volume buttons so they control the music stream,
        // not the phone ring tone.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Applies the theme tint at once. onToolbarSwatchReady may replace it later.
        applyToolbarColor(-1);
    }

    /**
     * Called when a context menu for the view is about to be shown.
     * Unlike onCreateOptionsMenu(), this method called every time
     * the context menu is about to be shown and should be populated
     * for the view.
     * The supplied menu is cleared of any items before onCreateContextMenu()
     * is called.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without a cache service or a playlist, the context menu shows only its header.
        if (audioCacheService != null && playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            // Cacheable track that is not in the local cache.
            if (track != null && track.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
                if (downloadsEnabled) {
                    if (canDownload(getCurrentUri())) {
                        addMenuItem(menu, 11,
                                R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12,
                                R.string.audio_context_menu_download);
                    }
                }
                // Cancel is offered for queued as well as active downloads.
                boolean isQueuedOrDownloading = isQueuedOrDownloading(getCurrentUri());
                if (isQueuedOrDownloading) {
                    // Add a "cancel" menu item.
                    addMenuItem(menu, 13,
                            R.string.audio_context_menu_cancel_download);
                }
                boolean showStream = false;
                String uri = getCurrentUri();
                // Check the cache status.
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getStatus(uri);
                    // Stream is offered only when the file is not already streaming, downloading,
                    // downloaded, playing or paused.
                    if (status == CacheItem.CacheState.STREAMING
                            || status == CacheItem.CacheState.DOWNLOADING
                            || status == CacheItem.CacheState.DOWNLOADED
                            || status == CacheItem.CacheState.PLAYING
                            || status == CacheItem.CacheState.PAUSED) {
                        showStream = false;
                    } else {
                        showStream = true;
                    }
                }
                if (showStream) {
                    addMenuItem(menu, 14,
                            R.string.audio_context_menu_stream);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16,
                            R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15,
                            R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15,
                            R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16,
                            R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17,
                            R.string.audio_context_menu_stop);
                }

            }
            // Rewind
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18,
                        R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, 19,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds the specified {@code Menu} item to the {@code ContextMenu}
     * unless it is already there.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int titleResId) {
        // The same id is never added twice, since several branches can offer the same action.
        if (menu.findItem(menuItemId) == null) {
            menu.add(0, menuItemId, 0, titleResId);
        }
    }

    /*
     * Inflates the options menu and keeps references to the items
     * whose visibility changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // The share item is shown as an action only when showShareItem is set; otherwise it is
        // removed from the menu entirely.
        if (showShareItem) {
            MenuItem itemShowFull = menu.findItem(R.id.share);
            if (itemShowFull != null) {
                itemShowFull.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShowFull != null) {
                    itemShowFull.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShowFull.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Delegates to AndromoActivity with the inflater, so shared items are added after this
        // menu's items.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Called after an ad is loaded.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast32482_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            // An intent without TRACK_INDEX only refreshes the playlist and keeps the displayed
            // track.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * Called when a user selects a menu item.
     *
     * @param item The item that was selected.
     * @return false to allow normal menu processing to proceed,
     * true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String shareBody;
        switch (item.getItemId()) {
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track.
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                // Launch Preference activity
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.stop:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getCurrentItem();
                            if (currentTrack != null) {
                                // Update the cache with the new progress value for this uri.
                                audioCacheService.setProgress(currentTrack.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            String progressText = "0:00";
                            setCurrentTime(progressText);
                        }
                    }
                }
                return true;
            case R.id.share:
                // Invoke an intent to show a chooser and share the item.
                String title = "";
                CharSequence pageTitle = getTitle();
                if (pageTitle != null && pageTitle.length() > 0) {
                    title = pageTitle.toString();
                }
                AudioItem track = null;
                String trackSummary = "";
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Build "title (artist, album, date) uri".
                        String trackLabel = track.title;
                        String artist = track.artist;
                        String album = track.album;
                        String date = track.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            // The share text is built as "title (artist, album, date) uri". For
                            // example, with artist "A" and album "B" it reads "Ep 5 (A, B) "
                            // followed by the uri. A date that cannot be parsed is left out.
                            trackLabel = trackLabel + " (";
                            if (hasArtist) {
                                trackLabel = trackLabel + artist;
                                if (hasAlbum) {
                                    trackLabel = trackLabel + ", " + album;
                                }
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        trackLabel = trackLabel + ", "
                                                + DateUtils.formatDateTime(this,
                                                parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                        DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackLabel = trackLabel + album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        trackLabel = trackLabel + ", "
                                                + DateUtils.formatDateTime(this,
                                                parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                        DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    // With only a date, no separator is needed after the opening
                                    // bracket.
                                    trackLabel = trackLabel
                                            + DateUtils.formatDateTime(this,
                                            parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            trackLabel = trackLabel + ")";
                        }
                        trackLabel = trackLabel + " ";
                        trackSummary = trackLabel + track.uri;
                    }
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareBody = title;
                // With a playlist, the body is the track text even if no item was found; the page
                // title is used only when there is no playlist.
                if (playlist != null) {
                    shareBody = trackSummary;
                }
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareBody));
                startActivity(shareIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*
     * Invoked when the Activity loses user focus.
     */
    @Override
    public void onPause() {
        super.onPause();

    }

    /*
     * Updates the visibility of the options menu items before the menu is shown.
     *
     * @param menu The Android menu to use during the current session.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            // Recomputed on every menu show, using the same rule as updateGotoItem.
            boolean match = playlist != null
                    && audioService != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
            int index = -1;
            if (playlist != null) {
                index = playlist.getCurrentIndex();
            }
            boolean visible = match
                    && index != -1
                    && index != trackIndex;
            gotoCurrentItem.setVisible(visible);
        }
        // When downloads are disabled, all three download items are hidden regardless of cache
        // state.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            // Check the download status.
            String uri = getCurrentUri();
            boolean isRemoteStream = false;
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null && track.isRemote()) {
                isRemoteStream = !audioCacheService.isCached(uri);
            }
            if (downloadItem != null) {
                boolean shouldBeVisible = isRemoteStream && canDownload(uri);
                downloadItem.setVisible(shouldBeVisible);
            }
            if (cancelDownloadItem != null) {
                boolean shouldBeVisible = isRemoteStream && isQueuedOrDownloading(uri);
                cancelDownloadItem.setVisible(shouldBeVisible);
            }
            if (deleteItem != null) {
                boolean shouldBeVisible = track != null && track.isRemote() && audioCacheService.isCached(getCurrentUri());
                deleteItem.setVisible(shouldBeVisible);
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

    /**
     * Called after {@link #onStart} when the activity is being re-initialized from a previously saved state, given here in savedInstanceState.
     * Most implementations will simply use {@link #onCreate} to restore their state, but it is sometimes convenient to do it here after
     * all of the initialization has been done or to allow subclasses to decide whether to use your default implementation.
     * The default implementation of this method performs a restore of any view state that had previously been frozen by
     * {@link #onSaveInstanceState}.
     * This method is called between {@link #onStart} and {@link #onPostCreate}.
     *
     * @param savedInstanceState The data most recently supplied in {@link #onSaveInstanceState}.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the system detects that this Activity is now visible.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Invoked when the activity may be temporarily destroyed, save the instance state here.
     * This method is called before {@link #onStop}.
     * The default implementation takes care of most of the UI per-instance state for
     * you by calling {@link #onSaveInstanceState} on each
     * view in the hierarchy that has an id, and by saving the id of the currently focused view
     * (all of which is restored by the default implementation of {@link #onRestoreInstanceState}).
     * If you override this method to save additional information not captured by each individual
     * view, you will likely want to call through to the default implementation, otherwise be prepared
     * to save all of the state of each view yourself.
     * If called, this method will occur before {@link #onStop}.
     * There are no guarantees about whether it will occur before or after {@link #onPause}.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState); // saves the UI state
        // Read back under the same "Track" key in onCreate.
        savedInstanceState.putInt("Track", trackIndex);  // save the track
    }

    @Override
    public void onStart() {
        super.onStart(); // always call back to AndromoActivity
        // The playlist comes from Podcast32482_PlaylistManager. A saved or restored index wins
        // over the intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast32482_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }
        // Fetch the current play mode.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound) {
            if (!serviceBindRequested) {
                // The audio service is only bound here, not started. It starts when playback is
                // requested in startAudioService.
                serviceBindRequested = true;
                Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            if (!cacheBindRequested) {
                cacheBindRequested = true;
                Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null,
                        getApplicationContext(), AudioCacheService.class);
                // The cache service is started and then bound with BIND_IMPORTANT, so it outlives
                // the unbind in onStop.
                startService(intent);
                bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE |
                        Context.BIND_IMPORTANT);
            }
        } else {
            if (audioCacheService != null) {
                // Re-reads the cache files when the binding survived, in the same order as in
                // onServiceConnected.
                audioCacheService.load("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast32482_cache.dat");
            }
        }
        // Each receiver is registered once per start and cleared in onStop. The null checks
        // prevent a second registration.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dormeren.ansheedmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        // While the services are still unbound, this only finds the seek bar again;
        // onServiceConnected repeats it once the audio service connects.
        updateSeekBar();
    }

    /**
     * Invoked when the Activity is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save the cache.
        AudioCacheService.requestSave(this, audioCacheService);
        // Both request flags are cleared with the bound flags, so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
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
        // These views are looked up again on demand by setStatusMessage, showCacheStatus and
        // getSeekBar.
        statusText = null; // release reference to TextView
        seekBar = null; // ditto
    }

    /**
     * Receives the AudioService broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.dormeren.ansheedmp3.extra.CURRENT_ITEM");
                // Only process the signal if it is about this activity's track.
                if (playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf needs the STATE extra to be exactly one PlaybackState constant name.
                    // A null or unknown string throws here, inside the receiver.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    // Update the play/pause buttons.
                    boolean isPlaying = state == AudioService.PlaybackState.Playing;
                    updatePlayPauseButtons(isPlaying);
                    if (state == AudioService.PlaybackState.Playing) {
                        // Update the seek bar.
                        updateSeekBar();
                        startBlinking();
                        String uri = getCurrentUri();
                        CacheItem.CacheState cacheState = resolveCacheStatus(uri, CacheItem.CacheState.PLAYING);
                        showCacheStatus(cacheState);
                        updateGotoItem();
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        String uri = getCurrentUri();
                        CacheItem.CacheState cacheState = resolveCacheStatus(uri, CacheItem.CacheState.STOPPED);
                        showCacheStatus(cacheState);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                if (track.isRemote()) {
                                    if (audioCacheService == null
                                            || !audioCacheService.isCached(track.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // reset the playback seek bar
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
                // Only positions for the displayed file are shown, and each one is also written to
                // the cache.
                if (isCurrentFile(uri)) {
                    int progress = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        String progressText = FormatUtils.formatTime(progress);
                        setCurrentTime(progressText);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, progress);
                    }
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Set the current track if it changed without this activity's knowledge.
                int index = intent.getIntExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", -1);
                // Follows the service to a new track of this playlist even if the user did not
                // choose it here.
                if (isPlayingThisPlaylist() && index != trackIndex) {
                    loadTrack(index);
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
                // An error has occurred in the player.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        // Retrieve the progress.
                        long bytesRead = intent.getLongExtra("com.dormeren.ansheedmp3.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.dormeren.ansheedmp3.extra.TOTAL_BYTES", 0);
                        // Display the progress value.
                        if (totalBytes > 0) {
                            setStatusMessage(FormatUtils.formatProgress(context, bytesRead, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Byte counts are converted with toKilobytes, so the bar's max and
                            // progress fit in ints.
                            int progress = FormatUtils.toKilobytes(bytesRead);
                            int max = FormatUtils.toKilobytes(totalBytes);
                            // Update the progress bar.
                            if (downloadProgressBar == null) {
                                downloadProgressBar = findViewById(R.id.download_progress);
                            }
                            if (downloadProgressBar != null) {
                                downloadProgressBar.setMax(max);
                                downloadProgressBar.setProgress(progress);
                                // The bar hides itself once the progress reaches the maximum.
                                downloadProgressBar.setVisibility(progress < max ?
                                        View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(FormatUtils.formatProgress(context, bytesRead,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        // Update UI elements.
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        // Display the cancelled status.
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        // Update UI elements.
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        // Display the error.
                        String message = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                        // A message from the downloader is preferred over the generic ERROR label.
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * AudioCacheService event listener.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
                if (filename != null) {
                    boolean audioCache = filename.equals("audio_cache.dat");
                    boolean podcastCache = filename.equals("Podcast32482_cache.dat");
                    if (audioCache ||
                            podcastCache
                            ) {
                        // Refresh the download menu items.
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // Get the menu to reflect the current download status for the track.
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        // Display the downloaded status.
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                        if (audioCacheService != null
                                && playlist != null) {
                            // Save the new status, with the playback position if known.
                            int seekPosition = -1;
                            if (isPlayingThisTrack()) {
                                seekPosition = audioService.getPosition();
                            }
                            if (seekPosition != -1) {
                                audioCacheService.setProgressAndStatus(fromUri,
                                        seekPosition, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // Display the "deleted" status"
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // Restore the playback state after the deleted message
                        // has been displayed for a few seconds.
                        if (handler != null) {
                            // The "deleted" text stays for 4500 ms. The status is then rebuilt
                            // from the service state, falling back to the cache state, since
                            // playback may have changed in the meantime.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        // Check if the service is currently playing or paused,
                                        // or stopped. It is possible for the playback to have
                                        // been stopped by the user while the "deleted" status
                                        // message was still being displayed.
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentUri());
                                                showCacheStatus(cacheState);
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentUri());
                                            showCacheStatus(cacheState);
                                        }
                                    }
                                    // Update the menu item enabled/disabled labels.
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast appears at once, independent of the delayed status restore.
                        Toast.makeText(Podcast32482_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String message = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    // The STATUS_CHANGE FILE extra is compared with the displayed track's uri.
                    if (filename.equals(getCurrentUri())) {
                        String statusText = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATUS");
                        if (statusText != null) {
                            // valueOf needs the STATUS extra to be exactly one CacheState constant
                            // name. An unknown string throws.
                            CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusText);
                            // Display the cache status.
                            showCacheStatus(cacheState);
                            // Update the "download" menu item.
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }
}
