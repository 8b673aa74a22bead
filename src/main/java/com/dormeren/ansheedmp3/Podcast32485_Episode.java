/*
 * Shows one episode of a podcast playlist and drives its playback and offline copy through two
 * bound services. AudioService plays the audio; AudioCacheService handles downloads, saved
 * positions and the cache status of each file. onStart takes the playlist from
 * Podcast32485_PlaylistManager, draws the track, binds both services and registers three local
 * broadcast receivers, and onStop saves the cache, unbinds and unregisters them. User actions on
 * the play/pause buttons, context menu, options menu and seek bar reach the services as direct
 * calls when a service is bound, or as service intents when it is not. The services answer with
 * broadcasts, which the receivers turn into status text, seek bar position, button state and menu
 * visibility. The shared state is playlist and trackIndex: most checks compare them with the
 * service's playlist and track index to decide whether an event belongs to the episode on screen.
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

/**
 * Detail screen of a podcast episode.
 *
 * This activity controls playback through the audio service and downloads through the audio cache service.
 */
public class Podcast32485_Episode extends AndromoActivity
{
   /**
    * Turns cache service broadcasts into status text, progress bar and menu changes. Apart from
    * LOADED, each branch acts only when the broadcast's URI equals getCurrentFileUri(), so events
    * for other episodes of the playlist are ignored.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // LOADED names a data file rather than an episode, so it is matched against the two files
         // this screen asks the cache service to load.
         if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action))
         {
            String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
            // Either of the two data files loaded in onStart or in the cache connection can change
            // which episodes count as cached, so both refresh the menu.
            if (filename != null &&
               (filename.equals(AUDIO_CACHE_DATA_FILE) ||
                  filename.equals("Podcast32485_cache.dat")))
            {
               updateMenuItems();
            }
         }
         else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
         {
            // DOWNLOADING only refreshes the menu; the byte counts and the progress bar are driven
            // by FileDownloaderReceiver.
            String fileUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
            if (fileUri != null && fileUri.length() > 0)
            {
               if (fileUri.equals(getCurrentFileUri()))
               {
                  updateMenuItems();
               }
            }
         }
         else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                 "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
         {
            String fileUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
            if (fileUri != null && fileUri.length() > 0)
            {
               if (fileUri.equals(getCurrentFileUri()))
               {
                  // The progress bar is hidden before the status is set, so a completed download
                  // leaves no bar showing.
                  hideDownloadProgress();
                  updateMenuItems();
                  setStatusState(CacheState.DOWNLOADED);

                  // Save state
                  if (audioCacheService != null && playlist != null)
                  {
                     // -1 marks "no live position". For example, if the service is playing or
                     // paused on this track at 42000, that position is saved together with the
                     // DOWNLOADED status; if not, only the status is written and the stored
                     // progress is left as it was.
                     int savedPos = -1;
                     // isCurrentTrackPlaying also guarantees audioService is non-null, so the two
                     // calls that follow are reached only with a bound service.
                     if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        savedPos = audioService.getPosition();

                     if (savedPos != -1)
                        audioCacheService.setProgressAndStatus(fileUri, savedPos, CacheState.DOWNLOADED);
                     else
                        audioCacheService.setStatus(fileUri, CacheState.DOWNLOADED);
                  }
               }
            }
         }
         else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action))
         {
            String fileUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
            if (fileUri != null && fileUri.length() > 0)
            {
               if (fileUri.equals(getCurrentFileUri()))
               {
                  // The "deleted" text stays up for 4.5 seconds before the delayed task below
                  // replaces it with the real state.
                  setStatusMessage(context.getString(R.string.status_deleted));

                  if (handler != null)
                  {
                     // After 4500 ms the status is rebuilt: if the player is playing or paused,
                     // that state wins; otherwise the cache status for whatever episode is on
                     // screen at that moment is shown.
                     handler.postDelayed(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           if (audioService != null)
                           {
                              if (audioService.isPlaying())
                              {
                                 setStatusState(CacheState.PLAYING);
                              }
                              else if (audioService.isPaused())
                              {
                                 setStatusState(CacheState.PAUSED);
                              }
                              else
                              {
                                 // getCurrentFileUri() is read again when the task runs, so if the
                                 // user has moved to another track in the meantime, the status
                                 // shown belongs to that track.
                                 if (audioCacheService != null)
                                    setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                              }
                           }
                           else
                           {
                              if (audioCacheService != null)
                                 setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                           }
                           // The menu is refreshed in every case, because after a delete the
                           // Delete entry must go and the download entries may come back.
                           updateMenuItems();
                        }
                     }, 4500);
                  }
                  // The toast appears at once, while the status text change waits for the delayed
                  // task.
                  Toast.makeText(Podcast32485_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
               }
            }
         }
         else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action))
         {
            String fileUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
            if (fileUri != null && fileUri.length() > 0)
            {
               if (fileUri.equals(getCurrentFileUri()))
               {
                  // A cancelled download is reported both here and by FileDownloaderReceiver, and
                  // both paths set the same CANCELLED state.
                  setStatusState(CacheState.CANCELLED);
                  updateMenuItems();
               }
            }
         }
         else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action))
         {
            String fileUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
            if (fileUri != null && fileUri.length() > 0)
            {
               if (fileUri.equals(getCurrentFileUri()))
               {
                  // An error text from the service is shown inside the error_message format;
                  // without one, the generic ERROR label from CacheState is shown.
                  String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                  if (errorMessage != null && errorMessage.length() > 0)
                     setStatusMessage(context.getString(R.string.error_message, errorMessage));
                  else
                     setStatusState(CacheState.ERROR);

                  updateMenuItems();
               }
            }
         }
         else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
         {
            // STATUS_CHANGE carries the file in the FILE extra, not in FROM_URI as the other cache
            // broadcasts do.
            String file = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
            if (file != null && file.length() > 0)
            {
               if (file.equals(getCurrentFileUri()))
               {
                  String statusName = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATUS");
                  if (statusName != null)
                  {
                     // The STATUS extra must be the exact name of a CacheState constant, because
                     // valueOf throws IllegalArgumentException for any other string.
                     CacheState status = CacheState.valueOf(statusName);
                     setStatusState(status);
                     updateMenuItems();
                  }
               }
            }
         }
      }
   }

   /**
    * Mirrors player broadcasts on screen: playback state changes, position ticks, track changes
    * and errors. Only STATE_CHANGED and POSITION_CHANGED check that the broadcast concerns the
    * episode on screen; TRACK_CHANGED can move the screen to another track.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action))
         {
            // The STATE extra must name a PlaybackState constant; it is parsed with valueOf in
            // every branch below.
            String state = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
            // A missing PLAYER_TYPE reads as 0, which never matches the player type 2 that this
            // screen registers with, so such broadcasts fall to the reset branch.
            int playerType = intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);
            AudioItem item = intent.getParcelableExtra("com.dormeren.ansheedmp3.extra.CURRENT_ITEM");
            // All five conditions must hold: player type 2, a playlist, an item, the playlist's
            // current index equal to the displayed track, and the broadcast item being that track.
            // Only then is the state applied to this screen.
            if (playerType == 2 && playlist != null && item != null &&
                     playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
            {
               // The buttons show Pause only for the Playing state; Paused, Stopped and Preparing
               // all show Play.
               updatePlayPauseButtons(PlaybackState.valueOf(state) == PlaybackState.Playing);
               if (PlaybackState.valueOf(state) == PlaybackState.Playing)
               {
                  // setupSeekBar reads the duration and position from the now-playing service and
                  // schedules progressUpdater, so the bar starts moving.
                  setupSeekBar();
                  startStatusBlink();
                  // The cache state takes priority unless it is NONE or PAUSED. For example,
                  // DOWNLOADED from the cache stays DOWNLOADED, while NONE becomes the PLAYING
                  // passed in.
                  setStatusState(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
               }
               else if (PlaybackState.valueOf(state) == PlaybackState.Paused)
               {
                  // stopStatusBlink starts the blink timer, so while paused the current time
                  // flashes on and off.
                  stopStatusBlink();
                  setStatusState(CacheState.PAUSED);
               }
               else if (PlaybackState.valueOf(state) == PlaybackState.Stopped)
               {
                  // On Stopped the bar and time go back to zero, and startStatusBlink halts the
                  // timer and leaves the time visible.
                  resetProgress();
                  startStatusBlink();
                  setStatusState(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
               }
               else if (PlaybackState.valueOf(state) == PlaybackState.Preparing)
               {
                  // "Buffering" is shown only for a remote item that has no cached copy. Local and
                  // cached items go straight to the state that follows.
                  startStatusBlink();
                  if (playlist != null)
                  {
                     AudioItem currentItem = playlist.getItem(trackIndex);
                     if (currentItem != null && currentItem.isRemote())
                     {
                        if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri))
                           setStatusMessage(getString(R.string.buffering));
                     }
                  }
               }

               if (PlaybackState.valueOf(state) == PlaybackState.Playing)
                  updateGotoTrackItem(); // Could be resuming a paused track of the playlist
            }
            else
            {
               // Reached for broadcasts from another player type or about another track. The
               // screen then returns to a neutral state: zero progress, the Play button, and a
               // steady, visible time.
               resetProgress();
               updatePlayPauseButtons(false);
               startStatusBlink();
            }
         }
         else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action))
         {
            String fileUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
            // isCurrentFile rejects null or empty URIs and any URI other than the displayed
            // episode's.
            if (isCurrentFile(fileUri))
            {
               // A missing SEEK_POSITION extra reads as 0 and moves the bar back to the start.
               int position = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
               if (getSeekBar() != null)
               {
                  // Uses the field set by getSeekBar just above, which the null check guarantees
                  // here.
                  seekBar.setProgress(position);
                  setCurrentTime(FormatUtils.formatTime(position));
               }

               // Each position tick is also stored as the saved progress, so reopening the episode
               // later restores the bar through restoreProgress.
               if (audioCacheService != null)
                  audioCacheService.setProgress(fileUri, position);
            }
         }
         else if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // Nothing to do
         }
         else if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action))
         {
            // -1 is the default when the extra is missing, and it never equals a shown track
            // index, so such a broadcast can move the screen only if showTrack accepts index -1,
            // which it does not when getItem returns null for it.
            int currentTrack = intent.getIntExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", -1);
            // Follows the service when it moves to another track of this playlist; an unchanged
            // index redraws nothing.
            if (currentTrack != trackIndex && isPlaylistPlaying())
               showTrack(currentTrack);
         }
         else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action))
         {
            // The player error is shown only while bound to the player; it is not matched to a
            // file.
            if (audioService != null)
               setStatusState(CacheState.ERROR);
         }
      }
   }

   /**
    * Shows raw download progress for the displayed episode: byte counts in the status text and a
    * progress bar in kilobytes. It also clears both when the download is cancelled or fails.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS".equals(action))
         {
            String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
               if (fromUri.equals(getCurrentFileUri()))
               {
                  // Missing extras read as 0. A total of 0 means the size is unknown, which
                  // selects the "downloading x bytes" message without a bar.
                  long progress = intent.getLongExtra("com.dormeren.ansheedmp3.extra.PROGRESS_BYTES", 0);
                  long total = intent.getLongExtra("com.dormeren.ansheedmp3.extra.TOTAL_BYTES", 0);
                  if (total > 0)
                  {
                     setStatusMessage(FormatUtils.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                     // The bar uses kilobytes so that byte counts larger than an int can hold
                     // still fit the int-based setMax and setProgress.
                     int tProgress = FormatUtils.toKilobytes(progress);
                     int tTotal = FormatUtils.toKilobytes(total);
                     // The progress bar view is looked up lazily and kept in downloadProgress;
                     // hideDownloadProgress uses the same field.
                     if (downloadProgress == null)
                        downloadProgress = findViewById(R.id.download_progress);
                     if (downloadProgress != null)
                     {
                        downloadProgress.setMax(tTotal);
                        downloadProgress.setProgress(tProgress);
                        // The bar shows only while the download is partial. For example, with
                        // progress 512 and total 2048 it is visible; once progress reaches 2048 it
                        // is hidden.
                        downloadProgress.setVisibility(tProgress < tTotal ? View.VISIBLE : View.GONE);
                     }
                  }
                  else
                  {
                     setStatusMessage(FormatUtils.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                  }
                  // Progress events refresh the menu so the Download and Cancel entries follow the
                  // cache status while bytes arrive.
                  updateMenuItems();
               }
            }
         }
         else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
               if (fromUri.equals(getCurrentFileUri()))
               {
                  // Same outcome as the cache service's CANCELLED broadcast, with the progress bar
                  // hidden as well.
                  setStatusState(CacheState.CANCELLED);
                  hideDownloadProgress();
                  updateMenuItems();
               }
            }
         }
         else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR".equals(action))
         {
            String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
               if (fromUri.equals(getCurrentFileUri()))
               {
                  String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
                  if (errorMessage != null && errorMessage.length() > 0)
                     setStatusMessage(context.getString(R.string.error_message, errorMessage));
                  else
                     setStatusState(CacheState.ERROR);

                  // A failed download removes its partial progress bar just as a cancelled one
                  // does.
                  hideDownloadProgress();
                  updateMenuItems();
               }
            }
         }
      }
   }

   /**
    * Set as soon as bindService is called for the player and cleared in onStop. It stops onStart
    * from binding a second time while the first connection callback is still pending.
    */
   private boolean audioBindRequested;

