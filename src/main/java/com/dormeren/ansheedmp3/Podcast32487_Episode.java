/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services: an audio service and a cache service. onStart picks the playlist and
 * track, binds both services and registers three local broadcast receivers. onStop saves the cache
 * and undoes all of that, so services and receivers are live only between those two calls. Taps on
 * the play/pause area and picks from the context or options menu become method calls or intents to
 * the services. The services' broadcasts come back through the receivers, which update the seek
 * bar, time labels, status text, download progress and menu visibility. Almost every helper reads
 * the shared playlist, currentIndex, audioService and cacheService fields, any of which may be
 * null or -1 at a given moment, so each helper checks them before use.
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

import com.dormeren.ansheedmp3.CacheItem.CacheState;

import java.util.Date;

public class Podcast32487_Episode extends AndromoActivity {
    /**
     * Shared by every instance of the activity; only isParentReachable uses it, to ask whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentLookup= new AndromoActivity.ActivityHelper();

    /**
     * Gates the two download entries in the context menu, and the download, cancel and delete
     * options in onPrepareOptionsMenu. It is private and static, and nothing in this class assigns
     * it after initialisation.
     */
    private static boolean downloadEnabled=false;
    /**
     * Starts as STREAM, and onStart replaces it with the stored default play mode.
     * PlayClickListener and context item 15 pass it to startPlayback, where it chooses between
     * streaming and download-then-play for uncached remote episodes.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Index in playlist of the episode shown on screen; -1 means none has been shown yet.
     * showTrack sets it only after the item lookup succeeds. It is saved under "Track" in
     * onSaveInstanceState and read back in onCreate.
     */
    private int currentIndex=-1;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    /**
     * Toggled by the blink runnable on every tick; it says whether the next tick shows or hides
     * the current time label.
     */
    private boolean blinkVisible;
    private BlinkTimer blinkTimer;
    /**
     * Used only for the delayed status reset after a cached file is deleted; it posts to the
     * thread that created the activity.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgress;
    /**
     * Null until audioConnection delivers the service, and set back to null on disconnect or in
     * onStop. Every reader checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View buttonsView;
    /**
     * audioBound becomes true only when the connection delivers a service. audioBindRequested
     * becomes true as soon as bindService is called. onStop unbinds when either is set, so a bind
     * still in flight is also released, and onStart will not bind twice while one is pending.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * Same pairing as the audio flags, but for the cache service binding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * References kept from onCreateOptionsMenu, so that updateOptionsMenu and updateMenuVisibility
     * can toggle items without a Menu argument. They stay null until the options menu has been
     * created.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem goToTrackItem;
    private TextView statusTextView;
    private SeekBar seekBar;
    /**
     * Stays -1 until onCreate looks up this activity's index. showTrack uses it to build an
     * activity name.
     */
    int activityId=-1;
    private boolean shareEnabled=false;
    /**
     * Color used by applyToolbarColor when it is asked to resolve from the theme and the theme has
     * no toolbar style; any other color passed in replaces it.
     */
    private int toolbarColor=-536870913;
    private int swatchColor;

