/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete it. onStart picks the playlist and track, binds an audio service and
 * a cache service, and registers three local broadcast receivers; onStop saves the cache and
 * undoes all of it. The service connections, receivers and click and menu handlers share the
 * fields playlist, trackIndex, audioService and audioCacheService. They compare the service's
 * playlist and track index with this screen's to decide whether the player is on the shown
 * episode. Views are looked up lazily and kept in fields, and onStop clears the status text and
 * seek bar fields.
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

public class Podcast32488_Episode extends AndromoActivity {

    /**
     * Static helper shared by every instance; only isParentReachable uses it, with the "material"
     * key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * -1 until onCreate resolves it through AppUtils.getActivityIndex; showTrack uses it only to
     * build an analytics type string.
     */
    int podcastId = -1;

    /**
     * Index into playlist of the episode on screen, or -1 when none is chosen. showTrack assigns
     * it only after the playlist returns an item for the index, and onSaveInstanceState stores it
     * under "Track".
     */
    private int trackIndex = -1;

    /**
     * When the audio service already holds an equal playlist, this field is replaced by the
     * service's instance, so current index and state are then read from one shared object.
     */
    private Playlist playlist;

    /**
     * View references found lazily by id and reused; statusText and seekBar are set to null in
     * onStop, so later code looks them up again.
     */
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    /**
     * Static, so one value holds for every instance. While it is false, onPrepareOptionsMenu hides
     * the download, cancel and delete items and the context menu offers no download entries.
     */
    private static boolean canDownload;

    /**
     * Null until onCreateOptionsMenu runs; every method that changes their visibility checks them
     * for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;

    private int toolbarColor;
    /**
     * Tint for the play and pause icons and color for the time, status, track and date texts;
     * applyToolbarColor replaces it.
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * Bound to the looper of the thread that builds the activity; the DELETED broadcast uses it to
     * restore the status label after a delay.
     */
    private final Handler handler = new Handler();

    /**
     * Delivers broadcasts only inside this app process; set in onCreate and used by onStart and
     * onStop to register and unregister the receivers.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Starts as STREAM and is overwritten from PodcastPreferences in every onStart; the play
     * button and the "play" context entry pass it to playTrack.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    private View buttonsView;

    /**
     * Created once; updatePlayButtons swaps which of the two the buttons container uses, while the
     * play and pause buttons keep their own listener from onCreate.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Each connected/binding pair stops onStart from binding twice and tells onStop whether
     * unbindService is needed. The binding flag is not cleared on connect, only in onStop.
     */
    private boolean audioServiceConnected;
    private boolean audioServiceBinding;
    private AudioService audioService;

    private boolean cacheServiceConnected;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;

