/*
 * Shows a podcast episode list with player controls and keeps it in step with a bound audio
 * playback service and a bound audio cache service. onStart binds both services and registers four
 * local broadcast receivers. When the services connect, the callbacks hand this screen's playlist
 * to the player, start a background task that matches cache states against files on disk and the
 * playing item, and carry out any pending auto-play. The playlist is either built directly from
 * resource arrays in onCreate or produced by a background playlist manager, which answers load,
 * expand and save requests with broadcasts. Buttons and context-menu entries become intents or
 * calls to the two services, and onStop undoes the bindings and registrations.
 */
package com.dormeren.ansheedmp3;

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

public class Podcast32488 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.AdapterCacheListener, PlaylistAdapter.AdapterPlaylistListener {

    /**
     * Gates the "download" and "download and play" entries of the item context menu; while false,
     * neither entry is added.
     */
    private static boolean downloadEnabled;
    /**
     * Shared helper that isParentReachable asks whether the parent screen can be navigated to.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last text written to the track title view by setStatusTextTrack; it is saved in the instance
     * state so onCreate can put the same text back after recreation.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in audioServiceConnection; it stays set after a
     * disconnect and is cleared only in onDestroy, so most callers test it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Together with cacheServiceBinding this records whether a bind to the cache service is live
     * or in progress; onStart binds only when both are false, and onStop unbinds when either is
     * true, so each bind is matched by one unbind.
     */
    private boolean cacheServiceConnected;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Most recently started reconciliation task; onStop cancels this one and clears the reference.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View dialogView;
    /**
     * Vertical scroll offset of the track info dialog, stored on save and reapplied after the
     * description text is set; showTrackInfo resets it to 0 for a fresh result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields feed the sections of dialog 2; onPrepareDialog hides a section
     * whenever its field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; it is non-null only while a fetch is pending, and
     * onSaveInstanceState stores it so a recreated screen treats the fetch as still pending.
     */
    AudioItem trackInfoItem;
    /**
     * Running information fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewBadHtml; a live stream whose URI equals this value is not queried again
     * and gets an empty result instead. Marked volatile so a write from another thread is seen on
     * the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is produced through the playlist manager rather than built in
     * onCreate; it decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once both the service and the playlist are ready; updateAdapter and
     * the service connection clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in the next
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action found in the options menu; null until the menu is created or when the menu
     * has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the menu existed, so
     * onCreateOptionsMenu starts it once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSource cacheSource;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * -1 marks the accent colour as not yet resolved; onCreate then reads it from the theme.
     */
    int accentColor = -1;
    /**
     * ringtoneType and pendingPosition hold a ringtone request while permission dialogs and the
     * settings screen are shown; -1 in either means no request is pending.
     */
    private int ringtoneType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by setRepeatMode, so repeated taps replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    private int hiddenFlagsA = -536870913;
    private int hiddenFlagsB = -536870913;
    /**
     * Set in onServiceConnected; audioServiceBinding is set just before each bindService call, and
     * onStop unbinds when either flag is true.
     */
    private boolean audioServiceConnected = false;
    private boolean audioServiceBinding = false;
    /**
     * The ringtone, notification, alarm and share flags gate the matching context-menu actions;
     * while one is false its group does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    /**
     * Visibility the blinker applies on its next tick before flipping the flag.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; dialog changes made from fetch
     * results go through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none; it is
     * used once, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, a non-empty service playlist that is the same list as this screen's replaces the
     * local object, so both share one current index and state; if the service holds no list or an
     * empty one, it receives this screen's list; if it holds a different non-empty list, the
     * service is left as it is. Pending auto-play then runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder whose reference yields the service;
            // that reference may be empty, which is why the next check tests the service for null.
            Podcast32488.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Podcast32488.this.audioServiceConnected = true;
            if (Podcast32488.this.playlist != null && Podcast32488.this.audioService != null) {
                Playlist servicePlaylist = Podcast32488.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast32488.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance keeps the service's current track and
                        // playback state instead of this screen's copy.
                        Podcast32488.this.playlist = servicePlaylist;
                        Podcast32488.this.audioService.playerType = 2;
                        Podcast32488.this.audioService.setActive(true);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast32488.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Podcast32488.this.audioService.setPlaylist(Podcast32488.this.playlist);
                    Podcast32488.this.audioService.playerType = 2;
                    Podcast32488.this.audioService.setActive(true);
                }
                // Reconciliation now has a player to compare the current item against.
                Podcast32488.this.startCacheUpdateTask();
                // An explicit track from the intent wins over the generic request for track 0;
                // both are cleared so auto-play happens only once per request.
                if (Podcast32488.this.autoPlayTrack >= 0) {
                    Podcast32488.this.playTrack(Podcast32488.this.autoPlayTrack);
                    Podcast32488.this.autoPlayTrack = -1;
                    Podcast32488.this.autoPlayPending = false;
                } else if (Podcast32488.this.autoPlayPending) {
                    Podcast32488.this.playTrack(0);
                    Podcast32488.this.autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so "go to current track" reflects the new connection.
            Podcast32488.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            Podcast32488.this.audioServiceConnected = false;
        }
    };

    /**
     * On connect the cache service loads its shared data file and then merges this screen's own
     * file into it, before the adapter and the reconciliation task start using it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Podcast32488.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Podcast32488.this.cacheServiceConnected = true;
            Podcast32488.this.audioCacheService.load("audio_cache.dat");
            Podcast32488.this.audioCacheService.loadAndMerge("Podcast32488_cache.dat");
            // The player is reactivated only if it is playing this screen's list.
            if (Podcast32488.this.audioService != null && Podcast32488.this.playlist != null
                    && Podcast32488.this.playlist.isSamePlaylist(Podcast32488.this.audioService.getPlaylist())) {
                Podcast32488.this.audioService.setActive(true);
            }
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast32488.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                // The adapter reads download states from this source to draw each row.
                playlistAdapter.setCacheSource(Podcast32488.this.audioCacheService);
            }
            Podcast32488.this.startCacheUpdateTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast32488.this.cacheServiceConnected = false;
            // Detaching the cache from the adapter stops rows from reading a service that is gone.
            Podcast32488.this.cacheSource = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast32488.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheSource(null);
            }
        }
    };

    // Toggles the visibility of the current time text on each tick.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast32488.this.currentTimeText != null) {
                if (Podcast32488.this.blinkVisible) {
                    Podcast32488.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Podcast32488.this.currentTimeText.setVisibility(View.INVISIBLE);
                }
                // The flag starts false, so the first tick hides the text, the second shows it,
                // and so on.
                Podcast32488.this.blinkVisible = !Podcast32488.this.blinkVisible;
            }
        }
    });

    /**
     * Reads the player position, shows it on the seek bar and as text, and reposts itself every
     * 1000 ms while the player is playing. Once playback stops it is not posted again, so it must
     * be posted anew to resume. A position of -1 goes to the seek bar as is, and the text shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast32488.this.audioService != null) {
                if (Podcast32488.this.seekBar != null) {
                    int position = Podcast32488.this.audioService.getPosition();
                    if (position != -1) {
                        Podcast32488.this.seekBar.setProgress(position);
                        Podcast32488.this.setCurrentTimeText(FormatUtils.formatTime(position));
                    } else {
                        Podcast32488.this.seekBar.setProgress(position);
                        Podcast32488.this.setCurrentTimeText("0:00");
                    }
                    if (Podcast32488.this.audioService.isPlaying()) {
                        // Posting through the seek bar queues the next update on that view's
                        // thread, which is the main thread.
                        Podcast32488.this.seekBar.postDelayed(Podcast32488.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background pass over the playlist that brings cache entries in line with the files on disk
     * and with the player's current item. It returns true when it changed any entry, and only then
     * does onPostExecute redraw the list.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        public CacheUpdateTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Fields are copied into locals once, so a reassignment on the main thread during the
            // pass cannot swap objects mid-loop.
            Playlist currentPlaylist = Podcast32488.this.playlist;
            AudioCacheService cacheService = Podcast32488.this.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // Storage availability and download permission are read once per pass, not once
                // per item.
                boolean storageReady = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (Podcast32488.this.audioService != null) {
                    boolean isActivePlaylist = currentPlaylist.isSamePlaylist(Podcast32488.this.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as the current
                    // one, and the current-item update further down is skipped because it also
                    // requires the active list.
                    AudioItem currentItem = isActivePlaylist ? Podcast32488.this.audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            // Only items the cache service is tracking are reconciled here.
                            if (cacheService.isDownloading(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.locked) {
                                    // A locked entry is unlocked when storage is unavailable or
                                    // its file no longer exists.
                                    if (!(storageReady && Podcast32488.this.cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setLocked(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && Podcast32488.this.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setLocked(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items resume downloading only when downloads are allowed,
                                // and only remote items that are not live streams.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current item on this list mirrors the player: STREAMING
                            // or PLAYING while playing, PAUSED while paused. In any other player
                            // state the item is skipped without counting as a change.
                            if (isActivePlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (Podcast32488.this.audioService.isPlaying()) {
                                    if (Podcast32488.this.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!Podcast32488.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only lock state is reconciled; queued downloads are not
                    // resumed and playing marks are left alone.
                    int size = currentPlaylist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isDownloading(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.locked) {
                                    // A locked entry whose file still exists needs no change.
                                    if (storageReady && Podcast32488.this.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setLocked(uri, false);
                                } else {
                                    // Only DOWNLOADED entries are checked further among unlocked
                                    // ones; every other state is skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && Podcast32488.this.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setLocked(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached after unlocking, locking or resetting, each of which
                                // counts as a change.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Podcast32488.this.playlist != null) {
                AudioCacheService service = Podcast32488.this.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task or one that changed nothing leaves the list untouched.
            if (!isCancelled() && result && Podcast32488.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast32488.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the player is playing this screen's list.
     * STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time text, and ERROR
     * puts the message in the track title view; NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED change
     * nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast32488.this.isPlaylistActive()) {
                return;
            }
            if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
                intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast32488.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast32488.this.seekBar != null) {
                    // A missing position extra reads as 0, which moves the seek bar to the start.
                    int seekPosition = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
                    Podcast32488.this.seekBar.setProgress(seekPosition);
                    Podcast32488.this.setCurrentTimeText(FormatUtils.formatTime(seekPosition));
                }
            } else if (!"com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if (!"com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)
                        && "com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Podcast32488.this.setStatusTextTrack(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles cache broadcasts: STATUS_CHANGE redraws the list, DELETED shows a toast when the URI
     * belongs to this playlist, ERROR shows a non-empty message, and LOADED for either of the two
     * cache files this screen loads restarts reconciliation and redraws. CANCELLED changes
     * nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast32488.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast32488.this.playlist != null) {
                    Podcast32488.this.playlist.indexOfUri(fromUri);
                }
            } else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                // The toast appears only for URIs found in this playlist, so deletions of other
                // screens' items pass silently.
                if (deletedUri != null && deletedUri.length() > 0 && Podcast32488.this.playlist != null && Podcast32488.this.playlist.indexOfUri(deletedUri) != -1) {
                    Toast.makeText(Podcast32488.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if (!"com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
                if (!"com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast32488.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                String fileName = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
                // A LOADED broadcast for any other file name is ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast32488_cache.dat"))) {
                    Podcast32488.this.startCacheUpdateTask();
                    RecyclerView.Adapter adapter = Podcast32488.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dormeren.ansheedmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's answers. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the
     * manager's current playlist with repeat forced off and this screen's shuffle mode, pass it to
     * the player and rebind the list; LOADED also saves it back. PLAYLIST_NOT_LOADED rebuilds the
     * list by expanding the resources, and an ERROR whose status is ERROR_EXPANDING stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.dormeren.ansheedmp3.Podcast32488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Attaching stays allowed only when the service exists and holds no playlist or
                // the same list as this screen's previous one; the test runs before the playlist
                // is replaced below.
                if (Podcast32488.this.audioService == null
                        || Podcast32488.this.audioService.getPlaylist() != null && !Podcast32488.this.audioService.getPlaylist().isSamePlaylist(Podcast32488.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast32488.this.getShuffleMode();
                Playlist currentPlaylist = Podcast32488_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast32488.this.playlist = currentPlaylist;
                    Podcast32488.this.playlist.repeatMode = repeatMode;
                    Podcast32488.this.playlist.shuffleMode = shuffleMode;
                    // The repeat and shuffle settings are applied before the playlist reaches the
                    // player and the adapter, so both see the same values.
                    Podcast32488.this.syncServicePlaylist(Podcast32488.this.playlist);
                    Podcast32488.this.updateAdapter();
                    // Writes the loaded list back through the manager, now with the overridden
                    // repeat and shuffle settings.
                    Podcast32488.this.savePlaylist();
                    if (attachToService) {
                        Podcast32488.this.audioService.setPlaylist(Podcast32488.this.playlist);
                        Podcast32488.this.audioService.playerType = 2;
                    }
                    Podcast32488.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.dormeren.ansheedmp3.Podcast32488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is built again from the resource arrays.
                Podcast32488.this.refreshPlaylist();
                return;
            }
            if ("com.dormeren.ansheedmp3.Podcast32488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Podcast32488.this.audioService == null
                        || Podcast32488.this.audioService.getPlaylist() != null && !Podcast32488.this.audioService.getPlaylist().isSamePlaylist(Podcast32488.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast32488.this.getShuffleMode();
                Playlist currentPlaylist = Podcast32488_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast32488.this.playlist = currentPlaylist;
                    Podcast32488.this.playlist.repeatMode = repeatMode;
                    Podcast32488.this.playlist.shuffleMode = shuffleMode;
                    Podcast32488.this.syncServicePlaylist(Podcast32488.this.playlist);
                    Podcast32488.this.updateAdapter();
                    if (attachToService) {
                        Podcast32488.this.audioService.setPlaylist(Podcast32488.this.playlist);
                        Podcast32488.this.audioService.playerType = 2;
                    }
                    Podcast32488.this.supportInvalidateOptionsMenu();
                }
                // The animation stops even when the manager has no playlist to give back.
                Podcast32488.this.stopRefreshAnimation();
                return;
            }
            if (!"com.dormeren.ansheedmp3.Podcast32488.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dormeren.ansheedmp3.Podcast32488.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Podcast32488.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Wraps the play intent in a PendingIntent that starts the audio service;
     * onContextItemSelected hands it to the cache service so playback begins after a download.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY request for a track: the index, the player type, the playlist id when a
     * playlist is given, the manager's action prefix and an optional title. It also nests a
     * PendingIntent that asks the playlist manager to load this screen's playlist file, with its
     * request code taken from RequestCodes.next().
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast32488_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.dormeren.ansheedmp3.extra.TITLE", title);
        }
        Intent loadIntent = Podcast32488_PlaylistManager.createLoadIntent(context, "Podcast32488_playlist.json");
        intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text for an item. With title "Ep 1", album "A", artist "B" and no date the
     * text is "Ep 1 (A, B) " followed by the URI; with only a title it is "Ep 1 " plus the URI;
     * with no title it is the URI alone, or empty when that is missing too. The text is then
     * inserted into the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String pubDate = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasDate) {
                            Date date = DateParser.parse(pubDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else if (!hasArtist) {
                        if (hasDate) {
                            Date date = DateParser.parse(pubDate);
                            details = details + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else {
                        details = details + artist;
                        if (hasDate) {
                            Date date = DateParser.parse(pubDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty in this branch, so a space always separates it from the
                // URI.
                text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Keeps the request as pending, then makes sure write access to external storage is granted.
     * If it is missing, the user is either shown an explanation first or asked directly, and
     * onRequestPermissionsResult finishes the job. If it is granted, the type is mapped (1 to 1, 2
     * to 2, 3 to 4) and the ringtone is set at once. For example type 3 calls
     * setAsRingtone(position, 4), which getRingtoneTypeName calls the alarm sound.
     */
    private void setRingtoneWithPermission(int type, int position) {
        this.ringtoneType = type;
        this.pendingPosition = position;
        // checkSelfPermission returns PERMISSION_GRANTED, which is 0, when the permission is held.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // The pending request is dropped.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast32488.this.ringtoneType = -1;
                                Podcast32488.this.pendingPosition = -1;
                                return;
                            // The stored type is reused as the request code, and
                            // onRequestPermissionsResult maps it back.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast32488.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast32488.this.ringtoneType);
                                return;
                            default:
                                Podcast32488.this.ringtoneType = -1;
                                Podcast32488.this.pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast32488.this.ringtoneType = -1;
                        Podcast32488.this.pendingPosition = -1;
                    }
                });
                return;
            }
            // The type doubles as the request code, so codes 1 to 3 reach the matching cases of
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setAsRingtone(position, 1);
                break;
            case 2:
                setAsRingtone(position, 2);
                break;
            case 3:
                setAsRingtone(position, 4);
                break;
            default:
                break;
        }
        // The request has been handled here, so the pending state is cleared; the permission paths
        // above return early and keep it.
        this.ringtoneType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Asks the playlist manager to load this screen's playlist file, passing a maximum age in
     * milliseconds. onCreate passes 0 when track info is showing or pending, and 86,400,000 (24
     * hours) otherwise; onRestart always passes 24 hours.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32488.PlaylistManager.action.LOAD", null, this, Podcast32488_PlaylistManager.class);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32488_playlist.json");
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Takes a finished information result and clears the fetch state at once, so an instance save
     * before the posted step runs does not restart the fetch. On the main thread it then replaces
     * the progress dialog (3) with the info dialog (2), filled from the result and scrolled to the
     * top.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast32488.this.removeDialog(3);
                    Podcast32488.this.applyTrackInfo(audioItem, downloadResult);
                    Podcast32488.this.trackInfoScrollY = 0;
                    Podcast32488.this.showingTrackInfo = true;
                    Podcast32488.this.showDialog(2);
                    Podcast32488.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the player and the playlist and stores it under REPEAT_MODE in
     * shared preferences; commit writes synchronously. A non-empty message is shown in the reused
     * toast, and a null or empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.dormeren.ansheedmp3.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // Fills the track info dialog fields from the item and the optional stream metadata.
    private void applyTrackInfo(AudioItem audioItem, DownloadResult downloadResult) {
        String shoutcastInfo;
        // Only a result other than the shared empty one builds the stream block; the comparison is
        // by reference.
        if (downloadResult != null && downloadResult != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line. For example "Radio X" and
            // "Song Y" give "Radio X", an empty line, then "Song Y".
            this.trackInfoTitle = downloadResult.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + downloadResult.getSongTitle() : audioItem.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(downloadResult.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(downloadResult.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(downloadResult.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(downloadResult.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always emptied here, so dialog 2 hides those sections for any
        // result filled in through this method.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button value it
     * receives; the back key or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Returns false without a bound cache service or without a file name; otherwise it resolves
     * the name to a path through the service and checks that the file exists.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService cacheService = this.audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than the last recorded one; a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Keeps the request as pending and asks the user to allow changing system settings. OK opens
     * the system screen for this package with request code 50, which onActivityResult picks up to
     * continue; Cancel, other buttons or dismissal drop the request.
     */
    private void requestWriteSettings(int type, int position) {
        this.ringtoneType = type;
        this.pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast32488.this.ringtoneType = -1;
                        Podcast32488.this.pendingPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        Podcast32488.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Podcast32488.this.ringtoneType = -1;
                        Podcast32488.this.pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast32488.this.ringtoneType = -1;
                Podcast32488.this.pendingPosition = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track if it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's list equals this screen's current list, the new list takes the
        // service's playback state without moving its index. A different list that is not the same
        // playlist makes the method return and leaves the service alone. Otherwise the new list's
        // current index follows the service's current track. For example, if the service plays URI
        // X at index 3 and the new list holds X at index 5, the new index becomes 5. A service
        // without a list simply receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist comparison is prepared before isEqualTo runs.
                Playlist.prepareCompare();
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only if it still points at the
                    // service's current item; otherwise the item is looked up in the new list,
                    // first as an item and then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Looks the view up only when no reference is cached; playTrack and onStop drop the reference
     * so the next call finds the view again.
     */
    private void setStatusTextTrack(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Marks the index current, takes the item from the adapter and, when both the item and the
     * service exist, gives the playlist to the player and starts playback at that index. A
     * progress of 0 or more saved in the cache is sent as the seek position, so playback resumes
     * where it stopped. Without a service or adapter item, only the playlist index changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", index);
            if (this.audioCacheService != null) {
                int progress = this.audioCacheService.getProgress(audioItem.uri);
                if (progress >= 0) {
                    intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            this.trackTitleView = null;
            // The play intent is also used to bind; the binding flag is set first so onStop
            // unbinds even if the connection has not arrived yet.
            if (!this.audioServiceConnected) {
                this.audioServiceBinding = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: mounted storage, a playlist, an item at a valid position, not a live
     * stream, and telephony when the type is 1 (ringtone). Only if all pass does it start
     * SetRingtoneService with the item, the playlist folder and the type. The type must be 1, 2 or
     * 4, since the toast paths pass it to getRingtoneTypeName, which throws for any other value.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                // Reached for types other than 1, 2 and 4.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
    }

    private static String getEventName() {
        // Produces "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty playlist built from the expander settings as the manager's current list,
     * then asks the manager to expand it from the four resource arrays and save it afterwards. The
     * result arrives as PLAYLIST_EXPANDED, or ERROR, in PlaylistManagerReceiver, which stops the
     * animation started here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32488.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast32488_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Podcast32488/podcast_playlist_13";
        playlistExpander.trigger = Playlist.PlaylistTrigger.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32488_Episode";
        Podcast32488_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast32488_track_files);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast32488_track_titles);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast32488_track_descriptions);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast32488_track_types);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32488_playlist.json");
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist and cache,
     * then restores the saved scroll position. Pending auto-play is then handled: it starts only
     * when the player is stopped, or paused on another list, so a track already playing here is
     * not interrupted. The explicit track is used up even when it is not started.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService,
                    R.layout.podcast_list_row_podcast32488));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    playlistAdapter.setCacheSource(this.audioCacheService);
                }
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without an explicit track, only a pending request for track 0 continues;
                // otherwise the method ends here.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The result starts as SEQUENTIAL, and the playlist and then the service are consulted
        // only if that starting value is null.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index stored by saveListPosition in this activity's private preferences, or
     * to 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Caches the view on first lookup; a missing view leaves the text unset.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, together with
     * the playlist's state name and current track. commit writes synchronously, so the values are
     * on disk before onPause returns.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the player holds the same playlist as this screen; prev, next and the player
     * broadcast handling depend on it.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 apps need no special grant to change system settings, so this is true
        // there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Each call starts a new pass; AsyncTask.execute runs tasks one after another on the shared
     * serial executor.
     */
    private void startCacheUpdateTask() {
        this.cacheUpdateTask = new CacheUpdateTask();
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.execute(new Void[0]);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing telephony manager is treated as having telephony; PHONE_TYPE_NONE, which is 0,
        // means the device has no phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * so onCreateOptionsMenu starts the animation once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through
     * setCurrentPlaylist, which must happen before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32488.PlaylistManager.action.SAVE", null, this, Podcast32488_PlaylistManager.class);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32488_playlist.json");
        Podcast32488_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onEpisodeClick(int index) {
        // Negative indices, such as a row without a position, are ignored.
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast32488_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The episode screen reads the playlist from the manager, so it is published before
        // launch; the launch itself waits for the interstitial ad step.
        Podcast32488_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.showInterstitial(this, new StartActivityAction(this, intent));
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which
     * onContextItemSelected reads back. For a remote item not yet cached the menu offers download,
     * cancel and stream, and pause, stop and rewind based on live player queries. For a local or
     * cached item it offers play, pause and stop based on the playlist's stored playback state,
     * plus rewind and delete.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                boolean isCurrentTrack = true;
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !this.audioCacheService.isCached(audioItem.uri)) {
                    if (downloadEnabled) {
                        String uri = audioItem.uri;
                        CacheItem.CacheState downloadState;
                        // Downloading is offered unless the item is queued, downloading,
                        // downloaded or playing; "download and play" is also withheld while it is
                        // streaming.
                        boolean canDownload = this.audioCacheService != null
                                && (downloadState = this.audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (this.audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.audioCacheService != null && this.audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Streaming is offered unless the item is streaming, downloading, downloaded
                    // or playing.
                    boolean canStream = this.audioCacheService != null
                            && (streamState = this.audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // The row counts as the current track only when the player holds this list and
                    // the row is its current index.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && this.audioService.isPlaying()) {
                        contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                        // Rewind appears for the current track only once the player has moved past
                        // position 0, and for other rows only when the cache has a progress above
                        // 0 saved.
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }
                    // This branch reads the state stored on the playlist rather than asking the
                    // player.
                    AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Pause is offered while playing or preparing, and stop in any state other
                        // than stopped.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    if (audioItem != null && this.audioCacheService.isCached(audioItem.uri)) {
                        contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32488_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // A colour of -1 is ignored, keeping the previous toolbar colour.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    /**
     * Saves the dialog state and the refresh and expansion flags. The pending item is stored only
     * while a fetch runs, so onCreate can treat the fetch as still pending. The scroll offset is
     * read from the live dialog only while it is showing; otherwise the last stored value is
     * saved. The "LastBad7Html" key must match the one onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.dialogView != null) {
            View scrollView = this.dialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is keeping an instance across a configuration change; onPause
        // clears the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission and map to ringtone types 1, 2 and
     * 4. A grant, PERMISSION_GRANTED being 0, sets the ringtone for the pending position, while a
     * denial or an empty result does nothing. Other codes go to the superclass. The pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.ringtoneType = -1;
        this.pendingPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen opened by requestWriteSettings. If the grant is now
        // present, the pending request is run again, which next checks the storage permission; if
        // not, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.ringtoneType != -1 && this.pendingPosition != -1) {
                    setRingtoneWithPermission(this.ringtoneType, this.pendingPosition);
                }
            } else {
                this.ringtoneType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here means a later updateAdapter, such as after a refresh, can scroll back to the
        // same row.
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Tears down in a fixed order. It saves an expandable playlist unless the manager is already
     * saving or expanding, cancels reconciliation and unbinds the player. It then detaches the
     * cache from the adapter, asks for the cache to be saved while the service reference is still
     * set, and only then unbinds the cache. Last it unregisters all four receivers and drops
     * cached views. This code needs recyclerView to be set.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Podcast32488_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        if (this.audioServiceConnected || this.audioServiceBinding) {
            unbindService(this.audioServiceConnection);
            this.audioServiceConnected = false;
            this.audioServiceBinding = false;
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheSource(null);
        }
        // This runs before the unbind below clears audioCacheService, so the save still has the
        // service to work with.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.cacheServiceConnected || this.cacheServiceBinding) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceConnected = false;
            this.cacheServiceBinding = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the refresh action so a restarted screen does not show a stale animation.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a running information fetch so its result is not delivered to a destroyed
        // screen.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the content ad container once the delayed ad load fires.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * For dialog 2, each text field fills its section, and a null or empty field hides that
     * section's heading, divider and text. For dialog 3, it starts the information fetch for
     * trackInfoItem. A live stream is queried unless its URI matches lastBadHtml, in which case an
     * empty result is shown at once. An asset is read from the app's assets, and any other item is
     * fetched over HTTP. Without an item, the progress dialog is removed and an error is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.dialogView != null) {
                TextView titleText = this.dialogView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.dialogView.findViewById(R.id.artist_heading);
                View artistLine = this.dialogView.findViewById(R.id.artist_line);
                TextView artistText = this.dialogView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.dialogView.findViewById(R.id.album_heading);
                View albumLine = this.dialogView.findViewById(R.id.album_line);
                TextView albumText = this.dialogView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.dialogView.findViewById(R.id.year_heading);
                View yearLine = this.dialogView.findViewById(R.id.year_line);
                TextView yearText = this.dialogView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.dialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.dialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.dialogView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.dialogView.findViewById(R.id.description_heading);
                View descriptionLine = this.dialogView.findViewById(R.id.description_line);
                TextView descriptionText = this.dialogView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.dialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the view has taken in the new text, so the saved
                            // offset can be reached; the offset is restored only when a
                            // description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast32488.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem pendingItem = this.trackInfoItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (isNewBadHtml(pendingItem.uri)) {
                        // The item is set again here, so a state save while the query runs keeps
                        // it pending.
                        this.trackInfoItem = pendingItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Podcast32488DownloadListener(this, pendingItem));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    showTrackInfo(pendingItem, DownloadResult.empty());
                    return;
                }
                this.trackInfoItem = pendingItem;
                TrackInfoListener trackInfoCallback = new Podcast32488TrackInfoCallback(this, pendingItem);
                if (pendingItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = pendingItem.uri;
                        String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        // With folder "audio" and URI "a.mp3" the asset path is "audio/a.mp3"; a
                        // null or empty folder leaves the URI as it is.
                        String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and, on the
                        // main thread, the progress dialog is removed and an error naming the
                        // track is shown.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast32488.this.removeDialog(3);
                                    Toast.makeText(Podcast32488.this, Podcast32488.this.getString(R.string.track_stream_info_error_http, pendingItem.title), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are fetched over HTTP.
                HttpInfoTask httpInfoTask = new HttpInfoTask(trackInfoCallback);
                this.trackInfoTask = httpInfoTask;
                httpInfoTask.execute(new String[]{pendingItem.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast32488.this.removeDialog(3);
                        Toast.makeText(Podcast32488.this, R.string.error_no_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the playlist to the player and starts the current index, or 0 without a
            // playlist. Pause and stop only send the matching action.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the player when it holds this list; otherwise only
                // the local playlist cursor moves and the rows redraw, and without a playlist an
                // error toast is shown.
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                    return;
                }
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
                // with its own toast.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
     * Routes context actions by group id and uses the item id as the row index. Group 6 opens the
     * progress dialog, whose preparation starts the information fetch. Groups 1 to 3 set a
     * ringtone, notification or alarm sound, asking for the settings grant first when needed.
     * Group 4 shares the item, 11 to 13 download and play, download or cancel, 14 and 15 play, 16
     * and 17 pause or stop, 18 rewinds and 19 deletes a cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no row index, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(itemId);
                if (selectedItem != null) {
                    this.trackInfoItem = selectedItem;
                    // showDialog(3) leads to onPrepareDialog, which reads trackInfoItem to start
                    // the fetch.
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String listeningText = buildListeningText(selectedItem);
                            // Falls back to a listening_to text naming the app when the built text
                            // is empty.
                            String shareText = listeningText.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor)) : listeningText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // The PendingIntent gets a request code from RequestCodes.next(), and it
                        // starts playback of the row once the download completes.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayIntent(this, this.playlist, itemId, selectedItem.title, requestCode);
                        if (playIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(selectedItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.download(selectedItem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    // For the player's current track the player seeks to 0 and the saved progress
                    // is cleared; for any other row only the saved progress is cleared, which
                    // needs the cache service.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    // Rows redraw only when something was actually rewound.
                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteFile(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Pins the share action or removes it, and keeps the refresh action only when
     * needRefreshAction is set. A refresh animation requested before the menu existed is started
     * here. The base class's three-argument overload finishes building the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuVisible) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    // The episode screen opens only when the player holds this list and has a
                    // current index, the same test onPrepareOptionsMenu uses to show this item.
                    if (isSamePlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast32488_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast32488_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list can scroll back to it.
                saveListPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // The repeat menu entries return unhandled without a playlist, passing the item on
                // to the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String text = "";
                // The player's now-playing text, unless it is empty or the no_track text, is used
                // with the current URI appended; otherwise the list's current item is described.
                // With no text at all, the app name fills the listening_to text.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleModeOff = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleModeOn = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled here fall through to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean hasCurrentTrack = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (isSamePlaylist && currentIndex != -1) {
                    hasCurrentTrack = true;
                }
            }
            // Hidden unless the player holds this list and the list has a current index.
            currentTrackItem.setVisible(hasCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For a manager-produced playlist, the last stored status decides what happens after a
     * restart: EXPANDED runs a new expansion, SAVED loads the file with a 24-hour maximum age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast32488_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Binds the player without starting it, and starts and binds the cache service so it keeps
     * running as a started service after unbinding. If the cache is already connected, its two
     * data files are loaded again. Each receiver is registered only when its field is null, which
     * onStop resets, so a restart registers each one once. The connection callbacks arrive later,
     * not within this method.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.audioServiceConnected && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceConnected && !this.cacheServiceBinding) {
            this.cacheServiceBinding = true;
            Intent cacheIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // BIND_IMPORTANT raises the cache service's priority while this screen is bound to it.
            bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceConnected && this.audioCacheService != null) {
            this.audioCacheService.load("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast32488_cache.dat");
        }
        if (this.audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, intentFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dormeren.ansheedmp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.dormeren.ansheedmp3.Podcast32488.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dormeren.ansheedmp3.Podcast32488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dormeren.ansheedmp3.Podcast32488.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dormeren.ansheedmp3.Podcast32488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dormeren.ansheedmp3.Podcast32488.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
    }

    /**
     * Sets up the list and restores dialog and refresh state from the bundle, then reads the
     * auto-play track from the intent. When the manager is idle, an expandable playlist is
     * requested from it, and otherwise the list is built here from the resource arrays and shown
     * at once. When the manager is busy, only the flags are computed, on a fresh start, and the
     * animation resumes if it is expanding. In both manager cases the list arrives later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast32488_activity_title);
        inflatePlayerBar(this);
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getThemeColor(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                // A fetch that was running at save time counts as pending as well, which makes the
                // playlist load below use a maximum age of 0.
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setStatusTextTrack(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is off by default; only an explicit AutoPlayTrack starts playback.
        this.autoPlayPending = false;
        if (!Podcast32488_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast32488_track_types, R.array.Podcast32488_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                startPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Podcast32488/podcast_playlist_13";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this, R.array.Podcast32488_track_files,
                        R.array.Podcast32488_track_titles, R.array.Podcast32488_track_descriptions, R.array.Podcast32488_track_types);
                loadedExpander.trigger = Playlist.PlaylistTrigger.MANUAL;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32488_Episode";
                this.playlist = loadedExpander.build();
                updateAdapter();
            }
        } else {
            if (bundle == null) {
                // On recreation these flags come from the bundle, so they are computed only on a
                // fresh start.
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast32488_track_types, R.array.Podcast32488_track_files);
            }
            if (Podcast32488_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the name of Context.WINDOW_SERVICE.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Dialog 2 inflates the info layout into dialogView and clears showingTrackInfo when dismissed
     * with OK or cancel. Dialog 3 is an indeterminate progress dialog whose cancel aborts a
     * running fetch and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.dialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast32488.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast32488.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling does nothing while no fetch task exists.
                        if (Podcast32488.this.trackInfoTask != null) {
                            Podcast32488.this.trackInfoTask.cancel(true);
                            Podcast32488.this.trackInfoTask = null;
                            Podcast32488.this.trackInfoItem = null;
                            Podcast32488.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