    public Podcast32487_Episode() {
        // Listeners and the blink timer are built once per instance and reused. Every re-wiring of
        // the buttons area swaps between these two objects and never creates new ones.
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
        blinkTimer = new BlinkTimer(new Runnable() {
            public void run() {
                // The timer can tick before any code has looked up the time label, so the null
                // check keeps early ticks from failing.
                if (currentTimeView != null) {
                    // The label takes the current flag, then the flag flips. With blinkVisible
                    // false, the first tick hides the label, the next shows it, and so on, which
                    // gives a steady blink.
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    private SeekBar getSeekBar() {
        // The field is cleared in onStop, so after a restart the view is looked up again. Callers
        // test the return value and then use the seekBar field directly.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache state unless it is NONE or PAUSED or there is no cache service; then the caller's
     * default applies.
     */
    private CacheState resolveCacheState(String filename, CacheState defaultState) {
        // With no cache service the state counts as NONE, so the default wins. Example: getStatus
        // returns DOWNLOADING with default PLAYING, and DOWNLOADING is returned. If getStatus
        // returns PAUSED, PLAYING is returned instead.
        CacheState state = cacheService != null ? cacheService.getStatus(filename) : CacheState.NONE;
        if (state != CacheState.NONE && state != CacheState.PAUSED) {
            return state;
        } else {
            return defaultState;
        }
    }

    private void applyToolbarColor(int color) {
        // A color of -1 asks for the text color of the toolbar theme. If the theme attribute
        // resolves to 0, toolbarColor keeps its earlier value, and that value is still applied to
        // all the views below.
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its color, so both icons take
            // the toolbar text color exactly.
            playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        // The three time and status labels and the track and date labels all get the same color,
        // so every text in the controls area matches the icons.
        TextView timeCurrentText = findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(toolbarColor);
        }
        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarColor);
        }
        TextView timeTotalText = findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(toolbarColor);
        }

        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarColor);
        }
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarColor);
        }
    }

    private void startAudioIntent(Intent i) {
        // startService delivers the command every time. The bind happens only once; before it
        // connects, onServiceConnected calls updateSeekBar. When already bound, the bar is
        // refreshed here right away.
        startService(i);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private static void addMenuItem(ContextMenu menu, int id, int captionId) {
        // Menu items are looked up by id first, so a menu built more than once never shows the
        // same entry twice. Each item goes in group 0 at order 0.
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, captionId);
        }
    }

    private void setStatusLabel(CacheState cacheState) {
        if (statusTextView == null) {
            statusTextView = findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            // STOPPED and READY clear the status text, so an idle, ready episode shows no label.
            // Every other state shows its own label text.
            if ((cacheState == CacheState.STOPPED) || (cacheState == CacheState.READY)) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and the surrounding buttons area gets the listener
     * that matches it. Example: with playing true, pause shows, play is GONE, and a tap anywhere
     * on the area pauses.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Offers a download only when the cache service is bound and the file is not queued,
     * downloading, downloaded or playing. NONE, PAUSED, STOPPED and the other states return true.
     */
    private boolean isDownloadable(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getStatus(filename);
        if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
            return false;
        } else if (state == CacheState.DOWNLOADED || state == CacheState.PLAYING) {
            return false;
        } else {
            return true;
        }
    }

    private void showTrack(int trackIndex) {
        // Returns without changing currentIndex when there is no playlist or getItem yields null,
        // so the screen keeps showing the previous episode.
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        // Set before any of the lookups below, because getCurrentFileUri, the menu helpers and
        // syncWithService all read currentIndex.
        currentIndex = trackIndex;

        String title = item.title;
        String description = item.description;
        String date = "";

        if (item.date != null && item.date.length() > 0) {
            // A date DateParser understands is shown relative to now, at minute resolution with
            // abbreviated units and months. A date it cannot parse is shown as the raw text.
            Date parsedDate = DateParser.parse(item.date);
            Date now = new Date();
            if (parsedDate != null) {
                date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }

        TextView titleText = findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        String track = "";
        TextView trackText = findViewById(R.id.track_text);
        // Example: index 2 of a 10-item playlist passes 3 and 10 to the x_of_y string. The label
        // is hidden when no index is set.
        if (currentIndex != -1 && playlist != null) {
            track = getString(R.string.x_of_y, currentIndex+1, playlist.size());
            if (trackText != null) {
                trackText.setText(track);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = findViewById(R.id.date_text);
        // An empty date, whether it was missing or blank in the item, hides the date label instead
        // of leaving an empty line.
        if (date != null && date.length() > 0) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = findViewById(R.id.description_text);
        if (descriptionText != null) {
            // Shows the no_description string only when description is null; an empty description
            // is set as is.
            descriptionText.setText((description == null) ? getString(R.string.no_description) : description);
        }

        String artist = "";
        TextView artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = findViewById(R.id.artist_text);

        // The heading, divider line and text for the artist are shown or hidden together, so no
        // heading is left without its text.
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // The status follows the cache state of the new episode. The download bar is hidden unless
        // this episode is downloading right now, so a bar left over from another episode does not
        // stay on screen.
        refreshStatusFor(item.uri);
        if (getCacheStateOf(item.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // A positive duration sets the total time and the bar max; a zero or negative duration
        // leaves them unchanged. The saved position is restored after the max is set.
        if (item.duration > 0) {
            setTotalTime(FormatUtils.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                // Item durations are in seconds and the bar works in milliseconds, matching the
                // service positions. Example: 90 seconds gives a max of 90000.
                seekBar.setMax(item.duration * 1000);
            }
        }
        restoreSeekFor(item.uri);

        // Menu visibility and the play/pause state are brought up to date for the new episode once
        // its labels are filled in.
        updateMenuVisibility();
        updateOptionsMenu();
        syncWithService();

        getActivityTitleForAnalytics();
        String category =  "Podcast (" + AppUtils.getActivityName(this, activityId) + ")";
    }

    /**
     * True when the service holds this same playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getStatus(filename);
        return state == CacheState.DOWNLOADING;
    }

    private boolean isCurrentTrack() {
        // Compares the playlist's own current index, the track the playlist is on, with the
        // episode shown here.
        return (playlist != null && playlist.getCurrentIndex() == currentIndex);
    }

    private boolean isQueuedOrDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getStatus(filename);
        return (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
    }

    private boolean isPlayingCurrentTrack() {
        // Unlike isCurrentTrack, this uses the service's trackIndex, so it is true only while the
        // service is on this playlist at the shown episode.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentIndex);
    }

    private boolean isPlayingFile(String filename) {
        // Null or empty names never match. This matters because getCurrentFileUri returns an empty
        // string when nothing is shown, and a broadcast with a missing FILE extra would otherwise
        // look like a match.
        return (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri()));
    }

    private CacheState getCacheStateOf(String filename) {
        if (cacheService != null) {
            return cacheService.getStatus(filename);
        } else {
            return CacheState.NONE;
        }
    }

    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            // Pauses only when the service is on the shown episode; otherwise a pause tap does
            // nothing. The cache entry is marked PAUSED before the PAUSE action is sent, and the
            // action goes through startService, not the binding.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentIndex) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
                }
                Intent i = new Intent("com.dormeren.ansheedmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(i);
            }
        }
    }

    private int getSeekProgress() {
        // Returns 0 when the bar is missing, so playback then starts from the beginning.
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    private void setStatusText(String statusText) {
        if (statusTextView == null) {
            statusTextView = findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(statusText);
        }
    }

    private String getCurrentFileUri() {
        // An empty string stands for no playlist or no item at currentIndex. Callers compare
        // against it, and isPlayingFile never treats it as a match.
        String name = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentIndex);
            if (item != null) {
                name = item.uri;
            }
        }
        return name;
    }

    private void refreshStatusFor(String filename) {
        // Does nothing without a cache service, so the status text keeps whatever it showed
        // before.
        if (cacheService != null) {
            setStatusLabel(cacheService.getStatus(filename));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void restoreSeekFor(String filename) {
        if (cacheService == null) {
            return;
        }
        int position = cacheService.getProgress(filename);
        // Only a positive saved position moves the bar. A saved 0 leaves the bar and label as they
        // are, and so does a missing entry if getProgress reports it as 0 or less.
        if (position > 0) {
            if (getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(FormatUtils.formatTime(position));
            }
        }
    }

    private void updateMenuVisibility() {
        if (goToTrackItem != null) {
            boolean oldVisible = goToTrackItem.isVisible();
            // The go-to-track item is offered only when the service plays from this playlist but
            // the playlist's current track is not the one shown. Example: episode 4 is shown while
            // episode 2 plays.
            boolean newVisible = (audioService != null && currentIndex != -1 && isPlaylistActive() && !isCurrentTrack());

            // Menu invalidation runs only when the visibility actually changes, which avoids
            // rebuilding the menu on every call.
            if (oldVisible != newVisible) {
                goToTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String formatted) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formatted);
        }
    }

    /**
     * Computes download, cancel and delete visibility from the cache service and invalidates the
     * menu if any of them changed. Invalidation makes onPrepareOptionsMenu run again, and that
     * method recomputes the same items with the downloadEnabled gate, so its result is what
     * finally shows.
     */
    private void updateOptionsMenu() {
        boolean needRefresh = false;

        if (cacheService != null && playlist != null) {
            String filename = getCurrentFileUri();
            AudioItem item = playlist.getItem(currentIndex);
            // An episode can be downloaded only if it is remote and not already cached. Example: a
            // remote episode in QUEUED state has its download item hidden by isDownloadable, and
            // its cancel item is hidden too, because this method counts only DOWNLOADING for
            // cancel.
            boolean isDownloadable = (item != null && item.isRemote() && !cacheService.isCached(filename));

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean visible = (isDownloadable && isDownloadable(filename));
                if (wasVisible != visible) {
                    downloadItem.setVisible(visible);
                    needRefresh = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean visible = (isDownloadable && isDownloading(filename));
                if (wasVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    needRefresh = true;
                }
            }

            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                // Delete is offered only for a remote episode that already has a cached copy.
                boolean visible = (item != null && item.isRemote() && cacheService.isCached(filename));
                if (wasVisible != visible) {
                    deleteItem.setVisible(visible);
                    needRefresh = true;
                }
            }
        } else {
            // Without a cache service or playlist, every item that is showing is hidden and the
            // menu is invalidated once at the end.
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                if (wasVisible) {
                    downloadItem.setVisible(false);
                    needRefresh = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                if (wasVisible) {
                    cancelDownloadItem.setVisible(false);
                    needRefresh = true;
                }
            }

            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                if (wasVisible) {
                    deleteItem.setVisible(false);
                    needRefresh = true;
                }
            }
        }
        if (needRefresh) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String formatted) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formatted);
        }
    }

    /**
     * Brings the buttons, blink and status into line with the service's playback state. Playing
     * refreshes the bar and uses the cache state unless it is NONE or PAUSED. Paused blinks.
     * Stopped resets the bar. Preparing and unknown states return before setStatusLabel, so a
     * buffering text set here is not overwritten.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }

        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);

        AudioService.PlaybackState state = audioService.getState();
        CacheState cacheState;

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            String filename = getCurrentFileUri();
            cacheState = resolveCacheState(filename, CacheState.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            cacheState = CacheState.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            String filename = getCurrentFileUri();
            cacheState = resolveCacheState(filename, CacheState.STOPPED);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(currentIndex);
                if (item != null) {
                    // Buffering is shown only for a remote episode with no cached copy; a local or
                    // cached file starts without that text.
                    boolean isItemCached = (item.isRemote() && cacheService != null && cacheService.isCached(item.uri));
                    if (item != null && item.isRemote() && !isItemCached) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
            return;
        } else {
            return;
        }

        setStatusLabel(cacheState);
    }

    /**
     * Puts the bar back at 0 and shows 0:00. Unlike getSeekBar, it checks the field itself after a
     * lookup.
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

    /**
     * Each run copies the service's millisecond position into the bar and label when the service
     * is on the shown episode. It then reposts itself after 1000 ms only while playing, so pausing
     * or stopping ends the chain; a later updateSeekBar starts it again.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean sameFile = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == currentIndex);

                    if (sameFile) {
                        int position = audioService.getPosition();
                        // A position of 0 or less shows as 0:00, and the bar is set to 0 instead
                        // of a negative value.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(FormatUtils.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekRunnable, 1000);
                }
            }
        }
    };

    private void updateSeekBar() {
        // The view is always looked up afresh here, unlike getSeekBar, because this also runs from
        // service callbacks after onStop cleared the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean sameFile = (((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == currentIndex));

        // When the service has a prepared player on this episode, its duration and position are
        // used. Otherwise the bar shows the progress saved in the cache for the episode.
        if (audioService.isPrepared() && sameFile) {
            // The service duration is in milliseconds, the same unit as the positions set below.
            seekBar.setMax(audioService.getDuration());
            String currentPosition;
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                currentPosition = FormatUtils.formatTime(position);
            } else {
                seekBar.setProgress(0);
                currentPosition = "0:00";
            }
            setCurrentTime(currentPosition);
            String duration;
            int durationMillis = audioService.getDuration();
            if (durationMillis > 0) {
                duration = FormatUtils.formatTime(durationMillis);
            } else {
                duration = "0:00";
            }
            setTotalTime(duration);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekRunnable, 1000);
            }
        } else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(currentIndex);
            }
            if (cacheService != null && item != null) {
                // Example: a saved progress of 65000 puts the bar at 65000 and shows
                // formatTime(65000). A missing or zero entry shows 0:00.
                int position = cacheService.getProgress(item.uri);
                String currentPosition;
                if (position > 0) {
                    seekBar.setProgress(position);
                    currentPosition = FormatUtils.formatTime(position);
                } else {
                    seekBar.setProgress(0);
                    currentPosition = "0:00";
                }
                setCurrentTime(currentPosition);
            } else {
                // Without a cache service or item, only the bar is reset; the time label keeps its
                // previous text.
                seekBar.setProgress(0);
            }
        }

        // The listener is attached again on every call. Only user drags act: the service seeks
        // only when it is on this episode, but the new progress is always saved in the cache, so
        // the next startPlayback sends it as SEEK_TO.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean sameFile = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == currentIndex);

                    if (sameFile) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(FormatUtils.formatTime(progress));
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The pause button shows only when the service is playing and is on this episode; a
        // service playing another track leaves play visible.
        updatePlayPauseButtons(audioService.isPlaying() && sameFile);
    }

    // Makes the current time label blink while playback is paused.
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Both the timer stop and the visibility reset depend on the label having been looked up.
        // The reset ensures blinking never ends with the label hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared helper under the "material" key.
        return parentLookup.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads a banner into the content ad layout once the base class signals that the delayed
        // ad load is due.
        AdLoader.loadBanner(Podcast32487_Episode.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32487_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Uses the playerType field as it stands at tap time, which onStart last set from
            // preferences.
            startPlayback(playerType);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Pause does nothing unless the service is on this episode; see pausePlayback.
            pausePlayback();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    private void startPlayback(PlayerType playerType) {
        // Returns at once when there is no playlist or the shown index is not valid for it. The
        // routes after that are: local or asset items play directly; live or non-remote items do
        // nothing; remote items need the cache service and then play the cache, stream, or
        // download, in that order.
        if (playlist==null|| !playlist.isValidIndex(currentIndex)) return;

        if (audioService != null) {
            // When bound, the service gets this playlist before any PLAY intent, so the
            // TRACK_INDEX extra refers to the right list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(currentIndex);
        if (item == null) return;

        // Local files and assets play directly. The current bar position, in milliseconds, is sent
        // as SEEK_TO and stored as the cache progress, so both start from the same place.
        if (item.isLocal() || item.isAsset()) {
            Intent i = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, Podcast32487_Episode.this.getApplicationContext(), AudioService.class);
            i.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", currentIndex);
            i.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekProgress();
            i.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekTo);
            if (cacheService != null) {
                cacheService.setProgress(item.uri, seekTo);
            }
            setStatusLabel(CacheState.PLAYING);
            startAudioIntent(i);
            return;
        }

        // Live streams and items that are neither local, asset nor remote are not started from
        // here.
        if (item.isLiveStream() || !item.isRemote()) {
            return;
        }

        // Remote playback needs the cache service to decide between cached, streaming and
        // downloading, so without it the user gets a toast and nothing starts.
        if (cacheService == null) {
            Toast.makeText(Podcast32487_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (cacheService.isCached(item.uri)) {
            Intent i = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, Podcast32487_Episode.this.getApplicationContext(), AudioService.class);
            i.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", currentIndex);
            i.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekProgress();
            i.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekTo);
            cacheService.setProgress(item.uri, seekTo);

            // A cached file is labelled STREAMING only if the service already has this file and is
            // streaming it; otherwise it is labelled PLAYING.
            CacheState cacheState = ((audioService != null) && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ?
                    CacheState.STREAMING : CacheState.PLAYING;

            setStatusLabel(cacheState);
            startAudioIntent(i);
        } else if (playerType == PlayerType.STREAM) {
            Intent i = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, Podcast32487_Episode.this.getApplicationContext(), AudioService.class);
            i.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", currentIndex);
            i.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekProgress();
            i.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekTo);
            cacheService.setProgress(item.uri, seekTo);

            // In stream mode the label is PLAYING only when the service already plays this file
            // from the cache; otherwise it is STREAMING.
            CacheState cacheState = ((audioService != null) && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) ?
                    CacheState.PLAYING : CacheState.STREAMING;
            setStatusLabel(cacheState);

            startAudioIntent(i);
        } else if (isDownloadable(item.uri)) {
            String filename = item.uri;
            if (filename != null && filename.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    boolean result;

                    cacheService.setProgress(item.uri, getSeekProgress());
                    // The pending intent is made with a request code from RequestCodes.next(). A
                    // false result from downloadFile shows the unable-to-start toast.
                    result = cacheService.downloadFile(filename, false, true, Podcast32487.createPlayPendingIntent(this, playlist, currentIndex, item.title, RequestCodes.next()));
                    if (!result) {
                        Toast.makeText(Podcast32487_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast32487_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id=item.getItemId();
        Intent i;
        // Download-and-play calls the cache service directly when bound. Without the binding it
        // sends a DOWNLOAD intent with AUTOPLAY true and the same pending intent, so the track
        // still plays once it is downloaded.
        if (id==11/*AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY*/) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(currentIndex);
                if (audioItem != null) {
                    int requestCode = RequestCodes.next();
                    PendingIntent onDownloadedIntent = Podcast32487.createPlayPendingIntent(this, playlist, currentIndex, audioItem.title, requestCode);
                    if (cacheService != null) {
                        cacheService.downloadFile(getCurrentFileUri(), false, true, onDownloadedIntent);
                    } else {
                        i = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFileUri());
                        i.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
                        i.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", onDownloadedIntent);
                        startService(i);
                    }
                    getActivityTitleForAnalytics();
                }
            }
        } else if (id==12/*AUDIO_CONTEXT_MENU_DOWNLOAD*/) {
            // Plain download, without autoplay. As above, an intent is sent instead when the cache
            // service is not bound.
            if (cacheService != null) {
                cacheService.download(getCurrentFileUri(), false);
            } else {
                i = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFileUri());
                i.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
                startService(i);
            }
        } else if (id==13/*AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD*/) {
            // Cancel has no fallback intent, so it does nothing while the cache service is
            // unbound.
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentFileUri());
            }
        } else if (id==14/*AUDIO_CONTEXT_MENU_PLAY_STREAM*/) {
            // Always streams, whatever the stored default play mode is.
            startPlayback(PlayerType.STREAM);
            getActivityTitleForAnalytics();
        } else if (id==15/*AUDIO_CONTEXT_MENU_PLAY*/) {
            startPlayback(playerType);
            getActivityTitleForAnalytics();
        } else if (id==16/*AUDIO_CONTEXT_MENU_PAUSE*/) {
            // Pause applies only when the service is on the shown episode.
            if (isPlayingCurrentTrack()) {
                pausePlayback();
            }
        } else if (id==17/*AUDIO_CONTEXT_MENU_STOP*/) {
            // Stop is sent whenever the service holds this playlist, even if it is playing another
            // track from it.
            if (isPlaylistActive()) {
                i = new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(i);
            }
        } else if (id==18/*AUDIO_CONTEXT_MENU_REWIND*/) {
            if (isPlaylistActive()) {
                // isPlaylistActive guarantees audioService is not null here. The saved progress is
                // cleared for the playlist's current item, which can differ from the shown one.
                // The bar is reset only when the shown episode is the one playing.
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        cacheService.setProgress(audioItem.uri, 0);
                    }
                }
                if (getSeekBar() != null) {
                    if (isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
        } else if (id==19/*AUDIO_CONTEXT_MENU_DELETE*/) {
            if (cacheService != null) {
                // Delete calls the cache service when bound, and otherwise sends a DELETE intent
                // with the shown episode's URI.
                cacheService.deleteFile(getCurrentFileUri());
            } else {
                i = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFileUri());
                startService(i);
            }
        } else {
            // Ids other than 11 to 19 go to the base class, which decides the return value.
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast32487_activity_title);
        // The controls layout is inflated into the stub. With NO_ID as the inflated id, the
        // inflated view keeps the id from its own layout, and the stub is hidden if inflation
        // returns nothing.
        ViewStub playViewStub = findViewById(R.id.music_controls);
        if (playViewStub != null) {
            playViewStub.setLayoutResource(R.layout.episode_controls);
            playViewStub.setInflatedId(View.NO_ID);
            View inflatedButtons = playViewStub.inflate();
            if (inflatedButtons == null) {
                playViewStub.setVisibility(View.GONE);
            }
        }
        // Play, pause and the buttons area each open the context menu on long press, in addition
        // to their tap listeners.
        if (playButton==null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton==null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView==null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // The activity index is looked up once, only while activityId is still -1.
        if (activityId==-1) {
            activityId=AppUtils.getActivityIndex(this, "com.dormeren.ansheedmp3.Podcast32487");
        }
        if (savedInstanceState != null) {
            // A recreated activity gets back the shown index; onStart then shows it once the
            // playlist is loaded.
            currentIndex=savedInstanceState.getInt("Track");
            if (playlist!=null && currentIndex!=-1) {
                showTrack(currentIndex);
            }
        }
        // When no index was restored, the launching intent's TRACK_INDEX extra, default -1,
        // chooses the episode from the playlist manager's current playlist.
        if (playlist!=null && currentIndex==-1) {
            Intent i=getIntent();
            if (i!=null) {
                int trackIndex=i.getIntExtra("TRACK_INDEX", -1);
                playlist=Podcast32487_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

    	AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 takes the text color from the toolbar theme; onToolbarSwatchReady may later
        // replace it with the swatch text color.
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(currentIndex);
        // Remote episodes with no cached copy get download, cancel and stream entries. Local or
        // cached episodes get play and pause entries instead.
        boolean isDownloadable = (item != null && item.isRemote() && !cacheService.isCached(getCurrentFileUri()));

        if (isDownloadable) {
            if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
                addMenuItem(menu, 11/*AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY*/, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12/*AUDIO_CONTEXT_MENU_DOWNLOAD*/, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileUri())) {
                addMenuItem(menu, 13/*AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD*/, R.string.audio_context_menu_cancel_download);
            }
            CacheState state = getCacheStateOf(getCurrentFileUri());
            // Streaming is offered only when nothing is already streaming, downloading,
            // downloaded, playing or paused. Example: state NONE offers stream, state PAUSED does
            // not.
            boolean canStream = (state != CacheState.STREAMING &&
                                 state != CacheState.DOWNLOADING &&
                                 state != CacheState.DOWNLOADED &&
                                 state != CacheState.PLAYING && state != CacheState.PAUSED);
            if (canStream) {
                addMenuItem(menu, 14/*AUDIO_CONTEXT_MENU_PLAY_STREAM*/, R.string.audio_context_menu_stream);
            }
            // Pause is added only while the service is playing the shown episode; stop also covers
            // a paused one.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16/*AUDIO_CONTEXT_MENU_PAUSE*/, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17/*AUDIO_CONTEXT_MENU_STOP*/, R.string.audio_context_menu_stop);
            }
        } else {
            // Without a service, isPlayingCurrentTrack returns false, so the first test succeeds
            // and Play is added without audioService being read.
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15/*AUDIO_CONTEXT_MENU_PLAY*/, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15/*AUDIO_CONTEXT_MENU_PLAY*/, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16/*AUDIO_CONTEXT_MENU_PAUSE*/, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17/*AUDIO_CONTEXT_MENU_STOP*/, R.string.audio_context_menu_stop);
                }
            }
        }
        // Rewind is offered only when the bar has moved past 0 and has been looked up.
        if (seekBar != null) {
            if (seekBar.getProgress() > 0) {
                addMenuItem(menu, 18/*AUDIO_CONTEXT_MENU_REWIND*/, R.string.audio_context_menu_rewind);
            }
        }
        // Delete is offered for any cached copy of the shown episode, in either branch above.
        if (cacheService.isCached(getCurrentFileUri())) {
            addMenuItem(menu, 19/*AUDIO_CONTEXT_MENU_DELETE*/, R.string.audio_context_menu_delete);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The item references are kept for later visibility toggles. They are replaced each time
        // the menu is inflated again.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing on, the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareEnabled) {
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
        // The inflater and menu are passed to the base class's own variant with true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background of -1 leaves the controls and header backgrounds alone. The text color is
        // always passed on, and -1 there makes applyToolbarColor resolve from the theme.
        if (bgColor != -1) {
            swatchColor = bgColor;

            LinearLayout playAreaLayout = findViewById(R.id.music_controls);
            if (playAreaLayout != null) {
                playAreaLayout.setBackgroundColor(swatchColor);
            }

            LinearLayout headerLayout = findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent stores the new intent, so a later getIntent, for example in onStart, reads
            // its TRACK_INDEX.
            setIntent(intent);
            Playlist currentPlaylist=Podcast32487_PlaylistManager.getCurrentPlaylist();
            // The playlist is replaced only when the manager has one, and a track is shown only
            // when the intent names one; otherwise the screen stays as it was.
            if (currentPlaylist!=null) {
                playlist=currentPlaylist;
            }
            int trackIndex=intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        int itemId=item.getItemId();
        if (itemId==R.id.download) {
            // Same download path as context item 12: a direct call when bound, otherwise a
            // DOWNLOAD intent without autoplay.
            if (cacheService != null) {
                cacheService.download(getCurrentFileUri(), false);
            } else {
                i = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFileUri());
                i.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
                startService(i);
            }
        } else if (itemId==R.id.cancel_download) {
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentFileUri());
            }
        } else if (itemId==R.id.delete) {
            if (cacheService != null) {
                cacheService.deleteFile(getCurrentFileUri());
            } else {
                i = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFileUri());
                startService(i);
            }
        } else if (itemId==R.id.goto_current_track) {
            boolean foundCurrent=false;
            // Jumps to the track the playlist is on. A missing playlist or a current index of -1
            // gives a toast that names which of the two was missing.
            if (playlist!=null) {
                int track=playlist.getCurrentIndex();
                if (track!=-1) {
                    showTrack(track);
                    foundCurrent=true;
                }
            }
            if (!foundCurrent) {
                Toast toast=Toast.makeText(this, (playlist==null) ? R.string.error_no_playlist : R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (itemId==R.id.rewind) {
            // Same rewind as context item 18: service to 0, saved progress to 0, and the bar reset
            // only for the playing episode.
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        cacheService.setProgress(audioItem.uri, 0);
                    }
                }
                if (getSeekBar() != null) {
                    if (isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
        } else if (itemId==R.id.stop) {
            if (isPlaylistActive()) {
                i = new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(i);
            }
        } else if (itemId==R.id.share) {
            // The share text adds artist, album and date in parentheses after the title, then the
            // URI. Example: title Ep 5, artist A, no album, parseable date gives "Ep 5 (A, <short
            // date>) <uri>". Without any of the three, it is just "Ep 5 <uri>".
            String text="";
            String title=getTitle().toString();
            if (playlist!=null) {
                AudioItem audioItem=playlist.getItem(currentIndex);
                if (audioItem!=null) {
                    String itemTitle=audioItem.title;
                    String artist=audioItem.artist;
                    String album=audioItem.album;
                    String date=audioItem.date;
                    boolean hasArtist=(artist!=null && artist.length()>0);
                    boolean hasAlbum=(album!=null && album.length()>0);
                    boolean hasDate=(date!=null && date.length()>0);
                    if (hasArtist || hasAlbum || hasDate) {
                        itemTitle+=" (";
                        if (hasArtist) {
                            itemTitle+=artist;
                            if (hasAlbum) {
                                itemTitle+=", "+album;
                            }
                            if (hasDate) {
                                Date parsedDate=DateParser.parse(date);
                                if (parsedDate!=null) {
                                    itemTitle+=", "+DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasAlbum) {
                            itemTitle+=album;
                            if (hasDate) {
                                Date parsedDate=DateParser.parse(date);
                                if (parsedDate!=null) {
                                    itemTitle+=", "+DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasDate) {
                            Date parsedDate=DateParser.parse(date);
                            if (parsedDate!=null) {
                                itemTitle+=DateUtils.formatDateTime(this, parsedDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        itemTitle+=")";
                    }
                    text=itemTitle+" "+audioItem.uri;
                }
                title=text;
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The built text is passed into the listening_to string and sent as plain text to any
            // app that handles ACTION_SEND.
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
            startActivity(shareIntent);
        } else if (itemId==R.id.preferences) {
            // Opens the podcast preferences, where the default play mode that onStart reads is
            // kept.
            Intent preferencesIntent=new Intent(this, PodcastPreferences.class);
            startActivity(preferencesIntent);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed every time the menu is prepared. Go-to-track shows only when the service
        // holds this playlist, the playlist has a current track, and that track is not the one
        // shown.
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                boolean shouldBeVisible = (samePlaylist && current != -1 && current != currentIndex);
                goToTrackItem.setVisible(shouldBeVisible);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        boolean isDownloadable = false;

        // Here the download items also depend on downloadEnabled, and cancel counts queued as well
        // as downloading files. These values are what appear after any invalidation from
        // updateOptionsMenu.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String filename = getCurrentFileUri();
            AudioItem item = playlist.getItem(currentIndex);
            isDownloadable = (item != null && item.isRemote() && !cacheService.isCached(filename));
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(filename));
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

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume() {
        super.onResume();
    }

    // invoked when the activity may be temporarily destroyed, save the instance state here
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate under the same key; -1 is saved when no episode has been shown.
        outState.putInt("Track", currentIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            // The playlist manager's current playlist is used only when this activity holds none
            // yet.
            playlist = Podcast32487_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int trackIndex;
            // After a restart the episode already shown is kept. Otherwise the launching intent's
            // TRACK_INDEX decides, and -1 shows nothing.
            if (currentIndex != -1) {
                trackIndex = currentIndex;
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in preferences applies when the user returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            // bind to Service to unpause or start
            audioBindRequested = true;
            Intent i = new Intent("com.dormeren.ansheedmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            i.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the audio service if needed. It is only bound here, not
            // started, and the START action with the player type goes with the binding intent.
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            // bind to Service
            cacheBindRequested = true;
            Intent i = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises the priority of the bound service.
            startService(i);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.load("audio_cache.dat");
            cacheService.loadAndMerge("Podcast32487_cache.dat");
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and sets the field back to null, so registrations stay paired.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // The downloader receiver covers progress, cancel and error. It also registers DOWNLOADED,
        // which its onReceive does not handle.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dormeren.ansheedmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Cache broadcasts cover load, download, status, deletion, cancel and error. Each handler
        // below acts only on the shown episode's URI.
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
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Returns early if the audio service is not yet connected; onServiceConnected calls it
        // again once it is.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopBlink();
        // The save request gets the cacheService reference before it is set to null below, so this
        // call must stay ahead of the unbinding.
        AudioCacheService.requestSave(this, cacheService);
        // A bind still pending is released as well, and the flags are cleared so the next onStart
        // binds again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested=false;
            audioService=null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioReceiver!=null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver=null;
        }
        if (downloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }
        if (cacheReceiver!=null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver=null;
        }
        // Cached views are dropped so they are looked up again after the next start.
        statusTextView = null;
        seekBar = null;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            // The service comes from a reference held by the binder. If it yields null, audioBound
            // stays false while audioBindRequested stays true, and onStop still unbinds.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            if (audioService==null) return;

            audioBound = true;

            // The bar is synced as soon as the service is known, before the playlists are
            // reconciled.
            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Taking the service's own instance when both lists match means
                        // currentIndex and playback state are shared with the service.
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Go-to-track depends on the service playlist, so the menu is prepared again.
                supportInvalidateOptionsMenu();

                // A service paused on this episode makes the time label blink as soon as the
                // screen connects.
                if (audioService != null && playlist.getCurrentIndex() == currentIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    // With no playlist of its own, the activity adopts the service's playlist only
                    // if its player type is 2. Its owner must also be this class, either by exact
                    // class name or by the class name containing the owner name.
                    if (audioService.getPlayerType() == 2) {
                        // try to get data from service
                        String activityClassName = Podcast32487_Episode.this.getClass().getName();

                        if (activityClassName.equals(servicePlaylist.ownerClassName) || activityClassName.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // audioBindRequested stays set, so onStop still calls unbindService for this
            // connection.
            audioBound=false;
            audioService=null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            // cacheBound becomes true even when the reference yields null; the rest of the setup
            // runs only with a service.
            cacheBound = true;

            if (cacheService != null) {
                // The general cache file loads first, then the podcast's own file is merged into
                // it.
                cacheService.load("audio_cache.dat");
                cacheService.loadAndMerge("Podcast32487_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentIndex);
                    if (item != null) {
                        refreshStatusFor(item.uri);

                        // Saved progress is not restored when the service is on this episode,
                        // because updateSeekBar already shows the live position.
                        boolean isPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentIndex);
                        if (!isPlaying) {
                            restoreSeekFor(item.uri);
                        }
                    }
                    updateOptionsMenu();
                }
            }

        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * STATE_CHANGED updates the UI only for player type 2 and when the broadcast item is the
         * playlist's current one, which is also the shown episode. Any other state broadcast
         * resets the bar and buttons.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state=intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
                int playerType=intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem=intent.getParcelableExtra("com.dormeren.ansheedmp3.extra.CURRENT_ITEM");

                if (playerType==2 && playlist!=null && currentItem!=null
                        && playlist.getCurrentIndex() == currentIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant; valueOf throws for an
                    // unknown name or null.
                    AudioService.PlaybackState playbackState=AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons((playbackState==AudioService.PlaybackState.Playing));
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        String filename = getCurrentFileUri();
                        setStatusLabel(resolveCacheState(filename, CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusLabel(CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        String filename = getCurrentFileUri();
                        setStatusLabel(resolveCacheState(filename, CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(currentIndex);
                            if (item != null) {
                                boolean isItemCached = (item.isRemote() && cacheService != null && cacheService.isCached(item.uri));
                                if (item != null && item.isRemote() && !isItemCached) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Playing also refreshes go-to-track visibility. The other states leave the
                    // menu alone.
                    playbackState = AudioService.PlaybackState.valueOf(state);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateMenuVisibility();
                    }
                } else {
                    // Example: the service starts a different episode; this screen then shows
                    // 0:00, a play button and a steady label.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
                // Positions are in milliseconds and apply only when FILE equals the shown
                // episode's URI. They are also saved as cache progress, so a later play resumes
                // from there.
                boolean isPlaying = isPlayingFile(filename);
                if (isPlaying) {
                    int position = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(filename, position);
                    }
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for the now playing text
            } else if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", -1);
                // Follows the service, for example when it moves to the next episode, but only
                // while it plays this playlist and the new index differs.
                if (isPlaylistActive() && newTrackIndex != currentIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
                // An error broadcast changes the label only while the audio service is bound.
                if (audioService != null) {
                    setStatusLabel(CacheState.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
                // Only loads of the two cache files read in onStart and cacheConnection trigger a
                // menu refresh.
                String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast32487_cache.dat")) {
                        updateOptionsMenu();
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                // A download starting for the shown episode changes which download items apply.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateOptionsMenu();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                // Download finished, or already cached, for the shown episode: the bar hides, the
                // menu refreshes and the label shows DOWNLOADED before the cache entry is updated.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateOptionsMenu();
                    setStatusLabel(CacheState.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // -1 marks that the audio service is not playing this track. In that case only the DOWNLOADED status is
                        // stored and the saved progress is left as it was.
                        int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                        if (position != -1) {
                            cacheService.setProgressAndStatus(fromUri, position, CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                // The deleted text stays for 4500 ms. Then the label follows the service if it is
                // playing or paused, and otherwise the cache state.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            // The runnable reads the fields when it runs, not when posted. After
                            // onStop, with both services null, it only refreshes the menu, which
                            // then hides the download items.
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusLabel(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusLabel(CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusLabel(cacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusLabel(cacheService.getStatus(getCurrentFileUri()));
                                }

                                updateOptionsMenu();
                            }
                        }, 4500);
                    }
                    // The toast is shown at once, while the status reset waits for the delay.
                    Toast.makeText(Podcast32487_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // A cancelled download for the shown episode shows CANCELLED and refreshes the
                    // menu.
                    setStatusLabel(CacheState.CANCELLED);
                    updateOptionsMenu();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown inside the error_message string;
                    // otherwise the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusLabel(CacheState.ERROR);
                    }
                    updateOptionsMenu();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes use the FILE extra, not FROM_URI. The STATUS extra must name a
                // CacheState constant, because valueOf throws on any other name.
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String status = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATUS");
                    if (status != null) {
                        CacheState cacheState = CacheState.valueOf(status);
                        setStatusLabel(cacheState);
                        updateOptionsMenu();
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Progress counts only for the shown episode's URI, with bytes received and total
            // bytes defaulting to 0.
            if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long bytesReceived = intent.getLongExtra("com.dormeren.ansheedmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.dormeren.ansheedmp3.extra.TOTAL_BYTES", 0);

                    // With a known total, the text shows received of total and the bar uses
                    // kilobyte values. Once progress reaches the max, the bar hides, so a finished
                    // download does not leave a full bar.
                    if (totalBytes > 0) {
                        setStatusText(FormatUtils.formatProgress(context, bytesReceived, totalBytes,
                                                                 context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressValue = FormatUtils.toKilobytes(bytesReceived);
                        int maxValue = FormatUtils.toKilobytes(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxValue);
                            downloadProgress.setProgress(progressValue);
                            downloadProgress.setVisibility((progressValue < maxValue) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // An unknown total of 0 or less shows only the received size and leaves
                        // the bar as it is.
                        setStatusText(FormatUtils.formatProgress(context, bytesReceived,
                                                                 context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Every progress update also refreshes the menu, so cancel and download follow
                    // the current state.
                    updateOptionsMenu();
                }
            } else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                // A cancel from the downloader hides the bar as well as showing CANCELLED.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusLabel(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateOptionsMenu();
                }
            } else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown through error_message; otherwise the
                    // ERROR label is used. The bar is hidden in both cases.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusLabel(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateOptionsMenu();
                }
            }
        }
    }
}
