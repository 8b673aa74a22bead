/*
 * Runs the podcast episode list screen. It shows a playlist in a RecyclerView, binds to an audio
 * playback service and an audio cache service, and turns row taps, long-press menu choices and
 * player buttons into intents or calls on those services. The playlist is either built at once
 * from string-array resources or, when those resources mark it expandable, requested from a
 * playlist manager service that loads, expands and saves it as JSON and answers through local
 * broadcasts. The two service connections, four broadcast receivers and a background cache sync
 * task all share the playlist, audioService and audioCacheService fields, so onStart binds and
 * registers while onStop unbinds, unregisters and clears them. Setting a track as ringtone,
 * notification or alarm sound passes through write-settings and storage permission prompts whose
 * pending request is kept in two fields until a result callback consumes it.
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

/**
 * The activity serves as the list adapter's episode click, context menu, cache and playlist
 * listener, so adapter callbacks land directly in the methods below.
 */
public class Podcast32485 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.AdapterCacheListener, PlaylistAdapter.AdapterPlaylistListener
{
    /**
     * Static, so it is shared by every instance of this screen. While it is false the long-press
     * menu leaves out the two download entries for remote items that are not cached yet.
     */
    private static boolean downloadMenuEnabled;
    /**
     * Shared helper, created once for the class, that isParentReachable asks whether the parent
     * screen can be reached under the named theme.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last text handed to setTrackTitle. It is saved under the StatusText key and written back
     * into the title view in onCreate after recreation.
     */
    private String trackTitle;
    /**
     * Filled from the binder in audioServiceConnection and cleared in onDestroy. Binding completes
     * asynchronously after onStart, so almost every method checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Tracks the cache service connection, not the audio one: it becomes true when
     * cacheServiceConnection connects and false on its disconnect or in onStop.
     */
    private boolean audioServiceBound;
    /**
     * Set when onStart issues the cache service bind, so a second onStart before the connection
     * arrives does not bind again. onStop clears it together with the binding.
     */
    private boolean cacheServiceStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds only the most recently started sync task. Each trigger replaces the reference with a
     * new task, and onStop cancels the one held here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, captured from the live view on save and
     * reapplied by a posted scrollTo after the text is set.
     */
    int trackInfoScrollY;
    /**
     * These strings are what the track info dialog displays. Each section is hidden when its
     * string is null or empty, and all of them are saved and restored across recreation under
     * their own keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the progress dialog (id 3). It is saved as a
     * parcelable, so onPrepareDialog has an item to fetch after the activity is recreated.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set to null by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewTrack. When the two match, the progress dialog
     * shows the info dialog with empty results instead of starting a stream fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that the manager service has to load or
     * expand. It gates the save in onStop and the status check in onRestart, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry whose action view is expanded as a progress indicator. It is null until the
     * menu is built and stays null when the menu drops the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh indicator that was asked for before the menu item existed, so
     * onCreateOptionsMenu can show it later. Saved under StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set true for expandable
     * playlists.
     */
    private boolean needsRefreshAction;
    /**
     * True while the track info dialog is open. Its OK and cancel listeners clear it, and onCreate
     * reads it back to request a playlist load with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It is replaced by the service's own instance when the service
     * already holds the same playlist, and by the manager's instance after a load or expand.
     */
    private Playlist playlist;
    private CacheSource cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Primary color reported by onToolbarSwatchReady; a report of -1 leaves the previous value.
     */
    private int toolbarColor;
    /**
     * -1 means not read yet; onCreate fills it from AppUtils.getThemeColor. The share fallback
     * text passes it to AppUtils.getAppName.
     */
    int themeColor = -1;
    /**
     * Together with pendingRequestIndex this holds the sound request waiting on a permission
     * prompt or the settings screen: the context group (1, 2 or 3) and the track index. -1 in both
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by setRepeatMode. It is created lazily on the first message and then only
     * has its text replaced and is shown again.
     */
    private Toast toast = null;
    private int pendingFlags = 0xdfffffff;
    private int lastFlags = 0xdfffffff;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop, and checked before any
     * new bind to the audio service.
     */
    private boolean audioServiceBindingActive = false;
    /**
     * Set as soon as a bind to the audio service is requested, before the connection arrives, so
     * onStart does not bind a second time and onStop knows it has to unbind.
     */
    private boolean audioServiceStarted = false;
    /**
     * Feature switches for the ringtone, notification, alarm and share actions. All start false,
     * and the matching context-menu entries and handlers do nothing while their switch is off.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu; when true it
     * pins the item to the toolbar with an icon.
     */
    private boolean shareMenuVisible = false;
    /**
     * Phase of the blinking time label, flipped on every tick of uiUpdater.
     */
    private boolean timeVisible = false;
    /**
     * Created together with the activity on the main thread, so runnables posted to it from fetch
     * callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * setupAdapter or the audio service connection uses it resets it to -1, so the autoplay
     * happens at most once.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Adopts the service's playlist instance when the service already holds the same playlist, so
     * the list and the player share one current index and state; otherwise it pushes this screen's
     * playlist into the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The service object is taken from the binder's serviceReference and may come back
            // null, which the next check handles by skipping the playlist work.
            Podcast32485.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Podcast32485.this.audioServiceBindingActive = true;
            if (Podcast32485.this.playlist != null && Podcast32485.this.audioService != null) {
                final Playlist servicePlaylist = Podcast32485.this.audioService.getPlaylist();
                // A missing or empty service playlist counts as no playlist, so this screen's list
                // is installed in the service instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist in the service: its instance replaces ours and goes to the
                    // adapter, so row states and the current index match the player. A different
                    // non-empty service playlist is left alone.
                    if (Podcast32485.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast32485.this.playlist = servicePlaylist;
                        Podcast32485.this.audioService.playerType = 2;
                        Podcast32485.this.audioService.setActive(true);
                        final PlaylistAdapter audioListAdapter = (PlaylistAdapter) Podcast32485.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Podcast32485.this.audioService.setPlaylist(Podcast32485.this.playlist);
                    Podcast32485.this.audioService.playerType = 2;
                    Podcast32485.this.audioService.setActive(true);
                }
                // Cache states depend on which item the service is playing, so they are resynced
                // once the service is known.
                Podcast32485.this.cacheSyncTask = new CacheSyncTask();
                if (Podcast32485.this.cacheSyncTask != null) {
                    Podcast32485.this.cacheSyncTask.execute(new Void[0]);
                }
                // Autoplay is also handled here because the playlist may be ready before the
                // service connects; setupAdapter covers the opposite order. Both requests are
                // cleared after use.
                if (Podcast32485.this.autoPlayTrack >= 0) {
                    Podcast32485.this.playTrack(Podcast32485.this.autoPlayTrack);
                    Podcast32485.this.autoPlayTrack = -1;
                    Podcast32485.this.autoPlayPending = false;
                }
                else if (Podcast32485.this.autoPlayPending) {
                    Podcast32485.this.playTrack(0);
                    Podcast32485.this.autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service exists.
            Podcast32485.this.supportInvalidateOptionsMenu();
        }
        
        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the connection flag is cleared here; audioService keeps pointing at the old
            // service until onDestroy.
            Podcast32485.this.audioServiceBindingActive = false;
        }
    };
    
    /**
     * Receives the cache service, loads its index files and hands it to the adapter, then starts a
     * cache sync so row states match the files.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Podcast32485.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Podcast32485.this.audioServiceBound = true;
            // Loads the shared cache index first and then merges this screen's own cache file into
            // it. A LOADED broadcast for either name triggers another resync in
            // AudioCacheServiceReceiver.
            Podcast32485.this.audioCacheService.load("audio_cache.dat");
            Podcast32485.this.audioCacheService.loadAndMerge("Podcast32485_cache.dat");
            // Reactivates the audio service only when it is already playing this screen's
            // playlist.
            if (Podcast32485.this.audioService != null && Podcast32485.this.playlist != null && Podcast32485.this.playlist.isSamePlaylist(Podcast32485.this.audioService.getPlaylist())) {
                Podcast32485.this.audioService.setActive(true);
            }
            // Gives the adapter its cache source so rows can show download, progress and cached
            // states.
            final PlaylistAdapter audioListAdapter = (PlaylistAdapter) Podcast32485.this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setCacheSource(Podcast32485.this.audioCacheService);
            }
            Podcast32485.this.cacheSyncTask = new CacheSyncTask();
            if (Podcast32485.this.cacheSyncTask != null) {
                Podcast32485.this.cacheSyncTask.execute(new Void[0]);
            }
        }
        
        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // On disconnect the adapter loses its cache source so rows stop reading from the lost
            // service; the audioCacheService field itself is left set.
            Podcast32485.this.audioServiceBound = false;
            Podcast32485.this.cacheListener = null;
            final PlaylistAdapter audioListAdapter = (PlaylistAdapter) Podcast32485.this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setCacheSource(null);
            }
        }
    };
    
    // Toggles the current time label on each tick.
    private BlinkTimer uiUpdater = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Visibility 0 and 4 are View.VISIBLE and View.INVISIBLE, so the label keeps its
            // layout space while hidden and the row does not jump between ticks.
            if (Podcast32485.this.currentTimeView != null) {
                TextView textView;
                int visibility;
                if (Podcast32485.this.timeVisible) {
                    textView = Podcast32485.this.currentTimeView;
                    visibility = 0;
                }
                else {
                    textView = Podcast32485.this.currentTimeView;
                    visibility = 4;
                }
                textView.setVisibility(visibility);
                Podcast32485.this.timeVisible = !Podcast32485.this.timeVisible;
            }
        }
    });
    
    /**
     * Polls the service position and writes it to the seek bar and time label. It reposts itself
     * on the seek bar every 1000 ms only while the service reports playing, so the loop ends on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast32485.this.audioService != null) {
                if (Podcast32485.this.seekBar != null) {
                    final int position = Podcast32485.this.audioService.getPosition();
                    // A position of -1 is passed to the seek bar unchanged, but the label shows
                    // 0:00 instead of formatting -1.
                    if (position != -1) {
                        Podcast32485.this.seekBar.setProgress(position);
                        Podcast32485.this.setCurrentTime(Podcast32485.formatTimeFor(position));
                    }
                    else {
                        Podcast32485.this.seekBar.setProgress(position);
                        Podcast32485.this.setCurrentTime("0:00");
                    }
                    if (Podcast32485.this.audioService.isPlaying()) {
                        Podcast32485.this.seekBar.postDelayed(Podcast32485.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    /**
     * Wraps a play intent for the audio service in a PendingIntent for the cache service to carry
     * as its autoplay intent. The caller's request code keeps pending intents for different tracks
     * apart, since equal intents with the same code resolve to one PendingIntent.
     */
    static PendingIntent createServicePendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }
    
    /**
     * Builds a PLAY intent for the audio service that carries everything needed to play without
     * this activity: track index, player type, playlist id when a playlist is given, the manager's
     * action prefix, an optional title, and a PendingIntent that asks the manager to load the
     * saved JSON playlist.
     */
    private static Intent createPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title) {
        final Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast32485_PlaylistManager.getActionPrefix());
        // A null or empty title is left out instead of being sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.dormeren.ansheedmp3.extra.TITLE", title);
        }
        final Intent loadIntent = Podcast32485_PlaylistManager.createLoadIntent(context, "Podcast32485_playlist.json");
        // RequestCodes.next gives this nested PendingIntent its own request code, so it does not
        // collide with other pending intents for the manager.
        intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }
    
    /**
     * Lower-cases the type name and appends _event, giving podcast_event.
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }
    
    /**
     * Asks the playlist manager service to rebuild the playlist from the track resources and save
     * the result to Podcast32485_playlist.json. A skeleton playlist with the shared id, manual
     * trigger, repeat OFF and the episode screen as detail activity is published through
     * setCurrentPlaylist before the service starts. PlaylistManagerReceiver handles the EXPANDED
     * or ERROR broadcast that follows.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32485.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast32485_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Same id as the playlist onCreate builds in place, so both ways of building produce the
        // same playlist id.
        playlistExpander.id = "Podcast32485/podcast_playlist_10";
        playlistExpander.trigger = Playlist.PlaylistTrigger.MANUAL;
        playlistExpander.shuffleMode = this.currentShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32485_Episode";
        Podcast32485_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // The four resource ids name the string arrays holding the track files, titles,
        // descriptions and types that the manager expands.
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast32485_track_files);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast32485_track_titles);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast32485_track_descriptions);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast32485_track_types);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32485_playlist.json");
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the refresh indicator now; a PLAYLIST_EXPANDED broadcast or an ERROR with status
        // ERROR_EXPANDING hides it again.
        this.showRefreshAction();
    }
    
    /**
     * Collapses the refresh action view and forgets any deferred request, so a later menu rebuild
     * does not show the indicator again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }
    
    /**
     * Scrolls the list to the row index that savePlaybackState stored in this activity's private
     * preferences, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index when a playlist exists, in this activity's private preferences. Runs from onPause and
     * before a refresh; returns quietly without a layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }
        int listIndex;
        // -1 means no row is completely visible, as with an empty list or a row taller than the
        // list, so row 0 is saved instead.
        if ((listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
            listIndex = 0;
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        final SharedPreferences.Editor edit = preferences.edit();
        if (edit == null) {
            return;
        }
        edit.putInt("listIndex", listIndex);
        if (this.playlist != null) {
            edit.putString("playerState", this.playlist.playbackState.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are stored before onPause returns.
        edit.commit();
    }
    
    /**
     * Publishes the current playlist through setCurrentPlaylist and asks the manager service to
     * write it to Podcast32485_playlist.json.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32485.PlaylistManager.action.SAVE", null, this, Podcast32485_PlaylistManager.class);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32485_playlist.json");
        Podcast32485_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Expands the refresh action view when the menu item exists and then clears the flag. Without
     * the item the flag stays set, so onCreateOptionsMenu calls this again once it finds the item.
     */
    private void showRefreshAction() {
        this.refreshInProgress = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshInProgress = false;
        }
    }
    
    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void applyPlaylistToService(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                // When the service still holds a playlist equal to this screen's, the current
                // index is not remapped; only the playback state is copied before the new list is
                // installed.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service playing a different playlist is left untouched: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's index, but if that is -1 or its item no longer
                    // matches what the service is playing, the playing item is looked up in the
                    // new list, first as an item and then by uri. Example: the playing episode
                    // moved from index 3 to 5 after a refresh, so indexOf returns 5 and becomes
                    // the new current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) fails isValidIndex, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live player state onto the new list, so the long-press menu, which
                // reads playbackState from the playlist, matches the player.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }
    
    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra. Callers pass 0 or 86400000, which is 24 hours. The answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32485.PlaylistManager.action.LOAD", null, this, Podcast32485_PlaylistManager.class);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32485_playlist.json");
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Attaches or updates the list adapter for the current playlist, restores the saved scroll
     * row, and then handles a pending autoplay when both the playlist and the audio service are
     * available.
     */
    private void setupAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The first adapter is built with whatever cache service is bound now, which may be null;
        // the cache connection supplies it later. Later calls only swap the playlist in and set
        // the cache source when one exists.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast32485));
        }
        else {
            final PlaylistAdapter audioListAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    audioListAdapter.setCacheSource(this.audioCacheService);
                }
            }
        }
        // The scroll row is restored on every call, including after the manager delivers a new
        // playlist.
        this.restoreScrollPosition();
        if (this.playlist == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }
        // Autoplay only starts when the service is stopped, or paused on a different playlist, so
        // it never interrupts anything playing and never replaces a paused track of this same
        // list. The request is cleared either way.
        if (this.autoPlayTrack >= 0) {
            final boolean onSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !onSamePlaylist)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else {
            if (!this.autoPlayPending) {
                return;
            }
            final boolean onSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !onSamePlaylist)) {
                this.playTrack(0);
            }
        }
        this.autoPlayPending = false;
    }
    
    /**
     * Selects index in the playlist, hands the playlist to the service and sends it a play intent,
     * adding a seek position when the cache service remembers progress for the track's uri. It
     * returns early when the adapter has no item at index or the service is not bound, after the
     * playlist index has already changed.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // Reads the item through the adapter, so a missing adapter or an index the adapter rejects
        // stops playback here.
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        else {
            audioItem = null;
        }
        if (audioItem == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 2;
        this.audioService.setActive(true);
        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", index);
        // A remembered progress of 0 or more is sent as SEEK_TO, so the track resumes where it
        // stopped; a negative value means no saved position.
        if (this.audioCacheService != null) {
            final int progress = this.audioCacheService.getProgress(audioItem.uri);
            if (progress >= 0) {
                intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", progress);
            }
        }
        this.startService(intent);
        // Drops the cached title view so the next setTrackTitle looks it up again.
        this.trackTitleView = null;
        // Without an active connection the service is bound with the same intent;
        // audioServiceStarted records the request so onStop unbinds it.
        if (!this.audioServiceBindingActive) {
            this.audioServiceStarted = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }
    
    /**
     * Records the pending request, then either asks for external storage write permission, with a
     * rationale dialog first when the platform advises one, or, when the permission is already
     * held, sets the sound at once. Request codes map to sound types 1 to 1, 2 to 2 and 3 to 4,
     * which getRingtoneTypeName names ringtone, notification sound and alarm sound.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Any other button also drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Passes the stored request code, so onRequestPermissionsResult
                                // can tell which sound type to set.
                                ActivityCompat.requestPermissions(Podcast32485.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast32485.this.pendingRequestCode);
                                return;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Podcast32485.this.pendingRequestCode = -1;
                                Podcast32485.this.pendingRequestIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Podcast32485.this.pendingRequestCode = -1;
                        Podcast32485.this.pendingRequestIndex = -1;
                    }
                });
            }
            else {
                // The answer comes to onRequestPermissionsResult, which reads the track from
                // pendingRequestIndex; the pending fields stay set until then.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
            return;
        }
        // A request code outside 1 to 3 sets nothing but still clears the pending state below.
        switch (requestCode) {
            case 2: {
                this.setAsRingtone(trackIndex, 2);
                break;
            }
            case 3: {
                this.setAsRingtone(trackIndex, 4);
                break;
            }
            case 1: {
                this.setAsRingtone(trackIndex, 1);
                break;
            }
        }
        // Pending state is cleared only after a direct set; the prompt paths returned earlier and
        // leave it for their callbacks.
        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }
    
    /**
     * Explains the need, then opens the system screen where the user can let this app modify
     * system settings. onActivityResult with request code 50 resumes the flow through
     * requestStoragePermissionAndSet; declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingRequestIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestIndex = pendingRequestIndex;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        Podcast32485.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Podcast32485.this.pendingRequestCode = -1;
                        Podcast32485.this.pendingRequestIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Podcast32485.this.pendingRequestCode = -1;
                Podcast32485.this.pendingRequestIndex = -1;
            }
        });
    }
    
    /**
     * Checks before handing off to SetRingtoneService: external storage must be mounted, the
     * playlist and the item at trackIndex must exist, the item must not be a live stream, and a
     * ringtone (type 1) needs a device with voice telephony. Each failure shows a long toast and
     * stops.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (this.playlist.isValidIndex(trackIndex)) {
            item = this.playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds are still allowed without voice telephony; only type 1 is
        // refused.
        if (!this.hasVoiceTelephony()) {
            if (ringtoneType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // The service receives the item itself, the playlist's folder and the type code as extras;
        // its RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }
    
    /**
     * Only 1, 2 and 4 are accepted; any other value throws IllegalArgumentException, so callers
     * must pass a type already mapped from a request code.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int nameId = 0;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                nameId = R.string.ringtone;
                break;
            }
            case 2: {
                nameId = R.string.notification_sound;
                break;
            }
            case 4: {
                nameId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(nameId);
    }
    
    /**
     * Before API 23 this permission needs no runtime grant, so it is reported as held; from 23 on
     * the system setting decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back or a touch outside goes to the cancel listener instead.
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE, so any other phone type counts as voice capable; a
     * missing telephony service also returns true.
     */
    private boolean hasVoiceTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
        if (sequential == null) {
            if (this.playlist != null) {
                sequential = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                sequential = this.audioService.getShuffleMode();
            }
            else {
                sequential = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sequential;
    }
    
    /**
     * Compares with Environment.MEDIA_MOUNTED, whose value is mounted, so a read-only mount fails
     * the check.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }
    
    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
     * preferences file with a fixed name, and shows text in the shared toast. A null or empty text
     * skips only the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dormeren.ansheedmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (text == null || text.length() <= 0) {
            return;
        }
        if (text == null || text.length() <= 0) {
            return;
        }
        // Created once with empty text and then updated, so repeated taps reuse a single toast.
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
        }
    }
    
    /**
     * True for any non-null uri that differs from lastBadHtml; a null uri never counts as new.
     */
    private boolean isNewTrack(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    
    private boolean isCachedFilePresent(final AudioCacheService cacheService, final String fileName) {
        // Returns false when the cache service or the name is null, or the name is empty, so callers
        // treat the file as missing.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * Delegates to FormatUtils so the poller and the position broadcast format positions the same
     * way.
     */
    private static String formatTimeFor(final int position) {
        return FormatUtils.formatTime(position);
    }
    
    /**
     * Looks the label up once and keeps it; if the layout has no time_current view the text is
     * dropped.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * The text is stored even when no title view exists, so onSaveInstanceState still saves it.
     */
    private void setTrackTitle(final String trackTitle) {
        this.trackTitle = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }
    
    /**
     * Builds the share text: the title, then artist, album and formatted date in parentheses as
     * far as they are present, then a space and the uri, all wrapped in the listening_to string.
     * Example: title Ep 5 with album Talks and no artist or date gives Ep 5 (Talks) followed by
     * the uri. Without a title only the uri is used; with neither, listening_to wraps an empty
     * string.
     */
    private String buildTrackDescription(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String date = audioItem.date;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;
                description = title;
                // The parentheses appear only when at least one of artist, album or date is
                // non-empty, and their parts are joined with a comma and space.
                if (hasArtist || hasAlbum || hasDate) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasDate) {
                            // The date text is parsed by DateParser and then formatted for the
                            // device locale with a fixed set of DateUtils flags.
                            description = description + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    }
                    else if (hasAlbum) {
                        description += album;
                        if (hasDate) {
                            description = description + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    }
                    else if (hasDate) {
                        description += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                    }
                    description += ")";
                }
                if (description.length() > 0) {
                    description += " ";
                }
                description += audioItem.uri;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, new Object[] { description });
    }
    
    /**
     * Receives a fetch result, clears the fetch state at once, and then on the main thread removes
     * the progress dialog, fills the track info fields and shows the info dialog. Artist, album
     * and year are emptied each time, so those sections are hidden. The pendingTrackItem parameter
     * shadows the field, so the runnable still has the item after the field is nulled.
     */
    void showTrackInfo(final AudioItem pendingTrackItem, final DownloadResult trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast32485.this.removeDialog(3);
                    String shoutcastText;
                    // Compared with != against DownloadResult.empty(), an identity check; that
                    // result, like null, gives the plain item title and no stream statistics.
                    if (trackInfo != null && trackInfo != DownloadResult.empty()) {
                        final String separator = System.getProperty("line.separator");
                        // A non-empty song title is appended under the item title after a blank
                        // line made of two platform line separators.
                        if (trackInfo.getSongTitle().length() > 0) {
                            Podcast32485.this.trackInfoTitle = pendingTrackItem.title + separator + separator + trackInfo.getSongTitle();
                        }
                        else {
                            Podcast32485.this.trackInfoTitle = pendingTrackItem.title;
                        }
                        // A status of 0 reads as offline and any other value as online; the
                        // statistics text then lists listeners, peak, maximum and bitrate on
                        // separate lines.
                        final String onlineStatus = Podcast32485.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText = onlineStatus + separator + Podcast32485.this.getString(R.string.metadata_current_listeners, new Object[] { trackInfo.currentListeners, trackInfo.uniqueListeners }) + separator + Podcast32485.this.getString(R.string.metadata_peak_listeners, new Object[] { trackInfo.peakListeners }) + separator + Podcast32485.this.getString(R.string.metadata_max_listeners, new Object[] { trackInfo.maxListeners }) + separator + Podcast32485.this.getString(R.string.metadata_bitrate, new Object[] { trackInfo.bitrate });
                    }
                    else {
                        Podcast32485.this.trackInfoTitle = pendingTrackItem.title;
                        shoutcastText = "";
                    }
                    Podcast32485.this.trackInfoShoutcast = shoutcastText;
                    // These sections are emptied even when fields from an earlier track are still
                    // set, so they do not carry over.
                    Podcast32485.this.trackInfoArtist = "";
                    Podcast32485.this.trackInfoAlbum = "";
                    Podcast32485.this.trackInfoYear = "";
                    Podcast32485.this.trackInfoDescription = pendingTrackItem.description;
                    Podcast32485.this.trackInfoScrollY = 0;
                    Podcast32485.this.showingTrackInfo = true;
                    Podcast32485.this.showDialog(2);
                    Podcast32485.this.isNewTrack(pendingTrackItem.uri);
                }
            });
        }
    }
    
    /**
     * True only when the bound service holds this same playlist; transport buttons use it to
     * decide between asking the service and moving the local index.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    @Override
    public final void onEpisodeClick(final int position) {
        if (position < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast32485_Episode.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing episode screen in the
        // task instead of stacking another one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast32485_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.showInterstitial(this, new StartActivityAction(this, intent));
    }
    
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service only the header and, when allowed, the share entry
            // appear.
            if (this.audioCacheService != null) {
                boolean isCurrentTrack;
                // Remote, non-local items that are not cached get download, cancel and stream
                // choices; every other item goes to the else branch with play, pause, stop, rewind
                // and delete.
                if (item != null && item.isRemote() && !item.isLocal() && !this.audioCacheService.isCached(item.uri)) {
                    if (Podcast32485.downloadMenuEnabled) {
                        final String uri = item.uri;
                        boolean canDownload;
                        if (this.audioCacheService != null) {
                            final CacheItem.CacheState status = this.audioCacheService.getStatus(uri);
                            // Download is offered only when nothing is in progress or finished for
                            // the uri; QUEUED, DOWNLOADING, DOWNLOADED and PLAYING each block it.
                            canDownload = status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
                        }
                        else {
                            canDownload = false;
                        }
                        if (canDownload) {
                            // Download and play is hidden while the item streams, but plain
                            // download is still offered.
                            if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, n, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, n, 0, R.string.audio_context_menu_download);
                        }
                    }
                    final String uri2 = item.uri;
                    // Cancel appears only while the cache service reports the uri as DOWNLOADING.
                    final boolean isDownloading = this.audioCacheService != null && this.audioCacheService.getStatus(uri2) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        contextMenu.add(13, n, 0, R.string.audio_context_menu_cancel_download);
                    }
                    final String uri3 = item.uri;
                    // Stream is hidden while the uri is streaming, downloading, downloaded or
                    // playing.
                    boolean canStream = false;
                    if (this.audioCacheService != null) {
                        final CacheItem.CacheState status = this.audioCacheService.getStatus(uri3);
                        canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        contextMenu.add(14, n, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is the current track only when the service holds this same playlist
                    // and n is its current index.
                    isCurrentTrack = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n);
                    if (isCurrentTrack && this.audioService.isPlaying()) {
                        contextMenu.add(16, n, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop and rewind need the current track to be playing or paused, and rewind
                    // also needs a position above 0.
                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, n, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, n, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(18, n, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    isCurrentTrack = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n);
                    // This branch reads the playback state stored on the playlist object instead
                    // of asking the service.
                    final AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    // Play is offered on every row except the current one while it is playing.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, n, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Pause also shows while the current track is still preparing, and stop
                        // whenever it is not stopped.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, n, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, n, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, n, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(18, n, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items whose file is in the cache.
                    if (item != null && this.audioCacheService.isCached(item.uri)) {
                        contextMenu.add(19, n, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareAllowed) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast32485_activity_title);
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
        // Parent screen class names come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return Podcast32485.themeHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request 50 is the write-settings screen. If the grant now holds and a request is
        // pending, the flow continues to the storage permission step; otherwise the pending
        // request is dropped. The superclass sees every result.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestIndex != -1) {
                    this.requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingRequestIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        // Play, pause and stop do nothing without a bound service; prev and next also work on the
        // local playlist.
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands the playlist to the service and sends its current index, or 0 without a
        // playlist; unlike playTrack it adds no seek position.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                this.startService(intent);
                buildEventName();
                this.getActivityTitleForAnalytics();
                return;
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return;
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return;
            }
        }
        else {
            if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local playlist index moves and the list redraws, with nothing
                // played. Without a playlist a toast reports it.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playbackOrder;
                if (this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    playbackOrder = Playlist.ShuffleMode.SHUFFLE;
                    this.getString(R.string.audio_shuffle_is_on);
                    return;
                }
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
                this.getString(R.string.audio_shuffle_is_off);
                return;
            }
            if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // new mode; no playlist counts as OFF, so the first tap selects ONE_TRACK.
                final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Dispatches on the group id set in onCreateItemContextMenu, with the item id as the track
        // index. An item id of -1 or an unknown group goes to the superclass; every handled group
        // returns true even when its guards skip the action.
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                // Download and play: for remote non-live items a PendingIntent that plays this
                // track is handed to the cache service as its autoplay intent. Without a bound
                // cache service the same request is sent as a DOWNLOAD intent with AUTOPLAY set.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            final int requestCode = RequestCodes.next();
                            final PendingIntent servicePendingIntent = createServicePendingIntent(this, this.playlist, itemId, item.title, requestCode);
                            if (servicePendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(item.uri, false, true, servicePendingIntent);
                                }
                                else {
                                    final Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", servicePendingIntent);
                                    this.startService(intent);
                                }
                                buildEventName();
                                this.getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Plain download: the bound cache service is called directly when available,
                // otherwise a DOWNLOAD intent with AUTOPLAY false starts it.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false);
                                break;
                            }
                            final Intent downloadIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                    break;
                }
                // Cancel needs a bound cache service; there is no intent fallback here.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Stream and play share one path through playTrack, including its resume from
                // remembered progress.
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the service's current track in this same
                // playlist; any other row is ignored.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Rewind seeks the service to 0 when this row is the current track, and with a
                // cache service resets the stored progress for the uri to 0, so the next play
                // starts from the beginning. The list redraws only when something was reset.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean progressReset = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            progressReset = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete goes through the bound cache service or, when not bound, through a DELETE
                // intent; the DELETED broadcast then shows a toast if the uri is in this playlist.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService == null) {
                                final Intent deleteIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                            }
                            else {
                                this.audioCacheService.deleteFile(item.uri);
                            }
                        }
                    }
                    break;
                }
                // Track info stores the item and shows the progress dialog; onPrepareDialog then
                // starts the fetch.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.pendingTrackItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Ringtone, notification and alarm: with write-settings access the storage
                // permission step runs at once; without it the settings screen is requested first
                // and onActivityResult continues from there.
                case 1: {
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                }
                // Share sends plain text through an ACTION_SEND intent; a missing playlist or item
                // shows an error toast and nothing is sent.
                case 4: {
                    if (!this.shareAllowed) {
                        break;
                    }
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String description = this.buildTrackDescription(item);
                            String shareText;
                            if (description.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.themeColor) });
                            }
                            else {
                                shareText = description;
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                    break;
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The broadcast manager must exist before onStart registers receivers with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast32485_activity_title);
        inflatePlayerBar(this);
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Only read once per instance, because themeColor starts at -1.
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getThemeColor(this);
        }
        boolean trackInfoPending = false;
        if (bundle != null) {
            // trackInfoPending records that a track info dialog was showing or being fetched. That
            // choice selects a max age of 0 for the playlist load below.
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoPending = this.showingTrackInfo;
            // The key must match the one onSaveInstanceState writes.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.trackTitle = bundle.getString("StatusText");
            // Restored status text is written straight back into the title view.
            if (this.trackTitle != null) {
                this.setTrackTitle(this.trackTitle);
            }
            this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needsRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no autoplay; setupAdapter or the audio service connection consumes a valid
            // index.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // A load or expand already running in the manager will broadcast its result, so no new
        // request is sent; on a fresh start the refresh flags are worked out from the resources.
        if (Podcast32485_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.needsRefreshAction = Playlist.isExpandable(this, R.array.Podcast32485_track_types, R.array.Podcast32485_track_files);
                this.playlistExpandable = this.needsRefreshAction;
            }
            // Only an expand shows the refresh indicator; a plain load does not.
            if (Podcast32485_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32485_track_types, R.array.Podcast32485_track_files);
            if (this.playlistExpandable) {
                this.needsRefreshAction = true;
                // 86400000 ms is one day; the manager answers with PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                final long maxAgeMillis = trackInfoPending ? 0L : 86400000L;
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // Non-expandable resources give a playlist built here from the four string arrays,
                // with the same id, trigger, modes and detail screen that expandPlaylist uses, so
                // it exists before any service connects.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast32485/podcast_playlist_10";
                expander = expander.addTracks(this, R.array.Podcast32485_track_files, R.array.Podcast32485_track_titles, R.array.Podcast32485_track_descriptions, R.array.Podcast32485_track_types);
                expander.trigger = Playlist.PlaylistTrigger.MANUAL;
                expander.shuffleMode = this.currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32485_Episode";
                this.playlist = expander.build();
                this.setupAdapter();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it each time this managed
                // dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Podcast32485.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Podcast32485.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so it
                // is built fresh next time; without a running task the dialog only closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Podcast32485.this.trackInfoTask != null) {
                            Podcast32485.this.trackInfoTask.cancel(true);
                            Podcast32485.this.trackInfoTask = null;
                            Podcast32485.this.pendingTrackItem = null;
                            Podcast32485.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // A refresh requested before the menu existed now shows its indicator on the item just
        // found.
        if (this.needsRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Go to current track opens the episode screen only when the service plays this
            // playlist and has a current index; otherwise a toast says there is none.
            case R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    final boolean onSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if (onSamePlaylist && currentIndex != -1) {
                        final Intent intent = new Intent(this, Podcast32485_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast32485_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            }
            // Refresh stores scroll and playback state first, then asks the manager to expand the
            // playlist again.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // The repeat menu entries set the mode without a toast and fall through to the
            // superclass when there is no playlist.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }
            // Share prefers the service's now-playing text plus the current uri. Without a loaded
            // track it describes the playlist's current item, and with neither it falls back to
            // listening_to with the app name. A now-playing text equal to the no_track string
            // counts as empty.
            case R.id.share: {
                String description = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        description = this.getString(R.string.listening_to, new Object[] { nowPlayingText });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = this.buildTrackDescription(this.playlist.getCurrentItem());
                }
                final String shareText = description.length() == 0 ? this.getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.themeColor) }) : description;
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                return true;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            // Stop sends the service's stop action when bound and reports the item handled either
            // way.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            default: {
                break;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Skips filling when the dialog is not meant to be showing or its view was never
            // inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            // A missing or empty title shows the track_has_no_title text instead.
            final TextView textView = this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String text;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                textView.setText(text);
            }
            // Each section below follows the same rule: a non-empty value shows heading, line and
            // text, an empty or null value sets all three to GONE.
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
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
            else {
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new description text has been
                        // laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Podcast32485.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Local copy, because the fetch callbacks and the error path clear the field.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            // Without an item there is nothing to fetch, so removing the dialog is posted to run
            // after this callback returns.
            if (pendingTrackItem == null) {
                if (this.mainHandler != null) {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Podcast32485.this.removeDialog(3);
                        }
                    });
                }
                return;
            }
            // Live streams get stream info from StreamInfoTask unless their uri equals
            // lastBadHtml, in which case the info dialog appears at once with empty results.
            if (pendingTrackItem.type.isLiveStream()) {
                if (this.isNewTrack(pendingTrackItem.uri)) {
                    this.pendingTrackItem = pendingTrackItem;
                    final StreamInfoTask fetchTask = new StreamInfoTask(new Podcast32485DownloadListener(this, pendingTrackItem));
                    this.trackInfoTask = fetchTask;
                    fetchTask.execute(new String[] { pendingTrackItem.uri });
                    return;
                }
                this.showTrackInfo(pendingTrackItem, DownloadResult.empty());
                return;
            }
            this.pendingTrackItem = pendingTrackItem;
            final TrackInfoListener metadataListener = new Podcast32485TrackInfoCallback(this, pendingTrackItem);
            // Bundled assets are opened from the playlist's folder when it is non-empty. Example:
            // folder audio and uri ep1.mp3 open audio/ep1.mp3; an empty or null folder opens
            // ep1.mp3.
            if (pendingTrackItem.isAsset()) {
                final AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                this.trackInfoTask = assetInfoTask;
                try {
                    final String uri = pendingTrackItem.uri;
                    final String folder = this.playlist.folder;
                    final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.trackInfoTask = null;
                    this.pendingTrackItem = null;
                    if (this.mainHandler != null) {
                        this.mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Podcast32485.this.showTrackInfo(pendingTrackItem, DownloadResult.empty());
                            }
                        });
                    }
                    return;
                }
            }
            // Any other item is fetched by uri with HttpInfoTask.
            final HttpInfoTask metadataFetchTask = new HttpInfoTask(metadataListener);
            this.trackInfoTask = metadataFetchTask;
            metadataFetchTask.execute(new String[] { pendingTrackItem.uri });
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            final Playlist playlist = this.playlist;
            boolean visible = false;
            if (playlist != null && this.audioService != null) {
                final boolean onSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                if (onSamePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // 0 in grantResults is PackageManager.PERMISSION_GRANTED.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRequestIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRequestIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingRequestIndex, 4);
                }
                break;
            }
        }
        // Pending state is cleared for every request code, including those passed to the
        // superclass.
        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            final PlaylistStatus status = Podcast32485_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.needsRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.trackTitle);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // BIND_AUTO_CREATE creates the audio service if it is not running; the START action
        // carries the player type.
        if (!this.audioServiceBindingActive && !this.audioServiceStarted) {
            this.audioServiceStarted = true;
            final Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.audioServiceBound && !this.cacheServiceStarted) {
            this.cacheServiceStarted = true;
            final Intent intent2 = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            this.startService(intent2);
            // BIND_IMPORTANT asks the platform to treat the cache service's process as important
            // as this foreground client.
            this.bindService(intent2, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (this.audioServiceBound && this.audioCacheService != null) {
            this.audioCacheService.load("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast32485_cache.dat");
        }
        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // app reach them.
        if (this.cacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
            }
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
            intentFilter2.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter2.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
            intentFilter2.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
            intentFilter2.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter2);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.dormeren.ansheedmp3.SetRingtoneService.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter3);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.dormeren.ansheedmp3.Podcast32485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.dormeren.ansheedmp3.Podcast32485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.dormeren.ansheedmp3.Podcast32485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.dormeren.ansheedmp3.Podcast32485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.dormeren.ansheedmp3.Podcast32485.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter4);
            }
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast32485_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // audioServiceStarted covers a bind that was requested but has not connected yet, so that
        // bind is also released.
        if (this.audioServiceBindingActive || this.audioServiceStarted) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBindingActive = false;
            this.audioServiceStarted = false;
        }
        // The adapter loses its cache source before the service reference is dropped, so rows do
        // not read from an unbound service.
        final PlaylistAdapter audioListAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (audioListAdapter != null) {
            audioListAdapter.setCacheSource(null);
        }
        // The save request runs while audioCacheService still holds the bound service; the field
        // is nulled just after.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.audioServiceBound || this.cacheServiceStarted) {
            this.unbindService(this.cacheServiceConnection);
            this.audioServiceBound = false;
            this.cacheServiceStarted = false;
            this.audioCacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapsing the indicator also clears refreshInProgress, so it is not restored by the
        // next menu build.
        this.hideRefreshAction();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int primaryTextColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
        }
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dormeren.ansheedmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Applies the manager's results. A loaded or expanded playlist replaces this screen's one with
     * repeat OFF and the current shuffle mode, is synced to the service and the adapter, and the
     * menu is rebuilt; a failed load falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dormeren.ansheedmp3.Podcast32485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playNow is worked out before the playlist is replaced: true when the service is
                // bound and holds no playlist or the same one as this screen. Example: a service
                // playing another list gives false, so that list keeps playing.
                final boolean playNow = !(Podcast32485.this.audioService == null || (Podcast32485.this.audioService.getPlaylist() != null && !Podcast32485.this.audioService.getPlaylist().isSamePlaylist(Podcast32485.this.playlist)));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode currentShuffleMode = Podcast32485.this.currentShuffleMode();
                final Playlist currentPlaylist = Podcast32485_PlaylistManager.getCurrentPlaylist();
                // A null manager playlist changes nothing on this screen.
                if (currentPlaylist != null) {
                    Podcast32485.this.playlist = currentPlaylist;
                    Podcast32485.this.playlist.repeatMode = repeatMode;
                    Podcast32485.this.playlist.shuffleMode = currentShuffleMode;
                    Podcast32485.this.applyPlaylistToService(Podcast32485.this.playlist);
                    Podcast32485.this.setupAdapter();
                    // A loaded playlist is saved again at once; the expand request already asked
                    // the manager to save after expanding.
                    Podcast32485.this.savePlaylist();
                    if (playNow) {
                        Podcast32485.this.audioService.setPlaylist(Podcast32485.this.playlist);
                        Podcast32485.this.audioService.playerType = 2;
                    }
                    Podcast32485.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.dormeren.ansheedmp3.Podcast32485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resources.
                Podcast32485.this.expandPlaylist();
                return;
            }
            if ("com.dormeren.ansheedmp3.Podcast32485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playNow = !(Podcast32485.this.audioService == null || (Podcast32485.this.audioService.getPlaylist() != null && !Podcast32485.this.audioService.getPlaylist().isSamePlaylist(Podcast32485.this.playlist)));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode currentShuffleMode = Podcast32485.this.currentShuffleMode();
                final Playlist currentPlaylist = Podcast32485_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast32485.this.playlist = currentPlaylist;
                    Podcast32485.this.playlist.repeatMode = repeatMode;
                    Podcast32485.this.playlist.shuffleMode = currentShuffleMode;
                    Podcast32485.this.applyPlaylistToService(Podcast32485.this.playlist);
                    Podcast32485.this.setupAdapter();
                    if (playNow) {
                        Podcast32485.this.audioService.setPlaylist(Podcast32485.this.playlist);
                        Podcast32485.this.audioService.playerType = 2;
                    }
                    Podcast32485.this.supportInvalidateOptionsMenu();
                }
                // The refresh indicator is hidden even when the manager published no playlist.
                Podcast32485.this.hideRefreshAction();
                return;
            }
            // Only ERROR with status ERROR_EXPANDING hides the indicator; PLAYLIST_SAVED and other
            // statuses change nothing.
            if (!"com.dormeren.ansheedmp3.Podcast32485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dormeren.ansheedmp3.Podcast32485.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringExtra);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Podcast32485.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Redraws rows on STATUS_CHANGE, resyncs and redraws when either cache file loads, and shows a
     * toast for deleted files of this playlist and for error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String s = intent.getAction();
            // STATUS_CHANGE redraws every row without resyncing states.
            if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(s)) {
                final RecyclerView.Adapter adapter = Podcast32485.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!"com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(s)) {
                if (!"com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(s)) {
                    if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(s)) {
                        s = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
                        // The toast appears only when the deleted uri belongs to this screen's
                        // playlist.
                        if (s != null && s.length() > 0 && Podcast32485.this.playlist != null && Podcast32485.this.playlist.indexOfUri(s) != -1) {
                            Toast.makeText(Podcast32485.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                    else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(s)) {
                        s = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
                        // Only the two files this screen loads trigger a resync; any other file
                        // name is ignored.
                        if (s != null && (s.equals("audio_cache.dat") || s.equals("Podcast32485_cache.dat"))) {
                            Podcast32485.this.cacheSyncTask = new CacheSyncTask();
                            if (Podcast32485.this.cacheSyncTask != null) {
                                Podcast32485.this.cacheSyncTask.execute(new Void[0]);
                            }
                            final RecyclerView.Adapter adapter2 = Podcast32485.this.recyclerView.getAdapter();
                            if (adapter2 != null) {
                                adapter2.notifyDataSetChanged();
                            }
                        }
                    }
                    else if (!"com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(s) && "com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(s)) {
                        // A non-empty error text from the cache service is shown as it is.
                        s = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                        if (s != null && s.length() > 0) {
                            Toast.makeText(Podcast32485.this, s, Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                }
            }
            s = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
            if (s != null && s.length() > 0) {
                if (Podcast32485.this.playlist != null) {
                    Podcast32485.this.playlist.indexOfUri(s);
                }
            }
        }
    }
    
    /**
     * Ignores every playback broadcast unless the service is playing this screen's playlist. A
     * state change redraws rows, a position change moves the seek bar and time label, and an error
     * message replaces the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Podcast32485.this.isPlayingCurrentPlaylist()) {
                if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
                    intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);
                    final RecyclerView.Adapter adapter = Podcast32485.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Podcast32485.this.seekBar != null) {
                        // The position defaults to 0 when the broadcast carries no SEEK_POSITION
                        // extra.
                        final int position = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
                        Podcast32485.this.seekBar.setProgress(position);
                        Podcast32485.this.setCurrentTime(Podcast32485.formatTimeFor(position));
                    }
                }
                else if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                }
                else if (!"com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action) && "com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Podcast32485.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean changed = false;
            final AudioCacheService cacheService = Podcast32485.this.audioCacheService;
            final Playlist currentList = Podcast32485.this.playlist;
            if (currentList != null && cacheService != null) {
                // Storage availability and download permission are read once per run, not per
                // item.
                final boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                final boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (Podcast32485.this.audioService != null) {
                    final boolean isSamePlaylist = currentList.isSamePlaylist(Podcast32485.this.audioService.getPlaylist());
                    // AudioItem.empty() stands in as the current item when the service holds
                    // another playlist, so isSameAs fails for every row.
                    final AudioItem currentItem = isSamePlaylist ? Podcast32485.this.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = currentList.size();
                    // isCancelled is checked each step, so onStop's cancel ends the walk early.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = currentList.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.isDownloading(uri)) {
                                final CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A locked entry stays locked only while storage is available and
                                // its file exists; otherwise it is unlocked.
                                if (cacheItem.locked) {
                                    if (!(storageAvailable && Podcast32485.this.isCachedFilePresent(cacheService, cacheItem.fileName))) {
                                        cacheService.setLocked(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && Podcast32485.this.isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        cacheService.setLocked(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are resumed only when downloads are allowed and
                                // the item is a remote, non-live file.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's mark follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it as it
                            // is.
                            if (isSamePlaylist && isCurrent) {
                                if (Podcast32485.this.audioService.isPlaying()) {
                                    if (Podcast32485.this.audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (Podcast32485.this.audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the lock and file checks run; play marks
                    // are not touched.
                    for (int size = currentList.size(), i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = currentList.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (cacheService.isDownloading(uri)) {
                                final CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.locked) {
                                    // A locked entry with its file present needs no change, so the
                                    // changed flag stays as it was.
                                    if (storageAvailable && Podcast32485.this.isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setLocked(uri, false);
                                }
                                else {
                                    // Unlocked entries in any state other than DOWNLOADED are
                                    // skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && Podcast32485.this.isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        cacheService.setLocked(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (currentList != null) {
                final AudioCacheService audioCacheService = Podcast32485.this.audioCacheService;
            }
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object o) {
            // Runs on the main thread; a cancelled task or a false result skips the redraw, as
            // does a missing list view.
            if (!this.isCancelled() && (Boolean) o && Podcast32485.this.recyclerView != null) {
                final RecyclerView.Adapter adapter = Podcast32485.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