    /**
     * Null while unregistered; onStart creates and registers each one only when its field is null,
     * and onStop unregisters and clears it.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Reconciles this screen's playlist with the one the audio service holds once the bind
     * completes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; if it yields null the callback
            // returns at once and audioServiceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) return;

            audioServiceConnected = true;

            // Runs first so the bar shows the player's position, or the stored cache progress,
            // before any playlist is exchanged.
            updateSeekBar();

            // With a playlist already on screen, the two playlists are reconciled; without one,
            // the service's playlist may be adopted instead.
            if (playlist != null) {
                Playlist aPlaylist = audioService.getPlaylist();
                if (aPlaylist != null && aPlaylist.size() != 0) {
                    // An equal playlist is adopted so both sides share one object. A different
                    // playlist is replaced by ours only while the service is not preparing,
                    // playing or paused, so a busy player is never taken over.
                    if (playlist.isSamePlaylist(aPlaylist)) {
                        playlist = aPlaylist;
                    } else if ((aPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                aPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                aPlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        // Every hand-over marks the service with player type 2;
                        // AudioServiceReceiver ignores STATE_CHANGED broadcasts carrying any other
                        // type.
                        audioService.playerType = 2;
                    }

                } else {
                    // The service has no playlist or an empty one, so this screen's playlist is
                    // given to it unconditionally.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The menu is rebuilt so onPrepareOptionsMenu can judge the goto-current-track
                // item against the now connected service.
                supportInvalidateOptionsMenu();

                // When the service is paused on the shown track with the same item, the time label
                // stops blinking.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (item.isSameAs(playingItem)) {
                            stopProgressBlink();
                        }
                    }
                }

            } else {
                // Without a playlist of its own, the screen takes the service's playlist only if
                // it is non-empty, has player type 2 and its owner class name equals this class
                // name or its owner name is part of it.
                final Playlist aPlaylist = audioService.getPlaylist();
                if (aPlaylist != null && aPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String className = Podcast32488_Episode.this.getClass().getName();
                    if (className.equals(aPlaylist.ownerClassName) ||
                        className.contains(aPlaylist.ownerName)) {
                        playlist = aPlaylist;
                        // Shows the track the service is currently on, which also sets trackIndex.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the service reference; audioServiceBinding is left set, so onStart does not
            // bind again and onStop still unbinds.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Loads the cache data once the cache service is bound and refreshes this episode's status,
     * position and menu items.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Set to true even when the reference below is null, which makes onStart skip binding
            // again.
            cacheServiceConnected = true;
            if (audioCacheService != null) {
                // The shared cache file is loaded first and this podcast's own file is merged into
                // it; onStart repeats the same pair when already connected, and
                // AudioCacheServiceReceiver reacts to LOADED for either name.
                audioCacheService.load("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast32488_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // When the player is on this very track, updateSeekBar and progressUpdater
                        // drive the bar, so the stored cache position is restored only in the
                        // other case.
                        boolean isCurrentPlaylist =
                                audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;
                        if (!isCurrentPlaylist) {
                            restoreCacheProgress(item.uri);
                        }
                    }
                    // Runs whether or not the shown item exists, so the menu items are hidden when
                    // trackIndex points at nothing.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible;

    /**
     * Each tick applies blinkVisible to the current time label and then flips it, so ticks
     * alternate: true makes it visible and leaves false, and the next tick makes it invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling poll, once every 1000 ms, that copies the player position into the bar. It
     * stops when the bar field is null (as after onStop), when no service is bound, or when the
     * player is neither playing nor paused.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null ||
                    !(audioService.isPlaying() || audioService.isPaused())) return;

            boolean isPlayingCurrentPlaylist =
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());

            boolean isPlayingThisTrack =
                    isPlayingCurrentPlaylist &&
                    audioService.trackIndex == trackIndex;

            // Only the shown track moves the bar; while another track plays, the poll keeps
            // running without touching it.
            if (isPlayingThisTrack) {
                int pos = audioService.getPosition();
                // A position of zero or below shows "0:00" instead of formatting the value.
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(FormatUtils.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            // While paused the poll is not reposted; updateSeekBar starts it again when playback
            // runs.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Looks the bar up only when the field is null; callers then use the field directly once this
     * returns non-null.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A NONE or PAUSED from the cache, or a missing cache service, falls back to defaultStatus.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri,
            CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
        }
        // Example: the cache says DOWNLOADED while the player is playing, so DOWNLOADED is shown;
        // the cache says PAUSED, so the PLAYING default is shown instead.
        if (status != CacheItem.CacheState.NONE && status != CacheItem.CacheState.PAUSED) {
            return status;
        }
        return defaultStatus;
    }

    /**
     * An argb of -1 means no color was given: the toolbar theme attribute is resolved and its text
     * color used, and when that attribute is 0 iconColor keeps its earlier value. The chosen color
     * then tints both icons and five text views.
     */
    private void applyToolbarColor(int argb) {
        if (argb != -1) {
            iconColor = argb;
        } else {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = argb = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces all its pixels with iconColor.
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * startService keeps the service running apart from any binding. Binding happens only when not
     * connected; when already connected no connection callback follows, so the bar is refreshed
     * here directly.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * A context menu can be built for a menu that already holds an id, so each entry is added only
     * when absent.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int textId) {
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, textId);
    }

