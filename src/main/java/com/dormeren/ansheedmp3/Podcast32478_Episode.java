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

/**
 * Detail screen for one podcast episode: binds to the audio and cache services, mirrors their
 * broadcasts in the controls and offers play, stream and download actions.
 */
public class Podcast32478_Episode extends AndromoActivity {

	/** Navigation helper. */
	private static AndromoActivity.ActivityHelper navHelper = new AndromoActivity.ActivityHelper();
	
	/** Set True To Enable Downloads */
	private static boolean downloadsEnabled;
	
	/**
	 * -1 until resolved in onCreate.
	 */
	int activityIndex = -1;

	/**
	 * The broadcast receiver used to receive audio state change messages from
	 * the audio service (i.e. play, pause, stop, next, previous messages).
	 */
	private AudioServiceReceiver audioReceiver;
	
	/**
	 * The broadcast receiver used to receive file downloader messages.
	 */
	private FileDownloaderReceiver downloadReceiver;
	
	/**
	 * The broadcast receiver used to receive audio cache service status change
	 * messages from the audio cache service.
	 */
	private AudioCacheServiceReceiver cacheReceiver;	

	/** The currently-active playlist. */
	private Playlist playlist;

	/** The current track index. */
	private int trackIndex = -1;

	/**
	 * Is the share menu item enabled? This flag also determines whether
	 * the share action shows up in the action bar.
	 */
	private boolean shareEnabled = false;

	/** The ID for the Stop context menu item. */
	private final int MENU_STOP = 17;

	/** The ID for the Rewind context menu item. */
	private final int MENU_REWIND = 18;

	/** The ID for the Download context menu item. */
	private final int MENU_DOWNLOAD = 12;

	/** The ID for the Download and Play context menu item. */
	private final int MENU_DOWNLOAD_AND_PLAY = 11;

	/** The ID for the Cancel Download context menu item. */
	private final int MENU_CANCEL_DOWNLOAD = 13;

	/** The ID for the Stream context menu item. */
	private final int MENU_STREAM = 14;

	/** The ID for the Play context menu item. */
	private final int MENU_PLAY = 15;

	/** The ID for the Pause context menu item. */
	private final int MENU_PAUSE = 16;

	/** The ID for the Delete context menu item. */
	private final int MENU_DELETE = 19;

	/** The audio player type to use for this activity. */
	private PlayerType playerType = PlayerType.STREAM;

	/** A handler for posting messages back to the GUI thread. */
	private final Handler handler = new Handler();

	/** The visible-state of the blinking time current text label. */
	private boolean blinkVisible;

	/** The play/pause buttons view wrapper. */
	private View buttonsView;

	/** The play button. */
	private ImageButton playButton;

	/** The pause button. */
	private ImageButton pauseButton;

	/** The color tint for the on-screen widgets. */
	private int colorTint = 0xdfffffff;

	/** Resolves the playback status of a file and shows it. */
	private void updateStatusFor(String fileUri) {
		// Without a bound cache service the status text is left unchanged.
		if (cacheService != null) {
			setStatusText(cacheService.getStatus(fileUri));
		}
	}

