/*
 * Plays tracks for the screens, as both a started and a bound service. A PLAY intent either plays
 * at once from the current playlist or, when it names a playlist not yet held, fires that
 * playlist's load PendingIntent and waits. The static hooks then post the result to the main
 * thread and resume the waiting request. play builds a new MediaPlayer per track, taking the
 * source from an asset, a local file, a cached download or the stream. The prepared, completion
 * and error callbacks drive setState, which broadcasts each change and moves the notification in
 * and out of the foreground.
 */
package com.dormeren.ansheedmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer: remote files and live streams from their
 * URL, assets from the APK and downloaded files from the audio cache. The screens bind to it,
 * hand it their playlist and send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it reports
 * state, position, track and errors through local broadcasts and stays in the foreground with a
 * notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Paused can also be entered while preparing; onPrepared then leaves the player unstarted.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.dormeren.ansheedmp3.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * Period of the position broadcasts while Playing.
     */
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running instance, reached by the static hooks that the playlist managers call. */
    private static AudioService instance;

    /**
     * Taken from the PLAYER_TYPE extra of a bind or start intent and echoed in every state
     * broadcast.
     */
    public int playerType;
    public PlaybackState state = PlaybackState.Stopped;
    /**
     * -1 until the first track; also the default index of a PLAY intent without TRACK_INDEX.
     */
    public int trackIndex = -1;

    private Playlist playlist;
    /**
     * Reported only while no playlist is set; once one is, getRepeatMode returns the playlist's
     * own mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private AudioItem currentItem = AudioItem.empty();
    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and the release of that same player; getPosition, getDuration
     * and seekTo use the player only while it holds.
     */
    private boolean prepared;
    /**
     * Set by setDataSource: true when the item is neither an asset nor a local file and no cached
     * file was found.
     */
    private boolean streaming;
    private boolean active;
    /**
     * Milliseconds to seek to once prepared; onPrepared applies only values above 0.
     */
    private int seekOnPrepare;
    private String title;
    /**
     * Non-null while a PLAY request waits for its playlist; pendingIndex and pendingSeek belong to
     * that request.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private int pendingSeek;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;

    /**
     * cacheService stays null until the bind completes and again after a disconnect;
     * getCachedFilePath checks for null, so remote tracks stream meanwhile.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Reposts itself each second only while Playing; releasePlayer and setState remove pending
     * runs, so at most one chain is queued.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            broadcastPosition();
            if (state == PlaybackState.Playing) {
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** Called from a playlist manager's worker thread once a playlist file has been read. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        deliver(playlist);
    }

    /** Called from a playlist manager's worker thread with the expanded playlist. */
    public static void onPlaylistExpanded(final Playlist playlist) {
        deliver(playlist);
    }

    /**
     * The hooks run on worker threads; posting to the main looper keeps playlistArrived on the
     * service's thread. A playlist that arrives while no instance exists is dropped.
     */
    private static void deliver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playlistArrived(playlist);
                }
            }
        });
    }

    // Starts the play request that waited for this playlist, once it holds the wanted track
    private void playlistArrived(Playlist arrived) {
        // Only the playlist awaited by the latest PLAY, and only once it holds pendingIndex, is
        // taken; e.g. pendingIndex 5 with a 3-item playlist is ignored and the wait continues for
        // a later delivery.
        if (arrived == null || pendingPlaylistId == null || !pendingPlaylistId.equals(arrived.id)
                || !arrived.isValidIndex(pendingIndex)) {
            return;
        }
        // Cleared before play, so a second delivery of the same playlist does not restart the
        // track.
        pendingPlaylistId = null;
        playlist = arrived;
        play(pendingIndex, pendingSeek);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so deliveries posted from now on reach this instance.
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26; below that NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE creates the cache service if needed; onDestroy unbinds it.
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        stopForeground(true);
        unbindService(cacheConnection);
        // Cleared only when it still points here, so a newer instance's hook is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // START_NOT_STICKY: if the process is killed, the system does not restart the service
            // with a null intent.
            return START_NOT_STICKY;
        }
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Both are manual moves (finished is false), so the repeat rules for a finished track
            // do not apply.
            moveBy(-1, false);
        } else if (ACTION_NEXT.equals(action)) {
            moveBy(1, false);
        }
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex);
        // -1 means no seek: play passes it on, and onPrepared starts from the beginning.
        int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        if (intent.hasExtra(EXTRA_TITLE)) {
            title = intent.getStringExtra(EXTRA_TITLE);
        }
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A new PLAY abandons any earlier waiting request, even when it plays at once.
        pendingPlaylistId = null;
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Waiting needs both the id and the load intent and a playlist id other than the current
        // one; in every other case the index is played from the playlist already held.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The playlist is not here: its manager loads it and onPlaylistLoaded starts the track.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingSeek = seek;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent ends the wait and reports a playlist error.
                pendingPlaylistId = null;
                broadcastError(getString(R.string.audio_service_error_playlist));
            }
            return;
        }
        play(index, seek);
    }

    /**
     * Plays the track at index of the playlist from seek milliseconds (none when negative). A
     * prepared or preparing player on that same track is resumed instead of started again.
     */
    private void play(int index, int seek) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            broadcastError(getString(R.string.audio_service_error_playlist));
            return;
        }
        // Same index and same uri with a live player: nothing is rebuilt. A playing track only
        // seeks; a paused one starts again if prepared, or returns to Preparing so that onPrepared
        // starts it.
        if (mediaPlayer != null && index == trackIndex && AudioItem.areSame(item, currentItem)) {
            if (seek >= 0) {
                seekTo(seek);
            }
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    mediaPlayer.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        // Releasing also cancels position updates. The index is stored in the playlist before
        // preparing, so next and previous work from this track.
        releasePlayer();
        trackIndex = index;
        currentItem = item;
        playlist.setCurrentIndex(index);
        seekOnPrepare = seek;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            setDataSource(mediaPlayer, item);
            // Preparing is broadcast before prepareAsync, so onPrepared finds that state unless a
            // pause came first; a source that fails to open stops playback with an error naming
            // the track.
            setState(PlaybackState.Preparing);
            broadcastTrackChanged();
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.audio_service_error_track, item.title));
        }
    }

    // Assets come from the APK, local and cached files from their path, the rest from its URL
    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            // Assets resolve against the playlist's folder; e.g. folder "audio" and uri "a.mp3"
            // open "audio/a.mp3", and without a folder the uri itself is the asset path.
            String folder = playlist.folder;
            AssetFileDescriptor afd = getAssets().openFd(
                    folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                afd.close();
            }
        } else if (item.isLocal()) {
            player.setDataSource(item.uri);
        } else {
            String path = getCachedFilePath(item.uri);
            // Without a cached file the uri itself is streamed, and isStreaming reports it.
            streaming = (path == null);
            player.setDataSource(streaming ? item.uri : path);
        }
    }

    /** The downloaded file of uri, or null when it is not in the audio cache. */
    private String getCachedFilePath(String uri) {
        String path = cacheService != null && cacheService.isCached(uri) ? cacheService.getFilePath(uri) : null;
        // An entry marked cached but with an empty path or no file on disk is streamed from its
        // uri instead.
        return path != null && path.length() > 0 && new File(path).isFile() ? path : null;
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already replaced by a newer track are ignored.
        if (mp != mediaPlayer) {
            return;
        }
        prepared = true;
        // Both 0 and -1 start from the beginning.
        if (seekOnPrepare > 0) {
            mp.seekTo(seekOnPrepare);
        }
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            // A pause during preparation keeps Paused; setState is still called, so a new state
            // broadcast and notification go out for the prepared player.
            setState(state);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == mediaPlayer) {
            // A natural end advances as AUTOMATIC, so the playlist's repeat mode decides what
            // follows.
            moveBy(1, true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.audio_service_error_track, currentItem.title));
        return true;
    }

    /**
     * Moves one track back or on in the playlist's play order, by the playlist's own rules: a
     * finished track moves on only as its repeat mode and trigger allow, and playback stops where
     * the playlist does not move on.
     */
    private void moveBy(int step, boolean finished) {
        if (playlist == null || playlist.size() == 0) {
            stop();
            return;
        }
        // Resyncs the playlist to the playing track so the step starts from it.
        playlist.setCurrentIndex(trackIndex);
        boolean moved = true;
        if (step < 0) {
            playlist.previous();
        } else {
            moved = playlist.next(finished ? Playlist.AdvanceMode.AUTOMATIC : Playlist.AdvanceMode.MANUAL);
        }
        // previous() returns nothing, so only next can refuse; an index off the list also stops
        // playback.
        if (!moved || !playlist.isValidIndex(playlist.getCurrentIndex())) {
            stop();
            return;
        }
        // Clearing currentItem makes play build a new player even if the playlist lands on the
        // same index, e.g. repeating a one-track list.
        currentItem = AudioItem.empty();
        play(playlist.getCurrentIndex(), 0);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        pendingPlaylistId = null;
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Sent after the state change, so the text is no_track because hasTrack is now false.
        broadcastNowPlayingText();
        // stopSelf ends the started service, but it keeps running while screens are still bound.
        stopSelf();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = newBroadcast("broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // Every change is broadcast with the player type and current item before the position
        // updates and foreground status follow the new state.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        broadcastManager.sendBroadcast(intent);
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            handler.post(positionUpdater);
            // Playing holds the foreground; Stopped removes the notification; Paused and Preparing
            // leave it posted but not foreground and not ongoing, so the user can dismiss it.
            startForeground(R.id.audio_player_notification, buildNotification());
        } else if (state == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
                    R.id.audio_player_notification, buildNotification());
        }
    }

    private Notification buildNotification() {
        boolean playing = state == PlaybackState.Playing;
        // The small icon shows the current state while the first action offers its opposite: Pause
        // while playing, Play otherwise.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(title != null && title.length() > 0 ? title : getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(playing)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_context_menu_pause : R.string.audio_context_menu_play),
                        servicePendingIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(android.R.drawable.ic_delete, getString(R.string.audio_context_menu_stop),
                        servicePendingIntent(ACTION_STOP));
        return builder.build();
    }

    private PendingIntent servicePendingIntent(String action) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        // All actions use request code 0, but their different actions keep the PendingIntents
        // apart; FLAG_UPDATE_CURRENT refreshes the track index on each rebuild.
        return PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastPosition() {
        Intent intent = newBroadcast("broadcast.POSITION_CHANGED");
        // The position is 0 until the player is prepared.
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", getPosition());
        intent.putExtra(PREFIX + "extra.FILE", currentItem.uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = newBroadcast("broadcast.TRACK_CHANGED");
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        broadcastManager.sendBroadcast(intent);
        broadcastNowPlayingText();
    }

    private void broadcastNowPlayingText() {
        Intent intent = newBroadcast("broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast("broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track played last, or AudioItem.empty() before the first; never null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getPosition() {
        // prepared is only true while mediaPlayer is set, so it also guards against a null player.
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public void seekTo(int millis) {
        if (prepared) {
            mediaPlayer.seekTo(millis);
            broadcastPosition();
        } else {
            // Before preparation the seek is stored and onPrepared applies it.
            seekOnPrepare = millis;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded, so its title and duration mean something. */
    public boolean hasTrack() {
        // Preparing and Paused count too, so a paused track still shows its title.
        return state != PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        // Both are false when stopped; otherwise exactly one of them is true.
        return hasTrack() && streaming;
    }

    public boolean isPlayingFromCache() {
        return hasTrack() && !streaming;
    }

    public PlaybackState getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** The title of the loaded track, or R.string.no_track when none is. */
    public String getNowPlayingText() {
        String text = currentItem.title;
        // A track without a title also shows no_track.
        return hasTrack() && text != null && text.length() > 0 ? text : getString(R.string.no_track);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Also kept here, so getRepeatMode still reports it while no playlist is set; setPlaylist
        // does not copy it into a newly set playlist.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : repeatMode;
        return mode != null ? mode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist or it has no mode.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Set by a screen right after setPlaylist: true from the podcast screens, false from the music
     * screen. Only kept: the screens store their play positions themselves.
     */
    public void setActive(boolean active) {
        this.active = active;
    }
}
