/*
 * Shows a podcast's episodes in a RecyclerView and drives them through two bound services:
 * AudioService plays tracks and AudioCacheService downloads and tracks cached copies. The playlist
 * either comes from resource arrays built at once or comes from Podcast32478_PlaylistManager,
 * which loads or expands it in the background and answers with local broadcasts. Those broadcasts
 * swap in the new playlist, sync it with the service's copy and rebuild the adapter. onStart binds
 * both services and registers four receivers, and onStop undoes each of these, so the two methods
 * must stay paired. Context-menu entries carry their action in the group id and the row position
 * in the item id.
 */
package com.dormeren.ansheedmp3;

import android.Manifest.permission;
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
import android.media.AudioManager;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Receives row clicks, context-menu requests, cache and playlist callbacks from PlaylistAdapter,
 * and player-bar clicks through View.OnClickListener.
 */
public class Podcast32478 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.AdapterCacheListener, PlaylistAdapter.AdapterPlaylistListener {

    /**
     * Gates the "download and play" and "download" context entries in onCreateItemContextMenu;
     * while false, those two entries are never added.
     */
    private static boolean downloadOptionsEnabled = false;
    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode; the intents built in this
     * class pass player type 2 directly rather than reading this field.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static ActivityHelper activityHelper = new ActivityHelper();

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound turns true once onServiceConnected runs. serviceBinding is set as soon as
     * bindService is called, so onStart will not bind twice and onStop will still unbind a
     * connection that is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * audioCacheStarted is set when the cache service is started and bound in onStart, and
     * audioCacheBound is set when its connection arrives. onStop unbinds if either is set and then
     * clears both.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSource cacheSource;
    /**
     * Holds the most recent cache reconciliation task so that onStop can cancel it. Each new sync
     * replaces the reference.
     */
    private CacheSyncTask cacheSyncTask;

    private Toast toast = null;
    private View trackInfoView;

    /**
     * The track-info fields are filled by setTrackInfo or restored from the saved Bundle.
     * onPrepareDialog(2) reads them and hides every section whose string is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with an item's URI in isNewBadHtml: a live stream whose URI equals this value skips
     * the network fetch and shows empty stream info. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * pendingAudioItem is the track whose info is being fetched while progress dialog 3 is up, and
     * pendingTrackInfoTask is the running fetch. The item is saved as "GettingTrackInfo" so that
     * onPrepareDialog(3) can restart the fetch after the activity is recreated.
     */
    AudioItem pendingAudioItem;
    TrackInfoTask pendingTrackInfoTask;
    private Playlist playlist;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * progressActive records that a refresh animation was asked for before the refresh menu item
     * existed, and onCreateOptionsMenu starts it then. needRefreshAction decides whether the
     * refresh item stays in the menu at all.
     */
    private boolean progressActive;
    private boolean needRefreshAction;
    private String statusText;

    /**
     * -1 means "not resolved yet"; onCreate replaces it with the theme colour, and the share
     * fallback text passes it to AppUtils.getAppName.
     */
    int accentColor = -1;
    private int swatchColor;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private int savedPosition = -536870913;
    private int savedDuration = -536870913;

    /**
     * All four flags start false and nothing shown sets them. Context groups 1–4 therefore act
     * only if they are enabled, and the share entry is not added to the row menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;

    /**
     * While false, onCreateOptionsMenu removes the share action from the options menu.
     */
    private boolean shareVisible = false;