    /**
     * STOPPED and READY leave the label empty; every other state shows its own label from
     * getLabel.
     */
    private void showCacheStatus(CacheItem.CacheState status) {
        if (statusText == null) statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            if (status != CacheItem.CacheState.STOPPED &&
                    status != CacheItem.CacheState.READY) {

                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Main play path. Local and asset items play directly; remote items that are not live play
     * from cache when cached, stream when mode is STREAM, or are downloaded with a play-on-finish
     * intent. A live stream that is neither local nor asset matches no branch, so nothing starts.
     */
    private void playTrack(PlayerType mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        // The service, when bound, gets this playlist, player type 2 and is made active before the
        // PLAY intent arrives.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        if (item.isLocal() || item.isAsset()) {
            Intent audioIntent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
            // Playback resumes where the bar shows, and the same value is stored as cache
            // progress; a bar at 30000 sends SEEK_TO 30000 and stores 30000.
            int seekToPosition = getSeekPosition();
            audioIntent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekToPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekToPosition);
            }
            // The status is shown right away, before the service reports a state change.
            showCacheStatus(CacheItem.CacheState.PLAYING);
            startAudioService(audioIntent);

        } else if (!item.isLiveStream() && item.isRemote()) {
            if (audioCacheService != null) {
                boolean cached = audioCacheService.isCached(item.uri);
                if (cached) {
                    Intent audioIntent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                    int seekToPosition = getSeekPosition();
                    audioIntent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekToPosition);
                    audioCacheService.setProgress(item.uri, seekToPosition);

                    // Cached files are labeled PLAYING, unless the service is already on this file
                    // and streaming it, in which case STREAMING is kept.
                    boolean isCurrentFile = audioService != null &&
                            isCurrentFile(audioService.getCurrentItem().uri);
                    CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                    if (isCurrentFile && audioService.isStreaming()) {
                        status = CacheItem.CacheState.STREAMING;
                    }
                    showCacheStatus(status);
                    startAudioService(audioIntent);

                } else {
                    if (mode == PlayerType.STREAM) {
                        Intent audioIntent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        audioIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                        int seekToPosition = getSeekPosition();
                        audioIntent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekToPosition);
                        // audioCacheService was checked for null by the enclosing branch.
                        audioCacheService.setProgress(item.uri, seekToPosition);

                        boolean isCurrentFile = audioService != null &&
                                isCurrentFile(audioService.getCurrentItem().uri);
                        // The mirror of the cached case: STREAMING by default, PLAYING when the
                        // service already plays this file from its cache.
                        CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                        if (isCurrentFile && audioService.isPlayingFromCache()) {
                            status = CacheItem.CacheState.PLAYING;
                        }
                        showCacheStatus(status);
                        startAudioService(audioIntent);

                    } else {
                        // Download is tried only when the cache does not already have the file
                        // queued, downloading, downloaded or playing, the url is non-empty and
                        // external storage is available.
                        if (isDownloadable(item.uri)) {
                            String url = item.uri;
                            if (url != null && url.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // The seek position is stored before downloading, so the
                                    // playback started when the download ends resumes there.
                                    audioCacheService.setProgress(item.uri, getSeekPosition());
                                    // A fresh request code from RequestCodes.next keeps this
                                    // PendingIntent distinct from earlier ones; a false result
                                    // from downloadFile is reported with a toast.
                                    if (!audioCacheService.downloadFile(url, false, true, Podcast32488.createPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
                                        Toast.makeText(this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            } else {
                // Without the cache service a remote item cannot be checked or fetched, so only an
                // error toast appears.
                Toast.makeText(this, R.string.error_unable_to_access_cache,
                    Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and a click on the buttons container runs the
     * action the visible button stands for.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null) playButton = findViewById(R.id.play);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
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

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The play button follows the preferred mode, so it may stream or start a download.
            playTrack(playbackMode);
            String analyticsActivityTitle = getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * False without a cache service. Otherwise true for any state but QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, PAUSED, ERROR or CANCELLED allow a new download.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null) return false;

        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        return status != CacheItem.CacheState.QUEUED &&
            status != CacheItem.CacheState.DOWNLOADING &&
            status != CacheItem.CacheState.DOWNLOADED &&
            status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Central display routine, called from the service connection, onCreate, onStart, onNewIntent,
     * the goto menu item and TRACK_CHANGED. An index with no item leaves everything unchanged;
     * otherwise it fills the texts, then refreshes cache status, duration, stored position, menus
     * and play buttons.
     */
    private void showTrack(int index) {
        if (playlist == null) return;

        AudioItem item = playlist.getItem(index);
        if (item == null) return;

        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String date = "";

        if (item.date != null && item.date.length() > 0) {
            // A parsable date becomes an abbreviated relative phrase measured from now in minute
            // steps; an unparsable one is shown as the raw string.
            Date rssDate = DateParser.parse(item.date);
            Date today = new Date();
            if (rssDate != null) {
                date = DateUtils.getRelativeTimeSpanString(
                    rssDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE |
                    DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }

        TextView textView = findViewById(R.id.title_text);
        if (textView != null) textView.setText(title);

        String trackInfo = null;
        textView = findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The count is 1-based: trackIndex 0 in a 12-item playlist shows the x_of_y string
            // with 1 and 12.
            trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackInfo);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) textView.setVisibility(View.GONE);
        }

        textView = findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (textView != null) {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) textView.setVisibility(View.GONE);
        }

        // A null description gets the placeholder string; an empty one is shown as it is.
        if (description == null) {
            description = getString(R.string.no_description);
        }
        textView = findViewById(R.id.description_text);
        if (textView != null) textView.setText(description);

        // artist is the empty string here, so the else branch runs and hides the artist heading,
        // divider and text.
        String artist = "";

        TextView artistHeadingText = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        if (artist.length() > 0) {
            if (artistHeadingText != null) {
                artistHeadingText.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }

            TextView artistText = findViewById(R.id.artist_text);
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }

        } else {
            if (artistHeadingText != null) artistHeadingText.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            TextView artistText = findViewById(R.id.artist_text);
            if (artistText != null) artistText.setVisibility(View.GONE);
        }

        String uri = item.uri;
        updateCacheStatus(uri);

        // Any bar left from an earlier episode is hidden unless the cache reports this one as
        // DOWNLOADING.
        CacheItem.CacheState status = getCacheStatus(uri);
        boolean isDownloading = status == CacheItem.CacheState.DOWNLOADING;
        if (!isDownloading) hideDownloadProgress();

        // A duration of 0 or less leaves the total time and the bar maximum as they were.
        if (item.duration > 0) {
            setTotalTime(FormatUtils.formatSeconds(item.duration));

            // The bar's scale is item.duration times 1000, e.g. 95 gives 95000; updateSeekBar
            // replaces it with the service's duration once this track is prepared.
            if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
        }
        // Runs after the maximum is set, because SeekBar clamps progress to its maximum and an
        // old, smaller maximum would cut the restored value.
        restoreCacheProgress(uri);
        updateGotoCurrentTrackItem();
        updateDownloadMenuItems();

        // Play buttons, blinking and status are brought in line with the service last, after the
        // cache state has been shown.
        syncPlaybackState();

        String analyticsActivityTitle = getActivityTitleForAnalytics();

        String analyticsActivityType = "Podcast (" + AppUtils.getActivityName(this, podcastId) + ")";
    }

    /**
     * True when the playlist's current index is the shown track, whether or not anything plays.
     */
    private boolean isOnCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds an equal playlist, regardless of its playback state.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) return false;

        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheState.QUEUED ||
            status == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) return false;

        return audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Same playlist and the service's track index equals the shown one; this holds while stopped
     * or paused too.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.trackIndex == trackIndex;
    }

