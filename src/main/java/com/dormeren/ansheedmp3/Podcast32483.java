package com.dormeren.ansheedmp3;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

public class Podcast32483 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.EpisodeClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.AdapterCacheListener,
		PlaylistAdapter.AdapterPlaylistListener
{
	// ***************************************
	// Private static fields
	// ***************************************

	// Are the download options offered in the context menu?
	private static boolean downloadsAllowed;

	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static AndromoActivity.ActivityHelper parentChecker =
			new AndromoActivity.ActivityHelper();

	// Dialog IDs
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Dialog ids and the REQUEST_ codes are separate namespaces; equal numbers across them do not
	 * clash.
	 */
	private static final int RETRIEVING_TRACK_INFO_DIALOG = 3;

	// Request code used when asking for permission to write settings
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	// Pending request codes for setting a sound
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;

	// Context menu groups
	private static final int CM_RINGTONE = 1;
	private static final int CM_NOTIFICATION = 2;
	private static final int CM_ALARM = 3;
	private static final int CM_SHARE = 4;
	private static final int MENU_GROUP_ID_DISPLAY_METADATA = 6;
	/**
	 * Context menu group ids; the track index travels as the menu item id.
	 */
	private static final int CM_DOWNLOAD_AND_PLAY = 11;
	private static final int CM_DOWNLOAD = 12;
	private static final int CM_CANCEL_DOWNLOAD = 13;
	private static final int CM_PLAY_NOW = 14;
	private static final int CM_PLAY = 15;
	private static final int CM_PAUSE = 16;
	private static final int CM_STOP = 17;
	private static final int CM_REWIND = 18;
	private static final int CM_DELETE = 19;

	// ***************************************
	// Private inner classes
	// ***************************************

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Local broadcasts arrive on the main thread. recyclerView is assumed non-null from
		 * onCreate.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra(
						"com.dormeren.ansheedmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(fromUri);
					}
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra(
						"com.dormeren.ansheedmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						int index = playlist.indexOfUri(fromUri);
						// The toast is shown only when the deleted uri belongs to this playlist.
						if (index != -1)
						{
							Toast.makeText(Podcast32483.this,
									R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra(
						"com.dormeren.ansheedmp3.extra.FILENAME");
				// Only reacts to the two cache files this activity loads in onStart and
				// cacheConnection; loads of other files are ignored.
				if (fileName != null && (fileName.equals("audio_cache.dat") ||
						fileName.equals("Podcast32483_cache.dat")))
				{
					startCacheRefresh();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action))
			{
				String errMsg = intent.getStringExtra(
						"com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
				if (errMsg != null && errMsg.length() > 0)
				{
					Toast.makeText(Podcast32483.this, errMsg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	final class CacheRefreshTask extends AsyncTask<Void,Void,Boolean>
	{
		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Runs on a worker thread and reads the activity's playlist and audioService fields
		 * directly, and its cacheService field once at the start. Returns true only when some
		 * cache state was changed, so the list is redrawn at most once per pass. Returns false at
		 * once when either the playlist or the cache service is missing.
		 */
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean needsRefresh = false;
			final AudioCacheService cacheService = Podcast32483.this.cacheService;
			final Playlist playlist = Podcast32483.this.playlist;

			if (playlist != null && cacheService != null)
			{
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean canDownload = StorageUtils.isDownloadAllowed();

				if (audioService != null)
				{
					// We have an AudioService, which can give us info on
					// the player state.

					boolean thisPlaylistIsPlaying =
							playlist.isSamePlaylist(audioService.getPlaylist());

					// When another playlist is playing, nowPlaying is the empty item and no track
					// matches it. Every PLAYING or STREAMING item of this playlist then drops to
					// STOPPED below.
					AudioItem nowPlaying = thisPlaylistIsPlaying ?
							audioService.getCurrentItem() :
							AudioItem.empty();

					// Check each track
					int trackCount = playlist.size();
					// The isCancelled check runs per track, so the cancel in onStop ends a long
					// playlist scan early instead of finishing it.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String uri = item.uri;
						boolean isThisTrack = item.isSameAs(nowPlaying);

						if (cacheService.isDownloading(uri))
						{
							// Get the CacheItem for the URI
							CacheItem cacheItem =
									cacheService.getCacheItem(uri);

							// A locked item stays locked only while storage is ready and its file
							// exists. Otherwise it is unlocked. Nothing else about a locked item
							// is changed in this block.
							if (cacheItem.locked)
							{
								// Item is locked. Unlock it if its file is
								// gone.
								if (!(storageAvailable && isCachedFile(cacheItem.fileName)))
								{
									cacheService.setLocked(uri, false);
									needsRefresh = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (storageAvailable && isCachedFile(cacheItem.fileName))
								{
									// File found, so lock it.
									cacheService.setLocked(uri, true);
								}
								else
								{
									// No file found so reset the status.
									cacheService.setStatus(uri,
											CacheItem.CacheState.NONE);
								}
								needsRefresh = true;
							}

							// And the current status
							CacheItem.CacheState status = cacheItem.state;

							// Queued downloads are resumed only when StorageUtils allows
							// downloading. Items that are not downloadable and live streams are
							// never downloaded, even if queued.
							if (canDownload &&
									status == CacheItem.CacheState.QUEUED)
							{
								if (item.isRemote() && !item.type.isLiveStream())
								{
									cacheService.download(item.uri, false);
								}
							}
							else if ((status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) &&
									(!thisPlaylistIsPlaying ||
											!isThisTrack))
							{
								// This track is not playing, so set it to
								// STOPPED.
								cacheService.setStatus(uri,
										CacheItem.CacheState.STOPPED);
								needsRefresh = true;
							}
						}

						// The current track of this playlist takes its state from the player:
						// STREAMING or PLAYING while playing, PAUSED while paused. Any other
						// player state leaves the cache status as it was.
						if (thisPlaylistIsPlaying && isThisTrack)
						{
							CacheItem.CacheState newStatus;
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									newStatus =
											CacheItem.CacheState.STREAMING;
								}
								else
								{
									newStatus =
											CacheItem.CacheState.PLAYING;
								}
							}
							else if (audioService.isPaused())
							{
								newStatus =
										CacheItem.CacheState.PAUSED;
							}
							else
							{
								continue;
							}

							cacheService.setStatus(uri, newStatus);
							needsRefresh = true;
						}
					} // End for loop
				}
				else
				{
					// No audio service - only check the downloaded files.

					// Check each track
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String uri = item.uri;
						if (cacheService.isDownloading(uri))
						{
							// Get the CacheItem for the URI
							CacheItem cacheItem =
									cacheService.getCacheItem(uri);

							// Without an audio service, player states are left alone; only the
							// lock and file checks run. A locked item whose file is still there is
							// skipped without asking for a redraw.
							if (cacheItem.locked)
							{
								// Item is locked. Unlock it if its file is
								// gone.
								if (storageAvailable && isCachedFile(cacheItem.fileName))
								{
									continue;
								}
								cacheService.setLocked(uri, false);
							}
							else
							{
								// Items that are neither locked nor DOWNLOADED need no file check.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (storageAvailable && isCachedFile(cacheItem.fileName))
								{
									// File found, so lock it.
									cacheService.setLocked(uri, true);
								}
								else
								{
									// No file found so reset the status.
									cacheService.setStatus(uri,
											CacheItem.CacheState.NONE);
								}
							}
							needsRefresh = true;
						}
					} // End for loop
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = cacheService;
			}

			return needsRefresh;
		}

		@Override
		protected void onPostExecute(Boolean needsRefresh)
		{
			if (!isCancelled() && needsRefresh)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the bound service holds this playlist, so another
	 * playlist's position or errors never reach this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				// If no service playing this playlist, ignore it
				return;
			}

			if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped while no seek bar is attached.
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra(
							"com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(FormatUtils.formatTime(seekPos));
				}
			}
			else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action))
			{
				// Set status to error message
				String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setStatusText(errorMessage);
				}
			}
			// Now playing text and track changes need no handling here.
		}
	}

	// ***************************************
	// Private static methods
	// ***************************************

	// Build a pending intent that starts the audio service to play a track.
	static PendingIntent createPlayPendingIntent(Context context,
												 Playlist playlist,
												 int trackIndex,
												 String nowPlayingName,
												 int requestCode)
	{
		// Builds a pending intent that starts the audio service to play a track. requestCode must
		// differ between tracks; see the download-and-play caller.
		Intent serviceIntent = createPlayIntent(context, playlist,
				trackIndex, nowPlayingName);

		return PendingIntent.getService(context, requestCode,
				serviceIntent, 0);
	}

	/** @return An intent that starts the audio service to play a track. */
	private static Intent createPlayIntent(Context context,
										   Playlist playlist,
										   int trackIndex,
										   String nowPlayingName)
	{
		// Every hand-off of this playlist to the service in this class uses player type 2. Keep
		// the value the same here.
		Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null,
				context, AudioService.class);
		intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast32483_PlaylistManager.getPrefix());
		if (nowPlayingName != null && !nowPlayingName.isEmpty())
		{
			intent.putExtra("com.dormeren.ansheedmp3.extra.TITLE", nowPlayingName);
		}

		// Set up the playlist load intent for the playlist
		Intent loadIntent = Podcast32483_PlaylistManager.loadIntent(context,
				"Podcast32483_playlist.json");
		PendingIntent pendingIntent = PendingIntent.getService(context,
				RequestCodes.next(), loadIntent, 0);

		intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return intent;
	}

	/** @return The repeat mode given to a newly loaded playlist. */
	private static Playlist.RepeatMode getRepeatModeOrDefault()
	{
		// Always OFF. The REPEAT_MODE value stored by setRepeatMode is not read here, so every
		// loaded or expanded playlist starts with repeat off.
		return Playlist.RepeatMode.OFF;
	}

	// ***************************************
	// Package and protected fields
	// ***************************************

	// Used for theming
	int themeIndex = -1;

	// ***************************************
	// Private fields
	// ***************************************

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// The status
	private String statusText;

	// Used to broadcast messages locally
	private LocalBroadcastManager broadcastManager;
	// The async task used to get info on cache items
	private CacheRefreshTask cacheTask;
	// Used to receive broadcasts from the audio service
	private AudioServiceReceiver audioReceiver;
	// The audio object
	private AudioService audioService;
	// The toast
	private Toast toast = null;
	// Is the audio service bound?
	private boolean audioBound = false;
	// Has the audio service been bound?
	private boolean audioBindRequested = false;
	// The text color
	private int textColor = 0xDFFFFFFF;

	// The playlist we are using
	private Playlist playlist;
	// Default playback mode for audio files
	private PlayerType playerType = PlayerType.STREAM;

	// The color of the toolbar
	private int toolbarColor;
	private int backgroundColor = 0xDFFFFFFF;

	// Can the item be set as the ringtone?
	private boolean ringtoneAllowed = false;
	// Can the item be set as the notification sound?
	private boolean notificationAllowed = false;
	// Can the item be set as the alarm sound?
	private boolean alarmAllowed = false;
	//   Share items
	// Can things be shared at all?
	private boolean shareEnabled = false;
	// Share is currently visible?
	private boolean shareVisible = false;

	// The track whose info is being retrieved
	AudioItem trackInfo;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	// The track info dialog view and its contents
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Is the playlist expandable?
	private boolean playlistExpandable;
	// Is a track supposed to auto-play?
	private boolean autoPlayPending;
	// Is this activity retaining its instance in a configuration change?
	private boolean retainingInstance;
	// The refresh action item
	private MenuItem refreshItem;
	// Is refresh in progress?
	private boolean refreshProgressActive;
	// Does the action need to appear?
	private boolean needRefreshAction;

	// Cache items we know about
	private AudioCacheService cacheService;
	// Cache source given to the adapter
	private CacheSource cacheSource;
	// Cache bound state
	private boolean cacheBound;
	// Cache started state
	private boolean cacheStarted;
	// Used to receive broadcasts from the audio cache service
	private AudioCacheServiceReceiver cacheReceiver;

	// Used to receive broadcasts from the SetRingtoneService
	private SetRingtoneReceiver ringtoneReceiver;
	// Used to receive broadcasts from the PlaylistManager
	private PlaylistManagerReceiver playlistReceiver;
	// Pending request code
	private int pendingRequestCode = -1;
	// Pending track index
	private int pendingTrackIndex = -1;

	// The display rotation
	private int displayRotation = -1;

	// The index of the track to autoplay
	private int autoPlayIndex = -1;

	// Seekbar
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	// Timer used to blink the time
	private BlinkTimer timeBlinker =
			new BlinkTimer(new Runnable() {
				// timeVisible starts false, so the first tick hides the time and the next one
				// shows it again.
				public void run()
				{
					if (currentTimeView != null)
					{
						currentTimeView.setVisibility(
								timeVisible ?
										View.VISIBLE :
										View.INVISIBLE);
						timeVisible = !timeVisible;
					}
				}
			});
	// Current time visibility
	private boolean timeVisible = false;

	/**
	 * Use a handler to run updates on the main thread.
	 */
	private final Handler uiHandler = new Handler();

	// The progress updater
	private Runnable progressUpdater = new Runnable()
	{
		/**
		 * Run the actual updater.
		 */
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// Update the seekbar and remember to set it again
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(FormatUtils.formatTime(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// ***************************************
	// Private inner classes
	// ***************************************

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs on the main thread after bindService succeeds. When the service already holds a
		// non-empty copy of this playlist, that object is adopted so both sides share one instance
		// and its current track. An empty service gets this playlist. A non-empty service playing
		// some other playlist is left alone.
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service)
		{
			// Get the service instance from the binder.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;

			if (playlist != null && audioService != null)
			{
				// Get the service's playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null &&
						servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Reuse the service's playlist.
						playlist = servicePlaylist;

						audioService.playerType = 2;
						audioService.setActive(true);

						// And notify the adapter that the playlist has changed.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service has no playlist, give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// Start/resume the cache refresh
				startCacheRefresh();

				// autoPlayIndex takes precedence over autoPlayPending. Both are cleared here so
				// the auto-play happens once per request even if the service reconnects.
				if (autoPlayIndex >= 0)
				{
					// Auto-play the specified track.
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Auto-play the first track.
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Rebuilds the options menu so the goto_current_track visibility reflects the service
			// that is now bound.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; the audioService reference is kept until onDestroy.
			audioBound = false;
		}
	};

	/**
	 * Defines callbacks for cache service binding, passed to bindService()
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service)
		{
			// Get the service instance from the binder.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Load the cache from the default cache filename
			cacheService.load("audio_cache.dat");

			// Merge in this activity's cache file
			cacheService.loadAndMerge("Podcast32483_cache.dat");

			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				// My playlist is playing, so let the audio service pick up
				// any new cache items.
				audioService.setActive(true);
			}

			// Give the cache service to the adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheSource(cacheService);
			}

			// Start/resume the cache refresh
			startCacheRefresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheSource = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheSource(null);
			}
		}
	};

	// ***************************************
	// Public inner classes
	// ***************************************

	/**
	 * Used to receive broadcasts from the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * The SetRingtoneService broadcasted an event.
		 *
		 * @param context The current context.
		 * @param intent  The broadcast intent
		 **/
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Neither broadcast needs any handling.
			if (!"com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dormeren.ansheedmp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Used to receive broadcasts from the PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * The PlaylistManager broadcasted an event.
		 *
		 * @param context The current context.
		 * @param intent  The broadcast intent
		 **/
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dormeren.ansheedmp3.Podcast32483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced below, so the test compares the service's
				// playlist with the one this screen showed until now. Moving it after the
				// assignment would compare the service against the newly loaded playlist.
				boolean serviceNeedsUpdate =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist loadedPlaylist = Podcast32483_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// Set the repeat mode & shuffle setting
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Playlist has been loaded, assign it.
					applyPlaylistToService(playlist);

					setupAdapter();

					// The PLAYLIST_EXPANDED branch below has no save call; expandPlaylist passes
					// SAVE_AFTER_EXPANDING instead.
					savePlaylist();

					if (serviceNeedsUpdate)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.dormeren.ansheedmp3.Podcast32483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or stale saved playlist falls back to expanding from the resource
				// arrays, which also starts the refresh progress.
				expandPlaylist();
			}
			else if ("com.dormeren.ansheedmp3.Podcast32483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same ordering rule as the PLAYLIST_LOADED branch: decide from the previous
				// playlist before replacing it.
				boolean serviceNeedsUpdate =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist loadedPlaylist = Podcast32483_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// Set the repeat mode & shuffle setting
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Playlist has been expanded, assign it.
					applyPlaylistToService(playlist);

					setupAdapter();

					if (serviceNeedsUpdate)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// Stop refreshing.
				stopRefreshProgress();
			}
			else if ("com.dormeren.ansheedmp3.Podcast32483.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a name with no matching
					// PlaylistStatus constant. Only ERROR_EXPANDING stops the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// ***************************************
	// Private methods
	// ***************************************

	/**
	 * Builds the "I'm listening to" text for an item.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String result = "";
		if (audioItem != null)
		{
			// The name of the track is always first.
			if (audioItem.title != null && audioItem.title.length() > 0)
			{
				String name = audioItem.title;

				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.date;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					name += " (";
					if (hasAlbum)
					{
						name += album;
						if (hasArtist)
						{
							name += ", " + artist;
						}
						if (hasYear)
						{
							// The year string goes through DateParser and is shown as an
							// abbreviated date, not as the raw text.
							Date date = DateParser.parse(year);
							name += ", " + DateUtils.formatDateTime(this,
									date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasArtist)
					{
						name += artist;
						if (hasYear)
						{
							Date date = DateParser.parse(year);
							name += ", " + DateUtils.formatDateTime(this,
									date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasYear)
					{
						Date date = DateParser.parse(year);
						name += DateUtils.formatDateTime(this,
								date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					name += ")";
				}
				// name always holds at least the title here, so a space always separates it from
				// the uri.
				if (name.length() > 0)
				{
					name += " ";
				}
				name += audioItem.uri;
				result = name;
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
			{
				result += audioItem.uri;
			}
		}

		// The result is "I'm listening to <metadata>".
		result = getString(
				R.string.listening_to,
				result);

		return result;
	}

	/**
	 * Sets a track as a sound, asking for permission to write external
	 * storage first if needed.
	 * @param requestCode One of REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND
	 * or REQUEST_ALARM_SOUND.
	 * @param trackIndex The track index.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex)
	{
		// Record the request code and track index
		pendingRequestCode = requestCode;
		// The pending code and track are recorded before any dialog or permission request. The
		// permission callback receives only the request code and reads the track from
		// pendingTrackIndex.
		pendingTrackIndex = trackIndex;

		// If we don't have permission to write to external storage, request
		// that permission first.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Should the reasoning be shown?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation dialog.
				String message = getString(R.string.file_save_permission_request);
				showChoiceDialog(message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
												int whichButton)
							{
								switch (whichButton)
								{
									// "Deny" button
									case DialogInterface.BUTTON_NEGATIVE:
										// Reset the pending request codes
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									// "Allow" button
									case DialogInterface.BUTTON_POSITIVE:
										// Request permission to write.
										ActivityCompat.requestPermissions(
												Podcast32483.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										// Reset the pending request codes
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						// Cancel handler
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								// Reset the pending request codes
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed, request permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// We have the necessary permission to write external storage, so
			// go ahead and do so.
			switch (requestCode)
			{
				case REQUEST_RINGTONE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_SOUND:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_SOUND:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Reset the pending request code
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The manager is told which playlist file to use and a maximum age in milliseconds; onCreate
	 * and onRestart pass 86400000 (24 hours).
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent serviceIntent = new Intent("com.dormeren.ansheedmp3.Podcast32483.PlaylistManager.action.LOAD",
				null, this,
				Podcast32483_PlaylistManager.class);
		serviceIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32483_playlist.json");
		serviceIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * May be called from a task listener, so every dialog change is posted to the main thread.
	 * trackInfoTask and trackInfo are cleared first. A later onSaveInstanceState then no longer
	 * stores GettingTrackInfo, so a recreated activity does not fetch again.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		trackInfoTask = null;
		trackInfo = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				public void run()
				{
					// Remove the "getting track info" dialog
					removeDialog(RETRIEVING_TRACK_INFO_DIALOG);

					setTrackInfoText(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the repeat mode on the audio service and the playlist and saves
	 * the setting.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		// Save it to preferences
		SharedPreferences settings = getSharedPreferences("com.dormeren.ansheedmp3.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// Display the toast if necessary
		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(Podcast32483.this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Sets up the text to show in the track info dialog.
	 *
	 * @param item	   The AudioItem.
	 * @param result  The stream info.
	 */
	private void setTrackInfoText(AudioItem item, DownloadResult result)
	{
		// Construct the message based on what's here
		if (result != null && result != DownloadResult.empty())
		{
			String lineBreak = System.getProperty("line.separator");
			String title = result.getSongTitle();
			trackInfoTitle = (title.length() > 0) ?
					item.title + lineBreak + lineBreak + result.getSongTitle() :
					item.title;
			// A streamStatus of 0 selects the offline text; any other value selects online.
			trackInfoShoutcast = getString(result.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) + lineBreak +
					getString(R.string.metadata_current_listeners,
							result.currentListeners,
							result.uniqueListeners) + lineBreak +
					getString(R.string.metadata_peak_listeners,
							result.peakListeners) + lineBreak +
					getString(R.string.metadata_max_listeners,
							result.maxListeners) + lineBreak +
					getString(R.string.metadata_bitrate,
							result.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by whichButton.
	 */
	private void showChoiceDialog(String message,
								  DialogInterface.OnClickListener allowClickListener,
								  DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, allowClickListener)
				.setNegativeButton(android.R.string.cancel, allowClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * For a given file name, returns whether or not the local cache file
	 * exists.
	 *
	 * @param  uri The file name of the cache file.
	 * @return True if the cache file exists on disk.
	 */
	private boolean isCachedFile(String uri)
	{
		// Touches the disk and is called from the refresh task's worker thread. False when there
		// is no cache service or the name is null or empty.
		AudioCacheService service = cacheService;
		return service != null && uri != null && uri.length() > 0 &&
				new File(service.getFilePath(uri)).exists();
	}

	/**
	 * @return True if the base Uri differs from the last Bad Html.
	 * @param baseUri The base Uri for the new Bad Html.
	 */
	private boolean hasNewBadHtml(String baseUri)
	{
		return baseUri != null && !baseUri.equals(lastBadHtml);
	}

	/**
	 * Opens the system screen for the write settings permission. Its result arrives in
	 * onActivityResult under code 50, which does not overlap the sound request codes 1 to 3. Deny,
	 * any other button or cancelling clears the pending values.
	 */
	private void requestWriteSettingsThenSet(int type, int trackIndex)
	{
		// Set up the pending request code
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		// Show an explanation dialog first.
		String message = getString(R.string.write_settings_permission_request);
		showChoiceDialog(message,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,
										int whichButton)
					{
						switch (whichButton)
						{
							// "Allow" button
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dormeren.ansheedmp3"));
								startActivityForResult(intent,
										PERMISSION_REQUEST_WRITE_SETTINGS);
								break;
							// "Deny" button
							case DialogInterface.BUTTON_NEGATIVE:
								// Reset the pending request codes
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								// Reset the pending request codes
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				// Cancel handler
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Reset the pending request codes
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Gives the specified playlist to the service, taking over the current
	 * track of the service's playlist where it is the same playlist.
	 * @param playlistToApply The playlist to apply.
	 */
	private void applyPlaylistToService(Playlist playlistToApply)
	{
		// Hands playlistToApply to the service and copies the service's player state into it. The
		// current track is carried over only when the service already holds a different instance
		// of the same playlist. A different playlist in the service makes this return early, so
		// the service keeps playing it untouched.
		if (audioService != null && playlistToApply != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareCompare();
				// Only merge if the two playlists are not the same object.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(playlistToApply))
					{
						return;
					}

					// Use the service's current track if it matches the
					// playing item; otherwise find the playing item.
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's own current index is trusted only when it still points at the
					// item the service is playing. Otherwise the item is searched in the new
					// playlist, first as an item and then by uri. A result of -1 fails
					// isValidIndex, so the index is left unchanged.
					if (currentTrack == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(currentTrack),
									audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							currentTrack = playlistToApply.indexOf(audioItem);
							if (currentTrack == -1)
							{
								// Was not found. Look by uri.
								currentTrack = playlistToApply.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							currentTrack = -1;
						}
					}

					if (playlistToApply.isValidIndex(currentTrack))
					{
						playlistToApply.setCurrentIndex(currentTrack);
					}
				}
				playlistToApply.playbackState = audioService.getState();
			}

			audioService.setPlaylist(playlistToApply);
			audioService.playerType = 2;
		}
	}

	/**
	 * Sets the status text.
	 *
	 * @param newStatusText The new status text.
	 */
	private void setStatusText(String newStatusText)
	{
		statusText = newStatusText;

		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(newStatusText);
		}
	}

	/**
	 * Plays the specified track.
	 *
	 * @param index The track index.
	 */
	private void playTrack(int index)
	{
		// The current index is set on the playlist before the service is told to play. The item
		// comes from the adapter, so with no adapter, or no bound service, nothing is sent.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem nowPlaying = null;

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			nowPlaying = adapter.getItem(index);
		}

		if (nowPlaying != null && audioService != null)
		{
			// Send the playlist to the audio service.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			// Run the playlist service.
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			serviceIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", index);

			if (cacheService != null)
			{
				// Resumes from the cache service's stored position for this uri. A negative value
				// means none is stored, and the track then starts without SEEK_TO.
				int seekPos = cacheService.getProgress(nowPlaying.uri);
				if (seekPos >= 0)
				{
					serviceIntent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPos);
				}
			}

			// Start and bind to the service
			startService(serviceIntent);

			// Dropping the cached view makes setStatusText look it up again on its next call.
			trackTitleView = null;

			// Playing also binds when no connection exists yet. audioBindRequested stops onStart
			// from issuing a second bind while this one is pending.
			if (!audioBound)
			{
				audioBindRequested = true;
				bindService(serviceIntent, audioConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Sets the specified item as a ringtone.
	 * @param trackIndex The track index.
	 * @param ringtoneType The ringtone type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		// Checks run in this order: external storage, a valid track, not a live stream, then
		// telephony for ringtones only. Each failure shows a toast and starts no service.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex))
			{
				item = playlist.getItem(trackIndex);
			}
			if (item != null)
			{
				// Live streams cannot be set
				if (item.type.isLiveStream())
				{
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}

				// Do not set the ringtone on a device without telephony.
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this,
						SetRingtoneService.class);
				intent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

				// Run the service
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types map to a name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Always returns "podcast_event".
	 */
	private static String buildEventName()
	{
		String prefix = "Podcast";
		return (prefix.toLowerCase() + "_event");
	}

	/**
	 * Asks the PlaylistManager to expand the playlist.
	 */
	private void expandPlaylist()
	{
		// The playlist built by the expander is stored in the manager before the service starts.
		// The file name here must match the one used by startPlaylistLoad and savePlaylist.
		Intent serviceIntent = new Intent("com.dormeren.ansheedmp3.Podcast32483.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast32483_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Podcast32483/podcast_playlist_9";
		playlistExpander.trigger = Playlist.PlaylistTrigger.MANUAL;
		playlistExpander.shuffleMode = getPlaybackOrder();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32483_Episode";
		Playlist expandingPlaylist = playlistExpander.build();
		Podcast32483_PlaylistManager.setLoadedPlaylist(expandingPlaylist);
		serviceIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast32483_track_files);
		serviceIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast32483_track_titles);
		serviceIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast32483_track_descriptions);
		serviceIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast32483_track_types);
		serviceIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32483_playlist.json");
		serviceIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		// Started after the service request. If the menu does not exist yet, the progress is
		// remembered and started by onCreateOptionsMenu.
		startRefreshProgress();
	}

	/**
	 * Sets up the adapter if required.
	 */
	private void setupAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			int rowResId = R.layout.podcast_list_row_podcast32483;
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this,
					playlist, cacheService, rowResId));
		}
		else
		{
			// Update the existing adapter (ie. a new playlist).
			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
				{
					adapter.setCacheSource(cacheService);
				}
			}
		}

		// Restore scroll position
		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				boolean playlistIsPlaying = playlist.isSamePlaylist(
						audioService.getPlaylist());

				// Auto-play the specified track, but only if the player is
				// stopped, or paused on another playlist.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistIsPlaying))
				{
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			}
			else
			{
				// Nothing was requested, so autoPlayPending is left as it is.
				if (!autoPlayPending)
				{
					return;
				}

				boolean playlistIsPlaying = playlist.isSamePlaylist(
						audioService.getPlaylist());

				// Auto-play the first track, but only if the player is
				// stopped, or paused on another playlist.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistIsPlaying))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * result starts as SEQUENTIAL and is never null at the check, so this always returns
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Restores the position of the recycler view scroll.
	 */
	private void restoreScrollPosition()
	{
		// Reads the listIndex written by savePlaybackState. 0, the top of the list, is used when
		// nothing was saved.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Saves the playback state to permanent storage.
	 */
	private void savePlaybackState()
	{
		// Get the position of the views in the list.
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example an empty list, and is stored as 0.
			// commit() writes synchronously.
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == -1)
			{
				firstPosition = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstPosition);
					if (playlist != null)
					{
						editor.putString("playerState",
								playlist.playbackState.name());
						int index = playlist.getCurrentIndex();
						editor.putInt("currentTrack", index);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * @return Returns true if the audio service is non-null and its playlist
	 * matches this playlist; otherwise, returns false.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean result = false;

		if (audioService != null && playlist != null)
		{
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return result;
	}

	/**
	 * Calls Settings.System.canWrite on Marshmallow or higher.
	 * For older versions, returns true.
	 * @return Returns the value of Settings.System.canWrite.
	 */
	@TargetApi(23)
	private boolean canWriteSettings()
	{
		// Below API 23 (M) there is no runtime check, so writing counts as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) :
				true;
	}

	/**
	 * Each call creates a new task. AsyncTask.execute() runs on the default serial executor, so
	 * tasks run one after another. The field keeps only the newest task, and that is the one
	 * onStop cancels.
	 */
	private void startCacheRefresh()
	{
		// Start the cache refresh task
		cacheTask = new CacheRefreshTask();
		if (cacheTask != null)
		{
			cacheTask.execute();
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony, so only a device that reports
	 * PHONE_TYPE_NONE is refused.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Starts the refresh progress (or sets it to be started when the action
	 * item becomes available).
	 */
	private void startRefreshProgress()
	{
		// Without the refresh menu item, only the flag is set. onCreateOptionsMenu calls this
		// again once the item exists, which clears the flag.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshProgressActive = false;
		}
		else
		{
			refreshProgressActive = true;
		}
	}

	/**
	 * Stops the refresh progress.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshProgressActive = false;
	}

	/**
	 * Tells the PlaylistManager to save the current playlist.
	 */
	private void savePlaylist()
	{
		// The manager saves whatever playlist is set on it, so the current playlist is set just
		// before the service starts.
		Intent serviceIntent = new Intent("com.dormeren.ansheedmp3.Podcast32483.PlaylistManager.action.SAVE", null,
				this,
				Podcast32483_PlaylistManager.class);
		serviceIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME",
				"Podcast32483_playlist.json");
		Podcast32483_PlaylistManager.setLoadedPlaylist(playlist);
		startService(serviceIntent);
	}

	// ***************************************
	// Public methods
	// ***************************************

	/**
	 * Called when the user clicks on an episode.
	 */
	@Override
	public void onEpisodeClick(int index) {
		// Negative indexes are ignored. The episode screen is started through
		// AdLoader.runWithInterstitial, and CLEAR_TOP reuses an episode activity already on the
		// stack.
		if (index < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast32483_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		// Save the playlist.
		Podcast32483_PlaylistManager.setLoadedPlaylist(playlist);
		// Start the detail activity
		AdLoader.showInterstitial(this,
				new StartActivityAction(this, intent));
	}

	/**
	 * Each menu item's group is the action and its item id is the track index;
	 * onContextItemSelected relies on this. Without a cache service, only Share can appear.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null)
			{
				// This branch is for remote, downloadable tracks not yet in the cache. Local,
				// cached or non-downloadable tracks fall to the else branch with plain playback
				// items and Delete.
				if (item != null && item.isRemote() && !item.isLocal() &&
						!cacheService.isCached(item.uri))
				{
					// Item can be downloaded or streamed.

					if (downloadsAllowed)
					{
						boolean canDownload = false;
						if (cacheService != null)
						{
							CacheItem.CacheState cacheItemStatus =
									cacheService.getStatus(item.uri);
							// Download is not offered while an item is QUEUED, DOWNLOADING,
							// DOWNLOADED or PLAYING. A STREAMING item can still be downloaded, but
							// not downloaded-and-played.
							canDownload =
									(cacheItemStatus != CacheItem.CacheState.QUEUED) &&
											(cacheItemStatus != CacheItem.CacheState.DOWNLOADING) &&
											(cacheItemStatus != CacheItem.CacheState.DOWNLOADED) &&
											(cacheItemStatus != CacheItem.CacheState.PLAYING);
						}

						if (canDownload)
						{
							if (cacheService.getStatus(item.uri) !=
									CacheItem.CacheState.STREAMING)
							{
								menu.add(CM_DOWNLOAD_AND_PLAY, index, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(CM_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
						}
					}

					// Cancel Download appears for any item that is being
					// downloaded.
					boolean isDownloading =
							cacheService != null &&
									cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;

					if (isDownloading)
					{
						menu.add(CM_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
					}

					// Playing, downloading and downloaded files should not
					// offer to stream.
					boolean canStream = false;
					if (cacheService != null)
					{
						CacheItem.CacheState cacheItemStatus =
								cacheService.getStatus(item.uri);
						canStream =
								(cacheItemStatus != CacheItem.CacheState.STREAMING) &&
										(cacheItemStatus != CacheItem.CacheState.DOWNLOADING) &&
										(cacheItemStatus != CacheItem.CacheState.DOWNLOADED) &&
										(cacheItemStatus != CacheItem.CacheState.PLAYING);
					}
					if (canStream)
					{
						menu.add(CM_PLAY_NOW, index, 0, R.string.audio_context_menu_stream);
					}

					// Is this item the current track of the playing playlist?
					boolean isPlaylistPlaying =
							audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlaying =
							isPlaylistPlaying && playlist.isCurrentIndex(index);

					if (isPlaying && audioService.isPlaying())
					{
						menu.add(CM_PAUSE, index, 0, R.string.audio_context_menu_pause);
					}

					if (isPlaying && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(CM_STOP, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null &&
								audioService.getPosition() > 0)
						{
							menu.add(CM_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.uri) > 0)
					{
						menu.add(CM_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// Is this item the current track of the playing playlist?
					boolean isPlaylistPlaying =
							audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlaying =
							isPlaylistPlaying && playlist.isCurrentIndex(index);

					AudioService.PlaybackState playbackState =
							playlist.playbackState;

					// Play is offered unless this is the current track of the playing playlist and
					// its state is Playing.
					if (!isPlaying || playbackState != AudioService.PlaybackState.Playing)
					{
						menu.add(CM_PLAY, index, 0, R.string.audio_context_menu_play);
					}

					if (isPlaying)
					{
						if (playbackState == AudioService.PlaybackState.Playing ||
								playbackState == AudioService.PlaybackState.Preparing)
						{
							menu.add(CM_PAUSE, index, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped)
						{
							menu.add(CM_STOP, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null &&
								audioService.getPosition() > 0)
						{
							menu.add(CM_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.uri) > 0)
					{
						menu.add(CM_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}

					if (item != null && cacheService.isCached(item.uri))
					{
						menu.add(CM_DELETE, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled)
			{
				menu.add(CM_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast32483_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	/**
	 * @return Returns false.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	/** @return True if this activity is a detail view. */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Handles the return from the write settings screen.
	 * @param reqCode The request code.
	 * @param resCode The result code.
	 * @param data The intent which returned the value.
	 */
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data)
	{
		// After the write settings screen, the pending sound is retried through
		// setRingtoneWithPermission, which may then ask for storage permission. Both pending
		// values must be set. If writing is still not allowed, they are cleared.
		if (reqCode == PERMISSION_REQUEST_WRITE_SETTINGS)
		{
			// Returning from writing settings; see if it worked
			if (canWriteSettings())
			{
				// Re-do the pending request code, if any.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					int trackIndex = pendingTrackIndex;
					setRingtoneWithPermission(pendingRequestCode, trackIndex);
				}
			}
			else
			{
				// Reset the pending request codes.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(reqCode, resCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play sends the playlist's current index, or 0 with no playlist. Prev and next drive the
	 * service only when it holds this playlist. Otherwise they move the selection locally without
	 * starting playback.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Send the playlist to the audio service.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					// Run the service to start playing.
					Intent serviceIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					serviceIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);

					serviceIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE",
							2);

					startService(serviceIntent);

					String eventName = buildEventName();
					String activityName = getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// If this playlist isn't playing, go to the previous
				// track without starting it.
				if (isPlayingThisPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				// If this playlist isn't playing, go to the next
				// track without starting it.
				if (isPlayingThisPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// The new shuffle mode is not applied.
				Playlist.ShuffleMode mode = getPlaybackOrder();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					mode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Clicking the repeat indicator will change the repeat mode.
				Playlist.RepeatMode mode = playlist != null ?
						playlist.repeatMode :
						Playlist.RepeatMode.OFF;
				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Calls the appropriate handler for the selected menu item.
	 *
	 * @param	 menuItem The selected menu item
	 *
	 * @return Returns true to consume the event, or false to allow it to be
	 * processed by another handler.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// An item id of -1 carries no track index and is passed to the superclass. Otherwise the
		// group id selects the action and the item id is the track.
		int itemId = menuItem.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		// The item ID is the track index
		int trackIndex = itemId;
		// Should the analytics event be built?
		boolean handled = false;

		switch (menuItem.getGroupId())
		{
			case MENU_GROUP_ID_DISPLAY_METADATA:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						trackInfo = item;
						showDialog(RETRIEVING_TRACK_INFO_DIALOG);
					}
				}
				break;
			}
			case CM_RINGTONE:
			{
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_RINGTONE,
								trackIndex);
					}
					else
					{
						requestWriteSettingsThenSet(REQUEST_RINGTONE,
								trackIndex);
					}
				}
				break;
			}
			case CM_NOTIFICATION:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND,
								trackIndex);
					}
					else
					{
						requestWriteSettingsThenSet(REQUEST_NOTIFICATION_SOUND,
								trackIndex);
					}
				}
				break;
			}
			case CM_ALARM:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_ALARM_SOUND,
								trackIndex);
					}
					else
					{
						requestWriteSettingsThenSet(REQUEST_ALARM_SOUND,
								trackIndex);
					}
				}
				break;
			}
			case CM_SHARE:
			{
				if (shareEnabled)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							String nowPlaying = buildNowPlayingText(item);

							// Use it if not empty, otherwise use the app name
							String sharedText = nowPlaying.length() == 0 ?
									getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex)) :
									nowPlaying;

							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					// Finally, if the intent exists, send it
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			}
			case CM_DOWNLOAD_AND_PLAY:
			case CM_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && !item.type.isLiveStream())
					{
						if (menuItem.getGroupId() == CM_DOWNLOAD_AND_PLAY)
						{
							// A fresh request code per tap keeps each track's pending intent
							// separate. With flags 0, PendingIntent.getService hands back an
							// existing PendingIntent, extras unchanged, when one exists with the
							// same request code and an intent that Intent.filterEquals considers
							// equal. Extras are ignored in that comparison, so two tracks sharing
							// a code would both play the first track's index.
							int requestCode = RequestCodes.next();

							PendingIntent playService =
									createPlayPendingIntent(Podcast32483.this,
											playlist, trackIndex,
											item.title,
											requestCode);

							if (playService != null)
							{
								// With a bound cache service the call is made directly. Otherwise
								// the same request goes out as an intent, so downloads still start
								// before binding completes.
								if (cacheService != null)
								{
									cacheService.downloadFile(item.uri, false, true, playService);
								}
								else
								{
									Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", item.uri);
									intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
									intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", playService);
									startService(intent);
								}
								handled = true;
							}
							else
							{
								Toast.makeText(Podcast32483.this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.download(item.uri, false);
							}
							else
							{
								Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", item.uri);
								intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			case CM_CANCEL_DOWNLOAD:
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case CM_PLAY_NOW:
			case CM_PLAY:
			{
				playTrack(trackIndex);
				handled = true;
				break;
			}
			case CM_PAUSE:
			{
				// If this track is playing, pause it.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			case CM_STOP:
			{
				// If this track is playing, stop it.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			// The playing track is rewound in the player and in the cache. Any other track only
			// has its cached position reset to 0, which playTrack later sends as SEEK_TO.
			case CM_REWIND:
			{
				if (audioService != null && playlist != null)
				{
					boolean rewound = false;
					// If this track is playing, rewind it.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(
									playlist.getUri(trackIndex), 0);
						}
						rewound = true;
					}
					else if (cacheService != null)
					{
						// Otherwise, reset the position in the cache.
						cacheService.setProgress(
								playlist.getUri(trackIndex), 0);
						rewound = true;
					}
					if (rewound)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case CM_DELETE:
			{
				// Delete the downloaded file
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteFile(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}

		if (handled)
		{
			String eventName = buildEventName();
			String activityName = getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Called when the activity is first created.
	 *
	 * @param savedInstanceState The saved state, if any.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters here. recyclerView and its layout manager must exist before setupAdapter,
		// and the saved state must be read before maxAge is chosen below.
		super.onCreate(savedInstanceState);

		// Instantiate the broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(
						this);

		setToolbarTitle(R.string.Podcast32483_activity_title);
		inflatePlayerBar(this);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager =
				new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		// Save the theme index
		if (themeIndex == -1)
		{
			themeIndex = AppUtils.getThemeColor(this);
		}

		// Restore the saved configuration
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfo = savedInstanceState.getParcelable(
					"GettingTrackInfo");
			if (trackInfo != null)
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no track was asked for. autoPlayPending is forced to false next, so only an
			// explicit AutoPlayTrack extra auto-plays from a fresh start.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is still loading, for example after a rotation, no second load is
		// started. The playlist arrives through the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
		// instead.
		if (!Podcast32483_PlaylistManager.isLoading(this))
		{
			// Assess the expandability with the provided assets.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast32483_track_types,
					R.array.Podcast32483_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Start the playlist load.
				long maxAge = gettingTrackInfo || showingTrackInfo ? 0 : 86400000;
				startPlaylistLoad(maxAge);
			}
			else
			{
				// The playlist is not expandable, use the assets.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Podcast32483/podcast_playlist_9";
				Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
						R.array.Podcast32483_track_files,
						R.array.Podcast32483_track_titles,
						R.array.Podcast32483_track_descriptions,
						R.array.Podcast32483_track_types);
				trackExpander.trigger = Playlist.PlaylistTrigger.MANUAL;
				trackExpander.shuffleMode = getPlaybackOrder();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32483_Episode";
				playlist = trackExpander.build();

				setupAdapter();
			}
		}
		else
		{
			// On a fresh start the expandable flag comes from the asset arrays; on a recreate it
			// has already been restored from the saved state above.
			if (savedInstanceState == null)
			{
				// Get the (expandable) status from the assets.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast32483_track_types,
						R.array.Podcast32483_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Start the progress if it is expanding
			if (Podcast32483_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Handle volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad if any
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		// Remember the display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Called when a dialog is first shown.
	 *
	 * @param id The ID of the dialog
	 *
	 * @return A new dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The info view is inflated once here and filled in by onPrepareDialog each time the
		// dialog is shown.
		Dialog dlg;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// Empty dialog - completed in onPrepareDialog
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dlg = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
												int whichButton)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case RETRIEVING_TRACK_INFO_DIALOG:
				ProgressDialog retrievingDlg = new ProgressDialog(this);
				retrievingDlg.setMessage(getString(R.string.getting_track_info));
				retrievingDlg.setIndeterminate(true);
				retrievingDlg.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								// Cancelling only acts while a task is running: it stops the task
								// and forgets the track so it is not fetched again after a
								// restart.
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfo = null;
									removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
								}
							}
						});
				dlg = retrievingDlg;
				break;
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	/**
	 * Sets up the menu.
	 *
	 * @param	menu The menu to implement.
	 *
	 * @return Returns the value of the superclass implementation.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Share is kept only when shareVisible is set. The refresh item is kept only when the
		// playlist can be refreshed, and a refresh progress requested before the menu existed is
		// started here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem sendItem = menu.findItem(R.id.share);
			if (sendItem != null)
			{
				sendItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (sendItem != null)
				{
					sendItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					sendItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	/** Releases resources. */
	@Override
	public void onDestroy()
	{
		// Cancel the long-running task
		if (trackInfoTask != null)
		{
			// Unbinding happens in onStop; here only the remaining task and references are
			// dropped.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Release references
		trackInfo = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Called when the user selects a menu item.
	 *
	 * @param item The menu item.
	 *
	 * @return Returns true to consume the event, or false to allow it to be
	 * processed by another handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Was the action performed here?
		boolean result = true;

		// A false result falls through to the superclass; the shuffle items always return false.
		Intent serviceIntent = null;

		switch (item.getItemId())
		{
			case R.id.repeat_mode_all:
				// Set this as the mode
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					String message = null;
					setRepeatMode(repeatMode, message);
				}
				else
				{
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				// Set this as the mode
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					String message = null;
					setRepeatMode(repeatMode, message);
				}
				else
				{
					result = false;
				}
				break;
			case R.id.repeat_mode_off:
				// Set this as the mode
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					String message = null;
					setRepeatMode(repeatMode, message);
				}
				else
				{
					result = false;
				}
				break;
			case R.id.shuffle_mode_off:
			{
				// The shuffle mode is not applied.
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				result = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				// The shuffle mode is not applied.
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				result = false;
				break;
			}
			case R.id.goto_current_track:
			{
				boolean isPlaying =
						playlist != null && audioService != null ?
								playlist.isSamePlaylist(audioService.getPlaylist()) :
								false;
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
				if (isPlaying && trackIndex != -1)
				{
					Intent intent = new Intent(this, Podcast32483_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					// Save the playlist.
					Podcast32483_PlaylistManager.setLoadedPlaylist(playlist);
					startActivity(intent);
				}
				else
				{
					Toast.makeText(this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.preferences:
				// Run the preferences activity
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			case R.id.stop:
			{
				// Stop the player
				if (audioService != null)
				{
					serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first, so the adapter set up after the expansion
				// scrolls back to the same row.
				savePlaybackState();
				expandPlaylist();

				String eventName = buildEventName();
				String activityName = getActivityTitleForAnalytics();
				break;
			}
			case R.id.share:
			{
				String sharedText = "";
				// The service text is used only while the service is active and not showing the
				// no_track placeholder; the current item's uri is appended. Otherwise the
				// playlist's current item is used, and as a last resort the app name.
				if (audioService != null && audioService.hasTrack())
				{
					// Only show what's playing if it's not the no-track text
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null &&
							nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track)))
					{
						sharedText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						// Got a track, add the uri
						if (sharedText.length() > 0)
						{
							sharedText += " ";
						}
						sharedText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					sharedText = buildNowPlayingText(audioItem);
				}

				// Use it if not empty, otherwise build a message using the
				// app name
				if (sharedText.length() == 0)
				{
					sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
				}

				// Start the intent so the user can share it
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(sendIntent);
				break;
			}
			default:
				result = false;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and current track on every pause, so restoreScrollPosition has a
	 * value even if the activity is destroyed afterwards.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// Save the position in the list
		savePlaybackState();

		// This activity is not retaining its instance
		retainingInstance = false;
	}

	/**
	 * Prepares to display a dialog.
	 *
	 * @param id	   The dialog ID
	 * @param dialog A new dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Every section except the title is hidden when its text is null or empty. The title falls
		// back to track_has_no_title.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo && trackInfoView != null)
				{
					// Title
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						titleText.setText(
								trackInfoTitle != null && trackInfoTitle.length() > 0 ?
										trackInfoTitle :
										getString(R.string.track_has_no_title));
					}

					// Artist
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null &&
							trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					// Album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null &&
							trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					// Year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null &&
							trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					// Shoutcast metadata
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					// Description
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Scroll to the saved position
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog has been laid
								// out. It is only restored when a description is shown.
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Preparing the "retrieving" dialog is what starts the fetch. Each
			// showDialog(RETRIEVING_TRACK_INFO_DIALOG) with a non-null trackInfo launches one
			// task.
			case RETRIEVING_TRACK_INFO_DIALOG:
			{
				final AudioItem item = trackInfo;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Get the stream info, unless it is the last one
						if (hasNewBadHtml(item.uri))
						{
							trackInfo = item;
							StreamInfoTask.DownloadListener listener = new TrackDownloadListener(this, item);
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, DownloadResult.empty());
						}
					}
					else
					{
						trackInfo = item;
						TrackInfoListener listener = new TrackInfoReadyCallback(this, item);

						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try
							{
								// Assets live under the playlist folder when one is set. For
								// example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a
								// null or empty folder opens "a.mp3".
								String baseUri = item.uri;
								String playlistPath = playlist.folder;
								String uri = playlistPath != null && !"".equals(playlistPath) ?
										playlistPath + "/" + baseUri :
										baseUri;

								// Run the task on the asset
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
							}
							catch (IOException ioe)
							{
								ioe.printStackTrace();
								trackInfoTask = null;
								trackInfo = null;
								if (uiHandler != null)
								{
									uiHandler.post(
											new Runnable()
										{
											public void run()
											{
												// Remove the "getting track info" dialog
												removeDialog(RETRIEVING_TRACK_INFO_DIALOG);

												// Show an empty track info dialog instead
												showTrackInfo(item,
														DownloadResult.empty());
											}
										});
								}
							}
						}
						else
						{
							HttpInfoTask task = new HttpInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					if (uiHandler != null)
					{
						uiHandler.post(
								new Runnable()
						{
							public void run()
							{
								// Remove the "getting track info" dialog
								removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Prepares an options menu just before it is displayed.
	 *
	 * @param menu The menu.
	 *
	 * @return Returns the value of the superclass implementation.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// goto_current_track is visible only when the service holds this playlist and it has a
		// current track. Short-circuiting means getCurrentIndex is called only with a non-null
		// playlist.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean thisPlaylistIsPlaying = false;
			if (playlist != null && audioService != null)
			{
				thisPlaylistIsPlaying =
						playlist.isSamePlaylist(audioService.getPlaylist());
			}
			item.setVisible(thisPlaylistIsPlaying && playlist.getCurrentIndex() != -1);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called when the request for user permission is complete.
	 * @param requestCode The request code.
	 * @param permissions The permissions.
	 * @param grantResults The results.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults)
	{
		// The pending values are cleared after every result, including codes passed up to super. A
		// denied permission sets nothing and shows no message. An empty grantResults, as on an
		// interrupted request, counts as denied.
		boolean granted;
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
				granted = grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_SOUND:
				granted = grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_SOUND:
				granted = grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// None of the known requests, dispatch up.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset the pending request codes
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Updates the playlist expansion status.
	 */
	@Override
	protected void onRestart()
	{
		// Only an expandable playlist is refreshed on return. EXPANDED status expands again; SAVED
		// reloads with a 24-hour maximum age.
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast32483_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000);
			}
		}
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

	/**
	 * Set only during a configuration change; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// This is a configuration change
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * GettingTrackInfo is saved only while a fetch is pending. The keys must match the ones
	 * onCreate reads, including "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfo != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo",
					trackInfo);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Save the TrackInfo scroll position
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the progress state & playlist expandability
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the services and registers the receivers.
	 */
	@Override
	public void onStart()
	{
		// audioBindRequested keeps a second bind from being issued while the first is still
		// connecting. The cache service is started as well as bound, so it keeps running after
		// onStop unbinds it.
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			// Bind to the service.
			Intent serviceIntent = new Intent("com.dormeren.ansheedmp3.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE",
					2);
			bindService(serviceIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service
		if (!cacheBound && !cacheStarted)
		{
			cacheStarted = true;
			Intent serviceIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			// Re-load the cache and merge in this activity's cache file
			cacheService.load("audio_cache.dat");
			cacheService.loadAndMerge("Podcast32483_cache.dat");
		}

		// Register the listener for cache events
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Register the listener for service events
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Register the listener for ringtone set broadcasts
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dormeren.ansheedmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register the listener for playlist load broadcasts
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.dormeren.ansheedmp3.Podcast32483.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32483.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32483.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves the playlist and cleans up.
	 */
	@Override
	public void onStop()
	{
		// The cache is detached from the adapter before the service is unbound. requestSave
		// receives the service before the field is nulled.
		super.onStop();

		// Save the current playlist
		if (playlistExpandable && !Podcast32483_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service
		if (audioBound || audioBindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		// Detach the cache from the adapter
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheSource(null);
		}

		// Save the cache service
		AudioCacheService.requestSave(this, cacheService);

		// Unbind the cache service
		if (cacheBound || cacheStarted)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}

		// Unregister from cache events
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Unregister from audio events
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister from ringtone events
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister from playlist events
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are dropped so that setStatusText and the progress updater do not touch the
		// views of a stopped activity.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * -1 means no color was found, and the previous toolbar color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedColor, int swatchType)
	{
		if (mutedColor != -1)
		{
			toolbarColor = mutedColor;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}
