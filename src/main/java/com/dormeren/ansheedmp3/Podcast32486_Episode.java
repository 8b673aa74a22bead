/*
 * Shows one podcast episode from a playlist, with play and pause buttons, a seek bar, time labels
 * and a status line for download and cache state. In onStart it binds to AudioService for playback
 * and to AudioCacheService for downloads and stored positions, and registers three local broadcast
 * receivers; onStop undoes all of this and saves the cache. The playlist and trackIndex fields
 * pick the episode shown, and getCurrentFileUrl turns them into the uri used to match every
 * incoming broadcast. Commands are sent to the services by direct calls when bound, or otherwise
 * as startService intents. showTrack fills the views, then syncWithService brings the controls in
 * line with the player.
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

public class Podcast32486_Episode extends AndromoActivity {

    // Context menu item ids
    private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ID_DOWNLOAD = 12;
    private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ID_STREAM = 14;
    private static final int MENU_ID_PLAY = 15;
    private static final int MENU_ID_PAUSE = 16;
    private static final int MENU_ID_STOP = 17;
    private static final int MENU_ID_REWIND = 18;
    private static final int MENU_ID_DELETE = 19;

    /**
     * Gates the download and download-and-play context entries, and when false makes
     * onPrepareOptionsMenu hide the download, cancel and delete items. Being static, one value is
     * shared by every instance of this activity.
     */
    private static boolean downloadEnabled;

    // Checks whether the parent activity can be reached
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getActivityIndex and showTrack
     * uses it to build the analytics content name.
     */
    int activityId = -1;

    private LocalBroadcastManager localBroadcastManager;

    private AudioService audioService;
    /**
     * Set as soon as bindService is called, before any connection arrives, so onStart does not
     * bind twice and onStop still unbinds a pending request.
     */
    private boolean serviceBindRequested;
    /**
     * Set only in onServiceConnected once the service reference is non-null; startAndBind binds
     * again only while this is false.
     */
    private boolean serviceBound;

    private AudioServiceReceiver audioServiceReceiver;

    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioCacheService audioCacheService;
    /**
     * Same role as serviceBindRequested, for the cache service binding.
     */
    private boolean cacheBindRequested;
    /**
     * Set in the cache onServiceConnected even if the reference turns out null, and cleared by
     * onStop or a disconnect.
     */
    private boolean cacheServiceConnected;

    private AudioCacheServiceReceiver audioCacheReceiver;

    private Playlist playlist;

    /**
     * -1 means no episode is shown. Only showTrack changes it, and only when the playlist has an
     * item at the new index; onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareEnabled = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private TextView timeCurrentView;
    private TextView timeTotalView;

    private TextView statusTextView;
    private ProgressBar downloadProgressBar;

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Each tick shows or hides the time and then flips the flag, so ticks alternate
                // between visible and invisible.
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private boolean titleBlinkVisible;

    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private SeekBar seekBar;

    /**
     * Re-read from PodcastPreferences in every onStart. The play button and the context PLAY item
     * pass it to startPlayback, where STREAM streams an uncached remote file and any other value
     * downloads it first.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Posts the delayed status restore that follows a DELETED broadcast.
     */
    private final Handler handler = new Handler();

    // Tint for the player controls, replaced by the theme or toolbar swatch color
    private int toolbarTint = 0xDFFFFFFF;

    /**
     * Holds the swatch background colour once onToolbarSwatchReady gets one other than -1.
     */
    private int toolbarColor;

    @Override
    public void onBackPressed() {
        // The activity finishes on back, whatever the default back handling would do.
        finish();
        super.onBackPressed();
    }

    /**
     * Adds the item only if its id is not already in the menu, so each id appears at most once.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textId) {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, textId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32486_activity_title);

        // Setup music controls section
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Each control is looked up only if not yet set, the same lazy pattern
        // updatePlayPauseButtons uses. Registering for context menus makes a long press on any of
        // them open onCreateContextMenu.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (activityId == -1) {
            // Determine the internal id used for identifying this activity
            activityId = AppUtils.getActivityIndex(this, Podcast32486.class.getName());
        }

        // Restores the index written under "Track" by onSaveInstanceState; onStart shows it once
        // it has loaded the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if ((playlist != null) && (trackIndex != -1))
                showTrack(trackIndex);
        }

        // Show the track passed in the starting intent if a playlist is set but no track is selected
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                // This local hides the field; the field changes only inside showTrack, and only
                // when the playlist has an item at this index.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32486_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // Load ad for content
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Handle toolbar color
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist the menu shows only its header, since every
        // entry below depends on cache state or the current item.
        if ((audioCacheService == null) || (playlist == null))
            return;

        AudioItem currentItem = playlist.getItem(trackIndex);
        // Local or asset items, a missing item, and remote files already in the cache get playback
        // entries only; an uncached remote file falls to the else branch with download and stream
        // entries.
        if ((currentItem == null) || !currentItem.isRemote() || audioCacheService.isCached(getCurrentFileUrl())) {
            if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
            } else {
                // PLAY appears unless the service is on this track and playing; PAUSE only while
                // it is playing this track; STOP while this track is playing or paused.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
            }
        } else {
            // Download entries need downloadEnabled and a cache state that canDownload accepts, so
            // a file already queued, downloading, downloaded or playing gets none.
            if (downloadEnabled && canDownload(getCurrentFileUrl())) {
                addMenuItem(menu, MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileUrl()))
                addMenuItem(menu, MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

            String filename = getCurrentFileUrl();
            boolean enabled = true;
            if (audioCacheService != null) {
                CacheItem.CacheState cacheState = audioCacheService.getStatus(filename);
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused; without a cache service it stays enabled.
                enabled = (cacheState != CacheItem.CacheState.STREAMING) && (cacheState != CacheItem.CacheState.DOWNLOADING) && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING) && (cacheState != CacheItem.CacheState.PAUSED);
            }
            if (enabled)
                addMenuItem(menu, MENU_ID_STREAM, R.string.audio_context_menu_stream);

            if (isCurrentTrackPlaying() && audioService.isPlaying())
                addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);

            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
        }

        // Add REWIND menu items
        if ((seekBar != null) && (seekBar.getProgress() > 0))
            addMenuItem(menu, MENU_ID_REWIND, R.string.audio_context_menu_rewind);

        // Add DELETE menu items
        if (audioCacheService.isCached(getCurrentFileUrl()))
            addMenuItem(menu, MENU_ID_DELETE, R.string.audio_context_menu_delete);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The items are kept in fields so onPrepareOptionsMenu, updateOptionsMenu and
        // updateGotoItem can change their visibility without being handed the menu.
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            // Always show the share item in the toolbar
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share item from the menu
            menu.removeItem(R.id.share);
        }

        // Hands the inflater and menu to the base class three-argument variant, which decides the
        // return value.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // A late ad load fills the same contentAdLayout that onCreate used.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Left non-null only by cases that break out of the switch; those activities are started
        // below, while service actions return before reaching that code.
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.delete:
                // When bound, the service is called directly; otherwise the DELETE action goes
                // through startService, which starts the service if needed and hands it the uri as
                // FROM_URI.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            case R.id.download:
                // Same pattern as delete, using the DOWNLOAD action with AUTOPLAY false so the
                // download does not start playback.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false); // Do not start playback
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                int messageId = 0;
                if (playlist != null) {
                    // getCurrentIndex returns -1 when the playlist has no current track, which
                    // leads to the no_current_track toast.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    } else {
                        messageId = R.string.no_current_track;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                // The service is rewound whenever it holds this playlist, even if it is on another
                // episode. The stored progress reset targets the playlist's current item, and the
                // seek bar is reset only when the service is on the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    // Update the displayed playback position
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share:
                // Example: title T, artist A, album B and no date give "T (A, B) U", where U is
                // the item uri. With only a date, the date follows "(" directly; if the date does
                // not parse, the parentheses stay empty, as in "T () U".
                String shareText = "";
                String defaultShareText = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean hasArtist = ((artist != null) && (artist.length() > 0));
                        boolean hasAlbum = ((album != null) && (album.length() > 0));
                        boolean hasPubDate = ((pubDate != null) && (pubDate.length() > 0));
                        if (hasArtist || hasAlbum || hasPubDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title = title + ", " + album;
                                }
                                if (hasPubDate) {
                                    // DateParser.parse may return null, in which case the date is
                                    // left out and the parts already built are kept.
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                title = title + album;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            title += ")";
                        }

                        // Append the podcast file url
                        title += " ";
                        title += audioItem.uri;
                        shareText = title;
                    }
                    // Once a playlist exists, the built text replaces the activity title even when
                    // it is still "" because there is no item at trackIndex; the title is used
                    // only when there is no playlist.
                    defaultShareText = shareText;
                }

                // Share the episode as plain text
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Add data to the intent, the receiving app will decide what to do with it.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, defaultShareText));
                break;
            case R.id.stop:
                // STOP is sent only when the service holds this playlist, whichever track it is
                // on.
                if (isPlaylistActive()) {
                    intent = new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
        }

        if (intent != null) {
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                // Go-to-current is shown only when the service holds this playlist, that playlist
                // has a current index, and that index is not the episode on screen.
                boolean goToVisible = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(goToVisible && (currentTrack != -1) && (currentTrack != trackIndex));
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // Without downloadEnabled, a bound cache service or a playlist, cache state cannot be
        // queried, so all three download-related items are hidden.
        if (!downloadEnabled || (audioCacheService == null) || (playlist == null)) {
            // No updates can be performed at this point
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
            return super.onPrepareOptionsMenu(menu);
        }

        String url = getCurrentFileUrl();
        AudioItem item = playlist.getItem(trackIndex);

        // Download and cancel only apply to a remote file that is not yet in the cache.
        boolean enabled = (item != null) && item.isRemote() && !audioCacheService.isCached(url);

        if (downloadItem != null) {
            downloadItem.setVisible(enabled && canDownload(url));
        }

        if (cancelDownloadItem != null) {
            // Cancel is shown while the file is either queued or downloading.
            cancelDownloadItem.setVisible(enabled && isQueuedOrDownloading(url));
        }

        if (deleteItem != null) {
            // Delete applies to a remote file that is already cached, the reverse of the enabled
            // test above.
            deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.isCached(getCurrentFileUrl()));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        switch (item.getItemId()) {
            case MENU_ID_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case MENU_ID_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            case MENU_ID_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false); // Do not start playback
                    startService(intent);
                }
                return true;
            case MENU_ID_DOWNLOAD_AND_PLAY:
                if (playlist == null)
                    return true;

                // With no playlist or no item at trackIndex there is nothing to download, so the
                // choice is consumed silently.
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem == null)
                    return true;

                // Create the AUTOPLAY_INTENT pending intent, the operating system will broadcast the intent after successful download
                int requestCode = RequestCodes.next();
                // The pending intent from Podcast32486 carries the playlist, index and title
                // needed to start playback of this episode when the download completes.
                PendingIntent playIntent = Podcast32486.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);

                if (audioCacheService != null) {
                    // Bound: the pending intent goes straight to downloadFile. Unbound: it travels
                    // as the AUTOPLAY_INTENT extra together with AUTOPLAY true.
                    audioCacheService.downloadFile(getCurrentFileUrl(), false, true, playIntent);
                } else {
                    intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", playIntent);
                    startService(intent);
                }
                // Cases that break rather than return go through getActivityTitleForAnalytics
                // below, whose result is discarded, before returning true.
                break;
            case MENU_ID_PAUSE:
                if (isCurrentTrackPlaying()) {
                    // Pausing is sent only when the service is on this track; pausePlayback checks
                    // this again.
                    pausePlayback();
                }
                return true;
            case MENU_ID_PLAY:
                startPlayback(playMode);
                break;
            case MENU_ID_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    // Update the displayed playback position
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem playingItem = playlist.getCurrentItem();
                            if (playingItem != null) {
                                audioCacheService.setProgress(playingItem.uri, 0);
                            }
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case MENU_ID_STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case MENU_ID_STREAM:
                // Streaming is forced here, whatever playMode is set to.
                startPlayback(PlayerType.STREAM);
                break;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Storing the intent makes later getIntent calls, such as the one in onStart, see the
            // new TRACK_INDEX.
            setIntent(intent);

            Playlist currentPlaylist = Podcast32486_PlaylistManager.getCurrentPlaylist();
            // The playlist is replaced only when the manager has one, so a null result keeps the
            // episode's current playlist.
            if (currentPlaylist != null)
                playlist = currentPlaylist;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate under the same "Track" key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // On the first start the shared current playlist from Podcast32486_PlaylistManager is
        // adopted; later starts keep the field.
        if (playlist == null)
            playlist = Podcast32486_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            int trackIndex = this.trackIndex;

            // A restored or previously shown index wins; TRACK_INDEX from the intent is used only
            // when trackIndex is still -1.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                // Check if the starting intent has a track index value
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start so a preference changed elsewhere applies on return to this screen.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to the service for doing background audio playback
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises its priority while this binding lasts.
        if ((!cacheServiceConnected) && (!cacheBindRequested)) {
            cacheBindRequested = true;

            // Start and connect to the service responsible for caching audio files
            Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceConnected && (audioCacheService != null)) {
            // When the connection is already live, the same two cache files that
            // onServiceConnected loads are reloaded, the first loaded and the second merged into
            // it.
            audioCacheService.load("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast32486_cache.dat");
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so each start registers it once.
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

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // At this point audioService is usually still null, so this only finds the seek bar;
        // onServiceConnected calls it again to fill in the values.
        refreshProgress();
    }

    private void startPlayback(PlayerType playerType) {
        // Nothing is played without a playlist that has a valid item at trackIndex.
        if ((playlist == null) || !playlist.isValidIndex(trackIndex))
            return;

        if (audioService != null) {
            // Ensure that the Audio Service has the currently selected playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        int seekPos = 0;
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // Local and asset files play at once. The seek bar position goes into SEEK_TO and is
            // also stored in the cache, so playback resumes where the user left the bar.
            if (item.isLocal() || item.isAsset()) {
                // Request that the Audio Service starts playing
                Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);

                // Always provide the seek progress, if any exists
                seekPos = getSeekProgress();
                intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPos);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, seekPos);
                }

                showCacheStatus(CacheItem.CacheState.PLAYING);

                startAndBind(intent);
            } else if (!item.isLiveStream() && item.isRemote()) {
                // Cache service not available
                if (audioCacheService == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }

                // Check if the file is in cache
                if (audioCacheService.isCached(item.uri)) {
                    // Request that the Audio Service starts playing
                    Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);

                    // Always provide the seek progress, if any exists
                    seekPos = getSeekProgress();
                    intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPos);
                    audioCacheService.setProgress(item.uri, seekPos);

                    // Shows STREAMING instead of PLAYING when the service is already streaming
                    // this same file.
                    CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                    if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && (audioService.isStreaming())) {
                        state = CacheItem.CacheState.STREAMING;
                    }
                    showCacheStatus(state);

                    startAndBind(intent);
                    return;
                }

                // Streaming sends the same PLAY intent without downloading. PLAYING is shown
                // instead of STREAMING when the service is already playing this file from the
                // cache.
                if (playerType == PlayerType.STREAM) {
                    // Request that the Audio Service starts streaming
                    Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);

                    // Always provide the seek progress, if any exists
                    seekPos = getSeekProgress();
                    intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPos);
                    audioCacheService.setProgress(item.uri, seekPos);

                    CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
                    if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && (audioService.isPlayingFromCache())) {
                        state = CacheItem.CacheState.PLAYING;
                    }
                    showCacheStatus(state);

                    startAndBind(intent);
                } else {
                    // Any other play mode downloads first. A file that is already queued,
                    // downloading, downloaded or playing is left alone.
                    if (!canDownload(item.uri)) {
                        // Cannot download at this time
                        return;
                    }

                    // Request that the file is downloaded
                    if (item.uri != null && item.uri.length() > 0) {
                        if (!StorageUtils.isExternalStorageAvailable()) {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Always provide the seek progress, if any exists
                        int downloadSeekPos = getSeekProgress();
                        audioCacheService.setProgress(item.uri, downloadSeekPos);

                        // The download is told to start playback through the pending intent once
                        // done; a false return means it was not started and the user is told so.
                        boolean downloading = audioCacheService.downloadFile(item.uri, false, true, Podcast32486.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()));
                        if (!downloading)
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Do not forget to save, if necessary
        AudioCacheService.requestSave(this, audioCacheService);

        // Either flag triggers an unbind, so a bind requested in onStart whose connection never
        // arrived is still released. Both flags and the reference are cleared so the next onStart
        // binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceConnected || cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // These view references are looked up again lazily by setStatusMessage, getSeekBar and
        // refreshProgress.
        statusTextView = null;
        seekBar = null;
    }

    private void setStatusMessage(String message) {
        if (statusTextView == null)
            statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setText(message);
    }

    /**
     * Calls startService(), then bindService() unless the service is already bound.
     *
     * @param i The Intent describing the service to start.
     */
    private void startAndBind(Intent i) {
        // startService keeps the service alive apart from this binding. When it is already bound,
        // onServiceConnected will not run again, so progress is refreshed directly.
        startService(i);

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshProgress();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Stop blinking the current time.
     */
    private void stopBlink() {
        if (blinker != null)
            blinker.stop();
    }

    /**
     * Start blinking the current time, beginning with it visible.
     */
    private void startBlink() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCurrentTrack() {
        // Compares the playlist's own current index with the shown track, without consulting the
        // service.
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isPlaylistActive() {
        // True when the service is bound and holds a playlist that isSamePlaylist accepts,
        // whichever track it is on.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrackPlaying() {
        // Adds a track match to isPlaylistActive; it does not check whether audio is actually
        // playing, so a paused or stopped service on this track also counts.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
    }

    /**
     * Without a cache service no download is possible. Otherwise any state except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING allows one, for example NONE, CANCELLED or ERROR.
     */
    private boolean canDownload(String url) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState state = audioCacheService.getStatus(url);
        return (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
    }

    private boolean isCurrentFile(String filename) {
        // Null or empty names never match, so broadcasts with no file are not taken for this
        // episode even when getCurrentFileUrl returns "".
        return (filename != null) && (filename.length() > 0) && filename.equals(getCurrentFileUrl());
    }

    private boolean isDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState state = audioCacheService.getStatus(filename);
        return (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * The test used for offering cancel in the context menu and in onPrepareOptionsMenu.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState state = audioCacheService.getStatus(filename);
        return (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * The item uri is the key for every cache call and broadcast match; "" is returned when there
     * is no playlist or no item at trackIndex.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * Returns the seek bar position in the units of its max, which showTrack and refreshProgress
     * set; 0 when there is no seek bar.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    private void refreshProgress() {
        // The seek bar is always looked up again, since onStop clears the reference.
        seekBar = findViewById(R.id.seekbar);
        if ((seekBar == null) || (audioService == null))
            return;

        boolean playlistActive = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);

        // While the service is prepared on this track its live position and duration are shown.
        // Otherwise the position stored in the cache for the shown item is used, or 0.
        if (audioService.isPrepared() && playlistActive) {
            // Update the seek bar
            seekBar.setMax(audioService.getDuration());
            int seekPosition = audioService.getPosition();
            if (seekPosition > 0) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(FormatUtils.formatTime(seekPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTime((duration > 0) ? FormatUtils.formatTime(duration) : "0:00");

            // progressUpdater reposts itself every 1000 ms for as long as the service keeps
            // playing.
            if (audioService.isPlaying()) {
                // Schedule an update every 1000 ms
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
            if ((audioCacheService != null) && (currentItem != null)) {
                int seekPosition = audioCacheService.getProgress(currentItem.uri);
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(FormatUtils.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user act here. Setting progress from code also calls this
                // listener, and that must not seek the player.
                if (fromUser) {
                    if (audioService != null) {
                        boolean playlistActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);

                        if (playlistActive) {
                            // The player seeks only when it is on this track; otherwise the
                            // position is only stored, and a later startPlayback sends it as
                            // SEEK_TO.
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(FormatUtils.formatTime(progress));

                        // Always provide the current seek progress
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUrl(), progress);
                        }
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

        // The pause button shows only while the service is playing this very track.
        updatePlayPauseButtons((audioService.isPlaying()) && playlistActive);
    }

    // Periodically refresh the progress bar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs while the service is playing or paused; a paused service gets one final update,
            // because the repost below happens only while playing.
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);

                // Positions from a service playing another track are not shown on this episode's
                // seek bar.
                if (playlistActive) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Moves the seek bar and the current time back to the start; the stored cache progress is left
     * as it is.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32486_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parentChecker whether the parent activity can be reached, passing
        // "material" as its second argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour was found; the two header areas then keep their colour
        // while the text tint is still applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout layout;
            layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

            layout = findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    private void applyToolbarColor(int color) {
        // -1 asks for the theme text colour. If the toolbar_theme attribute resolves to 0, the
        // previous tint is kept, which at first is the field's initial value.
        if (color == -1) {
            // Get the default text color from the theme
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                toolbarTint = color;
            }
        } else {
            toolbarTint = color;
        }

        ImageView button;
        button = findViewById(R.id.play);
        // SRC_IN replaces the icon's colours with the tint and keeps the icon's alpha, so each
        // button is drawn as a solid tinted shape.
        if (button != null)
            button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        button = findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarTint);
        textView = findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(toolbarTint);
        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(toolbarTint);
        textView = findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(toolbarTint);
        textView = findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(toolbarTint);
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            // Since we've bound to a local service, we know that its binder is a ServiceBinder and can get the service reference directly.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();

            if (audioService == null) {
                // Service reference is no longer available
                return;
            }

            // Notify the binding code that the service is now bound and available for use
            serviceBound = true;

            // Make sure progress is refreshed before we return
            refreshProgress();

            // Ensure that the Audio Service has the currently selected playlist
            if (playlist != null) {
                // Check if the current playlist is different than the currently active playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no tracks takes this playlist and player type 2.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Setup the service object
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // When both hold the same playlist, the service's instance is adopted, since
                    // it carries current index and state changes. A different playlist replaces
                    // the service's only when it is not preparing, playing or paused, so a busy
                    // player is not interrupted.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Update local playlist to get the latest changes from the service
                        playlist = servicePlaylist;
                    } else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                        // Service is not busy, ok to override
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Rebuild the options menu
                supportInvalidateOptionsMenu();

                // A paused service on the displayed item stops the blinking.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
                    // Check if the currently loaded item is showing
                    AudioItem item = playlist.getCurrentItem();
                    if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // Display the currently playing track
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without a playlist of its own, this screen shows what the service is playing,
                // but only when the player type is 2 and the owner check below passes.
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                    if ((audioService != null) && (audioService.getPlayerType() == 2)) {
                        String activityClassName = getClass().getName();
                        // ownerClassName and ownerName are read from the service's
                        // playlist. This class name must equal the first or contain the second.
                        if (activityClassName.equals(servicePlaylist.ownerClassName) || activityClassName.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;

                            showTrack(playlist.getCurrentIndex());
                        }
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
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            // Since we've bound to a local service, we know that its binder is a ServiceBinder and can get the service reference directly.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();

            // Notify the binding code that the service is now bound and available for use
            cacheServiceConnected = true;

            // Both cache files are loaded on every connect, the second merged into the first; the
            // LOADED broadcast for either file later refreshes the options menu.
            if (audioCacheService != null) {
                // Load the cache data files
                audioCacheService.load("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast32486_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Only a playlist with an item at trackIndex gets status and progress
                        // updates; the options menu is refreshed for any non-null playlist.
                        updateCacheStatus(item.uri);

                        // Show the stored progress unless the audio service is playing this track
                        boolean playlistActive = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);

                        // Stored progress is applied only when the service is not on this track,
                        // so it never overwrites the live position.
                        if ((audioService == null) || !playlistActive) {
                            // Show the currently downloaded amount
                            showCachedProgress(item.uri);
                        }
                    }

                    updateOptionsMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
                // Defaults to 0 when the extra is missing, and the player type must be 2, so such
                // broadcasts count as not active for this episode.
                int playerType = intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);

                AudioItem item = intent.getParcelableExtra("com.dormeren.ansheedmp3.extra.CURRENT_ITEM");

                // Restore the displayed progress if the playlist is playing or paused
                boolean playlistActive = (playerType == 2) && (playlist != null) && (item != null) && (playlist.getCurrentIndex() == trackIndex) && item.isSameAs(playlist.getCurrentItem());
                if (playlistActive) {
                    // valueOf needs the exact name of a PlaybackState constant; a null or unknown
                    // STATE extra throws here.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                    // Playing shows the cache state unless it is NONE or PAUSED, in which case
                    // PLAYING; Paused shows PAUSED; Stopped resets progress and shows the cache
                    // state or STOPPED, which gives an empty label.
                    CacheItem.CacheState cacheState = CacheItem.CacheState.STOPPED;
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        // Show the appropriate button/view
                        refreshProgress();
                        startBlink();

                        cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        cacheState = CacheItem.CacheState.PAUSED;
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlink();

                        // Check if the item is cached
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote() && ((audioCacheService == null) || !audioCacheService.isCached(item.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }

                        return;
                    } else {
                        return;
                    }
                    showCacheStatus(cacheState);

                    // This is a good time to refresh the options menu
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // Show or hide the go-to-current-track item
                        updateGotoItem();
                    }
                } else {
                    // This track is not active; reset the player controls
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by file uri, not by track index, and the position
                // is also stored in the cache.
                String url = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
                if (isCurrentFile(url)) {
                    // Get its seek progress
                    int seekPosition = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);

                    // Update the seek bar
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatTime(seekPosition));
                    }

                    // Ensure that cache service also receives the notification
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(url, seekPosition);
                    }
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track only when the service holds this
                // playlist and the index really changed.
                if (isPlaylistActive() && (trackIndex != Podcast32486_Episode.this.trackIndex)) {
                    showTrack(trackIndex);
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
                // The ERROR label is shown only while bound; the broadcast is not checked against
                // the shown file.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // The field changes only for an existing item, so an invalid index leaves the screen
            // as it was.
            this.trackIndex = trackIndex;

            String title = item.title;
            String description = item.description;

            String date = "";
            if ((item.date != null) && (item.date.length() > 0)) {
                Date parsedDate = DateParser.parse(item.date);

                // Relative date with abbreviated month
                Date now = new Date();
                if (parsedDate != null) {
                    // Parsed dates are shown relative to now, with minute resolution and
                    // abbreviated units and month; an unparseable date is shown as its raw text.
                    date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    date = item.date;
                }
            }

            TextView textView = findViewById(R.id.title_text);
            if (textView != null)
                textView.setText(title);

            textView = findViewById(R.id.track_text);
            if ((this.trackIndex != -1) && (playlist != null)) {
                // The index is shown 1-based: trackIndex 0 in a 10-item playlist passes 1 and 10
                // to the x_of_y string.
                String track = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                if (textView != null) {
                    textView.setText(track);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            textView = findViewById(R.id.date_text);
            if ((date != null) && (date.length() > 0)) {
                if (textView != null) {
                    textView.setText(date);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            textView = findViewById(R.id.description_text);
            // A null description shows the no_description string instead.
            if (textView != null)
                textView.setText((description != null) ? description : getString(R.string.no_description));

            TextView headingView = findViewById(R.id.artist_heading);
            View dividerView = findViewById(R.id.artist_line);
            textView = findViewById(R.id.artist_text);

            String empty = "";
            if (empty.length() > 0) {
                if (headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if (dividerView != null)
                    dividerView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(empty);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null)
                    headingView.setVisibility(View.GONE);
                if (dividerView != null)
                    dividerView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            updateCacheStatus(item.uri);

            // Hide the download progress unless the file is being downloaded
            if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                hideDownloadProgress();
            }

            // Update the total time
            if (item.duration > 0) {
                setTotalTime(FormatUtils.formatSeconds(item.duration));

                if (getSeekBar() != null) {
                    seekBar.setMax(item.duration * 1000);
                }
            }

            // Progress is applied after the max is set, because SeekBar clamps progress to its
            // current max.
            showCachedProgress(item.uri);

            updateGotoItem();
            updateOptionsMenu();

            // Show the playback state of the service
            syncWithService();

            getActivityTitleForAnalytics();

            // Build the analytics content name
            String contentName = "Podcast (" + AppUtils.getActivityName(this, activityId) + ")";
        }
    }

    private void syncWithService() {
        if (audioService != null) {
            // Uses the service state directly and, unlike AudioServiceReceiver, does not first
            // compare the service's track with the one shown.
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();
            CacheItem.CacheState cacheState = CacheItem.CacheState.STOPPED;
            // Same state-to-label mapping as in AudioServiceReceiver: Preparing and unknown states
            // return without setting a cache label.
            if (state == AudioService.PlaybackState.Playing) {
                // Show the appropriate button/view
                refreshProgress();
                startBlink();

                cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                cacheState = CacheItem.CacheState.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();

                // Check if the item is cached
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote() && ((audioCacheService == null) || !audioCacheService.isCached(item.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }

                return;
            } else {
                return;
            }
            showCacheStatus(cacheState);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        // Clicks on the button strip toggle between pausing and playing, and exactly one of the
        // two buttons is visible at a time.
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setTotalTime(String text) {
        if (timeTotalView == null)
            timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    private void updateOptionsMenu() {
        // Without a cache service or playlist all three items are hidden, and the menu is rebuilt
        // only if one of them was visible.
        if ((audioCacheService == null) || (playlist == null)) {
            // No updates can be performed at this point
            boolean changed = false;
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    changed = true;
                }
            }
            if (changed) {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        String url = getCurrentFileUrl();
        AudioItem item = playlist.getItem(trackIndex);

        // Computes the same three visibilities as onPrepareOptionsMenu, except that cancel follows
        // isDownloading alone here.
        boolean enabled = (item != null) && item.isRemote() && !audioCacheService.isCached(url);

        boolean changed = false;
        if (downloadItem != null) {
            boolean newState = enabled && canDownload(url);
            if (downloadItem.isVisible() != newState) {
                downloadItem.setVisible(newState);
                changed = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean newState = enabled && isDownloading(url);
            if (cancelDownloadItem.isVisible() != newState) {
                cancelDownloadItem.setVisible(newState);
                changed = true;
            }
        }
        if (deleteItem != null) {
            boolean newState = (item != null) && item.isRemote() && audioCacheService.isCached(getCurrentFileUrl());
            if (deleteItem.isVisible() != newState) {
                deleteItem.setVisible(newState);
                changed = true;
            }
        }

        // supportInvalidateOptionsMenu runs only when a visibility actually changed, so repeated
        // progress broadcasts do not rebuild the menu each time.
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateGotoItem() {
        if (goToCurrentTrackItem != null) {
            // Shown only when the service holds this playlist, an episode is displayed, and the
            // playlist's current index is not the one on screen.
            boolean newState = (audioService != null) && (trackIndex != -1) && (isPlaylistActive()) && !isCurrentTrack();
            if (goToCurrentTrackItem.isVisible() != newState) {
                goToCurrentTrackItem.setVisible(newState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null)
            downloadProgressBar = findViewById(R.id.download_progress);
        if (downloadProgressBar != null)
            downloadProgressBar.setVisibility(View.GONE);
    }

    /**
     * Re-finds the seek bar after onStop has cleared the reference; it may still return null if
     * the layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        return seekBar;
    }

    private void showCacheStatus(CacheItem.CacheState cacheState) {
        if (statusTextView == null)
            statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null) {
            // STOPPED and READY show an empty label; every other state shows its getLabel text.
            String text = (cacheState == CacheItem.CacheState.STOPPED) || (cacheState == CacheItem.CacheState.READY) ? "" : cacheState.getLabel(this);
            statusTextView.setText(text);
        }
    }

    private void updateCacheStatus(String filename) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getStatus(filename));
        }
    }

    private CacheItem.CacheState getCacheState(String filename) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(filename);
        }

        // NONE stands for "unknown" whenever the cache service is not bound.
        return CacheItem.CacheState.NONE;
    }

    /**
     * Returns the cached state of the file, or the given state if the file has none or PAUSED.
     */
    private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state;
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(filename);
        } else {
            state = CacheItem.CacheState.NONE;
        }
        // Example: a cached DOWNLOADED state with default PLAYING returns DOWNLOADED, while a
        // cached PAUSED or NONE returns PLAYING.
        if (state != CacheItem.CacheState.NONE && state != CacheItem.CacheState.PAUSED) {
            return state;
        }
        return defaultState;
    }

    private void showCachedProgress(String filename) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(filename);
            // Only positive stored positions are applied; 0 leaves the seek bar as it is.
            if ((seekPosition > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(FormatUtils.formatTime(seekPosition));
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
                // Only loads of the two cache files this screen uses refresh the menu.
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast32486_cache.dat"))) {
                    // Enable or disable the option menu items
                    updateOptionsMenu();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Enable or disable the option menu items
                String url = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && url.equals(getCurrentFileUrl())) {
                    updateOptionsMenu();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Enable or disable the option menu items
                String url = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && url.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();

                    updateOptionsMenu();

                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                    // When the service is on this track, its live position is stored along with
                    // the DOWNLOADED status, so playback from the new file can resume there.
                    if ((audioCacheService != null) && (playlist != null)) {
                        // -1 means the service is not on this track. In that case only the status
                        // is updated and the stored position is kept.
                        int seekPosition = -1;
                        if (isCurrentTrackPlaying()) {
                            seekPosition = audioService.getPosition();
                        }

                        if (seekPosition != -1) {
                            audioCacheService.setProgressAndStatus(url, seekPosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && url.equals(getCurrentFileUrl())) {
                    // The deleted message stays for 4500 ms before the runnable below replaces it.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // Allow message to be displayed for 4.5 seconds.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Playing or paused service states win over the cache state, and
                                // the runnable also refreshes the menu since delete and download
                                // items swap.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        // Show the appropriate button/view
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        // Show the appropriate button/view
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        // Show the appropriate button/view
                                        showCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    // Show the appropriate button/view
                                    showCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
                                }

                                updateOptionsMenu();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast32486_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && url.equals(getCurrentFileUrl())) {
                    // Enable or disable the option menu items
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateOptionsMenu();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && url.equals(getCurrentFileUrl())) {
                    String reason = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                    // A non-empty reason is shown inside the error_message string; otherwise the
                    // generic ERROR label is used.
                    if ((reason != null) && (reason.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, reason));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }

                    updateOptionsMenu();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
                if ((filename != null) && (filename.length() > 0) && filename.equals(getCurrentFileUrl())) {
                    String status = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATUS");
                    if (status != null) {
                        // STATUS must be the exact name of a CacheState constant; valueOf throws
                        // on any other value.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);

                        // Enable or disable the option menu items
                        showCacheStatus(cacheState);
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

            if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && url.equals(getCurrentFileUrl())) {
                    long bytesRead = intent.getLongExtra("com.dormeren.ansheedmp3.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.dormeren.ansheedmp3.extra.TOTAL_BYTES", 0);

                    // With a known total the status shows read and total sizes, and the bar uses
                    // kilobyte values from FormatUtils.toKilobytes; once value reaches max the bar
                    // hides.
                    if (bytesTotal > 0) {
                        // Show percentage progress if the length is known
                        String status = context.getString(R.string.downloading_x_of_y_bytesize);
                        setStatusMessage(FormatUtils.formatProgress(context, bytesRead, bytesTotal, status));

                        int value = FormatUtils.toKilobytes(bytesRead);
                        int max = FormatUtils.toKilobytes(bytesTotal);
                        if (downloadProgressBar == null)
                            downloadProgressBar = findViewById(R.id.download_progress);
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(max);
                            downloadProgressBar.setProgress(value);
                            downloadProgressBar.setVisibility((value < max) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Show the number of bytes that have been read
                        String status = context.getString(R.string.downloading_x_bytesize);
                        // An unknown total (0 or less) shows only the byte count and leaves the
                        // bar as it is.
                        setStatusMessage(FormatUtils.formatProgress(context, bytesRead, status));
                    }

                    // Enable or disable the option menu items
                    updateOptionsMenu();
                }
            } else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && url.equals(getCurrentFileUrl())) {
                    // Enable or disable the option menu items
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateOptionsMenu();
                }
            } else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && url.equals(getCurrentFileUrl())) {
                    String reason = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                    if ((reason != null) && (reason.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, reason));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }

                    // An error ends the download, so the progress bar is hidden whatever message
                    // is shown.
                    hideDownloadProgress();
                    updateOptionsMenu();
                }
            }
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)) {
            // Only a service on this exact track is paused; otherwise the click does nothing.
            boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
            if (playlistActive) {
                if (audioCacheService != null) {
                    // The cache is marked PAUSED before the PAUSE intent is sent, so
                    // resolveCacheState will report the default state for this file until the
                    // status changes again.
                    audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
                }

                // Request that the Audio Service pauses
                Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }
}
