/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, rewind,
 * download, cancel or delete it. onStart takes the playlist from Podcast32483_PlaylistManager and
 * shows the track chosen by the saved "Track" value or the intent's TRACK_INDEX extra. It then
 * binds AudioService and AudioCacheService and registers three local broadcast receivers, and
 * onStop saves the cache and undoes all of these steps. The two ServiceConnections fill
 * audioService and cacheService, which the helpers check for null before use. The receivers push
 * playback state, position and download progress back into the seek bar, status text, play/pause
 * buttons and menu items. The field trackIndex is compared with audioService.trackIndex and
 * playlist.getCurrentIndex() to decide whether the service is working on the episode shown here.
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

public class Podcast32483_Episode extends AndromoActivity {

    /**
     * Static, so one instance is shared by every instance of this activity; in this class it is
     * used only by isParentReachable.
     */
    private static ActivityHelper helper = new ActivityHelper();
    /**
     * Static flag that gates the download, cancel and delete entries. While it is false,
     * onPrepareOptionsMenu hides those three options items and onCreateContextMenu leaves out the
     * two download entries.
     */
    private static boolean offlineEnabled;

    /**
     * -1 means not yet looked up. onCreate resolves it through AppUtils.getActivityIndex, and
     * showTrack uses it only to build an analytics activity name.
     */
    int sourceId = -1;

    //region for audio

    private int trackIndex = -1;
    /**
     * When the audio service reports the same playlist, onServiceConnected swaps this field for
     * the service's own instance, so it may be shared with the service rather than held only by
     * this screen.
     */
    private Playlist playlist; //if this dead, re-create from Podcast32483_PlaylistManager
    /**
     * While false, onCreateOptionsMenu removes the share item. When true, the item is pinned to
     * the action bar with a share icon.
     */
    private boolean shareEnabled = false;
    /**
     * Starts as STREAM and is reloaded in onStart from PodcastPreferences. With a non-STREAM mode,
     * playing an uncached remote episode downloads it and plays it afterwards instead of streaming
     * it.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Every receiver registered in onStart goes through this manager, so only in-app broadcasts
     * reach them; onStop unregisters them through the same manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These four items are captured in onCreateOptionsMenu and stay null until the options menu
     * exists, which is why updateMenuItems and updateGotoItem check each one before touching it.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily on first use, like the view fields below.
     */
    private ProgressBar downloadProgress;

    /**
     * Each view field is filled by findViewById on first use. onStop clears seekBar and statusView
     * so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Created with the activity, so posted runnables run on the thread that built it. The DELETED
     * broadcast uses it to delay restoring the normal status text.
     */
    private final Handler handler = new Handler();

    /**
     * Both listeners are created once and reused, because updatePlayPauseButtons swaps them on the
     * buttons container each time the playing state changes.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * audioBindRequested is set as soon as bindService is called, and audioConnected once the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a bind still pending at stop is released too.
     */
    private boolean audioBindRequested;
    private boolean audioConnected;
    /**
     * Each receiver field is non-null only while the receiver is registered; onStart checks for
     * null so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;

    /**
     * Set in audioConnection.onServiceConnected and cleared on disconnect or in onStop; null means
     * no bound audio service.
     */
    private AudioService audioService;