   /**
    * Callback for the player binding. It stores the service, hands it this screen's playlist
    * unless another playlist is busy, and adopts the service's playlist when the screen has none.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder exposes the service through serviceReference. If that yields null, the
         // method returns early and serviceBound stays false.
         audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
         if (audioService == null)
            return;

         serviceBound = true;

         // The seek bar is set up as soon as the player is known, so a track that is already
         // playing shows its position at once.
         setupSeekBar();

         if (playlist != null)
         {
            // Three cases. If the service has no playlist, it gets this one. If it has the same
            // playlist, the service's instance is adopted so both share the current index. If it
            // has another playlist, that one is replaced only when it is not preparing, playing or
            // paused, so audio from elsewhere is not cut off.
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist == null || svcPlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
            }
            else
            {
               // Adopting the service's instance makes playlist.getCurrentIndex() reflect the
               // track the service is on, which isCurrentTrack and the goto item depend on.
               if (playlist.isSamePlaylist(svcPlaylist))
                  playlist = svcPlaylist;
               else
               {
                  if (svcPlaylist.playbackState != PlaybackState.Preparing &&
                          svcPlaylist.playbackState != PlaybackState.Playing &&
                          svcPlaylist.playbackState != PlaybackState.Paused)
                  {
                     audioService.setPlaylist(playlist);
                     audioService.playerType = 2;
                  }
               }
            }
            // The options menu is rebuilt because the goto-current-track entry depends on the
            // service's playlist.
            supportInvalidateOptionsMenu();

            // When the service is paused on the displayed track and holds the same item,
            // stopStatusBlink starts the blink timer so the paused time flashes.
            if (audioService != null && playlist.getCurrentIndex() == trackIndex)
            {
               if (audioService.state == PlaybackState.Paused)
               {
                  AudioItem item = playlist.getCurrentItem();
                  if (item != null && item.isSameAs(audioService.getCurrentItem()))
                     stopStatusBlink();
               }
            }
         }
         else
         {
            // With no playlist of its own, the screen takes the service's playlist only if it was
            // started with player type 2 and belongs to this class. Ownership is true when
            // ownerClassName matches exactly or when this class name contains ownerName.
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null && svcPlaylist.size() > 0)
            {
               if (audioService.getPlayerType() == 2)
               {
                  String myClassName = Podcast32485_Episode.this.getClass().getName();
                  if (myClassName.equals(svcPlaylist.ownerClassName) || myClassName.contains(svcPlaylist.ownerName))
                  {
                     playlist = svcPlaylist;
                     // Shows the track the service is on, so opening the screen without an intent
                     // lands on the playing episode.
                     showTrack(playlist.getCurrentIndex());
                  }
               }
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         // Called when the service connection is lost. The bind request flag is left set, so
         // onStart will not bind again; onStop clears it with unbindService.
         serviceBound = false;
         audioService = null;
      }
   };

   /**
    * The three receivers are created and registered in onStart and set back to null in onStop. A
    * null field means "not registered".
    */
   private AudioServiceReceiver audioServiceReceiver;
   private FileDownloaderReceiver fileDownloaderReceiver;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Same role as audioBindRequested for the cache service binding.
    */
   private boolean cacheBindRequested;

   /**
    * Callback for the cache binding. It loads both cache data files and then shows the displayed
    * episode's status, saved position and download menu entries.
    */
   private ServiceConnection audioCacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         // cacheBound is set even when the reference yields null, so the rest of the class must
         // still check audioCacheService for null.
         cacheBound = true;