	/** The play/pause button click handlers. */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/** Activity receives broadcast messages from the audio service. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
				int playerType = intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.dormeren.ansheedmp3.extra.CURRENT_ITEM");

				// State changes apply only when the broadcast concerns this activity's player type
				// (2, the value passed on every bind and play intent), the playlist's current
				// index is the shown track, and the service's item matches it; anything else
				// resets the controls to idle.
				if (playerType == 2 && playlist != null &&
					currentItem != null && playlist.getCurrentIndex() == trackIndex &&
					currentItem.isSameAs(playlist.getCurrentItem())) {
					// Enum valueOf throws IllegalArgumentException for an unknown name and
					// NullPointerException when the STATE extra is missing.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						CacheItem.CacheState status = resolveCacheState(
							getCurrentFileUri(), CacheItem.CacheState.PLAYING);
						setStatusText(status);
					}
					else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						CacheItem.CacheState status = resolveCacheState(
							getCurrentFileUri(), CacheItem.CacheState.STOPPED);
						setStatusText(status);
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							boolean notCached = audioItem != null &&  audioItem.isRemote() &&
								(cacheService == null || !cacheService.isCached(audioItem.uri));
							if (notCached) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					if (state == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				}
				else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
				// Positions of other files are ignored; isCurrentFile rejects null and empty URIs.
				if (!isCurrentFile(uri)) return;

				int progress = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					String current = FormatUtils.formatTime(progress);
					setCurrentTime(current);
				}

				// Also store the position in the cache
				if (cacheService != null) {
					cacheService.setProgress(uri, progress);
				}
			}
			else if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// NOP
			}
			else if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", -1);
				// showTrack leaves the screen unchanged when the playlist has no item at the
				// broadcast index.
				if (isPlayingPlaylist() && newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
			}
			else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/** Activity receives broadcast messages from the cache service. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
				// Only the two cache files this activity loads are of interest.
				if (fileName != null && (fileName.equals("audio_cache.dat") ||
					fileName.equals("Podcast32478_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");

				// The length check keeps an empty FROM_URI from matching getCurrentFileUri, which
				// returns "" when no track is shown.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateMenuItems();
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);

					// Store the current position and the new status in the cache
					if (cacheService != null && playlist != null) {
						// -1 means the audio service is not on this episode; then only the status
						// is stored and the saved position is kept.
						int position = -1;
						if (isCurrentTrackPlaying()) {
							position = audioService.getPosition();
						}

						if (position != -1) {
							cacheService.setProgressAndStatus(
								fromUri, position, CacheItem.CacheState.DOWNLOADED);
						}
						else {
							cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The "deleted" message stays up for 4.5 s before the real state replaces
						// it; every branch re-checks the services because either may have been
						// unbound by then.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									}
									else if (cacheService != null) {
										setStatusText(cacheService.getStatus(getCurrentFileUri()));
									}
								}
								else if (cacheService != null) {
									setStatusText(cacheService.getStatus(getCurrentFileUri()));
								}
								updateMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast32478_Episode.this, context.getString(
						R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusText(CacheItem.CacheState.ERROR);
					}

					updateMenuItems();
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					String statusName = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATUS");

					if (statusName != null) {
						// Same rule as the audio state: an unrecognized STATUS name makes valueOf
						// throw, so the sender must use CacheState constant names.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/** Activity receives broadcast messages from the file downloader. */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					long progressBytes = intent.getLongExtra("com.dormeren.ansheedmp3.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.dormeren.ansheedmp3.extra.TOTAL_BYTES", 0L);