    /**
     * Same request and connect pair as the audio fields, but for the cache service, which onStart
     * also starts before binding.
     */
    private boolean cacheBindRequested;
    private boolean cacheConnected;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    //endregion

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the fixed key "material".
        return helper.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be obtained before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32483_activity_title);

        // Inflates the controls layout in place of the stub. With NO_ID as the inflated id, the
        // inflated root keeps the id it has in its own layout.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The fields are looked up only if not already cached, then given their click listeners
        // and registered for the context menu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the view makes a long press open the menu built in onCreateContextMenu.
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
            // The container gets no click listener here; updatePlayPauseButtons assigns one later.
            registerForContextMenu(buttonsView);
        }

        // Resolved once, because -1 is the unresolved marker.
        if (sourceId == -1) {
            sourceId = AppUtils.getActivityIndex(this, "com.dormeren.ansheedmp3.Podcast32483");
        }

        // Restores the index saved by onSaveInstanceState under "Track". The track is shown here
        // only if a playlist is already held; otherwise onStart shows it after fetching the
        // playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        // Without a restored track, the track comes from the launching intent's TRACK_INDEX extra;
        // a missing extra yields -1, which showTrack ignores because getItem finds no item.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int itemIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32483_PlaylistManager.getLoadedPlaylist();
                showTrack(itemIndex);
            }
        }

        // onDelayedAdLoad repeats this same call later.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the theme path in applyToolbarColor.
        applyToolbarColor(-1);
    }

    /**
     * Picks the accent color and tints the play and pause icons and the time, status, track and
     * date texts with it. A swatchColor of -1 reads the toolbar theme's text color; if the theme
     * defines no toolbar_theme attribute (id 0), accentColor keeps its previous value, which at
     * first is its field initializer.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) // -1 means the Palette didn't produce a color
        {
            int accentId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (accentId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, accentId));
            }
        } else {
            accentColor = swatchColor;
        }

        // re-color the controls with the accent color

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            // SRC_IN replaces the icon's color with the accent while keeping the icon's own alpha
            // shape.
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        TextView status = findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(accentColor);
        }

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }

        TextView track = findViewById(R.id.track_text);
        if (track != null) {
            track.setTextColor(accentColor);
        }

        TextView date = findViewById(R.id.date_text);
        if (date != null) {
            date.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int textColor) {
        // A palette color of -1 leaves toolbarColor and both backgrounds unchanged, but the accent
        // is still reapplied with textColor, which can itself be -1 and fall back to the theme.
        if (paletteColor != -1) {
            toolbarColor = paletteColor;

            // re-color toolbar-like stuff
            LinearLayout layout = findViewById(R.id.music_controls);
            if (null != layout) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = findViewById(R.id.episode_header);
            if (null != layout) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The four captured items are later shown or hidden by onPrepareOptionsMenu,
        // updateMenuItems and updateGotoItem.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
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
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; unknown ids go to the base class and return its result.
        boolean result = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback when it is unbound.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            case R.id.download:
                // When the cache service is not bound yet, the same request is sent as a
                // start-service intent with the episode URI and AUTOPLAY false, so the download
                // can begin before the binding completes.
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentUri());
                } else {
                    intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                // Jumps to the playlist's current index; with no current index (-1) or no
                // playlist, only a toast is shown.
                boolean error = false;
                int resourceId = 0;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        error = true;
                        resourceId = R.string.no_current_track;
                    }
                } else {
                    error = true;
                    resourceId = R.string.error_no_playlist;
                }
                if (error) {
                    Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.rewind:
                // isPlaylistPlaying is true only with audioService bound. The saved progress is
                // cleared for the playlist's current item, which may differ from the shown
                // episode, while the seek bar is reset only if the service is on the shown
                // episode.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                cacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            case R.id.share:
                // Builds "title (artist, album, date) uri". For title "Ep 5", artist "Host", empty
                // album and a parseable date, the text is "Ep 5 (Host, <short date>) <uri>". The
                // parentheses appear only if the artist, album or date is non-empty, and a date
                // that DateParser cannot parse is dropped.
                String text = "";
                String activityTitle = getTitle().toString();
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }
                if (currentItem != null) {
                    String name = currentItem.title;
                    String artist = currentItem.artist;
                    String album = currentItem.album;
                    String dateRaw = currentItem.date;

                    boolean hasArtist = ((artist != null) && (artist.length() > 0));
                    boolean hasAlbum = ((album != null) && (album.length() > 0));
                    boolean hasDate = ((dateRaw != null) && (dateRaw.length() > 0));

                    if (hasArtist || hasAlbum || hasDate) {
                        text = name + " (";
                        Date date;
                        if (hasArtist) {
                            text = text + artist;
                            if (hasAlbum) {
                                text = text + ", " + album;
                            }
                            if (hasDate) {
                                date = DateParser.parse(dateRaw);
                                if (date != null) {
                                    text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasAlbum) {
                            text = text + album;
                            if (hasDate)
                            {
                                date = DateParser.parse(dateRaw);
                                if (date != null) {
                                    text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasDate) {
                            date = DateParser.parse(dateRaw);
                            if (date != null) {
                                text = text + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        name = text + ")";
                    }
                    text = name + " ";
                    text = text + currentItem.uri;
                }
                // With a playlist held, the built text replaces the activity title, so the
                // activity title is shared only when there is no playlist.
                if (playlist != null) {
                    activityTitle = text;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to format string and offered to any app
                // that accepts plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
                startActivity(intent);
                break;
            case R.id.stop:
                // The STOP intent goes to AudioService only if the service holds this screen's
                // playlist.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto item is shown only when the service holds the same playlist, that playlist has
        // a current index, and the index differs from the shown track. With track 3 shown and
        // current index 5 it is shown; with current index 3 it is hidden.
        if (gotoTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isVisible = true;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int newIndex = playlist.getCurrentIndex();
                if (!samePlaylist || (newIndex == -1) || (newIndex == trackIndex)) {
                    isVisible = false;
                }
                gotoTrackItem.setVisible(isVisible);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download is offered for a remote, uncached episode whose cache state allows a download.
        // Cancel is offered for such an episode while it is queued or downloading, and delete for
        // a remote episode that is cached.
        if (offlineEnabled && (cacheService != null) && (playlist != null)) {
            String cacheKey = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean show = false;
            if ((item != null) && item.isRemote() && !cacheService.isCached(cacheKey)) {
                show = true;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(show && canDownload(cacheKey));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(show && isQueuedOrDownloading(cacheKey));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentUri()));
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
     * STOPPED and READY clear the status text; every other state shows its own label.
     */
    private void showCacheStatus(CacheItem.CacheState state) {
        if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY)) {
                statusView.setText("");
            } else {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * The service is started before binding, so it keeps running after this screen unbinds. If a
     * connection already exists, the seek bar is set up at once; otherwise onServiceConnected does
     * it when the binding completes.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioConnected) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Leaves the menu unchanged when an item with this id is already present, so the same entry is
     * not added twice.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleResource) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleResource);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Without a menu, only the base class's work is done.
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Entries are added only when the cache service is bound and a playlist is held; otherwise
        // the menu has just its header.
        if ((cacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            // add specific menu items depending on current playback state
            if ((item != null) && (item.isRemote() && !cacheService.isCached(getCurrentUri()))) {
                if (offlineEnabled && canDownload(getCurrentUri())) {
                    addMenuItemIfMissing(menu, ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, ID_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfMissing(menu, ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                if (canStream(getCurrentUri())) {
                    addMenuItemIfMissing(menu, ID_STREAM, R.string.audio_context_menu_stream);
                }
                // audioService.isPlaying is reached only after isPlayingCurrentTrack returned
                // true, which needs audioService to be bound.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, ID_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, ID_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService != null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, ID_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, ID_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, ID_STOP, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Here audioService is null, so isPlayingCurrentTrack returns false and the ||
                    // stops before audioService.isPlaying is called; play is then always offered.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, ID_PLAY, R.string.audio_context_menu_play);
                    }
                }
            }
            // Rewind is offered whenever the seek bar is past zero, but onContextItemSelected
            // rewinds only if the service holds this playlist.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItemIfMissing(menu, ID_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any cached episode, whichever branch above ran.
            if (cacheService.isCached(getCurrentUri())) {
                addMenuItemIfMissing(menu, ID_DELETE, R.string.audio_context_menu_delete);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        PendingIntent playIntent;
        Intent serviceIntent;
        switch (item.getItemId()) {
            // The PendingIntent, built with a new request code from RequestCodes.next(), is handed
            // to the cache service so that the episode plays once its download finishes.
            case ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
                        playIntent = Podcast32483.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.downloadFile(getCurrentUri(), false, true, playIntent);
                        } else {
                            // When the cache service is unbound, the same autoplay request travels
                            // as extras on a start-service intent.
                            serviceIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
                            serviceIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", playIntent);
                            startService(serviceIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case ID_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    serviceIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
                    serviceIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                break;
            case ID_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            case ID_PLAY:
                // Play uses the preferred playMode, while the stream entry forces STREAM even when
                // the preference would download first.
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                break;
            case ID_STREAM:
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;
            case ID_PAUSE:
                // pausePlayback repeats the same-track check itself.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;
            case ID_STOP:
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            case ID_REWIND:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                cacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            case ID_DELETE:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentUri());
                } else {
                    serviceIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
                    startService(serviceIntent);
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * False while the cache service is unbound. Any state other than the five listed allows
     * streaming: QUEUED gives true, while DOWNLOADING or PAUSED gives false.
     */
    private boolean canStream(final String uri) {
        boolean result = false;

        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getStatus(uri);
            result = (state != CacheItem.CacheState.STREAMING)
                    && (state != CacheItem.CacheState.DOWNLOADING)
                    && (state != CacheItem.CacheState.DOWNLOADED)
                    && (state != CacheItem.CacheState.PLAYING)
                    && (state != CacheItem.CacheState.PAUSED);
        }

        return result;
    }

    /**
     * False while unbound. PAUSED or STREAMING gives true, so a streamed episode can still be
     * downloaded, while QUEUED, DOWNLOADING, DOWNLOADED or PLAYING gives false.
     */
    private boolean canDownload(final String uri) {
        boolean result = false;

        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getStatus(uri);
            result = (state != CacheItem.CacheState.QUEUED)
                    && (state != CacheItem.CacheState.DOWNLOADING)
                    && (state != CacheItem.CacheState.DOWNLOADED)
                    && (state != CacheItem.CacheState.PLAYING);
        }

        return result;
    }

    /**
     * Hands this playlist to the bound service, then picks a path by item type. A local or asset
     * item, or a cached remote item, is played directly. A remote item in STREAM mode is streamed.
     * Otherwise the item is downloaded with a PendingIntent that plays it afterwards.
     */
    private void startPlayback(final PlayerType mode) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // The same player type value 2 is put in each PLAY intent and is compared in
                // AudioServiceReceiver and in audioConnection.
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocal() || audioItem.isAsset()) {
                    // local file or playlist
                    Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                    // Playback starts from the seek bar's current position, and that position is
                    // also stored as the episode's cache progress so the two agree.
                    int position = getSeekProgress();
                    intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", position);
                    if (cacheService != null) {
                        cacheService.setProgress(audioItem.uri, position);
                    }
                    // The status is set before the service reports back, so the label changes as
                    // soon as the user taps play.
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAndBindAudio(intent);
                } else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isCached(audioItem.uri)) {
                            Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                            int position = getSeekProgress();
                            intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", position);
                            cacheService.setProgress(audioItem.uri, position);
                            // Shows STREAMING if the service's current item is this episode and it
                            // is streaming; otherwise it shows PLAYING.
                            showCacheStatus((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAndBindAudio(intent);
                        } else if (mode == PlayerType.STREAM) {
                            Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                            int position = getSeekProgress();
                            intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", position);
                            cacheService.setProgress(audioItem.uri, position);
                            // The opposite test from the cached branch: PLAYING if the service is
                            // already playing this episode from cache, otherwise STREAMING.
                            showCacheStatus((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ?
                                    CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAndBindAudio(intent);
                        } else if (canDownload(audioItem.uri)) {
                            if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    cacheService.setProgress(audioItem.uri, getSeekProgress());
                                    // The download plays the track when done (the play PendingIntent). A false
                                    // result means the cache service refused it.
                                    if (!cacheService.downloadFile(audioItem.uri, false, true, Podcast32483.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next()))) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows one of the two buttons and gives the buttons container the opposite action, so tapping
     * the container toggles playback. With isPlaying true, pause is visible and a tap on the
     * container pauses.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Uses only the playlist's current index and does not consult the service.
     */
    private boolean isCurrentTrack() {
        boolean result = false;
        if (playlist != null) {
            result = playlist.getCurrentIndex() == trackIndex;
        }
        return result;
    }

    /**
     * True when the service holds the same playlist and its trackIndex equals the shown track; it
     * does not check whether audio is actually playing.
     */
    private boolean isPlayingCurrentTrack() {
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            result = samePlaylist && (audioService.trackIndex == trackIndex);
        }
        return result;
    }

    /**
     * Checks only that the service holds the same playlist, not the service's playback state.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist activePlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(activePlaylist);
        }

        return result;
    }

    /**
     * A null or empty file never matches, so an empty name does not match the "" that
     * getCurrentUri returns when no item is shown.
     */
    private boolean isCurrentFile(final String file) {
        return ((file != null) && (file.length() > 0) && file.equals(getCurrentUri()));
    }

    /**
     * Used by onPrepareOptionsMenu and the context menu for the cancel entry.
     */
    private boolean isQueuedOrDownloading(final String uri) {
        boolean result = false;

        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getStatus(uri);
            result = (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
        }

        return result;
    }

    /**
     * Narrower than isQueuedOrDownloading. updateMenuItems uses this one, so for a QUEUED episode
     * it sets cancel hidden while onPrepareOptionsMenu shows it.
     */
    private boolean isDownloading(final String uri) {
        boolean result = false;

        if (cacheService != null) {
            result = cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
        }

        return result;
    }

    /**
     * Returns 0 when there is no seek bar.
     */
    private int getSeekProgress() {
        int result = 0;
        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }
        return result;
    }

    /**
     * The episode URI doubles as the cache key. It is "" when there is no playlist or no item at
     * trackIndex.
     */
    private String getCurrentUri() {
        String result = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                result = item.uri;
            }
        }

        return result;
    }

    /**
     * Reports NONE while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheState(final String uri) {
        CacheItem.CacheState result = CacheItem.CacheState.NONE;

        if (cacheService != null) {
            result = cacheService.getStatus(uri);
        }

        return result;
    }


    private void updateCacheStatus(final String uri) {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getStatus(uri);
            showCacheStatus(state);
        }
    }

    /**
     * Only a saved position above zero is applied; zero or less leaves the seek bar as it is.
     */
    private void updateSeekFromCache(final String uri) {
        if (cacheService != null) {
            int position = cacheService.getProgress(uri);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatTime(position));
                }
            }
        }
    }

    private void setStatusMessage(String text) {
        if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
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
     * Recomputes the three cache-related items and calls supportInvalidateOptionsMenu only if any
     * visibility actually changed. This matters because it runs on every download PROGRESS
     * broadcast.
     */
    private void updateMenuItems() {

        boolean needsInvalidate = false;

        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean show = false;
            // show means a remote episode that is not cached yet.
            if (item != null && item.isRemote() && !cacheService.isCached(uri)) {
                show = true;
            }

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean isVisible = show && canDownload(uri);
                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    needsInvalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean isVisible = show && isDownloading(uri);
                if (wasVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    needsInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean isVisible = item != null && item.isRemote() && cacheService.isCached(getCurrentUri());
                if (wasVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    needsInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    needsInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    needsInvalidate = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    needsInvalidate = true;
                }
            }
        }

        // A single invalidate covers all three items.
        if (needsInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The goto item is shown when the service is bound, a track is shown, the service holds this
     * playlist, and the playlist's current index differs from the shown track.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean wasVisible = gotoTrackItem.isVisible();
            boolean isVisible = false;
            if ((audioService != null) && (trackIndex != -1)) {
                if (isPlaylistPlaying()) {
                    if (!isCurrentTrack()) {
                        isVisible = true;
                    }
                }
            }

            if (wasVisible != isVisible) {
                gotoTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Looked up on first use; onStop clears it so the view is found again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Acts only when the service is on this exact episode. The cache status is set to PAUSED
     * before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (samePlaylist && (audioService.trackIndex == trackIndex)) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }

                Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * The parameter shadows the field, and the field is updated only once an item exists at that
     * index, so an invalid index leaves the previous episode on screen.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                String name = audioItem.title;
                String description = audioItem.description;
                String artist = "";
                String dateString = "";
                if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (date != null) {
                        // A parseable date is shown relative to now with minute resolution and
                        // abbreviated units; a date DateParser cannot parse is shown as the raw
                        // string.
                        dateString = DateUtils.getRelativeTimeSpanString(
                                date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateString = audioItem.date;
                    }
                }

                this.trackIndex = trackIndex;

                TextView titleView = findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(name);
                }

                TextView trackView = findViewById(R.id.track_text);
                if ((this.trackIndex != -1) && (playlist != null)) {
                    // The index is shown 1-based: index 0 in a 12-item playlist is formatted with
                    // 1 and 12.
                    String text = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
                    if (trackView != null) {
                        trackView.setText(text);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }

                TextView dateView = findViewById(R.id.date_text);
                if ((dateString != null) && (dateString.length() > 0)) {
                    if (dateView != null) {
                        dateView.setText(dateString);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description falls back to the no_description string; an empty one is
                    // shown as it is.
                    descriptionView.setText((description == null) ? getString(R.string.no_description) : description);
                }

                TextView label = findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView artistView = findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }


                updateCacheStatus(audioItem.uri);

                // The download bar stays visible only while this episode's cache state is
                // DOWNLOADING.
                if (getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Duration is in seconds, and the seek bar max is set in thousandths: 1800 seconds
                // gives a max of 1,800,000.
                if (audioItem.duration > 0) {
                    setTotalTime(FormatUtils.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // Runs after the max is set, because a SeekBar clamps progress to its current max.
                updateSeekFromCache(audioItem.uri);

                // These steps read trackIndex and so must follow the assignment above.
                updateGotoItem();
                updateMenuItems();
                syncWithService();

                String activityTitle = getActivityTitleForAnalytics();
                String activityName = "Podcast (" + AppUtils.getActivityName(this, sourceId) + ")";
            }
        }
    }

    /**
     * Applies the polled service state the same way AudioServiceReceiver applies a STATE_CHANGED
     * broadcast. Preparing shows "buffering" for an uncached remote episode and returns without a
     * cache status; any other unlisted state changes nothing.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }

        updatePlayPauseButtons(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getState();
        CacheItem.CacheState cacheState;
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startBlink();
            // The cache state wins over PLAYING unless it is NONE or PAUSED; see getCacheStateOr.
            cacheState = getCacheStateOr(getCurrentUri(), CacheItem.CacheState.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();
            cacheState = CacheItem.CacheState.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            cacheState = getCacheStateOr(getCurrentUri(), CacheItem.CacheState.STOPPED);
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if ((audioItem != null) && audioItem.isRemote() && ((cacheService == null) || !cacheService.isCached(audioItem.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
            return;
        } else {
            return;
        }

        showCacheStatus(cacheState);
    }

    /**
     * Returns orState when the cache service is unbound or reports NONE or PAUSED. Any other cache state
     * takes precedence.
     */
    private CacheItem.CacheState getCacheStateOr(final String uri, CacheItem.CacheState orState) {
        CacheItem.CacheState result = orState;
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            state = cacheService.getStatus(uri);
        }
        // With fallback PLAYING and a cache state of DOWNLOADED, DOWNLOADED is shown; with a cache
        // state of PAUSED, PLAYING is shown.
        if (state != CacheItem.CacheState.NONE && state != CacheItem.CacheState.PAUSED) {
            result = state;
        }

        return result;
    }

    /**
     * Each run flips the current-time view between visible and invisible, using blinkVisible to
     * alternate. It does nothing until currentTimeView has been looked up.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible;

    private void stopBlink() {
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
    }

    private void startBlink() {
        // Needs currentTimeView to be cached already; the view is made visible at once so the
        // blink starts from a visible frame.
        if ((blinkHandler != null) && (currentTimeView != null)) {
            blinkHandler.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * toolbarColor is set only when the palette gives a color. accentColor keeps its initializer
     * until the theme or palette supplies one.
     */
    private int toolbarColor;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Puts the seek bar and the current-time text back at zero.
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
     * Looks the seek bar up afresh on every call. When the service is prepared on this episode,
     * the bar takes the service's duration and position, and progressUpdater is scheduled if audio
     * is playing. Otherwise the bar shows the position saved in the cache. Without a seek bar or a
     * bound service, nothing is done.
     */
    private void setupSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean samePlaylist = false;
            boolean isCurrent = false;
            if (playlist != null) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            }
            if (samePlaylist) {
                isCurrent = (audioService.trackIndex == trackIndex);
            }

            if (audioService.isPrepared() && isCurrent) {
                seekBar.setMax(audioService.getDuration());

                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(FormatUtils.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(FormatUtils.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the once-a-second refresh; progressUpdater reposts itself while audio
                    // keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if ((cacheService != null) && (item != null)) {
                    int position = cacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Here the current-time text is not reset, unlike in the branches above.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic setProgress calls, such as those from progressUpdater, arrive
                    // with fromUser false and are ignored so they do not seek the player.
                    if (!fromUser || (audioService == null)) {
                        // only react to changes made by the user
                        return;
                    }

                    boolean samePlaylist = false;
                    if (playlist != null) {
                        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    boolean isCurrent = samePlaylist && (audioService.trackIndex == trackIndex);
                    if (isCurrent) {
                        // The player seeks only if it is on this episode. The position is stored
                        // in the cache in any case, and startPlayback reads the bar, so a later
                        // play starts from there.
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(FormatUtils.formatTime(progress));
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentUri(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            if (audioService.isPlaying()) {
                // The pause button is shown only if audio is playing and it is this episode.
                updatePlayPauseButtons(true && isCurrent);
            } else {
                updatePlayPauseButtons(false);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this value back under the same "Track" key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A playlist that is already held is kept.
        if (playlist == null) {
            playlist = Podcast32483_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            // A restored or already shown track takes priority over the intent's extra.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int itemIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (itemIndex != -1) {
                        showTrack(itemIndex);
                    }
                }
            }
        }

        // Reloaded on every start so a change made in PodcastPreferences takes effect on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; BIND_AUTO_CREATE creates it if
        // needed. startAndBindAudio starts it once playback is requested.
        if (!audioConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound. If it is already connected, the two cache
        // files are reloaded instead: the shared file first, then this podcast's file merged into
        // it.
        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheConnected && (cacheService != null)) {
            cacheService.load("audio_cache.dat");
            cacheService.loadAndMerge("Podcast32483_cache.dat");
        }

        // Receivers were unregistered in onStop, so they are registered again on each start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // On a fresh start audioService is still null and this does nothing; the real setup
        // happens in onServiceConnected.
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
        super.onStop();

        // Called before unbinding, while cacheService still refers to the bound service or is
        // null.
        AudioCacheService.requestSave(this, cacheService);

        // Unbinds even if the connection never arrived, because bindService was already called.
        if (audioConnected || audioBindRequested) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next start looks the views up again.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the stored intent so later getIntent calls see the new one, refreshes the playlist
     * from the manager if it has one, and shows the requested track; a missing TRACK_INDEX changes
     * nothing.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist loadedPlaylist = Podcast32483_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }
            int itemIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (itemIndex != -1) {
                showTrack(itemIndex);
            }
        }
    }

    /**
     * Handles download progress, cancellation and errors, but only for the episode shown here,
     * matched by URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        long progress = intent.getLongExtra("com.dormeren.ansheedmp3.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dormeren.ansheedmp3.extra.TOTAL_BYTES", 0);
                        // With a known total, the status text shows bytes of total, and the bar
                        // shows kilobyte values from FormatUtils.toKilobytes. At 512 of 2048 the
                        // bar is visible; at 2048 of 2048 it is hidden.
                        if (total > 0) {
                            setStatusMessage(FormatUtils.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progressKb = FormatUtils.toKilobytes(progress);
                            int totalKb = FormatUtils.toKilobytes(total);
                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKb);
                                downloadProgress.setProgress(progressKb);
                                downloadProgress.setVisibility((progressKb < totalKb) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // With no total, only the downloaded amount is shown and the bar is
                            // left as it is.
                            setStatusMessage(FormatUtils.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        // The download bar is hidden, and the menu items are refreshed so the
                        // download entry can return.
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                        // A non-empty error text from the broadcast is shown; otherwise the
                        // generic ERROR label is used.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache changes for the shown episode and refreshes the status text and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
                // Only the two cache files this screen loads trigger a refresh.
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast32483_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                        // Stores the DOWNLOADED status, together with the live position when the
                        // service is on this episode.
                        if ((cacheService != null) && (playlist != null)) {
                            // -1 means the service is not on this episode. In that case only the
                            // DOWNLOADED status is stored, and the saved position stays as it was.
                            int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                            if (position != -1) {
                                cacheService.setProgressAndStatus(uri, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // The "deleted" text stays for 4500 ms, then the status is recomputed from
                        // the playing or paused state, or else from the cache.
                        if (handler != null) {
                            // give period of time before switching back to normal status
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            showCacheStatus(cacheService.getStatus(getCurrentUri()));
                                        }
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentUri()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast appears at once, while the status text changes after the
                        // delay.
                        Toast.makeText(Podcast32483_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
                if ((filename != null) && (filename.length() > 0)) {
                    if (filename.equals(getCurrentUri())) {
                        String stateString = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATUS");
                        if (stateString != null) {
                            // The STATUS extra must be the exact name of a CacheState constant;
                            // valueOf throws IllegalArgumentException for any other string.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateString);
                            showCacheStatus(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service's state, position, track and error broadcasts into this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);
                CacheItem.CacheState state;
                AudioItem currentItem = intent.getParcelableExtra("com.dormeren.ansheedmp3.extra.CURRENT_ITEM");

                // A broadcast for another player type, another item, or while the playlist's
                // current index is not the shown track resets the controls to idle. For example,
                // with track 3 shown and the service on track 5, the bar returns to zero and play
                // is shown.
                if ((playerType != 2) || (playlist == null) || (currentItem == null) ||
                        (playlist.getCurrentIndex() != trackIndex) || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                    return;
                }

                // As with cache states, the STATE extra must name a PlaybackState constant or
                // valueOf throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                if (playbackState == AudioService.PlaybackState.Playing) {
                    setupSeekBar();
                    startBlink();
                    state = getCacheStateOr(getCurrentUri(), CacheItem.CacheState.PLAYING);
                } else if (playbackState == AudioService.PlaybackState.Paused) {
                    stopBlink();
                    state = CacheItem.CacheState.PAUSED;
                } else if (playbackState == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    startBlink();
                    state = getCacheStateOr(getCurrentUri(), CacheItem.CacheState.STOPPED);
                } else if (playbackState == AudioService.PlaybackState.Preparing) {
                    startBlink();
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isRemote() && ((cacheService == null) || !cacheService.isCached(audioItem.uri))) {
                            String buffering = getString(R.string.buffering);
                            setStatusMessage(buffering);
                        }
                    }
                    return;
                } else {
                    return;
                }
                showCacheStatus(state);

                // The goto item is refreshed only when playback starts.
                if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                    updateGotoItem();
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
                // Only positions for the shown episode are applied, and each one is also saved as
                // that episode's cache progress.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, position);
                    }
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // ignored
            } else if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track when it holds this playlist; a missing
                // extra gives -1, which showTrack ignores.
                int newTrackIndex = intent.getIntExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", -1);
                if (isPlaylistPlaying() && (newTrackIndex != trackIndex)) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }

            }

        }
    }

    /**
     * Refreshes the bar from the live position once a second while this episode plays. It stops
     * rescheduling when playback pauses or ends, when the service is unbound, or after onStop
     * clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null)) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean samePlaylist = false;
                    if (playlist != null) {
                        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    boolean isCurrent = samePlaylist && (audioService.trackIndex == trackIndex);
                    if (isCurrent) {
                        int currentPosition = audioService.getPosition();
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(FormatUtils.formatTime(currentPosition));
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
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32483_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Ids for the context menu entries, added in onCreateContextMenu and matched in
     * onContextItemSelected; each value is distinct.
     */
    private static final int ID_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_DOWNLOAD = 12;
    private static final int ID_CANCEL_DOWNLOAD = 13;
    private static final int ID_STREAM = 14;
    private static final int ID_PLAY = 15;
    private static final int ID_PAUSE = 16;
    private static final int ID_STOP = 17;
    private static final int ID_REWIND = 18;
    private static final int ID_DELETE = 19;

    /**
     * The play button and the container, while idle, start playback in the preferred mode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Runs once the audio service binds and reconciles the playlist held here with the one the
     * service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder binderBridge = (ServiceBinder) binder;
            audioService = (AudioService) binderBridge.serviceReference.get();
            // The binder's reference can return null; then nothing is marked connected.
            if (audioService == null) {
                return;
            }

            audioConnected = true;

            setupSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When both refer to the same playlist, the service's instance replaces the
                    // one held here.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // remember, we don't own this instance of playlist
                        playlist = servicePlaylist;
                    } else {
                        // if not busy - if busy with other playlist, leave alone
                        AudioService.PlaybackState state = servicePlaylist.playbackState;
                        // A different playlist held by the service is replaced only if the service
                        // is not preparing, playing or paused.
                        boolean playerBusy = (state == AudioService.PlaybackState.Preparing ||
                                state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Paused);
                        if (!playerBusy) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // A service with no playlist or an empty one simply takes this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so the goto item can be set now that the service is
                // known.
                supportInvalidateOptionsMenu();


                // if we're responsible for being paused at this time, turn off the "blink"
                if (audioService != null) {
                    // Paused on this exact episode, the time text stops blinking and stays steady.
                    if ((playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            if (audioItem.isSameAs(audioService.getCurrentItem())) {
                                stopBlink();
                            }
                        }
                    }
                }

            } else {
                // With no playlist held, the service's non-empty playlist is adopted if its player
                // type is 2 and its owner matches this class by full name or by containment, and
                // then the service's current track is shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (!((servicePlaylist == null) || (servicePlaylist.size() <= 0))) {
                    int playerType = audioService.getPlayerType();
                    if (playerType == 2) {
                        String activityClassName = getClass().getName();
                        boolean match = (activityClassName.equals(servicePlaylist.ownerClassName) || activityClassName.contains(servicePlaylist.ownerName));
                        if (match) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The flags are cleared so onStart binds again.
            audioConnected = false;
            audioService = null;
        }

    };

    /**
     * Loads both cache files when the cache service binds, then shows the episode's cache status
     * and saved position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder binderBridge = (ServiceBinder) binder;
            cacheService = (AudioCacheService) binderBridge.serviceReference.get();

            cacheConnected = true;

            if (cacheService != null) {
                cacheService.load("audio_cache.dat");
                cacheService.loadAndMerge("Podcast32483_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);

                        boolean isCurrent = false;
                        if (audioService != null) {
                            boolean samePlaylist = false;
                            if (playlist != null) {
                                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            }
                            if (samePlaylist) {
                                isCurrent = (audioService.trackIndex == trackIndex);
                            }
                        }
                        // The saved position is applied only when the service is not on this
                        // episode; otherwise setupSeekBar uses the live position.
                        if (!isCurrent) {
                            updateSeekFromCache(audioItem.uri);
                        }
                    }

                    // Runs whenever a playlist is held, even with no item at trackIndex, so the
                    // menu reflects the newly bound cache service.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            cacheService = null;
        }
    };
}