         if (audioCacheService != null)
         {
            // The shared data file is loaded first and the podcast-specific file is merged into
            // it, so entries from both are known before any status is read.
            audioCacheService.load(AUDIO_CACHE_DATA_FILE);
            audioCacheService.loadAndMerge("Podcast32485_cache.dat");

            if (playlist != null)
            {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null)
               {
                  updateStatusFor(item.uri);
                  // Saved progress is restored only when the player is not on this track.
                  // Otherwise the live position from setupSeekBar and POSITION_CHANGED must not be
                  // overwritten with an older saved value.
                  boolean isPlaylistPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                  if (!isPlaylistPlaying)
                     restoreProgress(item.uri);
               }
               updateMenuItems();
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         audioCacheService = null;
      }
   };

   /**
    * Name of the cache data file shared with other screens, loaded before the podcast-specific
    * cache file.
    */
   private final static String AUDIO_CACHE_DATA_FILE = "audio_cache.dat";

   /**
    * Must be true for any download entry to appear in the context menu or the options menu.
    */
   private static boolean canDownload;

   /**
    * Default play mode for the Play button and context Play entry. onStart replaces it with the
    * user preference each time.
    */
   private PlayerType playMode = PlayerType.STREAM;

   /**
    * When false, onCreateOptionsMenu removes the Share item from the menu.
    */
   private boolean shareEnabled = false;
   /**
    * -1 until onCreate resolves the activity index for Podcast32485; showTrack uses it to name the
    * source activity.
    */
   int sourceId = -1;

   // Toggles the visibility of the current time text
   private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         // The runnable does nothing until the current time view has been looked up by
         // setCurrentTime.
         if (currentTimeText != null)
         {
            if (statusBlinkVisible)
               currentTimeText.setVisibility(View.VISIBLE);
            else
               currentTimeText.setVisibility(View.INVISIBLE);

            // Flips after each tick, so successive runs alternate between visible and invisible.
            statusBlinkVisible = !statusBlinkVisible;
         }
      }
   });
   /**
    * State of the blink toggle; the next tick shows the time when true and hides it when false.
    */
   private boolean statusBlinkVisible;
   /**
    * Created on the activity's thread in field initialization, so the delayed status reset after a
    * delete runs on the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * Index in playlist of the episode on screen, or -1 before any track is shown. It is saved
    * under "Track" in onSaveInstanceState.
    */
   private int trackIndex = -1;
   /**
    * May be the same instance as the service's playlist after onServiceConnected adopts it, in
    * which case its current index follows the player.
    */
   private Playlist playlist;
   private boolean serviceBound;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   private TextView currentTimeText;
   private TextView totalTimeText;
   private TextView statusText;
   /**
    * The menu items are cached by onCreateOptionsMenu and stay null until the menu is first
    * created. Every use below checks for null.
    */
   private MenuItem gotoCurrentTrackItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;
   /**
    * Looked up lazily on the first progress or hide call and then reused.
    */
   private ProgressBar downloadProgress;

   private ImageButton playButton;
   private ImageButton pauseButton;
   private View buttonsView;

   private SeekBar seekBar;

   // Updates the seek bar and current time once a second while playing
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         // Runs only with a seek bar and a player that is playing or paused. A stopped player ends
         // the loop without touching the bar.
         if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
         {
            // Positions are applied only when the service's playlist and track index match this
            // screen, so another episode's playback never moves this bar.
            boolean trackMatched = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
            if (trackMatched)
            {
               int pos = audioService.getPosition();
               // A position of 0 or less is shown as "0:00" and sets the bar to the start.
               if (pos > 0)
               {
                  seekBar.setProgress(pos);
                  setCurrentTime(FormatUtils.formatTime(pos));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            }

            // Reschedules itself every 1000 ms only while playing. A paused player gets one last
            // update and the loop stops until setupSeekBar posts it again.
            if (audioService.isPlaying())
               seekBar.postDelayed(progressUpdater, 1000);
         }
      }
   };

   /**
    * Shared helper that isParentReachable uses to check whether the parent screen can be reached.
    */
   private static AndromoActivity.ActivityHelper parentLookup = new AndromoActivity.ActivityHelper();

   /**
    * Finds the seek bar view on first use and caches it. onStop clears the field, so the next call
    * looks it up again.
    */
   private SeekBar getSeekBar()
   {
      if (seekBar == null)
         seekBar = findViewById(R.id.seekbar);
      return seekBar;
   }

   /**
    * Picks the label for a playing or stopped state. The cache status wins unless it is NONE or
    * PAUSED, or the cache service is unbound. For example, a STREAMING cache status with default
    * PLAYING returns STREAMING; PAUSED with default STOPPED returns STOPPED.
    */
   private CacheState resolveCacheState(String fileUri, CacheState defaultState)
   {
      CacheState cacheState = CacheState.NONE;
      if (audioCacheService != null)
         cacheState = audioCacheService.getStatus(fileUri);

      if (cacheState == CacheState.NONE || cacheState == CacheState.PAUSED)
         return defaultState;

      return cacheState;
   }

   /**
    * Background colour from the toolbar swatch, applied to the controls and header in
    * onToolbarSwatchReady.
    */
   private int toolbarColor;
   /**
    * Default text and icon colour, used until a theme or a swatch supplies another.
    */
   private int toolbarTextColor = 0xdfffffff;

   /**
    * Tints the play and pause icons and colours the five text views in the controls and header
    * with one text colour. A textColor of -1 means "take it from the toolbar theme".
    */
   private void applyToolbarColor(int textColor)
   {
      // -1 is also the int value of opaque white (0xffffffff), so that exact colour can never be
      // passed in; it always triggers the theme lookup.
      if (textColor == -1)
      {
         int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
         // When the toolbar_theme attribute is not set (resolves to 0), the colour field keeps its
         // previous value, initially 0xdfffffff.
         if (theme != 0)
         {
            textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
            toolbarTextColor = textColor;
         }
      }
      else
         toolbarTextColor = textColor;

      ImageView play = findViewById(R.id.play);
      if (play != null)
         play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

      ImageView pause = findViewById(R.id.pause);
      if (pause != null)
         pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

      TextView currentTime = findViewById(R.id.time_current);
      if (currentTime != null)
         currentTime.setTextColor(toolbarTextColor);

      TextView statusText = findViewById(R.id.status_text);
      if (statusText != null)
         statusText.setTextColor(toolbarTextColor);

      TextView totalTime = findViewById(R.id.time_total);
      if (totalTime != null)
         totalTime.setTextColor(toolbarTextColor);

      TextView trackText = findViewById(R.id.track_text);
      if (trackText != null)
         trackText.setTextColor(toolbarTextColor);

      TextView dateText = findViewById(R.id.date_text);
      if (dateText != null)
         dateText.setTextColor(toolbarTextColor);
   }

   /**
    * Activity title reported to analytics; the play and share handlers also call it.
    */
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Podcast32485_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Podcast Episode";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * Class names of parent screens, read from the activity_000_classes array resource.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return true;
   }

   /**
    * Delegates to the shared parentLookup helper with the "material" key.
    */
   @Override
   protected boolean isParentReachable()
   {
      return parentLookup.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * finish() is called before the default back handling.
    */
   @Override
   public void onBackPressed()
   {
      finish();
      super.onBackPressed();
   }

   /**
    * Handles the context menu ids 11 to 19 added in onCreateContextMenu. Ids not listed here go to
    * the superclass; every handled id returns true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
         case 11: // Download and play
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null)
               {
                  // Each download-and-play request gets a fresh request code, so its PendingIntent
                  // is not merged with an earlier one built from an equal intent.
                  int uniqueId = RequestCodes.next();

                  PendingIntent autoplayIntent = Podcast32485.createServicePendingIntent(this, playlist, trackIndex, audioItem.title, uniqueId);

                  // When bound, the cache service is called directly with autoplay enabled;
                  // otherwise the same request is sent as a DOWNLOAD service intent with the
                  // autoplay PendingIntent as an extra.
                  if (audioCacheService != null)
                     audioCacheService.downloadFile(getCurrentFileUri(), false, true, autoplayIntent);
                  else
                  {
                     Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFileUri());
                     intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
                     intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                     startService(intent);
                  }
                  getActivityTitleForAnalytics();
               }
            }
            break;
         }

         case 15: // Play
         {
            // playMode comes from PodcastPreferences in onStart, so this entry follows the user's
            // default of streaming or downloading.
            playWithMode(playMode); // Plays the track depending on play mode (STREAM or DOWNLOAD)
            getActivityTitleForAnalytics();
            break;
         }

         case 12: // Download
         {
            // Unlike download-and-play, a plain download carries no autoplay intent and sets
            // AUTOPLAY to false when sent as a service intent.
            if (audioCacheService != null)
               audioCacheService.download(getCurrentFileUri(), false);
            else
            {
               Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFileUri());
               intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
               startService(intent);
            }
            break;
         }

         case 13: // Cancel download
         {
            // Cancelling works only while bound to the cache service; there is no fallback intent.
            if (audioCacheService != null)
               audioCacheService.cancelDownload(getCurrentFileUri());
            break;
         }

         case 14: // Stream
            // Always streams, regardless of the preferred play mode.
            playWithMode(PlayerType.STREAM);
            getActivityTitleForAnalytics();
            break;

         case 16: // Pause
            // Pausing applies only when the service is on this playlist and this track.
            if (isCurrentTrackPlaying())
               pausePlayback();
            break;

         case 17:
            // Stop playback
            if (isPlaylistPlaying())
            {
               // Stop is sent as a STOP service intent, so the stop happens in the service and the
               // screen updates from its STATE_CHANGED broadcast.
               Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(intent);
            }
            break;

         case 19: // Delete
            // Deletion result arrives later as a DELETED broadcast, which shows the message and
            // the toast.
            if (audioCacheService != null)
               audioCacheService.deleteFile(getCurrentFileUri());
            else
            {
               Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFileUri());
               startService(intent);
            }
            break;

         case 18: // Rewind
            // Rewind applies when the service holds this playlist, even if it is on another track.
            if (isPlaylistPlaying())
            {
               // The saved progress of the service's current item is reset to 0 as well, so
               // reopening that episode does not restore the old position.
               audioService.seekTo(0);
               if (audioCacheService != null && playlist != null)
               {
                  AudioItem curItem = playlist.getCurrentItem();
                  if (curItem != null)
                     audioCacheService.setProgress(curItem.uri, 0);
               }
               // The bar moves to zero only if the rewound track is the one displayed.
               if (getSeekBar() != null && isCurrentTrackPlaying())
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            }
            break;

         default:
            return super.onContextItemSelected(item);
      }
      return true;
   }

   /**
    * Sets up the toolbar, inflates the episode controls into their stub, wires the play and pause
    * buttons and their context menus, and restores the track index. The playlist and services
    * themselves are handled in onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Local broadcasts are used for all service events; the receivers are registered on this
      // manager in onStart.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast32485_activity_title);

      // The controls layout is inflated into the music_controls stub. If no view comes back, the
      // stub is hidden.
      ViewStub stub = findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.episode_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null)
            stub.setVisibility(View.GONE);
      }

      // Each button opens the context menu on long press, and a click plays or pauses.
      if (playButton == null)
         playButton = findViewById(R.id.play);
      if (playButton != null)
      {
         playButton.setOnClickListener(playClickListener);
         registerForContextMenu(playButton);
      }

      if (pauseButton == null)
         pauseButton = findViewById(R.id.pause);
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(pauseClickListener);
         registerForContextMenu(pauseButton);
      }

      if (buttonsView == null)
         buttonsView = findViewById(R.id.buttons);
      if (buttonsView != null)
         registerForContextMenu(buttonsView);

      // Resolved once per instance; -1 means not resolved yet.
      if (sourceId == -1)
         sourceId = AppUtils.getActivityIndex(this, "com.dormeren.ansheedmp3.Podcast32485");

      Intent intent;
      // The track index from a recreated instance is kept here. playlist is still null at this
      // point, so the track is drawn in onStart.
      if (savedInstanceState != null)
      {
         trackIndex = savedInstanceState.getInt("Track");
         if (playlist != null && trackIndex != -1)
            showTrack(trackIndex);
      }

      if (playlist != null && trackIndex == -1)
      {
         intent = getIntent();
         if (intent != null)
         {
            int currentTrack = intent.getIntExtra("TRACK_INDEX", -1);

            playlist = Podcast32485_PlaylistManager.getCurrentPlaylist();
            showTrack(currentTrack);
         }
      }

      // Loads the banner ad into the content ad layout; onDelayedAdLoad repeats this.
      AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // -1 takes the text colour from the toolbar theme until a swatch colour arrives in
      // onToolbarSwatchReady.
      applyToolbarColor(-1);
   }

   /**
    * Builds the long-press menu fresh each time from the current cache status and player state.
    * Nothing is added until the cache service is bound and a playlist is present.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(menu, v, menuInfo);
      // A null menu means there is nothing to fill; this check runs after the superclass call.
      if (menu == null)
         return;

      menu.setHeaderTitle(R.string.audio_context_menu_title);
      // Without a bound cache service only the header title appears, so even Play needs the cache
      // binding.
      if (audioCacheService != null && playlist != null)
      {
         AudioItem item = playlist.getItem(trackIndex);
         // First case: a remote episode that is not cached gets download, cancel, stream, pause
         // and stop entries as its status allows.
         if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFileUri()))
         {
            // Download entries need the canDownload flag and a status other than queued,
            // downloading, downloaded or playing.
            if (canDownload && canStartDownload(getCurrentFileUri()))
            {
               addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
               addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            // Check status (whether the track is downloading)
            if (isQueuedOrDownloading(getCurrentFileUri()))
               addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

            boolean allowStream = audioCacheService != null;
            if (allowStream && audioCacheService != null)
            {
               // Stream is hidden while the file is already streaming, downloading, downloaded,
               // playing or paused. For example, a CANCELLED or NONE status keeps Stream in the
               // menu.
               CacheState status = audioCacheService.getStatus(getCurrentFileUri());
               if (status == CacheState.STREAMING || status == CacheState.DOWNLOADING || status == CacheState.DOWNLOADED || status == CacheState.PLAYING || status == CacheState.PAUSED)
                  allowStream = false;
            }

            if (allowStream)
               addMenuItem(menu, 14, R.string.audio_context_menu_stream);

            // Pause needs the service to be playing this very track; Stop also accepts paused.
            if (isCurrentTrackPlaying() && audioService.isPlaying())
               addMenuItem(menu, 16, R.string.audio_context_menu_pause);

            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
               addMenuItem(menu, 17, R.string.audio_context_menu_stop);
         }
         else if (audioService == null)
         {
            if (!isCurrentTrackPlaying() || !audioService.isPlaying())
               addMenuItem(menu, 15, R.string.audio_context_menu_play);
         }
         else // Not downloadable, or already cached
         {
            // Cached or local episodes get Play unless this track is currently playing, plus Pause
            // and Stop as for remote ones.
            if (!isCurrentTrackPlaying() || !audioService.isPlaying())
               addMenuItem(menu, 15, R.string.audio_context_menu_play);

            if (isCurrentTrackPlaying() && audioService.isPlaying())
               addMenuItem(menu, 16, R.string.audio_context_menu_pause);

            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
               addMenuItem(menu, 17, R.string.audio_context_menu_stop);
         }

         // Rewind is offered once the bar has moved past 0, whether from playback or from restored
         // progress.
         if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

         // Delete appears for any cached file, whichever branch above ran.
         if (audioCacheService.isCached(getCurrentFileUri()))
         {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
         }
      }
   }

   /**
    * Inflates the options menu and keeps references to the items whose visibility later changes,
    * so updateMenuItems and updateGotoTrackItem can toggle them without the menu instance.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);

      // The item references stay valid until the menu is inflated again; they are replaced on each
      // call.
      gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem = menu.findItem(R.id.delete);

      // Enable share link menu item
      if (shareEnabled)
      {
         // With sharing enabled, the Share item is shown as an action with the share icon;
         // otherwise it is removed from the menu.
         final MenuItem share = menu.findItem(R.id.share);
         if (share != null)
         {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Set "Share" action icon
            if (share != null)
            {
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               share.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      // Hands the inflater and menu to the superclass helper with the flag true; its return value
      // decides whether the menu is shown.
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Runs when ads are loaded late and reloads the banner into the same layout as onCreate.
    */
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }

   /**
    * Handles a new intent delivered to this existing instance. It updates the stored intent,
    * switches to the manager's current playlist if there is one, and shows the requested track.
    */
   @Override
   public void onNewIntent(Intent intent)
   {
      if (intent != null)
      {
         // setIntent is needed so later getIntent() calls in onStart see the new TRACK_INDEX
         // instead of the old one.
         this.setIntent(intent);

         // A null playlist from the manager keeps the one already shown.
         Playlist playlist = Podcast32485_PlaylistManager.getCurrentPlaylist();
         if (playlist != null)
            this.playlist = playlist;

         // Without a TRACK_INDEX extra the screen keeps the current track.
         int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
         if (trackIndex != -1)
            showTrack(trackIndex);
      }
   }

   /**
    * Handles the options menu. Download, cancel and delete mirror the context menu, goto moves the
    * screen to the playing track, stop and rewind control the player, and share and preferences
    * start other activities.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
         //
         // Options Menu
         //

         case R.id.download:
            // Same path as context entry 12: a direct call when bound, otherwise a DOWNLOAD
            // service intent without autoplay.
            if (audioCacheService != null)
               audioCacheService.download(getCurrentFileUri(), false);
            else
            {
               Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFileUri());
               intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
               startService(intent);
            }

            return true;

         case R.id.cancel_download:
            if (audioCacheService != null)
               audioCacheService.cancelDownload(getCurrentFileUri());

            return true;

         case R.id.delete:
            if (audioCacheService != null)
               audioCacheService.deleteFile(getCurrentFileUri());
            else
            {
               Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFileUri());
               startService(intent);
            }

            return true;

         case R.id.goto_current_track:
         {
            String msg;
            if (playlist != null)
            {
               // getCurrentIndex() is -1 when nothing is current; that case shows the
               // no_current_track toast instead.
               int playingTrack = playlist.getCurrentIndex();
               if (playingTrack != -1)
               {
                  showTrack(playingTrack);
                  return true;
               }

               msg = getString(R.string.no_current_track);
            }
            else
               msg = getString(R.string.error_no_playlist);

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

            return true;
         }

         case R.id.stop:
            // Stop playback
            if (isPlaylistPlaying())
            {
               // Same stop intent as context entry 17; it is sent only when the service holds this
               // playlist.
               Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(intent);
            }
            return true;

         case R.id.rewind:
            // Same steps as context entry 18: seek the service to 0, clear the saved progress, and
            // reset the bar if the track is displayed.
            if (isPlaylistPlaying())
            {
               audioService.seekTo(0);
               if (audioCacheService != null && playlist != null)
               {
                  AudioItem curItem = playlist.getCurrentItem();
                  if (curItem != null)
                     audioCacheService.setProgress(curItem.uri, 0);
               }
               if (getSeekBar() != null && isCurrentTrackPlaying())
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            }
            return true;

         case R.id.share:
            // Share link
            String shareMessage = "";
            // The activity title is used unless the playlist holds an item at trackIndex.
            String trackTitle = getTitle().toString();

            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null)
               {
                  trackTitle = audioItem.title;
                  String author = audioItem.author;
                  String subtitle = audioItem.subtitle;
                  String date = audioItem.date;

                  // Optional details are added in brackets in a fixed order: author, subtitle,
                  // date. Empty or null parts are skipped, and only the parts present are joined
                  // with commas.
                  boolean hasAuthor = (author != null && author.length() > 0);
                  boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
                  boolean hasPubDate = (date != null && date.length() > 0);

                  // Traced example: title "Ep", author "A", no subtitle, and a date that parses
                  // gives "Ep (A, " plus the abbreviated date and ")". With only a subtitle "S" it
                  // gives "Ep (S)".
                  if (hasAuthor || hasSubtitle || hasPubDate)
                  {
                     trackTitle = trackTitle + " (";

                     if (hasAuthor)
                     {
                        trackTitle = trackTitle + author;
                        if (hasSubtitle)
                           trackTitle = trackTitle + ", " + subtitle;
                        if (hasPubDate)
                        {
                           // A date that DateParser cannot parse is left out, though the brackets
                           // still appear when the date is the only detail.
                           Date dt = DateParser.parse(date);
                           if (dt != null)
                              trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                     else if (hasSubtitle)
                     {
                        trackTitle = trackTitle + subtitle;
                        if (hasPubDate)
                        {
                           Date dt = DateParser.parse(date);
                           if (dt != null)
                              trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                     else if (hasPubDate)
                     {
                        Date dt = DateParser.parse(date);
                        if (dt != null)
                           trackTitle = trackTitle + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                     }

                     trackTitle = trackTitle + ")";
                  }

                  // The episode URI is appended after a space so the shared text carries a link to
                  // the audio.
                  shareMessage = trackTitle + " " + audioItem.uri;
               }
               trackTitle = shareMessage;
            }

            // A plain-text send intent; the message is wrapped in the listening_to string
            // resource.
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, trackTitle));
            startActivity(i);

            return true;

         case R.id.preferences:
            // Opens the podcast preferences; the chosen play mode is read back in onStart.
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause()
   {
      super.onPause();
   }

   /**
    * Sets the visibility of the goto, download, cancel and delete items each time the menu is
    * about to show. The download items show only with canDownload, a bound cache service and a
    * playlist.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      if (gotoCurrentTrackItem != null)
      {
         if (playlist != null && audioService != null)
         {
            // Goto is visible only when the service holds this playlist and is on a different
            // track. For example, playing index 3 while index 5 is displayed shows it; playing
            // index 5 or nothing playing (-1) hides it.
            boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            int playingTrack = playlist.getCurrentIndex();
            gotoCurrentTrackItem.setVisible(isServicePlaylist && (playingTrack != -1) && (playingTrack != trackIndex));
         }
         else
            gotoCurrentTrackItem.setVisible(false);
      }

      if (canDownload && audioCacheService != null && playlist != null)
      {
         String fileUri = getCurrentFileUri();
         AudioItem item = playlist.getItem(trackIndex);
         boolean isDownloadable = item != null && item.isRemote();
         // Only remote items count as downloadable, so a local item never shows download, cancel
         // or delete.
         boolean isDownloaded = isDownloadable && audioCacheService.isCached(fileUri);
         if (downloadItem != null)
            downloadItem.setVisible(isDownloadable && !isDownloaded && canStartDownload(fileUri));
         if (cancelDownloadItem != null)
            cancelDownloadItem.setVisible(isDownloadable && !isDownloaded && isQueuedOrDownloading(fileUri));
         if (deleteItem != null)
            deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileUri()));
      }
      else
      {
         if (downloadItem != null)
            downloadItem.setVisible(false);
         if (cancelDownloadItem != null)
            cancelDownloadItem.setVisible(false);
         if (deleteItem != null)
            deleteItem.setVisible(false);
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);
      // Read back in onCreate as "Track", so a recreated activity shows the same episode.
      savedInstanceState.putInt("Track", trackIndex);
   }

   /**
    * Loads the playlist and shows the track, reads the play mode, binds the player and cache
    * services, and registers the three broadcast receivers. onStop undoes each of these, so they
    * run again on every restart.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      // A playlist kept from before, or adopted from the service, is not replaced here;
      // onNewIntent is the path that switches it.
      if (playlist == null)
         playlist = Podcast32485_PlaylistManager.getCurrentPlaylist();

      if (playlist != null)
      {
         // A restored or already shown index wins over the intent's TRACK_INDEX.
         if (trackIndex != -1)
            showTrack(trackIndex);
         else
         {
            Intent intent = getIntent();
            if (intent != null)
            {
               int track = intent.getIntExtra("TRACK_INDEX", -1);
               if (track != -1)
                  showTrack(track);
            }
         }
      }

      // The preference is read on every start, so a change made on the preferences screen applies
      // on return.
      playMode = PodcastPreferences.getDefaultPlayMode(this);

      // Binding is requested once; the flag covers the time until onServiceConnected sets
      // serviceBound.
      if (!serviceBound && !audioBindRequested) // Not bound to audio service
      {
         audioBindRequested = true;
         // The player is bound with player type 2 in the START intent; onServiceConnected also
         // assigns that type when it hands over the playlist.
         Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
         intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound && !cacheBindRequested)
      {
         cacheBindRequested = true;
         Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         // The cache service is started and then bound, so it keeps running after this screen
         // unbinds in onStop, for example to finish a download.
         startService(intent);
         bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      }
      else if (cacheBound)
      {
         // When already bound, the data files are reloaded so changes made elsewhere show up.
         if (audioCacheService != null)
         {
            audioCacheService.load(AUDIO_CACHE_DATA_FILE);
            audioCacheService.loadAndMerge("Podcast32485_cache.dat");
         }
      }

      if (audioServiceReceiver == null)
      {
         IntentFilter audioIntentFilter = new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
         audioIntentFilter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioIntentFilter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
         audioIntentFilter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
         audioIntentFilter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
         // The default category is added to each filter; the null checks around each block mean a
         // receiver is registered at most once per start.
         audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
      }

      // Receives the file downloader's byte progress, cancellation and error broadcasts.
      if (fileDownloaderReceiver == null)
      {
         IntentFilter downloadIntentFilter = new IntentFilter("com.dormeren.ansheedmp3.FileDownloader.broadcast.DOWNLOADED");
         downloadIntentFilter .addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS");
         downloadIntentFilter .addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED");
         downloadIntentFilter .addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR");
         downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         fileDownloaderReceiver = new FileDownloaderReceiver();
         if (fileDownloaderReceiver != null)
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadIntentFilter);
      }

      // Receives cache events: load, status change, download finished or already cached, deletion,
      // cancel and error.
      if (audioCacheServiceReceiver == null)
      {
         IntentFilter audioCacheIntentFilter = new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
         audioCacheIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
         audioCacheIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
         audioCacheIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
         audioCacheIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
         audioCacheIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
         audioCacheIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
         audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         if (audioCacheServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheIntentFilter);
      }

      // The seek bar is looked up again here because onStop cleared it; with no player bound yet,
      // only the view lookup happens.
      setupSeekBar();
   }

   /**
    * Undoes onStart: saves the cache data, unbinds both services, unregisters the receivers and
    * drops the cached status and seek bar views.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      // The audio connection starts the blinking again when the service is paused on this track.
      statusBlinker.stop();

      // The cache data is saved before the cache service reference is cleared below.
      AudioCacheService.requestSave(this, audioCacheService);

      // Unbinds whenever a bind was requested, even if the connection never arrived, and resets
      // the flags so the next onStart binds again.
      if (serviceBound || audioBindRequested) // Bound to audio service
      {
         unbindService(audioConnection);
         serviceBound = false;
         audioBindRequested = false;
         audioService = null;
      }

      // Same as above for the cache service; it keeps running because onStart also started it.
      if (cacheBound || cacheBindRequested) // Bound to audio cache service
      {
         unbindService(audioCacheConnection);
         cacheBound = false;
         cacheBindRequested = false;
         audioCacheService = null;
      }

      // Each receiver is unregistered and nulled, which lets onStart create and register a new
      // one.
      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (fileDownloaderReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
         fileDownloaderReceiver = null;
      }

      if (audioCacheServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
         audioCacheServiceReceiver = null;
      }

      // These two views are looked up again on the next use; setupSeekBar and setStatusState both
      // handle a null field.
      statusText = null;
      seekBar = null;
   }

   /**
    * Receives the toolbar swatch colours. A colour of -1 leaves the backgrounds unchanged, but the
    * text colour is always applied.
    */
   @Override
   protected void onToolbarSwatchReady(int colour, int textColour)
   {
      // The background is applied to both the controls bar and the episode header so they match
      // the toolbar.
      if (colour != -1)
      {
         toolbarColor = colour;
         LinearLayout musicControls = findViewById(R.id.music_controls);
         if (musicControls != null)
            musicControls.setBackgroundColor(toolbarColor);

         LinearLayout episodeHeader = findViewById(R.id.episode_header);
         if (episodeHeader != null)
            episodeHeader.setBackgroundColor(toolbarColor);
      }

      applyToolbarColor(textColour);
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_episode_main);
   }

   /**
    * Adds a context menu entry only if its id is not present yet, so paths that may offer the same
    * id twice still add it once.
    */
   private static void addMenuItem(ContextMenu menu, int menuId, int captionId)
   {
      if (menu.findItem(menuId) == null)
         menu.add(Menu.NONE, menuId, Menu.NONE, captionId);
   }

   /**
    * One shared instance; updatePlayPauseButtons also sets it on the buttons view.
    */
   private PlayClickListener playClickListener = new PlayClickListener();

   /**
    * Starts playback of the displayed track in the preferred play mode.
    */
   final class PlayClickListener implements View.OnClickListener
   {
      @Override
      public void onClick(View v)
      {
         playWithMode(playMode); // Plays the track depending on play mode
         getActivityTitleForAnalytics();
      }
   }

   /**
    * One shared instance, also used for the buttons view while playing.
    */
   private PauseClickListener pauseClickListener = new PauseClickListener();

   final class PauseClickListener implements View.OnClickListener
   {
      @Override
      public void onClick(View v)
      {
         pausePlayback();
      }
   }

   /**
    * True when a new download may be requested for this file: the cache service is bound and the
    * status is none of QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. For example, CANCELLED or ERROR
    * allow a retry.
    */
   private boolean canStartDownload(String fileUri)
   {
      if (audioCacheService == null)
         return false;

      CacheState status = audioCacheService.getStatus(fileUri);
      return status != CacheState.QUEUED &&
              status != CacheState.DOWNLOADING &&
              status != CacheState.DOWNLOADED &&
              status != CacheState.PLAYING;
   }

   /**
    * Hides the download progress bar, looking it up first if needed.
    */
   private void hideDownloadProgress()
   {
      if (downloadProgress == null)
         downloadProgress = findViewById(R.id.download_progress);
      if (downloadProgress != null)
         downloadProgress.setVisibility(View.GONE);
   }

   /**
    * Position on the bar, or 0 when there is no seek bar. Play requests use it as the seek-to
    * value.
    */
   private int getSeekPosition()
   {
      if (getSeekBar() != null)
         return seekBar.getProgress();
      return 0;
   }

   /**
    * True only for a non-empty URI equal to the displayed episode's URI.
    */
   private boolean isCurrentFile(String fileUri)
   {
      return fileUri != null &&
              fileUri.length() > 0 &&
              fileUri.equals(getCurrentFileUri());
   }

   /**
    * Compares the displayed index with the playlist's current index, which follows the player when
    * the playlist instance is shared with the service.
    */
   private boolean isCurrentTrack()
   {
      return playlist != null && playlist.getCurrentIndex() == trackIndex;
   }

   /**
    * True whenever the service holds a playlist that isSamePlaylist matches, whatever its playback
    * state and track.
    */
   private boolean isPlaylistPlaying()
   {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Like isPlaylistPlaying, but also requires the service's track index to equal the displayed
    * one. When true, audioService is non-null.
    */
   private boolean isCurrentTrackPlaying()
   {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
   }

   /**
    * True for QUEUED or DOWNLOADING, and false when the cache service is unbound.
    */
   private boolean isQueuedOrDownloading(String fileUri)
   {
      if (audioCacheService == null)
         return false;

      CacheState status = audioCacheService.getStatus(fileUri);
      return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
   }

   /**
    * Narrower than isQueuedOrDownloading: a queued file does not count.
    */
   private boolean isDownloading(String fileUri)
   {
      if (audioCacheService == null)
         return false;

      CacheState status = audioCacheService.getStatus(fileUri);
      return status == CacheState.DOWNLOADING;
   }

   /**
    * Pauses only when the player is on this track. PAUSED is stored as the cache status first, and
    * resolveCacheState treats PAUSED like NONE, so a later Playing broadcast shows PLAYING again.
    */
   private void pausePlayback()
   {
      if (isCurrentTrackPlaying())
      {
         if (audioCacheService != null)
            audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);

         Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
         startService(intent);
      }
   }

   /**
    * Starts the displayed track in one of three ways. Local and asset items play directly. Remote
    * items that are not cached either stream or download and then autoplay, depending on playMode.
    * Cached remote items play from the cache. An invalid index or a missing playlist does nothing.
    */
   private void playWithMode(PlayerType playMode)
   {
      if (playlist != null && playlist.isValidIndex(trackIndex))
      {
         // A bound service gets this playlist and player type 2 before the PLAY intent, so the
         // index in that intent refers to this playlist.
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
         }

         AudioItem item = playlist.getItem(trackIndex);
         if (item != null)
         {
            // If local file or already downloaded, just start player
            if (item.isLocal() || item.isAsset())
            {
               Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
               intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
               // Playback resumes from the bar's position, which may be restored progress. The
               // same value is stored as the item's saved progress.
               int seekPos = getSeekPosition();
               intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPos);

               if (audioCacheService != null)
                  audioCacheService.setProgress(item.uri, seekPos);
               // The status is set before the service reports back; the STATE_CHANGED broadcast
               // corrects it later.
               setStatusState(CacheState.PLAYING);

               // The service is also bound if needed, so that broadcasts and the seek bar can
               // follow the new playback.
               startAndBindService(intent);
            }
            // Not local but downloadable
            else if (!item.isLiveStream() && item.isRemote())
            {
               if (audioCacheService != null)
               {
                  if (!audioCacheService.isCached(item.uri)) // Not downloaded
                  {
                     // The status reads STREAMING unless the service is already on this file and
                     // playing it from the cache.
                     if (playMode == PlayerType.STREAM)
                     {
                        // Stream the track
                        Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                        int seekPos = getSeekPosition();
                        intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPos);

                        audioCacheService.setProgress(item.uri, seekPos);
                        CacheState status = CacheState.STREAMING;
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                           status = CacheState.PLAYING;
                        setStatusState(status);

                        startAndBindService(intent);
                     }
                     else // Download
                     {
                        // Do not download the file if already queued or downloading
                        String fileUri = item.uri;
                        // A queued, downloading, downloaded or playing file is not requested
                        // again, and nothing is shown in that case.
                        if (canStartDownload(fileUri))
                        {
                           if (fileUri != null && fileUri.length() > 0)
                           {
                              // Downloads need external storage; without it a toast explains why
                              // nothing started.
                              if (StorageUtils.isExternalStorageAvailable())
                              {
                                 audioCacheService.setProgress(item.uri, getSeekPosition());

                                 // Start download
                                 boolean downloading = audioCacheService.downloadFile(fileUri, false, true, Podcast32485.createServicePendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()));
                                 // downloadFile returns false when the download could not be
                                 // started; a toast reports that.
                                 if (!downloading)
                                 {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                 }
                              }
                              else
                                 Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                           }
                        }
                     }
                  }
                  else
                  {
                     Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                     intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
                     intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
                     int seekPos = getSeekPosition();
                     intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPos);

                     audioCacheService.setProgress(item.uri, seekPos);

                     // Start the player with the track index and 'seek to' value
                     CacheState status = CacheState.PLAYING;
                     // For a cached file the status reads PLAYING, unless the service is already
                     // on this file and streaming it.
                     if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                        status = CacheState.STREAMING;
                     setStatusState(status);

                     startAndBindService(intent);
                  }
               }
               else
                  Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
         }
      }
   }

   /**
    * Moves the bar and the current time to zero, looking the bar up if it is not cached.
    */
   private void resetProgress()
   {
      if (seekBar == null)
         seekBar = findViewById(R.id.seekbar);
      if (seekBar != null)
         seekBar.setProgress(0);
      setCurrentTime("0:00");
   }

   /**
    * Applies the saved progress only when it is above 0, so a file with no saved position leaves
    * the bar where it is.
    */
   private void restoreProgress(String fileUri)
   {
      if (audioCacheService != null)
      {
         int savedProgress = audioCacheService.getProgress(fileUri);
         if (savedProgress > 0)
         {
            if (getSeekBar() != null)
            {
               seekBar.setProgress(savedProgress);
               setCurrentTime(FormatUtils.formatTime(savedProgress));
            }
         }
      }
   }

   /**
    * Sets the total time text, looking the view up on first use.
    */
   private void setTotalTime(String position)
   {
      if (totalTimeText == null)
         totalTimeText = findViewById(R.id.time_total);
      if (totalTimeText != null)
         totalTimeText.setText(position);
   }

   private void setCurrentTime(String position)
   {
      if (currentTimeText == null)
         currentTimeText = findViewById(R.id.time_current);
      if (currentTimeText != null)
         currentTimeText.setText(position);
   }

   private void setStatusMessage(String message)
   {
      if (statusText == null)
         statusText = findViewById(R.id.status_text);
      if (statusText != null)
      {
         statusText.setText(message);
      }
   }

   /**
    * STOPPED and READY clear the status text; every other state shows its label from
    * CacheState.getLabel.
    */
   private void setStatusState(CacheState status)
   {
      if (statusText == null)
         statusText = findViewById(R.id.status_text);
      if (statusText != null)
      {
         if (status == CacheState.STOPPED || status == CacheState.READY)
         {
            statusText.setText("");
         }
         else
         {
            statusText.setText(status.getLabel(this));
         }
      }
   }

   /**
    * Displays the episode at the given index: title, position in the list, relative date,
    * description, status, total time and saved progress. It then brings the menu and player
    * controls in line. An index with no item is ignored and trackIndex keeps its value.
    */
   private void showTrack(int trackIndex)
   {
      if (playlist != null)
      {
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null)
         {
            // trackIndex changes only once the item is known to exist, so the rest of the class
            // always refers to a real item.
            this.trackIndex = trackIndex;

            String title = item.title;
            String content = item.description;
            String date = "";
            if (item.date != null && item.date.length() > 0)
            {
               Date dt = DateParser.parse(item.date);
               Date currentDate = new Date();
               // A parseable date is shown as an abbreviated relative time at minute resolution;
               // an unparseable one is shown as the raw string.
               if (dt != null)
                  date = DateUtils.getRelativeTimeSpanString(dt.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
               else
                  date = item.date;
            }

            TextView titleText = findViewById(R.id.title_text);
            if (titleText != null)
               titleText.setText(title);

            TextView trackText = findViewById(R.id.track_text);
            String track = "";
            if (this.trackIndex == -1 || playlist == null)
            {
               if (trackText != null)
                  trackText.setVisibility(View.GONE);
            }
            else
            {
               // The displayed number is one-based. For example, index 0 in a playlist of 12 items
               // gives x_of_y with 1 and 12.
               track = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
               if (trackText != null)
               {
                  trackText.setText(track);
                  trackText.setVisibility(View.VISIBLE);
               }
            }

            TextView dateText = findViewById(R.id.date_text);
            if (date != null && date.length() > 0)
            {
               if (dateText != null)
               {
                  dateText.setText(date);
                  dateText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (dateText != null)
                  dateText.setVisibility(View.GONE);
            }

            TextView descriptionText = findViewById(R.id.description_text);
            // A null description shows the no_description string; an empty one is shown as empty
            // text.
            if (descriptionText != null)
               descriptionText.setText((content == null) ? getString(R.string.no_description) : content);

            View artistLine = findViewById(R.id.artist_line);
            TextView artistHeading = findViewById(R.id.artist_heading);
            TextView artistText = findViewById(R.id.artist_text);
            String artist = "";
            if (artist != null && artist.length() > 0)
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null)
                  artistLine.setVisibility(View.VISIBLE);
               if (artistText != null)
               {
                  artistText.setText(artist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.GONE);
               if (artistLine != null)
                  artistLine.setVisibility(View.GONE);
               if (artistText != null)
                  artistText.setVisibility(View.GONE);
            }

            // The status comes from the cache first; syncWithService below may override it with
            // the player's state.
            updateStatusFor(item.uri);

            // The download bar stays only while this file is downloading, so switching tracks
            // removes a bar left by another episode.
            if (getCacheState(item.uri) != CacheState.DOWNLOADING)
               hideDownloadProgress();

            // Only a positive duration sets the total time and bar range. item.duration is
            // multiplied by 1000 for the bar, so 90 gives a maximum of 90000.
            if (item.duration > 0)
            {
               setTotalTime(FormatUtils.formatSeconds(item.duration));
               if (getSeekBar() != null)
               {
                  seekBar.setMax(item.duration * 1000);
               }
            }

            // Saved progress is applied after the seek bar max is set from the item duration.
            restoreProgress(item.uri);

            // These run after trackIndex changes because the goto and download items depend on
            // which track is shown.
            updateGotoTrackItem();
            updateMenuItems();

            // Makes the buttons, blink state and status reflect the player right away, without
            // waiting for the next STATE_CHANGED broadcast.
            syncWithService();

            getActivityTitleForAnalytics();
            new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, sourceId)).append(")");
         }
      }
   }

   /**
    * Applies the player's current state the same way AudioServiceReceiver applies a STATE_CHANGED
    * broadcast, but reads the state directly from the bound service. With no service bound it does
    * nothing.
    */
   private void syncWithService()
   {
      if (audioService != null)
      {
         updatePlayPauseButtons(audioService.isPlaying());
         PlaybackState state = audioService.getState();
         if (state == PlaybackState.Playing)
         {
            setupSeekBar();
            startStatusBlink();
            setStatusState(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
         }
         else if (state == PlaybackState.Paused)
         {
            stopStatusBlink();
            setStatusState(CacheState.PAUSED);
         }
         else if (state == PlaybackState.Stopped)
         {
            resetProgress();
            startStatusBlink();
            setStatusState(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
         }
         else if (state == PlaybackState.Preparing)
         {
            startStatusBlink();
            if (playlist != null)
            {
               AudioItem currentItem = playlist.getItem(trackIndex);
               if (currentItem != null && currentItem.isRemote())
               {
                  if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri))
                     setStatusMessage(getString(R.string.buffering));
               }
            }
         }
      }
   }

   /**
    * Starts the blink timer, which then toggles the current time's visibility on each tick; it is
    * called when playback is paused.
    */
   private void stopStatusBlink()
   {
      if (statusBlinker != null)
         statusBlinker.start();
   }

   /**
    * Stops the blink timer and forces the current time visible. It runs only after setCurrentTime
    * has looked up the time view.
    */
   private void startStatusBlink()
   {
      if (statusBlinker != null && currentTimeText != null)
      {
         statusBlinker.stop();

         currentTimeText.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Shows goto-current-track when a track is shown, the service holds this playlist, and the
    * playlist's current index differs from the displayed one. The menu is invalidated only when
    * the visibility actually changes.
    */
   private void updateGotoTrackItem()
   {
      if (gotoCurrentTrackItem != null)
      {
         boolean oldVisible = gotoCurrentTrackItem.isVisible();
         boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
         if (oldVisible != newVisible)
         {
            gotoCurrentTrackItem.setVisible(newVisible);
            supportInvalidateOptionsMenu();
         }
      }
   }

   /**
    * Sets the visibility of the download, cancel and delete items from the cache status. The menu
    * is invalidated only when at least one item changes. Without a cache service or a playlist,
    * all three are hidden.
    */
   private void updateMenuItems()
   {
      if (this.audioCacheService != null && playlist != null)
      {
         String fileUri = getCurrentFileUri();
         AudioItem item = playlist.getItem(trackIndex);
         boolean isDownloadable = (item != null) && item.isRemote();
         boolean isDownloaded = isDownloadable && audioCacheService.isCached(fileUri);
         boolean invalidate = false;

         if (downloadItem != null)
         {
            boolean oldVisible = downloadItem.isVisible();
            // Same rule as in onPrepareOptionsMenu: remote, not cached, and canStartDownload
            // allows it.
            boolean newVisible = isDownloadable && !isDownloaded && canStartDownload(fileUri);
            if (oldVisible != newVisible)
            {
               downloadItem.setVisible(newVisible);
               invalidate = true;
            }
         }

         if (cancelDownloadItem != null)
         {
            boolean oldVisible = cancelDownloadItem.isVisible();
            // Cancel is shown only while the file is actively downloading, not while it is only
            // queued.
            boolean newVisible = isDownloadable && !isDownloaded && isDownloading(fileUri);
            if (oldVisible != newVisible)
            {
               cancelDownloadItem.setVisible(newVisible);
               invalidate = true;
            }
         }

         if (deleteItem != null)
         {
            boolean oldVisible = deleteItem.isVisible();
            boolean newVisible = item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileUri());
            if (oldVisible != newVisible)
            {
               deleteItem.setVisible(newVisible);
               invalidate = true;
            }
         }

         // Invalidating only on change avoids rebuilding the menu on every download progress
         // event.
         if (invalidate)
            supportInvalidateOptionsMenu();
      }
      else
      {
         boolean invalidate = false;

         if (downloadItem != null && downloadItem.isVisible())
         {
            downloadItem.setVisible(false);
            invalidate = true;
         }

         if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
         {
            cancelDownloadItem.setVisible(false);
            invalidate = true;
         }

         if (deleteItem != null && deleteItem.isVisible())
         {
            deleteItem.setVisible(false);
            invalidate = true;
         }

         if (invalidate)
            supportInvalidateOptionsMenu();
      }
   }

   /**
    * Starts the player with the given intent and makes sure it is bound. The start keeps the
    * service running on its own, and the binding lets the screen follow it.
    */
   private void startAndBindService(Intent intent)
   {
      startService(intent);
      // If already bound, the seek bar is refreshed now, because no onServiceConnected callback
      // will run to do it.
      if (!serviceBound)
      {
         audioBindRequested = true;
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
         setupSeekBar();
      }
   }

   /**
    * Fills the seek bar either from the live player, when it is prepared and on this track, or
    * from the saved progress. It then attaches the drag listener and sets the play/pause buttons.
    * Nothing happens without the bar or a bound player.
    */
   private void setupSeekBar()
   {
      // The bar is always looked up again, because onStop clears the field.
      seekBar = findViewById(R.id.seekbar);
      if (seekBar != null && audioService != null)
      {
         final boolean isPrepared = audioService.isPrepared();
         boolean trackMatched = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

         // Both conditions are needed: an unprepared player has no duration, and a player on
         // another track would show the wrong position.
         if (isPrepared && trackMatched)
         {
            // The range comes from the player's duration and replaces the item-duration range set
            // in showTrack.
            seekBar.setMax(audioService.getDuration());
            int curPos = audioService.getPosition();
            if (curPos > 0)
            {
               seekBar.setProgress(curPos);
               setCurrentTime(FormatUtils.formatTime(curPos));
            }
            else
            {
               seekBar.setProgress(0);
               setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if (duration > 0)
               setTotalTime(FormatUtils.formatTime(duration));
            else
               setTotalTime("0:00");

            // Starts the once-a-second updater only while playing; a paused track shows its
            // position without ticking.
            if (audioService.isPlaying())
               seekBar.postDelayed(progressUpdater, 1000);
         }
         else // Seek bar is not ready yet
         {
            // Without a live position, the saved progress is shown. With no cache service or item,
            // the bar sits at 0 and the time text is left as it was.
            AudioItem item = null;
            if (playlist != null)
               item = playlist.getItem(trackIndex);

            if (audioCacheService != null && item != null)
            {
               int savedPosition = audioCacheService.getProgress(item.uri);
               if (savedPosition > 0)
               {
                  seekBar.setProgress(savedPosition);
                  setCurrentTime(FormatUtils.formatTime(savedPosition));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            }
            else
               seekBar.setProgress(0);
         }

         // A new listener replaces the previous one on each call.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
            @Override
            public void onProgressChanged(SeekBar seekBar, int pos, boolean byUser)
            {
               // Only drags by the user act. The setProgress calls above and in the receivers
               // report byUser as false, so they do not feed back into seekTo.
               if (byUser && audioService != null)
               {
                  boolean trackMatched = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                  if (trackMatched)
                     audioService.seekTo(pos);

                  // The time text and saved progress follow the drag even when the player is on
                  // another track, so the chosen position is used by the next play request.
                  setCurrentTime(FormatUtils.formatTime(pos));

                  if (audioCacheService != null)
                     audioCacheService.setProgress(getCurrentFileUri(), pos);
               }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
               // Nothing to do
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
               // Nothing to do
            }
         });

         // Shows Pause only when the player is playing this very track; trackMatched was computed
         // before the branch above.
         updatePlayPauseButtons(audioService.isPlaying() && trackMatched);
      }
   }

   /**
    * Shows either the play or the pause button and points the whole buttons view at the matching
    * click listener, so tapping anywhere on it toggles playback.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      if (playButton == null)
         playButton = findViewById(R.id.play);
      if (pauseButton == null)
         pauseButton = findViewById(R.id.pause);
      if (buttonsView == null)
         buttonsView = findViewById(R.id.buttons);

      if (buttonsView != null)
         buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

      if (playButton != null)
         playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

      if (pauseButton != null)
         pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
   }

   /**
    * URI of the displayed episode, or an empty string when there is no playlist or no item at
    * trackIndex. Callers compare it with equals, so it is never null.
    */
   private String getCurrentFileUri()
   {
      if (playlist != null)
      {
         AudioItem audioItem = playlist.getItem(trackIndex);

         if (audioItem != null)
            return audioItem.uri;
      }
      return "";
   }

   /**
    * Shows the cache status of the given file; it does nothing while the cache service is unbound.
    */
   private void updateStatusFor(String fileUri)
   {
      if (this.audioCacheService != null)
         setStatusState(audioCacheService.getStatus(fileUri));
   }

   /**
    * Cache status of the file, or NONE while the cache service is unbound.
    */
   private CacheState getCacheState(String fileUri)
   {
      if (audioCacheService != null)
         return audioCacheService.getStatus(fileUri);
      return CacheState.NONE;
   }
}