					// A total of zero or less means the size is unknown, so only the byte count is
					// shown and the bar is left as it is.
					if (totalBytes > 0) {
						setStatusMessage(FormatUtils.formatProgress(
							context, progressBytes, totalBytes,
							context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both values go through the same conversion so the bar compares like
						// units; it hides itself once progress reaches max.
						int progress = FormatUtils.toKilobytes(progressBytes);
						int max = FormatUtils.toKilobytes(totalBytes);
						if (downloadProgress == null) downloadProgress = findViewById(R.id.download_progress);

						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max? View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusMessage(FormatUtils.formatProgress(
							context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			}
			else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusText(CacheItem.CacheState.ERROR);
					}

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/** The server connection used with the audio cache service. */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The reference may be empty, hence the null check below.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			if (cacheService != null) {
				// The shared cache is loaded first and this podcast's cache is merged on top; the
				// LOADED broadcast for either file refreshes the menu items.
				cacheService.load("audio_cache.dat");
				cacheService.loadAndMerge("Podcast32478_cache.dat");

				if (playlist != null) {
					AudioItem currentAudioItem = playlist.getItem(trackIndex);
					if (currentAudioItem != null) {
						updateStatusFor(currentAudioItem.uri);

						// Restore seek bar progress if no active stream
						boolean isCurrentlyStreaming = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.trackIndex == trackIndex;
						// When the service is already on this track its live position wins, so the
						// stored cache position must not overwrite the seek bar.
						if (!isCurrentlyStreaming) {
							restoreSeekProgress(currentAudioItem.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/** The server connection used with the audio service. */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			// An empty reference leaves audioConnected false.
			if (audioService == null) return;

			audioConnected = true;
			updateSeekBar();

			// Try to synchronize the current playlist with the audio service
			if (playlist != null) {
				// Sync rules: an empty service playlist takes ours; an equal playlist is adopted
				// so index and state are shared with the service; a busy service is left alone; an
				// idle one gets ours.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// Use the service's copy of the same playlist
						playlist = currentPlaylist;
					}
					// Only replace if idle - never interrupt active playback
					else if (currentPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
						currentPlaylist.playbackState == AudioService.PlaybackState.Playing ||
						currentPlaylist.playbackState == AudioService.PlaybackState.Paused) {
						// Service is still busy - don't disturb it
					}
					else {
						// Service is idle - replace its playlist with ours
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				supportInvalidateOptionsMenu();

				if (audioService != null) {
					boolean isCurrentTrack = playlist.getCurrentIndex() == trackIndex;
					// Blinking marks a pause within the same track only.
					if (isCurrentTrack && audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
							// Blink the time while paused within the same track
							startBlinking();
						}
					}
				}
			}
			else {
				// Try to synchronize the current playlist from the audio service
				Playlist currentPlaylist = audioService.getPlaylist();
				// With no playlist of its own, the activity adopts the service's only if it was
				// started with player type 2 and names this class as its activity, or its
				// sourceName occurs in this class name.
				if (currentPlaylist != null && currentPlaylist.size() > 0) {
					// Only sync with the audio service if it's playing a playlist
					// that matches our class name
					if ((audioService.getPlayerType() == 2) && ((getClass().getName().equals(currentPlaylist.ownerClassName)) || (getClass().getName().contains(currentPlaylist.ownerName)))) {
						playlist = currentPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioConnected = false;
			audioService = null;
		}
	};

	/** Updates the seek progress every second while playing. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The updater reschedules itself every 1000 ms only while playing; a run while paused
			// updates the bar once and stops.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
				if (isCurrentTrack) {
					int progress = audioService.getPosition();
					// A position of zero or less shows "0:00".
					if (progress > 0) {
						seekBar.setProgress(progress);
						String current = FormatUtils.formatTime(progress);
						setCurrentTime(current);
					}
					else {
						seekBar.setProgress(0);
						String current = "0:00";
						setCurrentTime(current);
					}
				}

				if (audioService.isPlaying()) {
					// Continue to update progress if still playing
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/** Gets the class names of the parent activities. */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** Whether the parent activity can be navigated to. */
	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	/** Gets the activity title for analytics. */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast32478_activity_title);
	}

	/** Gets the activity type for analytics. */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/** Is this a detail activity? */
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int requestCode;

		switch (item.getItemId()) {
		case MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null) {
					// Request code for the pending intent that plays the download
					requestCode = RequestCodes.next();
					PendingIntent playPendingIntent = Podcast32478.createPlayPendingIntent(
						this, playlist, trackIndex, audioItem.title, requestCode);

					if (cacheService != null) {
						cacheService.downloadFile(
							getCurrentFileUri(), false, true, playPendingIntent);
					}
					else {
						intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFileUri());
						intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
						intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(intent);
					}

					getActivityTitleForAnalytics();
				}
			}
			break;
		case MENU_DOWNLOAD:
			if (cacheService != null) {
				cacheService.download(getCurrentFileUri(), false);
			}
			else {
				intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case MENU_CANCEL_DOWNLOAD:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileUri());
			}
			break;
		case MENU_DELETE:
			if (cacheService != null) {
				cacheService.deleteFile(getCurrentFileUri());
			}
			else {
				intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}

			break;
		case MENU_PLAY:
			startPlayback(playerType);
			getActivityTitleForAnalytics();
			break;
		case MENU_STREAM:
			startPlayback(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			break;
		case MENU_PAUSE:
			// Pausing applies only when the service is on the shown track.
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			break;
		case MENU_STOP:
			if (isPlayingPlaylist()) {
				intent = new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
		case MENU_REWIND:
			// Rewind seeks whatever track the service holds, which may differ from the shown one;
			// the seek bar is reset only when the service is on the shown track.
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);

				// Clear the progress in the cache as well
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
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

	/** Get current episode position from seek bar (in milliseconds). */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		else {
			return 0;
		}
	}

	/** Handle context menu creation after user long-presses widget. */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Add menu options from top to bottom based on the audio item's state
		if (cacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);

			// Remote files not yet cached get download and stream choices; local or cached files
			// get a plain Play.
			if (audioItem != null && audioItem.isRemote() &&
				!cacheService.isCached(getCurrentFileUri())) {
				// Download, download and play, cancel download, and stream menu items
				if ((downloadsEnabled) && canStartDownload(getCurrentFileUri())) {
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheState status = getCacheState(getCurrentFileUri());
				// Stream is offered only when the file is not already in use on the device.
				boolean isActiveOnDevice = status == CacheItem.CacheState.STREAMING ||
					status == CacheItem.CacheState.DOWNLOADING ||
					status == CacheItem.CacheState.DOWNLOADED ||
					status == CacheItem.CacheState.PLAYING ||
					status == CacheItem.CacheState.PAUSED;
				if (!isActiveOnDevice) {
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}

				// Pause menu item
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				// Stop menu item
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else {
				// Play menu item
				if (audioService == null || !(isCurrentTrackPlaying() && audioService.isPlaying())) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}

				// Pause menu item
				if (audioService != null && isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				// Stop menu item
				if (audioService != null && isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}

			// Rewind menu item
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}

			// Delete menu item
			if (cacheService.isCached(getCurrentFileUri())) {
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/** Add a menu item without duplicates. */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int titleId) {
		// An id already in the menu is not added twice.
		MenuItem foundMenuItem = menu.findItem(menuItemId);
		if (foundMenuItem == null) {
			menu.add(0, menuItemId, 0, titleId);
		}
	}

	/** Called when activity is created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager for broadcast messages
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast32478_activity_title);

		// Inflate the episode controls
		ViewStub audioControlsViewStub = findViewById(R.id.music_controls);
		if (audioControlsViewStub != null) {
			// NO_ID keeps the id from the episode_controls root; R.id.music_controls is found
			// later only if that root carries it.
			audioControlsViewStub.setLayoutResource(R.layout.episode_controls);
			audioControlsViewStub.setInflatedId(View.NO_ID);
			View inflated = audioControlsViewStub.inflate();
			if (inflated == null) {
				// A failed inflation hides the stub so no empty space is left.
				audioControlsViewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			// Play button click listener
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			// Pause button click listener
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Resolved once; -1 marks it as not yet looked up.
		if (activityIndex == -1) activityIndex = AppUtils.getActivityIndex(this, "com.dormeren.ansheedmp3.Podcast32478");

		// Retrieve the current track number (or try to get it from the intent)
		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 when the key is missing; the key must match the one written
			// in onSaveInstanceState.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			// Retrieve the current track number
			Intent intent = getIntent();
			if (intent != null) {
				int trackNo = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast32478_PlaylistManager.getCurrentPlaylist();
				showTrack(trackNo);
			}
		}

		// Load ads
		LinearLayout contentAdView = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdView);

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply the default color tint
		applyToolbarColor(-1);
	}

	/** Loads the content ad once ads may be loaded. */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/** Called when the activity is destroyed. */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Handle a new intent delivered to the running activity.
	 * @param intent The Intent delivered to the activity.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent == null) return;

		// Store the new intent
		setIntent(intent);

		Playlist newPlaylist = Podcast32478_PlaylistManager.getCurrentPlaylist();
		// The current playlist is kept when the manager has none.
		if (newPlaylist != null) playlist = newPlaylist;

		// Retrieve the current track number
		int trackNo = intent.getIntExtra("TRACK_INDEX", -1);
		// A missing extra keeps the track already shown.
		if (trackNo != -1) showTrack(trackNo);
	}

	/** Called once the activity is ready to interact with the user. */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Called when the activity is no longer in the foreground. */
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores -1 when no track has been shown.
		outState.putInt("Track", trackIndex);
	}

	/** Called when the activity starts. Client binds to the audio service. */
	@Override
	public void onStart() {
		super.onStart();

		// Use the current playlist of the playlist manager if none is set
		if (playlist == null) playlist = Podcast32478_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				// Retrieve the current track number
				Intent intent = getIntent();
				if (intent != null) {
					int trackNo = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackNo != -1) {
						showTrack(trackNo);
					}
				}
			}
		}