    /**
     * An empty or null uri never matches, so the empty string from getCurrentUri cannot be taken
     * for a match.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * NONE stands for "unknown" while the cache service is not bound.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
        if (audioCacheService == null) return CacheItem.CacheState.NONE;
        return audioCacheService.getStatus(uri);
    }

    /**
     * Acts only when the service is on this track. The cache is marked PAUSED before the PAUSE
     * intent is sent, and resolveCacheStatus later treats PAUSED as a fallback to the player's own
     * state.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) return;
        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.trackIndex == trackIndex;
        if (playing) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.dormeren.ansheedmp3.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class));
        }
    }

    /**
     * 0 when the layout has no seek bar, so playback then starts at the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    private void setStatusText(String text) {
        if (statusText == null) statusText = findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(text);
    }

    /**
     * Uri of the shown track, or the empty string when there is no playlist or no item at
     * trackIndex.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Does nothing without a cache service, leaving the label as it was.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);
            showCacheStatus(status);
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

    /**
     * A positive stored progress moves the bar there. Otherwise the bar goes back to the start, so
     * no earlier track's position is kept.
     */
    private void restoreCacheProgress(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            // A positive progress with no seek bar in the layout does nothing; only zero or below
            // resets.
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(FormatUtils.formatTime(progress));
            } else if (progress <= 0) {
                resetSeekBar();
            }
        }
    }

    /**
     * The item is visible when a service is bound, a track is shown, the service holds this
     * playlist and its current index differs from the shown one. The menu is rebuilt only when
     * visibility actually changes.
     */
    private void updateGotoCurrentTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible =
                audioService != null &&
                trackIndex != -1 &&
                isPlaylistPlaying() &&
                !isOnCurrentTrack();

            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            if (wasVisible != visible) {
                gotoCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(text);
    }

    /**
     * Download shows for a remote, uncached, downloadable item; cancel for a remote, uncached item
     * that is queued or downloading; delete for a remote, cached item. Without cache service or
     * playlist all three hide, and the menu is rebuilt only when something changed.
     */
    private void updateDownloadMenuItems() {
        boolean update = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean visible = item != null && item.isRemote() &&
                !audioCacheService.isCached(uri);

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean show = visible && isDownloadable(uri);
                if (wasVisible != show) {
                    downloadItem.setVisible(show);
                    update = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean show = visible && isQueuedOrDownloading(uri);
                if (wasVisible != show) {
                    cancelDownloadItem.setVisible(show);
                    update = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean show = item != null && item.isRemote() && audioCacheService.isCached(uri);
                if (wasVisible != show) {
                    deleteItem.setVisible(show);
                    update = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                update = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                update = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                update = true;
            }
        }

        if (update) supportInvalidateOptionsMenu();
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void syncPlaybackState() {
        if (audioService == null) return;

        // Play buttons follow isPlaying of the service as a whole; the rest of the method sets
        // blink and status per state.
        updatePlayButtons(audioService.isPlaying());

        // Playing and Stopped fall back to their own status when the cache reports NONE or PAUSED. Paused
        // always shows PAUSED. Any other state leaves the status text unchanged.
        AudioService.PlaybackState state = audioService.getState();
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startProgressBlink();
            status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);

        } else if (state == AudioService.PlaybackState.Paused) {
            stopProgressBlink();
            status = CacheItem.CacheState.PAUSED;

        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startProgressBlink();
            status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);

        } else if (state == AudioService.PlaybackState.Preparing) {
            // Preparing shows "buffering" only for a remote item not in the cache, and returns
            // before showCacheStatus so that text stays.
            startProgressBlink();

            if (playlist == null) return;

            AudioItem item = playlist.getItem(trackIndex);
            if (item == null) return;

            if (!item.isRemote()) return;

            boolean cached = audioCacheService != null &&
                audioCacheService.isCached(item.uri);

            if (!cached) setStatusText(getString(R.string.buffering));
            return;
        } else {
            return;
        }

        showCacheStatus(status);
    }

    /**
     * Unlike updateSeekBar, this keeps an existing bar reference and also resets the time label.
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
     * Looks the bar up again each time. A prepared player on this track sets maximum, position and
     * total time and starts the 1-second poll while playing; otherwise the stored cache progress
     * of the shown item, or 0, is shown.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null) return;

        boolean playingCurrentPlaylist = playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());

        boolean playingThisTrack = playingCurrentPlaylist &&
                    audioService.trackIndex == trackIndex;

        boolean ready = audioService.isPrepared();
        if (ready && playingThisTrack) {
            seekBar.setMax(audioService.getDuration());
            int pos = audioService.getPosition();
            if (pos > 0) {
                seekBar.setProgress(pos);
                setCurrentTime(FormatUtils.formatTime(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            // A duration of 0 or less shows "0:00" as total time.
            setTotalTime(duration > 0 ? FormatUtils.formatTime(duration) :
                "0:00");

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }

        } else {
            AudioItem item = null;
            if (playlist != null) item = playlist.getItem(trackIndex);

            if (audioCacheService != null && item != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // Without cache service or item only the bar is reset; the time label is left
                // unchanged.
                seekBar.setProgress(0);
            }
        }

        // A new listener replaces the old one on each call. Only user drags act: the player seeks
        // when it is on this track, and the position is always stored for the shown episode so the
        // next play starts there.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // setProgress calls from code arrive with fromUser false, so the poll's own
                // updates never turn into seeks.
                if (fromUser && audioService != null) {
                    boolean playingCurrentPlaylist = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());

                    boolean playingThisTrack =
                        playingCurrentPlaylist &&
                        audioService.trackIndex == trackIndex;

                    if (playingThisTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(FormatUtils.formatTime(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentUri(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Pause appears only while the service plays this very track; otherwise play is shown.
        updatePlayButtons(audioService.isPlaying() && playingThisTrack);
    }

    /**
     * Stops the timer without touching the label, so it stays in whichever visibility the last
     * tick left.
     */
    private void stopProgressBlink() {
        if (blinker != null) blinker.stop();
    }

    /**
     * Starts only once the time label has been looked up, and makes it visible at the start.
     */
    private void startProgressBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A default color of -1 leaves both backgrounds as they were; the text color is always passed
     * on, where -1 means the theme's toolbar text color.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int textColor) {
        if (defaultColor != -1) {
            this.toolbarColor = defaultColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32488_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the base back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Item ids 11 to 19 match those onCreateContextMenu adds. Cache actions call the service
     * directly when bound, or else start it with an intent carrying the episode uri.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 14: // stream
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case 15: // play
                playTrack(playbackMode);
                getActivityTitleForAnalytics();
                return true;

            case 16: // pause
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;

            case 17: // stop
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // The service's current track is sought to 0 and the playlist's current item gets
            // stored progress 0; the bar resets only when that track is the shown one.
            case 18: // rewind
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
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
                // Without a playlist or shown item the entry is consumed with no action.
                if (playlist == null) return true;
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) return true;

                // The PendingIntent that plays this track after the download is built in both
                // paths: passed directly when bound, else sent as AUTOPLAY_INTENT with AUTOPLAY
                // true.
                int requestCode = RequestCodes.next();
                PendingIntent pendingIntent = Podcast32488.createPlayIntent(this,
                        playlist, trackIndex, audioItem.title, requestCode);
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(),
                            false, true, pendingIntent);
                } else {
                    intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                return true;

            case 13: // cancel download
                // Cancel works only while the cache service is bound; there is no intent fallback.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls, wires the buttons and context menus, resolves podcastId, keeps a
     * restored track index, loads the banner and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32488_activity_title);

        // The stub is replaced by the controls layout; with NO_ID as inflated id the inflated view
        // keeps the id its own layout gives it.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long presses on play, pause or the container open the episode context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.dormeren.ansheedmp3.Podcast32488");
        }

        if (savedInstanceState != null) {
            // The restored index stays in trackIndex, so onStart, which runs after onCreate, shows
            // it instead of the intent's TRACK_INDEX.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32488_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 requests the toolbar theme's text color; onToolbarSwatchReady may override it later.
        applyToolbarColor(-1);
    }

    /**
     * Builds entries from the current state: only the header when no cache service or playlist is
     * there, then play, stream, pause, stop, download and cancel by cache and player state, then
     * rewind and delete.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        // A missing item or a non-remote item counts as cached, so local episodes get the play,
        // pause and stop set rather than download entries.
        boolean cached = item == null || !item.isRemote() ||
            audioCacheService.isCached(getCurrentUri());
        if (!cached) {
            CacheItem.CacheState status;
            if (canDownload && isDownloadable(getCurrentUri())) {
                addMenuItemIfMissing(menu, 11,
                        R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, 12,
                        R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItemIfMissing(menu, 13,
                        R.string.audio_context_menu_cancel_download);
            }

            status = audioCacheService.getStatus(getCurrentUri());
            // Stream is offered only when the cache is not already streaming, downloading,
            // downloaded, playing or paused for this uri.
            boolean showStream = status != CacheItem.CacheState.STREAMING &&
                    status != CacheItem.CacheState.DOWNLOADING &&
                    status != CacheItem.CacheState.DOWNLOADED &&
                    status != CacheItem.CacheState.PLAYING &&
                    status != CacheItem.CacheState.PAUSED;
            if (showStream) {
                addMenuItemIfMissing(menu, 14,
                        R.string.audio_context_menu_stream);
            }

            if (isPlayingThisTrack() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, 16,
                    R.string.audio_context_menu_pause);
            }

            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, 17,
                    R.string.audio_context_menu_stop);
            }

        } else {
            if (audioService == null) {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15,
                        R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15,
                        R.string.audio_context_menu_play);
                }

                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16,
                        R.string.audio_context_menu_pause);
                }

                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17,
                        R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind appears only when the bar is past its start.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfMissing(menu, 18,
                R.string.audio_context_menu_rewind);
        }

        if (audioCacheService.isCached(getCurrentUri())) {
            addMenuItemIfMissing(menu, 19,
                R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are kept in fields so the update methods can change their visibility without a
        // menu reference.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the banner in the same layout once a delayed ad load is signalled.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes a later getIntent, as in onStart, see this intent rather than the
            // first one.
            setIntent(intent);

            // The manager's current playlist replaces ours only when it is non-null.
            Playlist aPlaylist = Podcast32488_PlaylistManager.getCurrentPlaylist();
            if (aPlaylist != null) {
                playlist = aPlaylist;
            }

            // This local variable shadows the field; showTrack sets the field only for an existing
            // item.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The playlist's current index, not the service's, picks the track; -1 gives the
                // no-current-track toast.
                int currentTrackIndex = -1;
                if (playlist != null) {
                    currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.stop:
                if (isPlaylistPlaying()) {
                    startService(new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class));
                }
                return true;

            case R.id.rewind:
                // Same steps as the rewind context entry: service to 0, stored progress 0, bar
                // reset only on this track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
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

            // Builds "title (artist, album, date) uri" from whatever parts exist. Example: title
            // "Ep 5", artist "A", no album, parsable date gives "Ep 5 (A, <short date>) <uri>";
            // with none of the three it is "Ep 5 <uri>".
            case R.id.share:
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        String itemTitle = trackItem.title;
                        String artist = trackItem.artist;
                        String album = trackItem.album;
                        String pubDate = trackItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            itemTitle += " (";
                            if (hasArtist) {
                                itemTitle += artist;
                                if (hasAlbum) {
                                    itemTitle += ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemTitle += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    itemTitle += DateUtils.formatDateTime(this,
                                        date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle += ")";
                        }
                        itemTitle += " ";
                        shareText = itemTitle + trackItem.uri;
                    }
                    // With a playlist, the share text replaces the activity title; without one,
                    // the activity title is shared.
                    title = shareText;
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text goes through the listening_to string, and the system chooses the
                // receiving app for ACTION_SEND.
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                    getString(R.string.listening_to, title));
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto-current-track is visible only when the service holds an equal playlist with a
        // current index set that differs from the shown track.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(
                    currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Same rules as updateDownloadMenuItems, plus the static canDownload gate.
        boolean enabled = canDownload && audioCacheService != null && playlist != null;
        if (enabled) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean visible = item != null && item.isRemote() &&
                    !audioCacheService.isCached(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(visible && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(uri));
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved after the base call; onCreate reads it back under the same key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Chooses the playlist and track, reads the play mode, binds both services if not yet bound,
     * registers the receivers and refreshes the bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            // The manager's current playlist is taken only when this screen has none yet.
            playlist = Podcast32488_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A track already chosen wins over the intent's TRACK_INDEX; -1 in both leaves the
            // screen without a track.
            int trackIndex = -1;
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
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

        // Read on every start, so a change made on the preferences screen applies when the user
        // returns.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here with auto-create, not started, so it lives on while
        // bound unless playTrack starts it.
        if (!audioServiceConnected && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent audioIntent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null,
                getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and bound; when it is already connected the two cache files
        // are reloaded instead.
        if (!cacheServiceConnected && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent cacheIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceConnected && audioCacheService != null) {
            audioCacheService.load("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast32488_cache.dat");
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Returns early when the service is not yet bound; the connection callback calls it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks for the cache to be written before the connection is dropped below.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioServiceConnected || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (cacheServiceConnected || cacheServiceBinding) {
            unbindService(audioCacheConnection);
            cacheServiceConnected = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // With seekBar null, a pending progressUpdater run returns at once and does not repost
        // itself.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Mirrors the audio service's broadcasts onto this screen for the shown episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();

            if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(broadcastAction)) {
                String stateName = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.dormeren.ansheedmp3.extra.CURRENT_ITEM");

                // Broadcasts for another player type, a missing item or another track show a
                // stopped look: bar reset, play button and a blinking time.
                if (playerType != 2 ||
                        playlist == null ||
                        item == null ||
                        playlist.getCurrentIndex() != trackIndex ||
                        !item.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    updatePlayButtons(false);
                    startProgressBlink();
                    return;
                }

                // stateName must be the name of a PlaybackState constant; Enum.valueOf throws for
                // an unknown name or null.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                updatePlayButtons(newState == AudioService.PlaybackState.Playing);

                CacheItem.CacheState status = CacheItem.CacheState.NONE;
                if (newState == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    startProgressBlink();
                    status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);

                } else if (newState == AudioService.PlaybackState.Paused) {
                    stopProgressBlink();
                    status = CacheItem.CacheState.PAUSED;

                } else if (newState == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    startProgressBlink();
                    status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);

                } else if (newState == AudioService.PlaybackState.Preparing) {
                    startProgressBlink();

                    if (playlist == null) return;

                    item = playlist.getItem(trackIndex);
                    if (item == null) return;

                    if (!item.isRemote()) return;

                    boolean cached = audioCacheService != null &&
                            audioCacheService.isCached(item.uri);

                    if (!cached) setStatusText(getString(R.string.buffering));
                    return;
                } else {
                    return;
                }

                showCacheStatus(status);

                if (newState == AudioService.PlaybackState.Playing) {
                    updateGotoCurrentTrackItem();
                }

            } else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
                // Only positions for the shown file move the bar, and the position is stored as
                // cache progress for that file.
                String fileName = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
                if (isCurrentFile(fileName)) {
                    int seekPosition = intent.getIntExtra(
                        "com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }

            } else if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(broadcastAction)) {
                // Follows the player to a new track only when it holds this screen's playlist.
                int newTrackIndex = intent.getIntExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newTrackIndex);
                }

            } else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(broadcastAction)) {
                // The error is shown only while the service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Every branch acts only for the shown episode's uri, except LOADED, which matches the two
     * cache file names.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(broadcastAction)) {
                String filename = intent.getStringExtra(
                    "com.dormeren.ansheedmp3.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast32488_cache.dat"))) {
                    updateDownloadMenuItems();
                }
                return;

            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING".equals(broadcastAction)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateDownloadMenuItems();
                }
                return;

            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(broadcastAction) ||
                    "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(broadcastAction)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();

                    // DOWNLOADED is shown and then written to the cache below, with the player's
                    // position when it is on this track.
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                    if (audioCacheService != null && playlist != null) {
                        int position = -1;
                        if (isPlayingThisTrack()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            // When the download finishes, the player's current position is kept as
                            // the resume point alongside the DOWNLOADED status. Unless the audio
                            // service is on this episode the position stays -1, and only the
                            // status is set.
                            audioCacheService.setProgressAndStatus(uri,
                                position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
                return;

            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(broadcastAction)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // The deleted notice stays 4.5 seconds, then the label goes back to the
                    // player's state or the cache status and the menu items are refreshed.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast32488_Episode.this,
                        context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG).show();
                }
                return;

            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(broadcastAction)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
                return;

            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(broadcastAction)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra(
                        "com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message,
                            errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
                return;

            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(broadcastAction)) {
                String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    String statusName = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATUS");
                    if (statusName != null) {
                        // Like the state broadcast, statusName must name a CacheState constant or
                        // valueOf throws.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusName);
                        showCacheStatus(state);
                        updateDownloadMenuItems();
                    }
                }
                return;
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors for the shown episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS".equals(broadcastAction)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("com.dormeren.ansheedmp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.dormeren.ansheedmp3.extra.TOTAL_BYTES", 0);
                    // A known total shows "x of y" and a kilobyte bar: if toKilobytes gives 512
                    // and 2048 the bar shows 512 of 2048 and stays visible, and at 2048 of 2048 it
                    // hides. An unknown total of 0 shows only bytes so far and leaves the bar
                    // untouched.
                    if (total > 0) {
                        setStatusText(FormatUtils.formatProgress(
                            context,
                            progress,
                            total,
                            context.getString(R.string.downloading_x_of_y_bytesize)
                        ));

                        int downloaded = FormatUtils.toKilobytes(progress);
                        int totalDownload = FormatUtils.toKilobytes(total);

                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalDownload);
                            downloadProgress.setProgress(downloaded);
                            downloadProgress.setVisibility(
                                downloaded < totalDownload ?
                                    View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(FormatUtils.formatProgress(
                            context,
                            progress,
                            context.getString(R.string.downloading_x_bytesize)
                        ));
                    }

                    // Menu items follow each progress step, so download turns into cancel once the
                    // cache reports the transfer.
                    updateDownloadMenuItems();
                }
            } else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED".equals(broadcastAction)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR".equals(broadcastAction)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message,
                            errorMessage));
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