    /**
     * True while track-info dialog 2 is on screen; the dialog's OK and cancel listeners clear it.
     * onCreate uses the restored value to load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Created when the activity is constructed, so it posts to the main looper. showTrackInfo and
     * onPrepareDialog use it to run dialog changes as later main-thread messages.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Each run shows or hides the current-time label and then flips blinkVisible, so successive
     * ticks make the label blink. blinkVisible is read when the Runnable runs, not when this field
     * is initialised.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Wraps createPlayIntent as a service PendingIntent. PendingIntent equality ignores extras, so
     * callers pass a fresh request code; otherwise one with different track extras could reuse an
     * existing entry.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int trackIndex, String title, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * (only when a playlist is given), the manager's action prefix and, when it is non-empty, the
     * title. It also nests a PendingIntent that asks the playlist manager to load
     * "Podcast32478_playlist.json", so whoever fires this intent later can have the playlist
     * reloaded from disk.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent retVal = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, context, AudioService.class);
        retVal.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
        retVal.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            retVal.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_ID", playlist.id);
        retVal.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast32478_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            retVal.putExtra("com.dormeren.ansheedmp3.extra.TITLE", title);
        }

        Intent loadIntent = Podcast32478_PlaylistManager.createLoadIntent(context, "Podcast32478_playlist.json");

        // RequestCodes.next() gives the nested load PendingIntent its own request code, so it does
        // not collide with other PendingIntents built from the same load intent.
        PendingIntent loadPendingIntent = PendingIntent.getService(context,
                RequestCodes.next(),
                loadIntent, 0);
        retVal.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return retVal;
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action that
     * onContextItemSelected runs, and its item id is the row position. Without a bound cache
     * service only the share entry can appear. Remote tracks that are neither local nor cached get
     * download and stream choices; all other tracks get play, pause, stop, rewind and delete.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
                menu.setHeaderTitle(selectedItem.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null) {
                if (selectedItem != null && selectedItem.isRemote() && !selectedItem.isLocal()
                        && !audioCacheService.isCached(selectedItem.uri)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheState downloadStatus = audioCacheService.getStatus(selectedItem.uri);
                        // The download entries appear only when the cache reports none of QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING for this URI. "Download and play" is
                        // also left out while the URI is STREAMING, because it is already being
                        // played from the network.
                        if (downloadStatus != CacheItem.CacheState.QUEUED
                                && downloadStatus != CacheItem.CacheState.DOWNLOADING
                                && downloadStatus != CacheItem.CacheState.DOWNLOADED
                                && downloadStatus != CacheItem.CacheState.PLAYING) {
                            if (audioCacheService.getStatus(selectedItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(selectedItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamStatus = audioCacheService.getStatus(selectedItem.uri);
                    // Streaming is offered unless the URI is already streaming, downloading,
                    // downloaded or playing.
                    if (streamStatus != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // enabled means this row is the current index of the very playlist the audio
                    // service holds. Pause needs that row to be playing; stop and rewind need it
                    // to be playing or paused.
                    boolean enabled = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                    if (enabled && audioService.isPlaying())
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    if (enabled && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(selectedItem.uri) > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                } else {
                    boolean enabled = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                    // This branch reads playbackState from the playlist itself, which syncPlaylist
                    // copies from the service, rather than asking the service.
                    AudioService.PlaybackState playerState = playlist.playbackState;
                    // Play is offered for every row except the current one while it is Playing.
                    // Pause is also offered during Preparing, and stop in any state but Stopped.
                    if (!enabled || playerState != AudioService.PlaybackState.Playing)
                        menu.add(15, position, 0, R.string.audio_context_menu_play);

                    if (enabled) {
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing)
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        if (playerState != AudioService.PlaybackState.Stopped)
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for URIs the cache reports as cached.
                    if (selectedItem != null && audioCacheService.isCached(selectedItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Opens the episode detail screen for the tapped row, with CLEAR_TOP. Only the index travels
     * in the intent, so the playlist is handed over through the manager's static
     * setCurrentPlaylist. An interstitial is shown first and StartActivityAction then starts the
     * activity. Negative positions are ignored.
     */
    @Override
    public void onEpisodeClick(int position) {

        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast32478_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast32478_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new StartActivityAction(this, intent));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32478_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given max age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver. Callers pass 86400000, which is 24 × 60 × 60 × 1000, one day, or 0
     * while restoring track info.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.dormeren.ansheedmp3.Podcast32478.PlaylistManager.action.LOAD", null, this,
                Podcast32478_PlaylistManager.class);
        loadIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32478_playlist.json");
        loadIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private int autoPlayTrack = -1;

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettings. If the
     * app may now write settings and a set-as-sound request is waiting, it resumes through
     * requestSaveAsSound; otherwise the pending request is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestGroup != -1) {
                    requestSaveAsSound(pendingRequestCode, pendingRequestGroup);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestGroup = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Handles the player bar. Play hands this playlist to the service and starts at its current
     * index, or 0 with no playlist. Previous and next go to the service only when it holds this
     * playlist; otherwise they move this playlist's own cursor and redraw the list so the
     * highlight follows. Shuffle and repeat toggle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // With no playlist the service is told to start at track 0.
                    int startTrackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", startTrackIndex);
                    playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    // Only the local cursor moved here, so the adapter has to be told to rebind
                    // its rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows a toast.
                // With no playlist the mode is read as OFF, so the first tap picks ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches the entries built in onCreateItemContextMenu. The item id is the row position,
     * and an id of -1 goes straight to the superclass. Groups 1–3 set the track as ringtone,
     * notification or alarm; they need write-settings access first and otherwise go through
     * requestWriteSettings. Groups 11–19 call the cache and audio services, and unknown groups
     * fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = true;

        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSaveAsSound(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSaveAsSound(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSaveAsSound(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // sendIntent stays null on any failure, so no share sheet opens after an
                        // error toast.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String description = describeItem(selectedItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3; onPrepareDialog(3) then starts the
                // actual info fetch for pendingAudioItem.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            pendingAudioItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play: the play PendingIntent is handed to the cache service with
                // the autoplay flag, to be fired once the file is ready. When the cache service is
                // not bound, the same request goes out as a DOWNLOAD start intent, which also
                // starts that service.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null
                                && selectedItem.isRemote()
                                && !selectedItem.type.isLiveStream()) {
                            // A fresh request code keeps this play PendingIntent separate from any
                            // other row's.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingPlayIntent = createPlayPendingIntent(this, playlist, position, selectedItem.title, requestCode);
                            if (pendingPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(selectedItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: the autoplay flag is false and no play intent is sent, using
                // either a start intent or the bound service.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null
                                && selectedItem.isRemote()
                                && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.download(selectedItem.uri, false);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Stream and play both go through playTrack, which resumes from any saved cache
                // progress.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row that is the service's current track in this
                // playlist; taps on other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Rewind: on the current track the service seeks to 0 and the cached progress is
                // zeroed. On any other row only the cached progress is zeroed, so the next
                // playTrack passes SEEK_TO 0. The list is redrawn only if something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean restarted = false;
                        if (currentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            restarted = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            restarted = true;
                        }
                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes to the bound cache service or, when it is not bound, as a DELETE
                // start intent carrying the URI.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteFile(selectedItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    retVal = super.onContextItemSelected(item);
                    break;
            }
        } else {
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    /**
     * True only for a non-null string that differs from lastBadHtml, so null never counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Receives a finished info result. Pending state is cleared at once, and the dialog work is
     * posted to the main-looper handler. The progress dialog is removed rather than dismissed so
     * that the next showDialog(3) builds and prepares it afresh. The fields are then filled, the
     * scroll reset to the top and dialog 2 shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult info) {
        pendingTrackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With a real result (not the DownloadResult.empty() instance, compared by reference), the
     * title becomes the item title, a blank line and the stream's song title when that is
     * non-empty. The statistics block is five lines: online or offline (status not 0 means
     * online), current and unique listeners, peak, max and bitrate. Otherwise only the item title
     * is kept. Artist, album and year are always blanked, so those sections are hidden.
     */
    private void setTrackInfo(AudioItem item, DownloadResult info) {
        String shoutcastInfo;
        if (info != null && info != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Sets up the list, restores the dialog and refresh state, then chooses a playlist source. If
     * the manager is idle, an expandable playlist is loaded from its saved JSON; otherwise one is
     * built at once from the resource arrays and bound to the adapter. If the manager is already
     * busy, this waits for its broadcast and shows the refresh animation while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32478_activity_title);
        inflatePlayerBar(this);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getThemeColor(this);
        }

        boolean showTrackInfo = false;

        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            // These keys must match the ones written in onSaveInstanceState; any rename has to be
            // made in both places.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress counts as showing track info, so the playlist load below
            // uses a max age of 0 instead of a day.
            if (pendingAudioItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setStatusText(statusText);
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An "AutoPlayTrack" extra of -1, or no extra, means no track is played automatically;
            // a value of 0 or more is played once the service and adapter are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Podcast32478_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist.isExpandable decides from the track types and files arrays whether the
            // playlist must be filled in by the manager or can be built straight from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32478_track_types, R.array.Podcast32478_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || showTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is used in expandPlaylist, so a playlist built here and one expanded
                // later carry the same id.
                expander.id = "Podcast32478/podcast_playlist_3";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Podcast32478_track_files,
                        R.array.Podcast32478_track_titles, R.array.Podcast32478_track_descriptions,
                        R.array.Podcast32478_track_types);
                resourceExpander.trigger = Playlist.PlaylistTrigger.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32478_Episode";
                playlist = resourceExpander.build();
                setupAdapter();
            }
        } else {
            // Only on a fresh start does this need to work out expandability itself; after
            // recreation the restored flags already hold it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32478_track_types, R.array.Podcast32478_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast32478_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per id until removeDialog, and onPrepareDialog runs on each
     * show. Id 2 is the track-info sheet, which clears showingTrackInfo on OK or cancel. Id 3 is
     * the indeterminate "getting info" spinner; cancelling it stops the fetch and removes the
     * dialog so that it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retVal;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                retVal = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                retVal = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                retVal = super.onCreateDialog(id);
                break;
        }

        return retVal;
    }

    /**
     * Keeps share only when shareVisible and refresh only when needRefreshAction. The refresh item
     * is stored so that start/stopRefreshAnimation can expand and collapse its action view. A
     * refresh asked for before the menu existed (progressActive) is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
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
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Cancels any running info fetch and drops the service reference before the superclass tears
     * down.
     */
    @Override
    public void onDestroy() {

        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }

        pendingAudioItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Returning false from a case sends the item on to super.onOptionsItemSelected, as the shuffle
     * entries and unknown ids do. Go-to-current opens the detail screen only when the service
     * holds this playlist and it has a current index, and otherwise shows a toast. Refresh saves
     * the scroll position and re-expands. Share prefers the service's now-playing text plus its
     * URI and falls back to describeItem, then to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (samePlaylist && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast32478_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast32478_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                retVal = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                retVal = false;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retVal = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retVal = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retVal = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // Now-playing text equal to the no_track string is treated as having no title,
                    // so only the URI is shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;

            default:
                retVal = false;
                break;
        }

        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Saves the list scroll position and playback info each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {

        super.onPause();
        savePreferences();

        retainingInstance = false;

    }

    /**
     * Builds share text as "title (album, artist, date) uri" inside the listening_to string, and
     * leaves out any part that is null or empty. For example, title "Ep 1", no album, artist
     * "Host" and no date give "Ep 1 (Host) " followed by the URI. A date string goes through
     * DateParser and is formatted with an abbreviated month. With no title only the URI is used,
     * and with neither the formatted string wraps an empty message.
     */
    private String describeItem(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            Date parsedDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date parsedDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasYear) {
                        Date parsedDate = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    title += ")";
                }

                message = (title.length() > 0 ? title + " " : title) + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                message = item.uri;
            }
        }

        message = getString(R.string.listening_to, message);

        return message;
    }

    /**
     * For id 2, fills each section of the track-info view and hides its heading, divider and text
     * when the value is empty; a missing title shows track_has_no_title. For id 3, starts the
     * fetch that fits the pending item: stream info for live streams, asset info for bundled files
     * and HTTP info otherwise. With no pending item, the spinner is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View label;
                View divider;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                label = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted to the ScrollView so it runs after the new text
                            // has been laid out; scrolling before that would be clamped to the old
                            // content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingAudioItem;
            if (item != null) {
                // For a live stream whose URI equals lastBadHtml, no request is made and empty
                // info is shown directly.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingAudioItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Podcast32478DownloadListener(this, item));
                        pendingTrackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingAudioItem = item;
                    TrackInfoListener listener = new Podcast32478TrackInfoCallback(this, item);
                    // Bundled assets are opened from the APK. A playlist folder is put in front of
                    // the name, so folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        pendingTrackInfoTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackInfoTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        HttpInfoTask httpInfoTask = new HttpInfoTask(listener);
                        pendingTrackInfoTask = httpInfoTask;
                        httpInfoTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows "go to current track" only when the service holds this playlist and it has a current
     * index. supportInvalidateOptionsMenu after a service connects or a playlist arrives reruns
     * this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (samePlaylist && currentTrack != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Remembers the text so it survives recreation under "StatusText". The title view is looked up
     * lazily because the player bar may not be built yet; playTrack and onStop null it to force a
     * fresh lookup.
     */
    private void setStatusText(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Moves this playlist's cursor to the row, then, when the adapter has an item there and the
     * service is connected, makes this playlist the service's and sends PLAY for that index. A
     * cached progress of 0 or more is sent as SEEK_TO so playback resumes where it stopped. If the
     * service was not bound yet it is bound here; with no service nothing plays.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast32478.this, audioService.getClass());
            int startTrackIndex = position;
            playIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", startTrackIndex);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    playIntent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", progress);
                }
            }
            startService(playIntent);
            trackTitleView = null;
            if (!Podcast32478.this.serviceBound) {
                Podcast32478.this.serviceBinding = true;
                Podcast32478.this.bindService(playIntent, Podcast32478.this.audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * On connect, a service with no or an empty playlist receives this one. If it holds the same
     * playlist, this screen adopts the service's instance so both share one current index and
     * state; a different playlist is left alone. Then the cache is synced, any pending auto-play
     * runs, and the options menu is rebuilt.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An explicit auto-play index wins over the generic pending flag, and both are
                // cleared so the track starts only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            Podcast32478.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the shared cache index "audio_cache.dat" is loaded and this podcast's
     * "Podcast32478_cache.dat" merged into it. The audio service is activated if it is playing
     * this playlist, the adapter gets the cache as its source for row states, and a reconciliation
     * pass starts.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.load("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast32478_cache.dat");
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Hands one track to SetRingtoneService after these checks: external storage is mounted, the
     * index is valid, the track is not a live stream, and for type 1 (ringtone) the device has a
     * phone radio. Each failed check shows its own toast. The type uses the sound codes 1, 2 and 4
     * from soundTypeName, not menu group numbers.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = hasPhoneService();

                        if (!hasPhone && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound codes 1 ringtone, 2 notification and 4 alarm to display names; any other code
     * throws. Menu group 3 must therefore be turned into 4 before reaching setAsSound.
     */
    private String soundTypeName(int type) {
        int stringId;

        switch (type) {
            case 1:
                stringId = R.string.ringtone;
                break;

            case 2:
                stringId = R.string.notification_sound;
                break;

            case 4:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(stringId);
    }

    /**
     * Records the pending request first so the permission callbacks can finish it. Without
     * storage-write permission it either shows a rationale dialog or asks directly, and the menu
     * type doubles as the permission request code that onRequestPermissionsResult switches on.
     * With permission it sets the sound at once, mapping type 3 to alarm code 4, and clears the
     * pending request.
     */
    private void requestSaveAsSound(int type, int position) {
        pendingRequestCode = type;
        pendingRequestGroup = position;
        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast32478.this,
                                                new String[]{permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestGroup = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestGroup = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(position, 1);
                    break;

                case 2:
                    setAsSound(position, 2);
                    break;

                case 3:
                    setAsSound(position, 4);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestGroup = -1;
        }
    }

    /**
     * Explains why write-settings access is needed, then opens the system screen for this package
     * with request code 50, which onActivityResult picks up. Declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettings(int type, int position) {
        pendingRequestCode = type;
        pendingRequestGroup = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent appPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                appPermissionIntent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(appPermissionIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestGroup = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestGroup = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons; it tells them apart by the button constant it
     * receives.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        Dialog dialog = alertBuilder.create();
        dialog.show();
    }

    /**
     * Yields "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist shell with this screen's id, modes and detail class through
     * setCurrentPlaylist, then asks the manager to EXPAND it from the track resource arrays and
     * save the result to the JSON file. The outcome arrives as PLAYLIST_EXPANDED or ERROR; the
     * refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32478.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast32478_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast32478/podcast_playlist_3";
        expander.trigger = Playlist.PlaylistTrigger.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32478_Episode";
        Podcast32478_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast32478_track_files);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast32478_track_titles);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast32478_track_descriptions);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast32478_track_types);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32478_playlist.json");
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist and cache source,
     * then restores the saved scroll row. A pending auto-play starts only if the service is
     * stopped, or paused on another playlist, so playback already under way here is not restarted.
     * With no service, the pending flags stay for onServiceConnected.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast32478));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the early return skips clearing the flag.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The playlists built and reloaded in this class take their shuffle mode from here, and as
     * written it yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retVal = Playlist.ShuffleMode.SEQUENTIAL;
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retVal;
    }

    /**
     * Applies the mode to the service and the playlist and saves its enum name under "REPEAT_MODE"
     * with a synchronous commit. One Toast is reused so that quick taps replace the text instead
     * of queueing toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getSharedPreferences("com.dormeren.ansheedmp3.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reads the row saved by savePreferences from this activity's private preferences; 0, the top,
     * when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager  != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with NO_POSITION, for example an empty list, stored as 0.
     * With a playlist it also saves the playback state name and the current index.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when both references exist and the service holds the same playlist as this screen.
     * Several handlers use it to decide between sending the service an intent and changing local
     * state.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Copies the service position to the seek bar and time label. A position of -1 shows "0:00".
     * It reposts itself on the seek bar every 1000 ms only while the service is playing, so it
     * stops by itself on pause or stop.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(FormatUtils.formatTime(position));
                        }
                    } else {
                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast32478.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Broadcasts are ignored unless the service holds this playlist. A state change redraws the
     * rows, a position change moves the seek bar and time label, and an error message goes to the
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
                    intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(FormatUtils.formatTime(position));
                        }
                    }
                } else if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                } else if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setStatusText(error);
                    }
                }
            }
        }
    }

    /**
     * Cache status changes redraw the rows. A deletion toasts only when the URI belongs to this
     * playlist. A finished load of either cache file runs a new reconciliation pass and redraws.
     * Errors with text are shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast32478.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast32478_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast32478.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dormeren.ansheedmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's playlist, reset
     * repeat to OFF, apply the shuffle mode, sync with the service and rebuild the adapter; LOADED
     * also saves it back. NOT_LOADED falls back to expanding from resources. ERROR stops the
     * refresh animation when the status is ERROR_EXPANDING; the status must name a PlaylistStatus
     * constant.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.Podcast32478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before the field is replaced. It is true
                // when the service exists and either has no playlist or holds the same one, and
                // only then is the new playlist handed to the service.
                boolean samePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast32478_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist();
                    setupAdapter();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    Podcast32478.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.dormeren.ansheedmp3.Podcast32478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dormeren.ansheedmp3.Podcast32478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast32478_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist();
                    setupAdapter();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    Podcast32478.this.supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.dormeren.ansheedmp3.Podcast32478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dormeren.ansheedmp3.Podcast32478.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Carries the service's position and playback state onto a freshly loaded playlist. If the
         * service holds another playlist it returns without handing anything over. If the lists
         * differ, the service's current index is kept when its item still matches the playing
         * item; otherwise the playing item is looked up in the new list by item, then by URI. The
         * index is set only when valid, and the state is then copied.
         */
        private void syncPlaylist() {
            if (audioService != null && playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    Playlist.prepareCompare();
                    if (!serviceList.isEqualTo(playlist)) {
                        if (!serviceList.isSamePlaylist(playlist)) {
                            return;
                        }
                        int currentTrack = serviceList.getCurrentIndex();
                        if (currentTrack == -1
                                || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                currentTrack = playlist.indexOf(item);
                                if (currentTrack == -1) {
                                    currentTrack = playlist.indexOfUri(item.uri);
                                }
                            } else {
                                currentTrack = -1;
                            }
                        }
                        if (playlist.isValidIndex(currentTrack)) {
                            playlist.setCurrentIndex(currentTrack);
                        }
                    }
                    playlist.playbackState = audioService.getState();
                }
                // Reached whenever both references exist, including when the service had no
                // playlist, so the service always ends up holding the new list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
            }
        }
    }

    /**
     * The playlist is published through setCurrentPlaylist before SAVE is sent, so the manager
     * finds it when it handles the intent and writes "Podcast32478_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32478.PlaylistManager.action.SAVE", null, this, Podcast32478_PlaylistManager.class);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32478_playlist.json");
        Podcast32478_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings the cache index into line with the files on storage and with playback, on a
     * background thread. It returns whether any entry changed, and onPostExecute then redraws the
     * rows. The task reads the service and playlist fields once into locals and checks
     * cancellation before each track, so onStop's cancel stops it between rows.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            final AudioCacheService audioCacheService = Podcast32478.this.audioCacheService;
            final Playlist playlist = Podcast32478.this.playlist;

            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean onWifi = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    AudioItem current;
                    String uri;
                    boolean isCurrent;
                    int trackCount;

                    // With no playing track from this playlist, rows are compared with
                    // AudioItem.empty() rather than the service's current item.
                    boolean playingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));

                    if (playingThisPlaylist) {
                        current = audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            uri = item.uri;
                            isCurrent = item.isSameAs(current);
                            if (audioCacheService.isDownloading(uri)) {
                                boolean fileExists = false;
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A locked entry whose file is gone, or whose storage is
                                // unavailable, is unlocked. A DOWNLOADED entry that is not locked
                                // is locked when its file exists, and otherwise reset to NONE.
                                if (cacheItem.locked) {
                                    if (storageAvailable
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        audioCacheService.setLocked(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        audioCacheService.setLocked(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are started only when StorageUtils allows
                                // downloading, and only for remote tracks that are not live
                                // streams. Entries marked PLAYING or STREAMING that are not the
                                // current track of this playlist become STOPPED.
                                if (onWifi && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()
                                            && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrent) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's cache state follows the player: STREAMING or
                            // PLAYING while playing, depending on whether the service is
                            // streaming, and PAUSED while paused.
                            if (playingThisPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file and lock checks run; no state is
                    // changed based on playback.
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isDownloading(uri)) {
                                boolean fileExists = false;
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.locked) {
                                    if (storageAvailable
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        audioCacheService.setLocked(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        audioCacheService.setLocked(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list alone, which avoids redundant
            // rebinds.
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back, under the same keys. The dialog scroll offset is
     * read from the live ScrollView only while the info dialog is showing; otherwise the last
     * stored offset is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * When returning to a stopped screen with an expandable playlist, the manager's status decides
     * the refresh. EXPANDED runs a new expansion, and SAVED reloads the JSON with a one-day max
     * age.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast32478_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service with a START intent unless it is bound or binding. The cache service
     * is started as well as bound, so it keeps running after unbinding, and BIND_IMPORTANT is set.
     * If the cache service is already bound, its index files are reloaded instead. Each receiver
     * is registered only while its field is null, and onStop nulls it again, so each start
     * registers once.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
            this.bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent startIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.load("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast32478_cache.dat");
        }

        if (audioCacheReceiver == null) {
            IntentFilter audioCacheIntentFilter = new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
            audioCacheIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
            audioCacheIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
            audioCacheIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
            audioCacheIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
            audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheIntentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter(
                    "com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.dormeren.ansheedmp3.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.dormeren.ansheedmp3.Podcast32478.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.dormeren.ansheedmp3.Podcast32478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.dormeren.ansheedmp3.Podcast32478.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.dormeren.ansheedmp3.Podcast32478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.dormeren.ansheedmp3.Podcast32478.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
    }

    /**
     * Mirrors onStart. The playlist is saved unless the manager is already saving or expanding,
     * the sync task is cancelled, and the audio service is unbound. The cache source is detached
     * from the adapter before the cache is asked to save and unbound. All four receivers are
     * unregistered, cached views are dropped and the refresh animation stops.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable && !Podcast32478_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioCacheBound || audioCacheStarted) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Keeps the toolbar's vibrant colour only when one was found; -1 means none.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantDark) {
        if (vibrantColor != -1) {
            swatchColor = vibrantColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * The menu type (1–3) and row position of a set-as-sound request waiting for a permission; -1
     * in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestGroup = -1;

    /**
     * The request code is the menu type chosen in requestSaveAsSound, so 1 and 2 map directly and
     * 3 maps to alarm code 4. A denial does nothing, and the pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestGroup, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestGroup, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestGroup, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestGroup = -1;
    }

    /**
     * Before Android M no special grant is needed, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }

        return retVal;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE cannot take a ringtone; with no telephony
     * manager the check allows it.
     */
    private boolean hasPhoneService() {
        boolean retVal = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            retVal = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return retVal;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only for mounted,
     * writable external storage.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. Without that item the request is
     * kept in progressActive, which onSaveInstanceState also saves.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            // The refresh action is not there yet; start once the menu is created.
            startWhenReady = true;
        }
        progressActive = startWhenReady;
    }

    /**
     * Collapses the refresh action view if the menu exists and always clears the pending-start
     * flag, so a later onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }
}