		// Read on every start so a change made in PodcastPreferences applies on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service
		if (!audioConnected && !audioBindRequested) {
			audioBindRequested = true;
			Intent bindIntent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
			bindIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service and load the audio cache
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent bindCacheIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			// Starting the cache service before binding keeps it alive after unbindService in
			// onStop, so pending downloads can continue.
			startService(bindCacheIntent);
			bindService(bindCacheIntent, cacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);	
		}
		else if (cacheBound && cacheService != null) {
			cacheService.load("audio_cache.dat");
			cacheService.loadAndMerge("Podcast32478_cache.dat");
		}

		// Register the audio service receiver
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Register the downloader receiver
		if (downloadReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dormeren.ansheedmp3.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, intentFilter);
			}
		}

		// Register the cache service receiver
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/** Called when the activity stops. Client unbinds from the audio service. */
	@Override
	public void onStop() {
		super.onStop();
		stopBlinking();

		// Save the cache before stopping
		AudioCacheService.requestSave(this, cacheService);

		if (audioConnected || audioBindRequested) {
			unbindService(audioConnection);
			audioConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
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

		// Clean up references
		statusView = null;
		seekBar = null;
	}

	/** Show track information in the track list. */
	private void showTrack(int index) {
		// pubDate stays "" when the item has no date, which hides the date view.
		String artist, name, itemDescription, pubDate = "";

		if (playlist == null) return;
		AudioItem item = playlist.getItem(index);
		if (item == null) return;

		// trackIndex changes only after the index has yielded an item, so an invalid index leaves
		// the previous track on screen.
		trackIndex = index;
		name = item.title;
		itemDescription = item.description;

		if (item.date != null && item.date.length() > 0) {
			// Convert the publication date to a relative time span date string
			Date date = DateParser.parse(item.date);
			Date dateNow = new Date();

			// Relative span with minute resolution; a date the parser cannot read is shown as the
			// raw string.
			pubDate = date != null?
				DateUtils.getRelativeTimeSpanString(
					date.getTime(), dateNow.getTime(),
					DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString() : item.date;
		}

		TextView nameView = findViewById(R.id.title_text);
		if (nameView != null) nameView.setText(name);

		TextView trackView = findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The displayed number is 1-based: index 0 in a playlist of 12 passes 1 and 12.
			String text = getString(R.string.x_of_y, trackIndex + 1,
				playlist.size());
			if (trackView != null) {
				trackView.setText(text);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackView != null) trackView.setVisibility(View.GONE);
		}

		TextView dateView = findViewById(R.id.date_text);
		if (pubDate != null && pubDate.length() > 0) {
			if (dateView != null) {
				dateView.setText(pubDate);
				dateView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateView != null) dateView.setVisibility(View.GONE);
		}

		TextView descriptionView = findViewById(R.id.description_text);
		if (descriptionView != null) {
			descriptionView.setText(itemDescription != null ? itemDescription : getString(R.string.no_description));
		}

		TextView artistHeadingText = findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistText = findViewById(R.id.artist_text);
		artist = "";
		if (artist.length() > 0) {
			if (artistHeadingText != null) artistHeadingText.setVisibility(View.VISIBLE);
			if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeadingText != null) artistHeadingText.setVisibility(View.GONE);
			if (artistLineView != null) artistLineView.setVisibility(View.GONE);
			if (artistText != null) artistText.setVisibility(View.GONE);
		}

		// Update the current item's playback state
		updateStatusFor(item.uri);

		// Hide the download progress bar if the media is not downloading
		if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// Update the total time display
		if (item.duration > 0) {
			setTotalTime(FormatUtils.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}

		// Restore seek bar progress from the cache
		restoreSeekProgress(item.uri);

		// Menu state is refreshed before syncing, so the sync sees the new trackIndex.
		updateGotoTrackItem();
		updateMenuItems();
		syncWithService();

		getActivityTitleForAnalytics();

		StringBuilder analyticsActivityTitle = new StringBuilder();
		analyticsActivityTitle.append("Podcast (");
		analyticsActivityTitle.append(AppUtils.getActivityName(this, activityIndex));
		analyticsActivityTitle.append(")");
	}

	/** Updates and synchronizes the play and pause buttons to the audio service. */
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
			// The wrapper's click follows whichever button is visible.
			buttonsView.setOnClickListener(isPlaying? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying? View.VISIBLE : View.GONE);
		}
	}

	/** Handle the play options menu creation. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Kept for updateMenuItems; they stay null until the options menu has been created.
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
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/** Updates the options menu items before the menu is shown. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// Go-to is shown only when the service plays this playlist and its current index
				// is another track.
				gotoTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && cacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Download items apply only to remote files not yet in the cache.
			boolean isDownloadable = audioItem != null && audioItem.isRemote() &&
				!cacheService.isCached(fileUri);

			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canStartDownload(fileUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isCached(getCurrentFileUri()));
			}
		}
		else {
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

	/** Handle the options menu item selection. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteFile(getCurrentFileUri());
			}
			else {
				Intent deleteIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFileUri());
				startService(deleteIntent);
			}
			return true;
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentFileUri(), false);
			}
			else {
				Intent downloadIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentFileUri());
				downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case R.id.goto_current_track: {
			int messageId;
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				// -1 means the playlist has no current track.
				if (currentIndex != -1) {
					showTrack(currentIndex);
					return true;
				}
				messageId = R.string.no_current_track;
			}
			else {
				messageId = R.string.error_no_playlist;
			}
			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			return true;
		}
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		case R.id.rewind:
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);

				// Clear the progress in the cache as well
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.share: {
			String shareText = "";
			String subject = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String title = audioItem.title;
					String album = audioItem.album;
					String artist = audioItem.artist;
					String itemPubDate = audioItem.date;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasPubDate = itemPubDate != null && itemPubDate.length() > 0;

					// Details in parentheses are added only when album, artist or date is present.
					if (hasAlbum || hasArtist || hasPubDate) {
						String details = title + " (";
						if (hasAlbum) {
							details = details + album;
							if (hasArtist) {
								details = details + ", " + artist;
							}
							if (hasPubDate) {
								Date date = DateParser.parse(itemPubDate);
								if (date != null) {
									details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasArtist) {
							details = details + artist;
							if (hasPubDate) {
								Date date = DateParser.parse(itemPubDate);
								if (date != null) {
									details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasPubDate) {
							Date date = DateParser.parse(itemPubDate);
							if (date != null) {
								details = details + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						title = details + ")";
					}
					shareText = title + " " + audioItem.uri;
				}
				subject = shareText;
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
			break;
		}
		case R.id.stop:
			if (isPlayingPlaylist()) {
				startService(new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null,
					getApplicationContext(), AudioService.class));
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

		// Reached only by cases that break out of the switch with an intent set; all others
		// return.
		startActivity(intent);
		return true;
	}

	/**
	 * Check to see if an item can be downloaded.
	 * @param uri The file to check.
	 * @return True if a file can start downloading.
	 */
	private boolean canStartDownload(String uri) {
		if (cacheService == null) return false;

		CacheItem.CacheState status = cacheService.getStatus(uri);
		// An unbound cache service means no download can start.
		return (status != CacheItem.CacheState.QUEUED &&
			status != CacheItem.CacheState.DOWNLOADING &&
			status != CacheItem.CacheState.DOWNLOADED &&
			status != CacheItem.CacheState.PLAYING);
	}

	/**
	 * Check to see if an item is queued for download.
	 * @param uri The file to check.
	 * @return True if a file is queued for downloading.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null) return false;

		CacheItem.CacheState status = cacheService.getStatus(uri);
		return status == CacheItem.CacheState.QUEUED ||
			status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Check to see if an item is being downloaded right now.
	 * @param uri The file to check.
	 * @return True if a file is downloading.
	 */
	private boolean isDownloading(String uri) {
		if (cacheService == null) return false;

		CacheItem.CacheState status = cacheService.getStatus(uri);
		return status == CacheItem.CacheState.DOWNLOADING;
	}

	/** Shows the Goto Current Track item only when another track of this playlist is playing. */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean currentVisible = gotoTrackItem.isVisible();
			boolean newVisible = audioService != null && trackIndex != -1 &&
				isPlayingPlaylist() && !isCurrentTrack();
			// The menu is invalidated only on an actual visibility change.
			if (currentVisible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/** Updates menu item visibility and state. */
	private void updateMenuItems() {
		boolean needsUpdate = false;

		if (cacheService != null && playlist != null) {
			String fileUri = this.getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = audioItem != null && audioItem.isRemote() &&
				!cacheService.isCached(fileUri);

			// Download options
			if (downloadItem != null) {
				boolean currentVisible = downloadItem.isVisible();
				boolean newVisible = isDownloadable && canStartDownload(fileUri);
				if (currentVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					needsUpdate = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean newVisible = isDownloadable && isQueuedOrDownloading(fileUri);
				if (currentVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					needsUpdate = true;
				}
			}

			// Delete option
			if (deleteItem != null) {
				boolean currentVisible = deleteItem.isVisible();
				boolean newVisible = audioItem != null && audioItem.isRemote() && cacheService.isCached(getCurrentFileUri());
				if (currentVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					needsUpdate = true;
				}
			}
		}
		else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					needsUpdate = true;
				}
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					needsUpdate = true;
				}
			}

			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					needsUpdate = true;
				}
			}
		}

		// A single invalidation covers all changed items.
		if (needsUpdate) {
			supportInvalidateOptionsMenu();
		}
	}

	private LocalBroadcastManager broadcastManager;

	/** The bound audio service. */
	private AudioService audioService;

	/** The audio service connection status. */
	private boolean audioConnected;

	/** Indicates whether a bind request has been made for the audio service. */
	private boolean audioBindRequested;

	/** The seek bar view wrapper. */
	private SeekBar seekBar;

	/** The cache service connection status. */
	private boolean cacheBound;

	/** Indicates whether a bind request has been made for the cache service. */
	private boolean cacheBindRequested;

	/** The bound audio cache service. */
	private AudioCacheService cacheService;

	/** The current time view wrapper. */
	private TextView currentTimeView;

	/** The total time view wrapper. */
	private TextView totalTimeView;

	/** The status text view wrapper. */
	private TextView statusView;

	/** The download progress bar wrapper. */
	private ProgressBar downloadProgress;

	/** Current options menu items. */
	private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;

	/** The toolbar color to use. */
	private int toolbarColor;

	/** Sets the current time text view. */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/** Resets the seek bar and the current time to the beginning. */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/** Start playback. */
	private void startPlayback(PlayerType playMode) {
		// Playback needs a playlist and a valid shown index.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

		// Hand the playlist to the audio service
		if (audioService != null) {
			// The playlist is handed over before the play intent so the service resolves
			// TRACK_INDEX against it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) return;

		// Local files and resources bypass the cache.
		if (audioItem.isLocal() || audioItem.isAsset()) {
			// Local media is played directly
			Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null,
				getApplicationContext(), AudioService.class);
			intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPosition);
			if (cacheService != null) {
				cacheService.setProgress(audioItem.uri, seekPosition);
			}
			setStatusText(CacheItem.CacheState.PLAYING);
			startPlaybackService(intent);
			return;
		}

		// Live streams and other non-remote items are not started from here.
		if (audioItem.isLiveStream() || !audioItem.isRemote()) return;

		if (cacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		// A cached copy is played whatever playMode says; streaming or downloading applies only to
		// uncached remote items.
		if (cacheService.isCached(audioItem.uri)) {
			// Play the downloaded file
			Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null,
				getApplicationContext(), AudioService.class);
			intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
			// The seek bar position in milliseconds is sent and also stored so the cache agrees.
			int seekPosition = getSeekPosition();
			intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPosition);
			cacheService.setProgress(audioItem.uri, seekPosition);
			setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
				audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
			startPlaybackService(intent);
		}
		else if (playMode == PlayerType.STREAM) {
			// Stream the file
			Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null,
				getApplicationContext(), AudioService.class);
			intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPosition);
			cacheService.setProgress(audioItem.uri, seekPosition);
			setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
				audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
			startPlaybackService(intent);
		}
		else if (canStartDownload(audioItem.uri)) {
			// Download the file and play it when done
			String uri = audioItem.uri;
			if (uri != null && uri.length() > 0) {
				if (StorageUtils.isExternalStorageAvailable()) {
					// The seek bar position is stored first so playback of the finished download
					// can resume from it.
					cacheService.setProgress(audioItem.uri, getSeekPosition());
					if (!cacheService.downloadFile(uri, false, true, Podcast32478.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next()))) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/** Start the playback service, then bind to it. */
	private void startPlaybackService(Intent intent) {
		startService(intent);

		// Binding with the play intent covers the case where the service was not yet connected;
		// otherwise the seek bar is refreshed directly.
		if (!audioConnected) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else updateSeekBar();
	}

	/** Pause playback. */
	private void pausePlayback() {
		if (isPlayingPlaylist() && isCurrentTrackPlaying()) {
			// Save the paused status to the cache
			if (cacheService != null) {
				// The PAUSED status is written before the pause intent so the cache agrees with
				// the screen even if the service is slow to broadcast.
				cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
			}

			// Notify the audio service to pause playback
			Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/** Synchronizes the controls and the status with the audio service state. */
	private void syncWithService() {
		if (audioService == null) return;

		// Make sure the play/pause buttons match the audio service
		updatePlayPauseButtons(audioService.isPlaying());

		// Update the seek bar
		AudioService.PlaybackState state = audioService.getState();

		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			CacheItem.CacheState status = resolveCacheState(
				getCurrentFileUri(), CacheItem.CacheState.PLAYING);
			setStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Paused) {
			startBlinking();
			setStatusText(CacheItem.CacheState.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			CacheItem.CacheState status = resolveCacheState(
				getCurrentFileUri(), CacheItem.CacheState.STOPPED);
			setStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				boolean notCached = audioItem != null &&
					audioItem.isRemote() && (cacheService == null ||
					!cacheService.isCached(audioItem.uri));
				if (notCached) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Updates the total time, seek bar, and seek progress to current values
	 * according to the state of the audio service.
	 */
	private void updateSeekBar() {
		// Always looked up again because onStop drops the reference.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar == null || audioService == null) return;

		boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex;
		// The live position is used only when the service has prepared this very track; otherwise
		// the cached progress is shown.
		boolean isPlaying = audioService.isPrepared() && isCurrentTrack;
		if (isPlaying) {
			// Set up the seek bar widget
			seekBar.setMax(audioService.getDuration());
			int progress = audioService.getPosition();
			String current;
			if (progress > 0) {
				seekBar.setProgress(progress);
				current = FormatUtils.formatTime(progress);
			}
			else {
				seekBar.setProgress(0);
				current = "0:00";
			}
			setCurrentTime(current);

			// Use the player's duration for the total time
			int duration = audioService.getDuration();
			String total = duration > 0? FormatUtils.formatTime(duration) : "0:00";
			setTotalTime(total);

			if (audioService.isPlaying()) {
				// Update progress if still playing
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			// The player is not ready for this track - look up the progress from the
			// cache service
			AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
			if (cacheService != null && audioItem != null) {
				String uri = audioItem.uri;

				int progress = cacheService.getProgress(uri);
				String current;
				if (progress > 0) {
					seekBar.setProgress(progress);
					current = FormatUtils.formatTime(progress);
				}
				else {
					seekBar.setProgress(0);
					current = "0:00";
				}
				setCurrentTime(current);
			}
			else {
				seekBar.setProgress(0);
			}
		}

		// The listener is set again on each call; a drag on a track the service does not hold only
		// moves the label and the stored progress.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.trackIndex == trackIndex;

					if (isCurrentTrack) {
						// Only the service's own track may be sought, so dragging another
						// episode's bar never moves the running playback.
						audioService.seekTo(progress);
					}

					String current = FormatUtils.formatTime(progress);
					setCurrentTime(current);

					// Store the seek position in the cache
					if (cacheService != null) {
						cacheService.setProgress(getCurrentFileUri(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// NOP
			}
		});

		updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
	}

	/** Sets the total time playback text view. */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Returns the cached status of a file, or the given default if the
	 * cache has none or PAUSED.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState) {
		CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE;
		// NONE means the cache has no entry; the caller's default is shown instead.
		if (status == CacheItem.CacheState.NONE || status == CacheItem.CacheState.PAUSED) status = defaultState;
		return status;
	}

	/** Updates a status text view with a cache state. */
	private void setStatusText(CacheItem.CacheState state) {
		if (statusView == null) {
			statusView = findViewById(R.id.status_text);
		}

		if (statusView != null) {
			// Stopped and ready states show an empty status.
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusView.setText("");
			}
			else {
				String status = state.getLabel(this);
				statusView.setText(status);
			}
		}
	}

	/** Returns the cache state of a file. */
	private CacheItem.CacheState getCacheState(String uri) {
		if (cacheService != null) return cacheService.getStatus(uri);
		return CacheItem.CacheState.NONE;
	}

	/** Updates a status text view with a string. */
	private void setStatusMessage(String statusMessage) {
		if (statusView == null) {
			statusView = findViewById(R.id.status_text);
		}

		if (statusView != null) {
			statusView.setText(statusMessage);
		}
	}

	/** Hides the download progress bar. */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/** Restores the progress of the item from the audio cache service. */
	private void restoreSeekProgress(String uri) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(uri);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					String current = FormatUtils.formatTime(progress);
					setCurrentTime(current);
				}
			}
			else {
				resetSeekBar();
			}
		}
	}

	/** Returns true if the shown track is the playlist's current track. */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/** Returns true if the current track's playlist is being played by the audio service. */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** Returns true if the shown track is the audio service's track. */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex;
	}

	/** Returns true if the specified file matches the current file. */
	private boolean isCurrentFile(String uri) {
		// An empty URI never counts as the current file.
		return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
	}

	/** Gets the URI of the current file. */
	private String getCurrentFileUri() {
		// Returns "" when there is no playlist or no item at trackIndex.
		String uri = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				uri = audioItem.uri;
			}
		}

		return uri;
	}

	/** Gets the seek bar view wrapper. */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/** Responds to the "play" button click. */
	final class PlayClickListener implements View.OnClickListener {
		private PlayClickListener() {
		}

		@Override
		public void onClick(View view) {
			startPlayback(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/** Responds to the "pause" button click. */
	final class PauseClickListener implements View.OnClickListener {
		private PauseClickListener() {
		}

		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/** Gets whether custom window color should be handled. */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Starts blinking the time label. */
	private void startBlinking() {
		if (blinker != null) blinker.start();
	}

	/** Stops blinking the time label and leaves it visible. */
	private void stopBlinking() {
		// Nothing happens until currentTimeView has been looked up.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** The blink timer that toggles the current time label. */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Toggle blink
			if (currentTimeView != null) {
				// blinkVisible starts false, so the first tick hides the label.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Called when the toolbar swatch colors are ready. */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int contentColor) {
		// -1 means no primary color; backgrounds keep their layout colors.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout audioControlsLayout =
				findViewById(
					R.id.music_controls);
			if (audioControlsLayout != null) {
				audioControlsLayout.setBackgroundColor(toolbarColor);
			}

			LinearLayout episodeHeaderLayout = findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null) {
				episodeHeaderLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(contentColor);
	}

	/** Applies the current color tint to the widgets. */
	private void applyToolbarColor(int contentColor) {
		// -1 resolves the tint from the toolbar theme; a theme that cannot be resolved keeps the
		// previous tint, initially 0xdfffffff.
		if (contentColor == -1) {
			int style = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (style != 0) {
				contentColor = ThemeUtils.getTextColor(
					ThemeUtils.createThemedContext(this, style));
				colorTint = contentColor;
			}
		} else {
			colorTint = contentColor;
		}

		ImageView playImageView = findViewById(R.id.play);
		if (playImageView != null) {
			// SRC_IN recolors the icon while keeping its alpha shape.
			playImageView.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView currentTimeTextView = findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(colorTint);
		}

		TextView statusTextView = findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(colorTint);
		}

		TextView totalTimeTextView = findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(colorTint);
		}

		TextView titleTextView = findViewById(R.id.track_text);
		if (titleTextView != null) {
			titleTextView.setTextColor(colorTint);
		}

		TextView dateTextView = findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(colorTint);
		}
	}
}
