/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services. onStart binds AudioService and AudioCacheService and registers three
 * local broadcast receivers. onStop saves the cache and undoes all of that, so the service fields
 * stay null until the next connection arrives. showEpisode sets currentTrackIndex and refreshes
 * the text, status, seek bar and menus for that index, and most other methods reach the shown
 * episode through currentTrackIndex and getCurrentUri. User commands go to the services as direct
 * calls or started intents, and the services answer with broadcasts that update the seek bar,
 * status text and menu items.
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

import com.dormeren.ansheedmp3.AudioService.PlaybackState;
import com.dormeren.ansheedmp3.CacheItem.CacheState;

import java.util.Date;

public class Podcast32479_Episode extends AndromoActivity {
    /**
     * -1 marks this screen's activity index as not looked up; onCreate looks it up once.
     */
    int activityIndex = -1;
    /**
     * Set only by audioServiceConnection when the binder's reference yields a service, and cleared
     * in onStop or on disconnect. Clicks and broadcasts can arrive while it is null, so most
     * readers test it first.
     */
    private AudioService audioService;
    /**
     * serviceBinding is raised as soon as bindService is called, and serviceBound once the
     * connection arrives. onStart tests both so a pending bind is not repeated, and onStop unbinds
     * if either one is set.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * Same pair of flags as for the audio service, here for the cache service connection. onStop
     * clears both flags together with cacheService.
     */
    private boolean cacheServiceBinding;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * The three receivers are created and registered in onStart, then unregistered and set back to
     * null in onStop. A null field means not registered, which is what onStart tests before
     * registering again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * The episode list on screen. It comes from the shared playlist manager or the service. When
     * the audio service already holds the same list, its instance replaces this one so
     * getCurrentIndex follows playback.
     */
    private Playlist playlist;
    /**
     * Gates the download, cancel and delete options items and the download context items. While it
     * is false, onPrepareOptionsMenu hides those three options items.
     */
    private static boolean downloadsEnabled;
    /**
     * Index into playlist of the episode on screen, with -1 meaning none. It is written by
     * showEpisode once the index resolves to an item, and by the restore in onCreate.
     * onSaveInstanceState saves it under the key Track.
     */
    private int currentTrackIndex = -1;
    /**
     * Read only in onCreateOptionsMenu. True keeps the share item and pins it to the toolbar;
     * false removes it from the menu.
     */
    private boolean shareEnabled = false;
    /**
     * Play mode used by the play button and the context Play item, reloaded from the podcast
     * preferences in each onStart. STREAM lets an uncached remote episode play straight from the
     * network. Any other mode starts a download that plays when done.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * activityHelper answers isParentReachable. mainHandler is bound to the thread that builds the
     * activity and runs the delayed status restore after a delete broadcast.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();  private final Handler mainHandler = new Handler();
    /**
     * The view fields below are looked up lazily by their setters. onStop nulls statusView and
     * seekBar so they are found again after a restart.
     */
    private TextView statusView;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    // Toggles the visibility of the current time while blinking.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Until setCurrentTime or a blink stop has looked up the time view, the timer ticks
            // without effect. blinkVisible is flipped on each tick so the next tick shows the
            // other phase.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE
                        : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Filled in onCreateOptionsMenu and null before the menu exists. onPrepareOptionsMenu,
     * updateMenuItems and updateOptionsMenu each check the item they touch for null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Phase of the blink: the value applied on the next tick, then inverted.
     */
    private boolean blinkVisible;
    /**
     * Last status bar color from the toolbar swatch. It is painted onto the music controls and
     * episode header backgrounds.
     */
    private int toolbarColor;
    /**
     * Tint for the control icons and the time, status, track and date texts. applyColors replaces
     * it with the swatch text color or the theme's toolbar text color, and keeps the current value
     * when the theme attribute resolves to 0.
     */
    private int currentColor = -536870913;
    /**
     * Kept as fields so setPlayingState can switch the buttons area between these same two
     * instances as playback starts and stops.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Obtained in onCreate, which runs before onStart registers the receivers and before onStop
     * unregisters them through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32479_activity_title);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu
                .findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is shown on the toolbar with a share icon when sharing is on. Otherwise
        // it is removed, so the share case in onOptionsItemSelected can only fire when
        // shareEnabled is true.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    // This method is called once the menu is selected.
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this,
                        PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Jumps to the playlist's current index. After the audio service connects with the
            // same playlist, that index follows playback. -1 means nothing is current and a toast
            // says so; a missing playlist gives a different toast.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showEpisode(index);
                        return true;
                    }

                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;

            // Builds the text title (author, artist, date) followed by the URI for the shown
            // episode, leaving out empty parts. For example author A, no artist and an unparsable
            // date gives T (A) uri. Without a playlist the activity title is shared instead.
            case R.id.share:
                String playlistItem = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist
                            .getItem(currentTrackIndex);
                    if (audioItem != null) {
                        // Beam this playlist item.
                        String itemTitle = audioItem.title;
                        String author = audioItem.author;
                        String artist = audioItem.artist;
                        String date = audioItem.date;
                        boolean hasAuthor = false;
                        boolean hasArtist = false;
                        boolean hasDate = false;

                        if (author != null && author.length() > 0) {
                            hasAuthor = true;
                        }
                        if (artist != null && artist.length() > 0) {
                            hasArtist = true;
                        }
                        if (date != null && date.length() > 0) {
                            hasDate = true;
                        }
                        // A date DateParser cannot parse is dropped. If the date was the only
                        // extra part, the result keeps empty brackets, as in T () uri.
                        if (hasAuthor || hasArtist || hasDate) {
                            itemTitle += " (";

                            if (hasAuthor) {
                                itemTitle += author;
                                if (hasArtist) {
                                    itemTitle += ", " + artist;
                                }
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        itemTitle += ", " + DateUtils
                                                .formatDateTime(
                                                        this,
                                                        pubDate.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE
                                                                | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasArtist) {
                                itemTitle += artist;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        itemTitle += ", "
                                                + DateUtils
                                                .formatDateTime(
                                                        this,
                                                        pubDate.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE
                                                                | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDate = DateParser.parse(date);
                                if (pubDate != null) {
                                    itemTitle += DateUtils
                                            .formatDateTime(this,
                                                    pubDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE
                                                            | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            itemTitle += ")";
                        }
                        playlistItem += itemTitle + " ";
                        playlistItem += audioItem.uri;
                    }
                    // With a playlist but no item at currentTrackIndex, playlistItem is still
                    // empty, so the shared text is built around an empty title.
                    title = playlistItem;
                }
                // Opens the system share chooser flow with plain text formatted through the
                // listening_to string.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, title));

                startActivity(intent);
                return true;

            // Acts only when the service holds this playlist. It seeks the service to 0 and clears
            // the stored progress of the playlist's current item, which may not be the shown
            // episode. The seek bar is reset only when the service is on the shown episode.
            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist
                                .getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(
                                    audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // With a bound cache service the download is requested directly. Before binding
            // completes, AudioCacheService is started with a DOWNLOAD intent carrying the URI and
            // AUTOPLAY false. getCurrentUri gives an empty string when no episode is shown.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent(
                            "com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.dormeren.ansheedmp3.extra.FROM_URI",
                            getCurrentUri());
                    intent.putExtra(
                            "com.dormeren.ansheedmp3.extra.AUTOPLAY",
                            false);
                    startService(intent);
                }
                return true;

            // Cancelling needs the bound service; without it the item does nothing.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            // Deletes the cached copy, through the bound service or, before binding, through a
            // DELETE intent to AudioCacheService.
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentUri());
                } else {
                    intent = new Intent(
                            "com.dormeren.ansheedmp3.AudioCache.action.DELETE", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.dormeren.ansheedmp3.extra.FROM_URI",
                            getCurrentUri());
                    startService(intent);
                }
                return true;

            // Stop is sent as an intent to AudioService rather than as a method call, and only
            // when the service holds this playlist.
            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(
                            "com.dormeren.ansheedmp3.audio.action.STOP", null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            // Enable the "goto current track" item if there is a current track,
            // if it's currently playing, and if it's not the current track...
            if (playlist != null && audioService != null) {
                // Example: the service plays index 3 of this playlist while index 5 is shown, so
                // the item is visible. If index 3 were shown, or the service held another
                // playlist, it would be hidden.
                boolean isFromSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean showGotoCurrent = (isFromSamePlaylist && currentIndex != -1
                        && currentIndex != currentTrackIndex);
                gotoCurrentTrackItem.setVisible(showGotoCurrent);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download shows for a remote episode that is not cached and whose state allows a new
        // download. Cancel shows while it is queued or downloading, and delete shows for a remote
        // episode already cached. A local item hides all three because canStream is false.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(currentTrackIndex);
            boolean canStream = (currentItem != null && currentItem.isRemote());
            boolean canCache = (canStream && !cacheService
                    .isCached(currentUri));

            if (downloadItem != null) {
                downloadItem.setVisible(canCache
                        && canStartDownload(currentUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canCache
                        && isQueuedOrDownloading(currentUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(canStream
                        && cacheService.isCached(getCurrentUri()));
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here because onStart, which runs after onCreate, registers the receivers
        // through it.
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);

        setToolbarTitle(R.string.Podcast32479_activity_title);

        // ViewStub? -> inflate
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and the surrounding buttons area get click listeners and are registered for
        // the context menu. A long press then opens the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // -1 means the activity index has not been looked up yet.
        if (activityIndex == -1) {
            activityIndex = AppUtils.getActivityIndex(this,
                    "com.dormeren.ansheedmp3.Podcast32479");
        }

        if (savedInstanceState != null) {
            // The restored index is shown again by onStart, which shows currentTrackIndex whenever
            // it is not -1.
            currentTrackIndex = savedInstanceState.getInt("Track");
            // ... and reset our visuals to show that track...
            if (playlist != null && currentTrackIndex != -1) {
                showEpisode(currentTrackIndex);
            }
        }

        if (playlist != null && currentTrackIndex == -1) {
            // Our caller specifies which track is "the current one"
            // through the TRACK_INDEX field of our start intent.
            Intent currentIntent = getIntent();
            if (currentIntent != null) {
                // TRACK_INDEX defaults to -1, and showEpisode leaves the screen unchanged when
                // that index yields no item.
                int trackIndex = currentIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32479_PlaylistManager.getSharedPlaylist();
                showEpisode(trackIndex);
            }
        }

        // The banner goes into contentAdLayout. onDelayedAdLoad loads it into the same layout
        // again.
        AdLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 selects the theme colors until onToolbarSwatchReady supplies swatch colors.
        applyColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int toolbarTextColor) {
        // -1 marks a missing swatch color. Then the backgrounds keep their color and only the text
        // tint is applied, itself falling back to the theme when toolbarTextColor is -1 too.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            // ... music controls section, if visible ...
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            // ... and for episode header ...
            layout = findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(toolbarTextColor);
    }

    /**
     * Resolves the tint and applies it to the play and pause icons and to five texts. SRC_IN
     * paints the tint inside the icon's own shape, so the icon takes the tint color and keeps its
     * outline.
     */
    private void applyColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            // Fallback: use theme default
            int tbThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // A theme attribute that resolves to 0 is missing, and currentColor then keeps its
            // previous value.
            if (tbThemeId != 0) {
                currentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, tbThemeId));
            }
        } else {
            currentColor = toolbarTextColor;
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(currentColor);
        }
        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(currentColor);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(currentColor);
        }
        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(currentColor);
        }
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(currentColor);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            // Play follows the preferred playerType, while Stream forces STREAM, so the same
            // episode can be streamed even when the preference is to download.
            case CMENU_PLAY:
                playTrack(playerType);
                break;
            case CMENU_STREAM:
                playTrack(PlayerType.STREAM);
                break;
            case CMENU_PAUSE:
                // Pause is sent only while the service plays the shown episode, so it cannot pause
                // another track.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case CMENU_STOP:
                if (isServicePlayingPlaylist()) {
                    intent = new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case CMENU_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent(
                            "com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.dormeren.ansheedmp3.extra.FROM_URI",
                            getCurrentUri());
                    intent.putExtra(
                            "com.dormeren.ansheedmp3.extra.AUTOPLAY",
                            false);
                    startService(intent);
                }
                return true;
            // Builds a PendingIntent that plays this playlist at the shown index and hands it over
            // for when the download completes. It goes either to the bound service or as the
            // AUTOPLAY_INTENT extra with AUTOPLAY true. Without a playlist or item nothing is
            // started.
            case CMENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist
                            .getItem(currentTrackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes
                                .next();
                        PendingIntent playIntent = Podcast32479
                                .getPlaybackPendingIntent(
                                        this,
                                        playlist,
                                        currentTrackIndex,
                                        audioItem.title,
                                        requestCode);
                        // The two flags passed after the URI match the direct call in playTrack's
                        // download route; AUTOPLAY is true on the intent route.
                        if (cacheService != null) {
                            cacheService.downloadFile(
                                    getCurrentUri(), false,
                                    true, playIntent);
                        } else {
                            intent = new Intent(
                                    "com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.dormeren.ansheedmp3.extra.FROM_URI",
                                    getCurrentUri());
                            intent.putExtra(
                                    "com.dormeren.ansheedmp3.extra.AUTOPLAY",
                                    true);
                            intent.putExtra(
                                    "com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT",
                                    playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case CMENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case CMENU_DELETE:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentUri());
                } else {
                    intent = new Intent(
                            "com.dormeren.ansheedmp3.AudioCache.action.DELETE", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.dormeren.ansheedmp3.extra.FROM_URI",
                            getCurrentUri());
                    startService(intent);
                }
                return true;
            case CMENU_REWIND:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist
                                .getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(
                                    audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item); // to avoid analytics
        }

        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            // See if our caller handed us a playlist...
            Playlist newPlaylist = Podcast32479_PlaylistManager.getSharedPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showEpisode(trackIndex);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", currentTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The shared playlist is fetched only when none is held, so a playlist adopted from the
        // service survives a stop and restart of this screen.
        if (playlist == null) {
            playlist = Podcast32479_PlaylistManager.getSharedPlaylist();
        }
        if (playlist != null) {
            // A track index restored in onCreate() takes precedence.
            if (currentTrackIndex != -1) {
                showEpisode(currentTrackIndex);
            } else {
                // Otherwise show the track named by our start intent.
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showEpisode(trackIndex);
                    }
                }
            }
        }

        // Reloaded each time, so a change made on the preferences screen applies when the user
        // returns here.
        playerType = PodcastPreferences
                .getDefaultPlayMode(this);

        // START tells the service to start and BIND_AUTO_CREATE creates it if it is not running.
        // The connection callback later sets audioService and calls setupSeekBar.
        if (serviceBound == false && serviceBinding == false) {
            // Bind to our service
            serviceBinding = true;
            Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // PLAYER_TYPE 2 is the same value assigned to audioService.playerType and tested in
            // the STATE_CHANGED receiver; keep all of them equal.
            intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it can keep working after this screen
        // unbinds in onStop. BIND_IMPORTANT raises its priority while bound.
        if (cacheServiceBound == false && cacheServiceBinding == false) {
            // Bind to our service
            cacheServiceBinding = true;
            Intent intent = new Intent(
                    "com.dormeren.ansheedmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When a binding already exists, both cache files are reloaded here in the same order
            // as on connection: the shared audio_cache.dat first, then the podcast's own file is
            // merged in.
            if (cacheServiceBound && cacheService != null) {
                cacheService.load("audio_cache.dat");
                cacheService.loadAndMerge("Podcast32479_cache.dat");
            }
        }

        // Each filter lists every action its receiver handles, and an action missing from a filter
        // never reaches onReceive. LocalBroadcastManager delivers only broadcasts sent inside this
        // app's process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
            intentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dormeren.ansheedmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR");
            intentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        fileDownloaderReceiver, intentFilter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING");
            intentFilter
                    .addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter
                    .addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter
                    .addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
            intentFilter
                    .addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
            intentFilter
                    .addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
            intentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        cacheServiceReceiver, intentFilter);
            }
        }

        // Right after a fresh bind audioService is still null here, so the real setup happens when
        // onServiceConnected calls setupSeekBar again.
        setupSeekBar();
    }

    /**
     * Finds the seek bar and, once the audio service is bound, fills it from the live player when
     * the service is prepared on this playlist and index. Otherwise it uses the position the cache
     * service stored for the episode. It then installs the drag listener and sets the play and
     * pause buttons. Positions share the units of getDuration and getPosition.
     */
    private void setupSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // If we're playing this particular track, set up the playback progress slider...
            boolean isCorrectPlaylist = (playlist != null && playlist.isSamePlaylist(audioService
                    .getPlaylist()));
            boolean isCorrectItem = (audioService.trackIndex == currentTrackIndex);
            if (audioService.isPrepared() && isCorrectPlaylist && isCorrectItem) {
                seekBar.setMax(audioService.getDuration());
                // A position of 0 or below shows the start and 0:00, so an unknown position does
                // not print a negative time.
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils
                            .formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // A duration of 0 or less, such as before the player knows the length, shows 0:00
                // as the total time.
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(FormatUtils
                            .formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Keep the seek bar updated while playing.
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            } else {
                // Otherwise show the saved position for this track.
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(currentTrackIndex);
                }
                // Without a cache service or item only the bar is reset; the current time text
                // keeps whatever it showed before.
                if (cacheService != null && audioItem != null) {
                    int progress = cacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(FormatUtils
                                .formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on each setupSeekBar call, so only one listener is active
            // at a time.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser && audioService != null) {
                        // Is the currently playing track the particular track we're displaying
                        // information about?  If so, then we have extra controls...
                        boolean isCorrectPlaylist = (playlist != null && playlist
                                .isSamePlaylist(audioService
                                        .getPlaylist()));
                        boolean isCorrectItem = (audioService.trackIndex == currentTrackIndex);

                        // The service is only seeked when it holds this episode. For any other
                        // episode the dragged position is just stored through setProgress. It
                        // becomes the start point on the next play via getSavedProgress.
                        if (isCorrectPlaylist && isCorrectItem) {
                            audioService.seekTo(progress);
                        }
                        // The time text and stored progress update on every user drag step,
                        // whether or not the service was seeked.
                        setCurrentTime(FormatUtils
                                .formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(),
                                    progress);
                        }
                    }
                }
            });

            // Uses the flags computed above. If the service is playing another episode, the play
            // button stays visible here.
            setPlayingState(audioService.isPlaying() && isCorrectPlaylist
                    && isCorrectItem);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopBlink();

        // Our cache service gets saved when we stop...
        AudioCacheService.requestSave(this, cacheService);

        // Unbinding a connection that was never bound throws IllegalArgumentException, so the
        // flags decide whether unbindService runs.
        if (serviceBound || serviceBinding) {
            // Disconnect from our service
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            // Disconnect from our cache service
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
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

        // Dropping these views makes the lazy getters look them up again after a restart, and ends
        // the seekBarUpdater chain, which needs a non-null seekBar.
        statusView = null;
        seekBar = null;
    }

    /**
     * Starts the service with the play intent. If it is not bound yet it also binds with the same
     * intent, so onServiceConnected refreshes the seek bar; otherwise the refresh happens here.
     */
    private void startPlayback(Intent intent) {
        startService(intent);
        if (serviceBound == false) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get
            // LocalService instance
            ServiceBinder binder = (ServiceBinder) service;
            // A null referent returns early with serviceBound still false, leaving the screen
            // without a service until a later bind.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // Called before the playlist sync below, so it compares against this screen's playlist
            // as it was before adopting the service's instance.
            setupSeekBar();
            if (playlist != null) {
                // Sync playback state to playlist.
                Playlist servicePlaylist = audioService
                        .getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Current service has a playlist.  If it's the same playlist as
                    // the one we're looking at, use the service's instance, so we
                    // get such things as the current index as well...
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // Not playing anything, and this is a different playlist.
                        // Show the playlist we were created with.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Current service has no playlist.  Hand it the
                    // playlist we were given at creation.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The playlist may have just been swapped for the service's instance, which
                // changes the goto current track visibility computed in onPrepareOptionsMenu.
                supportInvalidateOptionsMenu();

                // Paused on this track? -- Blink the current time...
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (audioItem.isSameAs(serviceItem)) {
                            startBlink();
                        }
                    }
                }
            } else {
                // If we have no playlist now, but if our service already HAS a playlist,
                // then LOOK at it, and see if it's the one we should be showing...
                Playlist servicePlaylist = audioService
                        .getPlaylist();
                // With no playlist of its own, the screen adopts the service's playlist when it is
                // non-empty, has player type 2 and is owned by this class. Ownership matches by
                // the full class name, or by a class name that contains ownerName.
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String ourClassName = getClass().getName();
                    String ownerClassName = servicePlaylist.ownerClassName;
                    if (ourClassName.equals(ownerClassName) ||
                            ourClassName.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        showEpisode(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get
            // LocalService instance
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder
                    .serviceReference.get();
            // Marked bound before the null check, so a null referent still counts as bound until
            // onStop or a disconnect clears it.
            cacheServiceBound = true;
            if (cacheService != null) {
                // We just connected to the cache service.  Tell it to reload the
                // most recent cache file we know about...
                cacheService.load("audio_cache.dat");
                cacheService.loadAndMerge("Podcast32479_cache.dat");

                // We also want it to update the status for what we're displaying...
                if (playlist != null) {
                    AudioItem audioItem = playlist
                            .getItem(currentTrackIndex);
                    if (audioItem != null) {
                        // Decide if we should be displaying the status for this track...
                        updateStatusFor(audioItem.uri);

                        // The stored progress is applied only when the service is not on this
                        // episode. Otherwise the live position from setupSeekBar and the position
                        // broadcasts is shown instead.
                        if (audioService == null
                                || !playlist.isSamePlaylist(audioService.getPlaylist())
                                || audioService.trackIndex != currentTrackIndex) {
                            // If we're NOT the current track, then bring up
                            // the progress for what we had cached.
                            restoreProgress(audioItem.uri);
                        }
                    }
                    // Now that cache states are known, the download, cancel and delete items can
                    // be set correctly.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The string material is the key the helper is asked about.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The timer may be started more than once; stopBlink ends it and makes the time visible.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Forces the time view visible after stopping, so a stop does not leave the time hidden in the
     * off phase.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lazy lookup that repopulates the field after onStop has cleared it. Callers use the field
     * seekBar directly once this returns non-null.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Reads the state straight from the bound service and applies the same mapping as
     * updatePlaybackState. Playing refreshes the seek bar, Paused blinks, Stopped resets the
     * progress, and Preparing shows buffering for a remote item that is not cached.
     */
    private void syncPlaybackUi() {
        if (audioService != null) {
            setPlayingState(audioService.isPlaying());
            PlaybackState currentState = audioService.getState();
            if (currentState == PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                // resolveCacheState keeps a known cache state such as DOWNLOADED instead of the
                // plain PLAYING label.
                updateStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
            } else if (currentState == PlaybackState.Paused) {
                startBlink();
                updateStatusText(CacheState.PAUSED);
            } else if (currentState == PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                updateStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
            } else if (currentState == PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null &&
                            audioItem.isRemote() &&
                            (cacheService == null || !cacheService.isCached(audioItem.uri))) {
                        String buffering = getString(R.string.buffering);
                        setStatusText(buffering);
                    }
                }
            }
        }
    }

    /**
     * Resets only the position and time text; the bar's maximum is left as set by showEpisode or
     * setupSeekBar.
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

    /**
     * When both buttons exist, one is visible and the other GONE. True shows pause and sends area
     * clicks to pausePlayback, false shows play and sends them to playTrack.
     */
    private void setPlayingState(boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        // The pause and play buttons trade places, based on state; the parent
        // button area handles clicks for whichever one is shown.
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener((isPlaying) ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // pausePlayback acts only when the service is on the shown episode, so a tap while
            // another track plays does nothing.
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the playerType loaded from preferences in onStart.
            playTrack(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Without a cache service the status text keeps its previous content.
     */
    private void updateStatusFor(String audioUri) {
        if (cacheService != null) {
            CacheState cacheState = cacheService.getStatus(audioUri);
            updateStatusText(cacheState);
        }
    }

    private CacheState resolveCacheState(String audioUri, CacheState playingState) {
        // Without a bound cache service the state counts as NONE, so the playback state passed in
        // is shown.
        CacheState cacheState = (cacheService != null)
                ? cacheService.getStatus(audioUri)
                : CacheState.NONE;
        // A known cache state wins over the playback state; only NONE or PAUSED falls back to it. For
        // example, a DOWNLOADED file that starts playing shows DOWNLOADED, not PLAYING.
        return cacheState != CacheState.NONE && cacheState != CacheState.PAUSED ? cacheState : playingState;
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its own label from
     * CacheState.getLabel.
     */
    private void updateStatusText(CacheState cacheState) {
        if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (cacheState == CacheState.STOPPED ||
                    cacheState == CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(cacheState.getLabel(this));
            }
        }
    }

    private void setStatusText(String message) {
        if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Gives NONE while no cache service is bound; showEpisode uses it to keep the download bar
     * only during DOWNLOADING.
     */
    private CacheState getCacheState(String audioUri) {
        return (cacheService != null)
                ? cacheService.getStatus(audioUri)
                : CacheState.NONE;
    }

    /**
     * Called with kilobyte values from download progress broadcasts. The bar shows while progress
     * is below max and hides when they meet: 512 of 1024 is visible, 1024 of 1024 is hidden.
     */
    private void updateDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            int visibility = (progress < max ? View.VISIBLE : View.GONE);
            downloadProgress.setVisibility(visibility);
        }
    }

    /**
     * Stores a cache state for the URI, and also the live position when the audio service plays
     * the shown episode. A missing URI, cache service or playlist ends the call with nothing
     * stored.
     */
    private void updateCacheStatus(String uri, CacheState cacheState) {
        if (uri == null || cacheService == null || playlist == null) {
            return;
        }

        // -1 means the audio service is not on this episode. Then only the status is written, and
        // the stored position is left as it was.
        int progress = -1;
        if (isPlayingCurrentTrack()) {
            // isPlayingCurrentTrack has checked that audioService is not null, so the position can
            // be read here.
            progress = audioService.getPosition();
        }

        if (progress != -1) {
            cacheService.setProgressAndStatus(uri, progress, cacheState);
        } else {
            cacheService.setStatus(uri, cacheState);
        }
    }

    /**
     * Keeps the goto current track item in step while the menu is open. It shows when the service
     * holds this playlist and the playlist's current index differs from the shown episode. The
     * menu is invalidated only when visibility actually changes.
     */
    private void updateOptionsMenu() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null &&
                    currentTrackIndex != -1
                    && isServicePlayingPlaylist()
                    && !isCurrentTrack());
            if (isVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the same rules as onPrepareOptionsMenu, but without the downloadsEnabled gate, and
     * invalidates only on a change. The invalidation makes onPrepareOptionsMenu run again, which
     * then also applies downloadsEnabled.
     */
    private void updateMenuItems() {
        boolean refresh = false;
        if (cacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(currentTrackIndex);
            boolean canStream = (currentItem != null && currentItem.isRemote());
            boolean canCache = (canStream && !cacheService
                    .isCached(currentUri));

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = canCache
                        && canStartDownload(currentUri);
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    refresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = canCache
                        && isQueuedOrDownloading(currentUri);
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    refresh = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = canStream
                        && cacheService.isCached(getCurrentUri());
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    refresh = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refresh = true;
            }
        }
        if (refresh) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns an empty string when there is no playlist or item. Receivers and isCurrentFile
     * reject empty URIs, so an empty string never matches a broadcast.
     */
    private String getCurrentUri() {
        AudioItem audioItem = null;
        if (playlist != null) {
            audioItem = playlist.getItem(currentTrackIndex);
        }
        return (audioItem != null) ? audioItem.uri
                : "";
    }

    /**
     * Any state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a new download. It is
     * false without a cache service.
     */
    private boolean canStartDownload(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheState cacheState = cacheService.getStatus(uri);
        boolean canDownload = (cacheState != CacheState.QUEUED
                && cacheState != CacheState.DOWNLOADING
                && cacheState != CacheState.DOWNLOADED
                && cacheState != CacheState.PLAYING);
        return canDownload;
    }

    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheState cacheState = cacheService.getStatus(uri);
        return (cacheState == CacheState.DOWNLOADING);
    }

    /**
     * True only for QUEUED or DOWNLOADING, the states where the cancel items are offered.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheState cacheState = cacheService.getStatus(uri);
        return (cacheState == CacheState.QUEUED
                || cacheState == CacheState.DOWNLOADING);
    }

    /**
     * True whenever the bound service holds the same playlist, whatever its playback state,
     * stopped included.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService
                        .getPlaylist()));
    }

    /**
     * Adds to the check above that the service's track index is the shown one. It also does not
     * look at whether the service is actually playing.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService
                        .getPlaylist()) &&
                audioService.trackIndex == currentTrackIndex);
    }

    /**
     * Compares with the playlist's own current index without asking the service; updateOptionsMenu
     * uses it to hide the goto item on the current track.
     */
    private boolean isCurrentTrack() {
        return (playlist != null &&
                playlist.getCurrentIndex() == currentTrackIndex);
    }

    /**
     * Null or empty URIs never count as the current file, even when no episode is shown and
     * getCurrentUri is also empty.
     */
    private boolean isCurrentFile(String uri) {
        String currentUri = getCurrentUri();
        return (uri != null && uri.length() > 0 && uri.equals(currentUri));
    }

    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isSamePlaylist = (playlist.isSamePlaylist(audioService
                    .getPlaylist()));
            boolean isCurrentItem = audioService.trackIndex == currentTrackIndex;

            // Marks PAUSED in the cache before sending PAUSE, so the stored status reads paused
            // even before the service broadcasts its new state.
            if (isSamePlaylist && isCurrentItem) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
                }

                // tap Pause to pause playback...
                Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Needs a valid shown index, and then hands the playlist to a bound service. Local or asset
     * items and cached remote items play from the service. Uncached remote items stream when
     * playerType is STREAM, and otherwise a download starts that plays when done. Live streams,
     * and remote items whose state forbids a new download, do nothing.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            if (audioItem != null) {
                if (audioItem.isLocal() ||
                        audioItem.isAsset()) {
                    // LOCAL
                    Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX",
                            currentTrackIndex);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                    // The seek bar holds the stored or dragged position, so SEEK_TO resumes
                    // playback there. The same value is written back as the episode's stored
                    // progress.
                    int savedProgress = getSavedProgress();
                    intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO",
                            savedProgress);
                    if (cacheService != null) {
                        cacheService.setProgress(audioItem.uri,
                                savedProgress);
                    }
                    updateStatusText(CacheState.PLAYING);
                    startPlayback(intent);
                } else if (!audioItem.isLiveStream() &&
                        audioItem.isRemote()) {
                    // REMOTE
                    if (cacheService != null) {
                        // Are we already in cache?
                        if (cacheService.isCached(audioItem.uri)) {
                            // PLAY_LOCAL
                            Intent intent = new Intent(
                                    "com.dormeren.ansheedmp3.audio.action.PLAY", null,
                                    getApplicationContext(),
                                    AudioService.class);
                            intent.putExtra(
                                    "com.dormeren.ansheedmp3.extra.TRACK_INDEX",
                                    currentTrackIndex);
                            intent.putExtra(
                                    "com.dormeren.ansheedmp3.extra.PLAYER_TYPE",
                                    2);
                            int savedProgress = getSavedProgress();
                            intent.putExtra(
                                    "com.dormeren.ansheedmp3.extra.SEEK_TO",
                                    savedProgress);
                            cacheService.setProgress(
                                    audioItem.uri, savedProgress);
                            // If the service is already streaming this same file, STREAMING is
                            // shown instead of PLAYING.
                            boolean streamingThis = (audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming());
                            updateStatusText(streamingThis
                                    ? CacheState.STREAMING
                                    : CacheState.PLAYING);
                            startPlayback(intent);
                            return;
                        }

                        // Not in cache.
                        // Are we trying to execute a basic "play" command, or a "stream" command?
                        if (playerType == PlayerType.STREAM) {
                            // PLAY_REMOTE
                            Intent intent = new Intent(
                                    "com.dormeren.ansheedmp3.audio.action.PLAY", null,
                                    getApplicationContext(),
                                    AudioService.class);
                            intent.putExtra(
                                    "com.dormeren.ansheedmp3.extra.TRACK_INDEX",
                                    currentTrackIndex);
                            intent.putExtra(
                                    "com.dormeren.ansheedmp3.extra.PLAYER_TYPE",
                                    2);
                            int savedProgress = getSavedProgress();
                            intent.putExtra(
                                    "com.dormeren.ansheedmp3.extra.SEEK_TO",
                                    savedProgress);
                            cacheService.setProgress(
                                    audioItem.uri, savedProgress);
                            // If the service is already playing this file from the cache, PLAYING
                            // is shown instead of STREAMING.
                            boolean playingLocalThis = (audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingFromCache());
                            updateStatusText(playingLocalThis
                                    ? CacheState.PLAYING
                                    : CacheState.STREAMING);
                            startPlayback(intent);
                            return;
                        }

                        // Not cached and not streaming, so play means download and then play. An
                        // empty URI or a state such as QUEUED or DOWNLOADING ends here without
                        // action.
                        if (canStartDownload(audioItem.uri)) {
                            // Not in cache, not a stream, so a "play" implies "download and play when ready".
                            String uri = audioItem.uri;
                            if (uri != null && uri.length() > 0) {
                                // Starting a new download? Make sure external storage is available
                                if (StorageUtils
                                        .isExternalStorageAvailable()) {
                                    // DOWNLOAD_AND_PLAY
                                    // Remember the current progress for this item.
                                    cacheService.setProgress(
                                            audioItem.uri,
                                            getSavedProgress());
                                    // A false result from downloadFile means the download did not
                                    // start, and the user gets a toast.
                                    if (!cacheService.downloadFile(uri, false,
                                            true, Podcast32479.getPlaybackPendingIntent(this, playlist, currentTrackIndex, audioItem.title, RequestCodes.next()))) {
                                        Toast.makeText(
                                                this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                    return;
                                }
                                // Reached only when external storage is missing; no download is
                                // requested.
                                Toast.makeText(
                                        this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                            return;
                        }
                    } else {
                        // Can't do anything if no cache service
                        Toast.makeText(
                                this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Gives 0 when the seek bar view is missing, which makes playback start from the beginning.
     */
    private int getSavedProgress() {
        return (getSeekBar() != null ? seekBar.getProgress()
                : 0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Turns audio service broadcasts into screen updates. A state change applies only when it
     * comes from player type 2 and the playlist's current index and item match the shown episode.
     * Any other state change resets this screen to not playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
                int sourceType = intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent
                        .getParcelableExtra("com.dormeren.ansheedmp3.extra.CURRENT_ITEM");

                // Example: the service switches to index 2 while index 5 is shown, so the bar
                // resets, play shows and blinking stops.
                if (sourceType == 2 && playlist != null && audioItem != null
                        && playlist.getCurrentIndex() == currentTrackIndex
                        && audioItem.isSameAs(playlist.getCurrentItem())) {
                    // PlaybackState.valueOf needs the STATE extra to be an exact constant name; a
                    // null or unknown name throws.
                    updatePlaybackState(PlaybackState.valueOf(playbackState));

                    // Update options menu so that we see "jump to current" enabled if the playing
                    // playlist is different from what we're looking at...
                    if (PlaybackState.valueOf(playbackState) == PlaybackState.Playing) {
                        updateOptionsMenu();
                    }
                } else {
                    // Not the same stream as *this* activity instance
                    resetProgress();
                    setPlayingState(false);
                    stopBlink();
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates match by file URI rather than by index. The bar and the stored
                // cache progress both follow the playing position.
                String audioUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
                if (isCurrentFile(audioUri)) {
                    int currentPosition = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(FormatUtils
                                .formatTime(currentPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(
                                audioUri, currentPosition);
                    }
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen.
            } else if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", -1);
                // Follows the service to its new track when it plays this playlist, unless that
                // track is already shown.
                if (isServicePlayingPlaylist() && newTrackIndex != currentTrackIndex) {
                    // Show it, if we're not ALREADY showing it...
                    showEpisode(newTrackIndex);
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
                // The error is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Same mapping as syncPlaybackUi, but driven by the state named in the broadcast. The receiver
     * calls it only for the shown episode.
     */
    private void updatePlaybackState(PlaybackState playbackState) {
        setPlayingState((playbackState == PlaybackState.Playing));
        if (playbackState == PlaybackState.Playing) {
            setupSeekBar();
            stopBlink();
            updateStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
        } else if (playbackState == PlaybackState.Paused) {
            startBlink();
            updateStatusText(CacheState.PAUSED);
        } else if (playbackState == PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            updateStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
        } else if (playbackState == PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(currentTrackIndex);
                if (audioItem != null &&
                        audioItem.isRemote() &&
                        (cacheService == null || !cacheService.isCached(audioItem.uri))) {
                    String buffering = getString(R.string.buffering);
                    setStatusText(buffering);
                }
            }
        }
    }

    /**
     * Reports raw download progress, cancellation and errors for the shown episode's URI.
     * Broadcasts for other URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        uri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra(
                            "com.dormeren.ansheedmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent
                            .getLongExtra("com.dormeren.ansheedmp3.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown, so only the byte count is shown and
                    // the progress bar is left as it was. The bar gets both values in the units
                    // toKilobytes returns, since ProgressBar takes int values.
                    if (totalBytes > 0) {
                        String status = FormatUtils
                                .formatProgress(context, progressBytes, totalBytes,
                                        context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(status);
                        updateDownloadProgress(FormatUtils
                                        .toKilobytes(progressBytes),
                                FormatUtils.toKilobytes(totalBytes));
                    } else {
                        String status = FormatUtils
                                .formatProgress(context, progressBytes,
                                        context.getString(R.string.downloading_x_bytesize));
                        setStatusText(status);
                    }
                    // Progress can move the episode into DOWNLOADING, which changes which download
                    // items are offered.
                    updateMenuItems();
                }
            } else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        uri.equals(getCurrentUri())) {
                    updateStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        uri.equals(getCurrentUri())) {
                    String errorMessage = intent
                            .getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                    // A message supplied with the error is shown through error_message; without
                    // one the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(
                                context.getString(R.string.error_message,
                                        errorMessage));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Hides only the bar; the status text keeps its content.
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
     * Follows cache service events for the shown episode's URI, except LOADED, which matches by
     * file name. Most of them refresh the status text and the download, cancel and delete items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
                // Only the two cache files this screen loads trigger a menu refresh; other loaded
                // files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast32479_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheState.DOWNLOADED);
                    // DOWNLOADED is written into the cache service together with the audio
                    // service's current position, when the service is on this episode.
                    updateCacheStatus(fromUri, CacheState.DOWNLOADED);
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentUri())) {
                    // The deleted message stays for 1000 * 4 + 500 = 4500 ms before the status is
                    // rebuilt.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (mainHandler != null) {
                        // By the time this runs, onStop may have cleared both services. The null
                        // checks then either fall back to the cache state or leave the message in
                        // place.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // If audioService thinks we're playing, or paused, restore status of that.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheState.PAUSED);
                                    } else {
                                        // Otherwise rebuild status based on cache service state..
                                        if (cacheService != null) {
                                            updateStatusText(
                                                    cacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                } else {
                                    // Otherwise rebuild status based on cache service state..
                                    if (cacheService != null) {
                                        updateStatusText(
                                                cacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 1000L * 4 + 500);
                    }
                    // Podcast32479_Episode.this is used because the receiver's context parameter
                    // is the broadcast context, not this activity.
                    Toast.makeText(
                            Podcast32479_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentUri())) {
                    updateStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent
                            .getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(
                                context.getString(R.string.error_message,
                                        errorMessage));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String audioUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
                if (audioUri != null && audioUri.length() > 0 &&
                        audioUri.equals(getCurrentUri())) {
                    String statusName = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATUS");
                    if (statusName != null) {
                        // CacheState.valueOf needs the exact constant name; a null name is skipped
                        // above, but an unknown one throws.
                        CacheState cacheState = CacheState.valueOf(statusName);
                        updateStatusText(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Does nothing when getItem returns null for the index, so the previous episode stays shown.
     * Otherwise the index becomes current and the texts are filled first, then the cache status
     * and stored progress, then the menus. syncPlaybackUi runs last so the live playback state can
     * override what was restored.
     */
    private void showEpisode(int index) {
        // Show textual details of the episode at the given index.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                // We know what this is.  Show it.
                currentTrackIndex = index;

                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";

                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date parsedDate = DateParser
                            .parse(audioItem.date);
                    Date currentDate = new Date();
                    if (parsedDate != null) {
                        // 60000 ms sets the minimum resolution to one minute, so anything newer is
                        // reported at that resolution. A date DateParser cannot parse is shown as
                        // the raw string.
                        CharSequence ago = DateUtils.getRelativeTimeSpanString(
                                parsedDate.getTime(), currentDate.getTime(),
                                60000, DateUtils.FORMAT_ABBREV_RELATIVE
                                        | DateUtils.FORMAT_ABBREV_MONTH);
                        date = ago.toString();
                    } else {
                        date = audioItem.date;
                    }
                }

                TextView textView = findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                textView = findViewById(R.id.track_text);
                if (currentTrackIndex != -1 && playlist != null) {
                    // Positions are shown from 1: index 0 of a 12-item playlist reads as 1 and 12
                    // in the x_of_y string.
                    String trackInfo = getString(R.string.x_of_y,
                            (currentTrackIndex + 1), playlist.size());
                    if (textView != null) {
                        textView.setText(trackInfo);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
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
                if (textView != null) {
                    // A null description shows the no_description text; an empty one is shown as
                    // is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }

                // artist (& heading)
                TextView headingTextView = findViewById(R.id.artist_heading);
                View dividerView = findViewById(R.id.artist_line);
                TextView artistTextView = findViewById(R.id.artist_text);

                boolean showArtist = ("".length() > 0);
                if (showArtist) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText("");
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Without a cache service the status line keeps its previous text.
                updateStatusFor(audioItem.uri);
                // The download bar hides unless this episode is downloading, so a bar left from
                // another episode goes away.
                if (getCacheState(audioItem.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // We know how long the track is supposed to be...
                if (audioItem.duration > 0) {
                    setTotalTime(FormatUtils
                            .formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        // Seek bar positions are in milliseconds.
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // Restore our progress for this track...
                restoreProgress(audioItem.uri);

                updateOptionsMenu();
                updateMenuItems();

                syncPlaybackUi();

                getActivityTitleForAnalytics();
                String logLabel = "Podcast ("
                        + AppUtils.getActivityName(this, activityIndex) + ")";
            }
        }
    }

    /**
     * Only a stored position above 0 is applied. A 0 or absent position puts the seek bar back to
     * the start.
     */
    private void restoreProgress(String audioUri) {
        // Without a cache service the bar and time text are left unchanged.
        if (cacheService != null) {
            int progress = cacheService.getProgress(audioUri);
            if (progress > 0) {
                // Restore our saved position for this file
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils
                            .formatTime(progress));
                }
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Skips an id already in the menu, so the same command is never added twice. Items use group 0
     * and order 0 and appear in the order they are added.
     */
    private static void addContextMenuItem(ContextMenu menu, int itemId,
                                           int stringId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, stringId);
        }
    }

    /**
     * While the service plays or is paused, it copies the live position into the bar when the
     * service is on the shown episode. It reposts itself every 1000 ms only while playing, so the
     * chain stops at pause. After onStop clears seekBar or audioService, the next run does nothing
     * and the chain ends.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // If we're playing this particular track, setup the progress updates...
                boolean isCorrectPlaylist = (playlist != null && playlist.isSamePlaylist(audioService
                        .getPlaylist()));
                boolean isCorrectItem = (audioService.trackIndex == currentTrackIndex);
                if (isCorrectPlaylist && isCorrectItem) {
                    // Update seekbar
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils
                                .formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Keep updating while playing.
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
    };

    /**
     * Item ids for the episode context menu. They must stay distinct because onContextItemSelected
     * switches on them.
     */
    private static final int CMENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CMENU_DOWNLOAD = 12;
    private static final int CMENU_CANCEL_DOWNLOAD = 13;
    private static final int CMENU_STREAM = 14;
    private static final int CMENU_PLAY = 15;
    private static final int CMENU_PAUSE = 16;
    private static final int CMENU_STOP = 17;
    private static final int CMENU_REWIND = 18;
    private static final int CMENU_DELETE = 19;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            if (audioItem != null &&
                    audioItem.isRemote() &&
                    !cacheService.isCached(getCurrentUri())) {
                // Add download commands, if downloading is supported...
                if (downloadsEnabled && canStartDownload(getCurrentUri())) {
                    addContextMenuItem(menu, CMENU_DOWNLOAD_AND_PLAY,
                            R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, CMENU_DOWNLOAD,
                            R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addContextMenuItem(menu, CMENU_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered unless the episode is already streaming, downloading,
                // downloaded, playing or paused. For example a DOWNLOADING episode shows cancel
                // but not stream.
                boolean canStream = true;
                if (cacheService != null) {
                    CacheState cacheState = cacheService
                            .getStatus(getCurrentUri());
                    if (cacheState == CacheState.STREAMING
                            || cacheState == CacheState.DOWNLOADING
                            || cacheState == CacheState.DOWNLOADED
                            || cacheState == CacheState.PLAYING
                            || cacheState == CacheState.PAUSED) {
                        canStream = false;
                    }
                }
                if (canStream) {
                    addContextMenuItem(menu, CMENU_STREAM,
                            R.string.audio_context_menu_stream);
                }

                // isPlayingCurrentTrack has checked that audioService is not null, so it can be
                // read in the same condition.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, CMENU_PAUSE,
                            R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() &&
                        (audioService.isPlaying() || audioService
                                .isPaused())) {
                    addContextMenuItem(menu, CMENU_STOP,
                            R.string.audio_context_menu_stop);
                }
            } else {
                // Not streamable, or already cached...
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() ||
                            !audioService.isPlaying()) {
                        addContextMenuItem(menu, CMENU_PLAY,
                                R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() ||
                            !audioService.isPlaying()) {
                        addContextMenuItem(menu, CMENU_PLAY,
                                R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addContextMenuItem(menu, CMENU_PAUSE,
                                R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() &&
                            (audioService.isPlaying() || audioService
                                    .isPaused())) {
                        addContextMenuItem(menu, CMENU_STOP,
                                R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears only when the bar shows a position above 0, whether that came from
            // playback or from stored progress.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextMenuItem(menu, CMENU_REWIND,
                        R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever the URI is cached, whichever branch was taken above.
            if (cacheService.isCached(getCurrentUri())) {
                addContextMenuItem(menu, CMENU_DELETE,
                        R.string.audio_context_menu_delete);
            }
        }
    }
}
