/*
 * Shows a podcast playlist in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or, when expandable, loaded, expanded and saved by a playlist-manager service that
 * reports back through local broadcasts. PlaylistManagerReceiver installs each new playlist in
 * `playlist`, hands it to the audio service through adoptPlaylist, and refreshes the list through
 * updateAdapter. onStart binds both services and registers four local receivers, and onStop undoes
 * all of it after saving the playlist and the cache. Context-menu entries carry the action code as
 * group id and the row index as item id. Ringtone actions run a chain of checks: write settings,
 * then storage, then setAsRingtone, with the pending request held in two fields.
 */
package com.dormeren.ansheedmp3;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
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
 * PlaylistAdapter calls back into this activity for cache, context-menu, playlist and
 * episode-click events; updateAdapter passes `this` for each listener argument when it first
 * builds the adapter.
 */
public class Podcast32476
extends AndromoActivity
implements View.OnClickListener,
           PlaylistAdapter.AdapterCacheListener,
           PlaylistAdapter.ContextMenuListener,
           PlaylistAdapter.AdapterPlaylistListener,
           PlaylistAdapter.EpisodeClickListener
{
	/** Maximum age of playlist before refreshing automatically from the Internet. */
	protected static final long maximumPlaylistAge = 1 * 24 * 60 * 60 * 1000L; // milliseconds

	/*
	 * Playlist data.
	 */

	/** The playlist. */
	private Playlist playlist;

	/** AudioCache service. */
	private AudioCacheService audioCacheService;
	
	/** The cache source handed to the adapter. */
	private CacheSource cacheState;

	/*
	 * Asynchronous tasks.
	 */

	/** Task for getting metadata for the selected track. */
	TrackInfoTask trackInfoTask;

	/** Task for getting download status of cached audio files. */
	private CacheUpdateTask cacheUpdateTask;
	
	/*
	 * Misc. constants and variables.
	 */

	private int unsetPositionA = -536870913;

	private int unsetPositionB = -536870913;

	/** ActivityHelper for parent navigation. */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
	/** Toolbar swatch color. */
	private int toolbarColor;

	/**
	 * -1 means not yet resolved: onCreate then replaces it with AppUtils.getThemeColor, and the
	 * result is passed to AppUtils.getAppName when building fallback share text.
	 */
	int themeColor = -1;

	/** The text of the status line. */
	private String statusText;

	/** Local Broadcast Manager. */
	private LocalBroadcastManager localBroadcastManager;

	/** If true, show an action item for the Share option-menu item. */
	private boolean shareMenuVisible = false;
	/**
	 * Gates the ringtone action (context group 1) in onContextItemSelected; when false that group
	 * does nothing.
	 */
	private boolean allowRingtone = false;
	/**
	 * Gates the notification-sound action (context group 2) in onContextItemSelected.
	 */
	private boolean allowNotification = false;
	/**
	 * Gates the alarm-sound action (context group 3) in onContextItemSelected.
	 */
	private boolean allowAlarm = false;
	/**
	 * Static, so the value is shared by every instance of this activity; when true
	 * onCreateItemContextMenu may add the download entries (groups 11 and 12).
	 */
	private static boolean allowDownload;
	/**
	 * When true, onCreateItemContextMenu appends a share entry (group 4) and onContextItemSelected
	 * acts on it.
	 */
	private boolean shareEnabled = false;
	/**
	 * Blink state for currentTimeView: blinkTimer applies it and then flips it, so consecutive
	 * ticks alternate between visible and invisible.
	 */
	private boolean titleVisible = false;

	/** If true, the playlist can be expanded and saved by the playlist manager. */
	private boolean playlistExpandable;

	/* Broadcast receivers.*/
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so none is registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	// The menu item being used to indicate that refreshing is happening.
	private MenuItem refreshMenuItem;

	/**
	 * Set by startRefreshProgress when refreshMenuItem does not exist yet; onCreateOptionsMenu
	 * then starts the progress once the item is found. It is saved and restored across recreation.
	 */
	private boolean progressWhenReady;

	/** If true, the options menu shows the refresh item. */
	private boolean refreshNeeded;

	/**
	 * Filled from the binder in audioServiceConnection and cleared in onDestroy; almost every
	 * playback path checks it for null, because it stays null until the bind completes.
	 */
	private AudioService audioService;
	
	/** True if bound to the audio service. */
	private boolean serviceBound = false;
	
	/** True if in the process of binding to the audio service. */
	private boolean serviceStarting = false;
	
	/** True if bound to the audio cache service. */
	private boolean audioCacheBound;
	
	/** True if in the process of starting the audio cache service. */
	private boolean audioCacheStarting;
	
	/** The views for the track info dialog. */
	private View trackInfoView;
	
	/** If true, the track info dialog is showing. */
	boolean showingTrackInfo;

	/** Track info dialog scroll position. */
	int trackInfoScrollY;

	/** Track info dialog title. */
	String trackInfoTitle;

	/** Track info dialog album. */
	String trackInfoAlbum;

	/** Track info dialog artist. */
	String trackInfoArtist;

	/** Track info dialog year. */
	String trackInfoYear;

	/** Track info dialog shoutcast. */
	String trackInfoShoutcast;

	/** Track info dialog description. */
	String trackInfoDescription;

	/** Track to display info for. */
	AudioItem trackInfoItem;

	/** Text view for the current track title. */
	private TextView trackTitleView;

	/** Time view for the time the track has been playing. */
	private TextView currentTimeView;

	/**
	 * Stream URL whose metadata request last failed with error -3 or -1; isNewHtml compares
	 * against it to skip repeating that request. Marked volatile because it is written from a task
	 * callback and read elsewhere.
	 */
	volatile String lastBadHtml;

	/*
	 * Track play parameters.
	 */

	/** If >= 0, this is the index of a track that should play on start. */
	private int autoPlayTrack = -1;

	/** If true, play the first track when the service is connected. */
	private boolean autoPlayPending;

	/** The seek bar showing the playback progress. */
	private SeekBar seekBar;

	/*
	 * Toasts.
	 */

	private Toast toast = null;

	/*
	 * Display optimization.
	 */

	/** Rotation of the display. */
	private int displayRotation = -1;

	/** The RecyclerView. */
	protected RecyclerView recyclerView;

	/** The RecyclerView's layout manager. */
	protected LinearLayoutManager layoutManager;

	/*
	 * Permission request extras.
	 */

	private int permissionRequestCode = -1;
	/**
	 * Track index waiting on a permission step; -1 means none. It survives the asynchronous
	 * dialogs and settings screen, and onActivityResult continues only when both this and
	 * permissionRequestCode are set.
	 */
	private int permissionItemId = -1;

	/*
	 * Playback parameters.
	 */

	/** Type of player. */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created with no Looper argument while the activity is being constructed, so it is bound to
	 * the main thread and every runnable posted to it touches views on that thread.
	 */
	private final Handler handler = new Handler();
	
	/*
	 * Activity state.
	 */

	/** True while the activity is retaining its state for a configuration change. */
	private boolean retainingConfig;

	/** Toggles the visibility of the current time view. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick shows the time view if titleVisible is set and hides it otherwise, then
		// inverts the flag; nothing happens while the view has not yet been looked up.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/** Updates the seek bar and the elapsed time every second while playing. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means the service has no usable position, so the label
					// falls back to "0:00" instead of a formatted time.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The runnable reschedules itself every 1000 ms only while the service reports
					// playing, so updates stop once playback pauses or stops and must be restarted
					// by posting it again.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist row (menu.add passes position as the id) and the group id is
		// the action code; -1 is not a row and goes to the superclass.
		int dataId = item.getItemId();
		if (dataId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Group 6 is checked before the switch; it only records the item and opens progress dialog
		// 3, whose onPrepareDialog starts the actual metadata fetch.
		if (groupId == 6) {
			// Show the track info for the selected item.
			if (playlist != null) {
				AudioItem trackInfo = playlist.getItem(dataId);
				if (trackInfo != null) {
					trackInfoItem = trackInfo;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
		// Groups 1 to 3 share one pattern: if system settings are already writable, go straight to
		// the storage-permission step; otherwise ask for write-settings first. The request code
		// later maps 1, 2 and 3 to ringtone, notification and alarm.
		case 1:
			if (allowRingtone) {
				if (canWriteSettings()) {
				    requestStoragePermission(1, dataId);
				} else {
                    requestWriteSettingsPermission(1, dataId);
                }
			}
			break;
		case 2:
			if (allowNotification) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, dataId);
                } else {
                    requestWriteSettingsPermission(2, dataId);
                }
			}
			break;
		case 3:
			if (allowAlarm) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, dataId);
                } else {
                    requestWriteSettingsPermission(3, dataId);
                }
			}
			break;
		case 4:
			// Builds a plain-text ACTION_SEND intent for the chosen row; when there is no playlist
			// or no item at that index a toast is shown instead and no activity starts.
			if (shareEnabled) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(dataId);
					if (trackInfo != null) {
						String listenText = describeTrack(trackInfo);
						if (listenText.length() == 0)
							listenText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, listenText);
					}
					else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null)
					startActivity(sendIntent);
			}
			break;
		// Download-and-play is offered only for remote items that are not live streams. The play
		// PendingIntent is given to the cache service so playback can begin after the file
		// arrives.
		case 11:
			if (playlist != null) {
				AudioItem trackInfo = playlist.getItem(dataId);
				if (trackInfo != null && trackInfo.isRemote() && (!trackInfo.type.isLiveStream())) {
					// A fresh request code keeps this PendingIntent from matching an earlier one
					// that differs only in extras; with flag 0 a match would hand back the old
					// intent and its stale track index.
					int requestCode = RequestCodes.next();
					PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, dataId, trackInfo.title, requestCode);

					if (playPendingIntent != null) {
						// If the cache service is bound it is called directly; otherwise a
						// DOWNLOAD intent with AUTOPLAY extras starts the service so the request
						// is not lost.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(trackInfo.uri, false, true, playPendingIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", trackInfo.uri);
							downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Plain download without autoplay, using the same bound-or-start fallback as group 11 and
		// the same remote, non-live restriction.
		case 12:
			if (playlist != null) {
				AudioItem trackInfo = playlist.getItem(dataId);
				if (trackInfo != null && trackInfo.isRemote() && (!trackInfo.type.isLiveStream())) {
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", trackInfo.uri);
						downloadIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					else
						audioCacheService.download(trackInfo.uri, false);
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; unlike download there is no intent
			// fallback, so nothing happens while it is unbound.
			if (playlist != null && audioCacheService != null) {
				AudioItem trackInfo = playlist.getItem(dataId);
				if (trackInfo != null)
					audioCacheService.cancelDownload(trackInfo.uri);
			}
			break;
		// Stream (14) and play (15) both go through playTrackAt; the service decides from the
		// cached state whether it plays a local file or a stream.
		case 14:
		case 15:
			playTrackAt(dataId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause acts only when the service holds this same playlist and the row is its current
			// index; the service is marked active and given player type 2 before the PAUSE intent
			// is sent.
			if (audioService != null && playlist != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isPlaying && playlist.isCurrentIndex(dataId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
		case 17:
			// Stop uses the same guard as pause: this playlist must be the service's and the row
			// must be the current one.
			if (audioService != null && playlist != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isPlaying && playlist.isCurrentIndex(dataId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		case 18:
			// Rewinding the current track seeks the service to 0 and also zeroes the stored
			// progress; for any other track only the stored progress is zeroed, so playTrackAt
			// later sends SEEK_TO 0. In either case the rows are redrawn to show it.
			if (audioService != null && playlist != null) {
				boolean rewound = false;
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isPlaying && playlist.isCurrentIndex(dataId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(dataId), 0);
					rewound = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(dataId), 0);
					rewound = true;
				}
				if (rewound) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			// The cached copy is deleted either directly or, while the cache service is unbound,
			// through a DELETE intent that starts it.
			if (playlist != null) {
				AudioItem trackInfo = playlist.getItem(dataId);
				if (trackInfo != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", trackInfo.uri);
						startService(deleteIntent);
					}
					else {
						audioCacheService.deleteFile(trackInfo.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * True only for a non-null string that differs from lastBadHtml. Example: after stream URL X
	 * failed with -3, isNewHtml(X) is false, so dialog 3 shows the track with empty metadata
	 * instead of asking again.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && (!html.equals(lastBadHtml));
	}

	/**
	 * Play a track.
	 */
	private void playTrackAt(int selectedTrack) {
		// The playlist's current index is updated even when no service is bound, so the adapter
		// highlights the row in any case.
		if (playlist != null)
			playlist.setCurrentIndex(selectedTrack);
		AudioItem item = null;
		// The item is read from the adapter rather than the playlist; with no adapter or no
		// service the method stops after setting the index.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(selectedTrack);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", selectedTrack);
			// Tell the service where to start the track if we know.
			if (audioCacheService != null) {
				// A stored progress of 0 or more becomes SEEK_TO so playback resumes where it
				// stopped; a negative value sends no seek and the service starts from its default.
				int progress = audioCacheService.getProgress(item.uri);
				if (progress >= 0)
					startIntent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", progress);
			}
            startService(startIntent);
			// Clearing the cached view makes setTrackTitle look up R.id.track_title again on the
			// next title change.
			trackTitleView = null;
			
			// If the service wasn't bound, bind to it.
			if (!serviceBound) {
				// serviceStarting is raised before bindService so onStart will not bind a second
				// time while this bind is still pending.
				serviceStarting = true;
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; read-only or unmounted storage returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Helper function for setting the current track as a ringtone, notification sound, or alarm sound.
	 */
	private void setAsRingtone(int itemId, int ringtoneType) {
		// The checks run in order: storage mounted, a playlist, a valid index, not a live stream,
		// and a phone radio when the type is RINGTONE. Any failure shows a toast and no service is
		// started.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem trackInfo = (playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null);
				if (trackInfo != null) {
					if (trackInfo.type.isLiveStream()) { 
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if ((!hasGsmRadio()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
		                // The device has no phone, so a ringtone can't be set.
					    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// SetRingtoneService receives the item, the playlist folder and the
						// RingtoneManager type; its outcome comes back as a local broadcast to
						// SetRingtoneReceiver.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_ITEM", trackInfo);
						setRingtoneIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
		    // We can't save the ringtone because no external storage is available.
            String error = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		// Only TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION are accepted; any other value
		// throws IllegalArgumentException, so callers must pass one of those three constants.
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}
	
    /**
     * Creates a pending intent that plays the given track of the playlist.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                        int trackIndex, String trackTitle, int requestCode) {
        // Service PendingIntent with flag 0 around buildPlayIntent; callers supply the request
        // code, which decides whether an earlier PendingIntent is reused.
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                                 int trackIndex, String trackTitle) {
        // PLAY intent for AudioService carrying the track index and player type 2, plus the
        // playlist id when there is a playlist and the title when it is not empty.
        Intent playIntent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_ID", playlist.id);
        playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast32476_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("com.dormeren.ansheedmp3.extra.TITLE", trackTitle);
        }
        // Add information on how to load the playlist when the service is started.
        Intent loadIntent = Podcast32476_PlaylistManager.createLoadIntent(context, "Podcast32476_playlist.json");
        // The nested load PendingIntent gets its own RequestCodes.next() code, separate from the
        // outer play PendingIntent's code.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

	private void loadPlaylist(long maximumAge) {
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
		// PlaylistManagerReceiver handles both, and NOT_LOADED leads to expandPlaylist.
		Intent loadIntent = new Intent("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.action.LOAD", null, this,
				Podcast32476_PlaylistManager.class);
		loadIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32476_playlist.json");
		// maximumAge is in milliseconds; onCreate passes 0 or maximumPlaylistAge, which is 1 × 24
		// × 60 × 60 × 1000 = 86,400,000.
		loadIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
		startService(loadIntent);
	}

	/**
	 * Show the track info dialog for the given track.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Task and pending item are cleared at once, so onSaveInstanceState no longer records a
		// fetch in progress. The dialog work is posted because this can be called from a task
		// callback.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removes the progress dialog before filling the fields and opening info
					// dialog 2; the scroll offset is reset so a new track opens at the top.
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fill the track info dialog fields from a track and its stream metadata.
	 */
	private void setTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcast;
		// The result counts as no data when it is null or the very reference
		// DownloadResult.empty() returns; only then are the stream lines left out.
		if (result != null && result != DownloadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title the heading becomes the item title, two line separators, then the
			// song; an empty song title leaves just the item title.
			trackInfoTitle = (result.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title);
			// A non-zero status is shown as online; the rest lists current and unique listeners,
			// peak listeners, max listeners and bitrate, one per line.
			shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared to empty strings so onPrepareDialog hides those three
		// sections for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Returns true if the cached file with the given name exists.
	 */
	private boolean cacheFileExists(AudioCacheService audioCacheService, String fileName) {
		// Short-circuits to false for a missing service or a null or empty name before building
		// any File; the full path comes from the cache service.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the service's current track.
	 */
	private void adoptPlaylist(Playlist newPlaylist) {
		// Both callers have already stored newPlaylist in `playlist`, so the isEqualTo check
		// compares the service's copy with the new one. If the service holds a different playlist,
		// the method returns without handing anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareCompare();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service's own index is kept when its item still matches the service's
					// current item. Otherwise the current item is searched in the new list by item
					// and then by URI. Example: service index -1 with the current item found at 5
					// gives 5; if it is not found, -1 is applied only if isValidIndex accepts it.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied into the new playlist so rows and menus that read
				// playlist.playbackState agree with the service.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void setCurrentTime(String text) {
		// The view is looked up lazily and cached; if the layout has no R.id.time_current the text
		// is dropped without error.
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void startCacheUpdate() {
		// Each call creates a new task; the field keeps only the latest one, so onStop can cancel
		// only that one.
		cacheUpdateTask = new CacheUpdateTask();
		if (cacheUpdateTask != null)
			cacheUpdateTask.execute(new Void[0]);
	}

	@Override
	public final void onEpisodeClick(int position) {
		// Negative positions are ignored. The playlist goes into the manager's shared slot and the
		// episode screen is started with the index, wrapped in a StartActivityAction handed to
		// AdLoader.showInterstitial.
		if (position < 0)
			return;
		Intent intent = new Intent(this, Podcast32476_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast32476_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.showInterstitial(this, new StartActivityAction(this, intent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Group ids added here are the action codes onContextItemSelected switches on, and the
		// item id is always the row position. Rows outside the playlist get no menu at all.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Without the cache service only the header and, if enabled, the share entry appear,
			// because every playback and cache entry depends on cache state.
			if (audioCacheService != null) {
				boolean isCurrentTrack = true;
				// This branch covers remote items with no local copy: the download entries depend
				// on allowDownload and on cache states outside queued, downloading, downloaded and
				// playing, and download-and-play is left out while the item is streaming.
				if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
					if (allowDownload) {
						CacheItem.CacheState state;
						boolean canDownload = (audioCacheService != null
								&& (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING);
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					CacheItem.CacheState state;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = (audioCacheService != null
							&& (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING);
					if (canStream)
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					// isCurrentTrack stays true only when the service exists, holds this same
					// playlist, and the row is its current index; in that case audioService is
					// non-null in the checks below.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position))
						isCurrentTrack = false;
					if (isCurrentTrack && audioService.isPlaying())
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						// Rewind for the current track depends on the service's live position
						// being above 0; for any other track it depends on progress stored in the
						// cache being above 0.
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					// This branch covers local or cached items and takes the state from
					// playlist.playbackState rather than from the service. Play is hidden only for
					// the current track while it is Playing; pause shows for Playing or Preparing,
					// and stop for anything but Stopped.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position))
						isCurrentTrack = false;
					AudioService.PlaybackState state = playlist.playbackState;
					if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					if (isCurrentTrack) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						if (state != AudioService.PlaybackState.Stopped)
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only when the cache holds a copy of this URI.
					if (item != null && audioCacheService.isCached(item.uri))
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
			// Share is added last, whether or not the cache service is bound.
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Handle requests to play, pause, or stop.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			// Player-bar buttons are told apart by view id. Play hands over this playlist and
			// sends PLAY with the current index, or 0 when there is no playlist; pause and stop
			// just send their actions.
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    startIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
					startService(startIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// While the service is on this playlist, previous is the service's job. Otherwise
				// only the playlist cursor moves and the rows are redrawn, with no playback.
				if (this.isPlayingThisPlaylist()) {
					Intent playPrevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(playPrevIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					Intent playNextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(playNextIntent);
				}
				else {
					if (playlist != null) {
						// Advances the local cursor in MANUAL mode, which the playlist may treat
						// differently from automatic advance after a track ends.
						playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffle = getPlaylistOrder();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffle = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffle = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a matching toast; with
				// no playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeat) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast32476_activity_title);
		inflatePlayerBar(this);
		// recyclerView and its layout manager are set up before any playlist work below, because
		// updateAdapter and restoreScrollPosition use them.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = AppUtils.getThemeColor(this);

		// Get state passed in to activity creation.
		boolean haveStartTrackInfo = false;
		// The keys read here must match those written in onSaveInstanceState. A restored
		// trackInfoItem means a metadata fetch was running, which later forces a fresh playlist
		// load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				haveStartTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get invocation intent.
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// -1 means no autoplay. The index is used once, either when the service connects or in
			// updateAdapter, and then reset.
			this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;

		// If the manager is already loading or expanding, for example after recreation, no second
		// request is sent. On a fresh start the expandable and refresh flags are computed from the
		// resource arrays, and refresh progress shows if an expand is under way.
		if (Podcast32476_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast32476_track_types,
                        R.array.Podcast32476_track_files);
            }
            if (Podcast32476_PlaylistManager.isExpanding(this))
                startRefreshProgress();
		}
		else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast32476_track_types,
					R.array.Podcast32476_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// A track-info dialog open or pending gives max age 0; otherwise 86,400,000 ms,
				// one day, is passed to loadPlaylist.
				long maximumAge = (showingTrackInfo || haveStartTrackInfo ? 0 : maximumPlaylistAge);
				loadPlaylist(maximumAge);
			}
			else {
				// A non-expandable playlist is built at once from the four resource arrays, with
				// the same id expandPlaylist uses, and shown with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast32476/podcast_playlist_1";
				Playlist.PlaylistExpander loadedExpander = expander.addTracks(this,
						R.array.Podcast32476_track_files,
						R.array.Podcast32476_track_titles,
						R.array.Podcast32476_track_descriptions,
						R.array.Podcast32476_track_types);
				loadedExpander.trigger = Playlist.PlaylistTrigger.MANUAL;
				loadedExpander.shuffleMode = getPlaylistOrder();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32476_Episode";
				playlist = loadedExpander.build();
				updateAdapter();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the starting rotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Rotation is read once at creation; -1 stays if no display is returned.
		if (display != null) { displayRotation = display.getRotation(); }
	}

	private static String getAnalyticsEventName() {
		// Yields "podcast_event": "Podcast" lower-cased plus the "_event" suffix.
		return "Podcast".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		// Expand the playlist from the static/loaded playlist.
		Intent expandIntent = new Intent("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast32476_PlaylistManager.class);

		// The expander is built without adding any tracks and published to the manager's shared
		// slot before the EXPAND intent is sent. The manager gets the resource ids and file name
		// as extras.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast32476/podcast_playlist_1";
		expander.trigger = Playlist.PlaylistTrigger.MANUAL;
		expander.shuffleMode = getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32476_Episode";
		Podcast32476_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast32476_track_files);
		expandIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast32476_track_titles);
		expandIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast32476_track_descriptions);
		expandIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast32476_track_types);
		expandIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32476_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
		// call savePlaylist itself.
		expandIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// Progress stays on until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
		// ERROR_EXPANDING.
		startRefreshProgress();
	}

	/**
	 * Create a custom track info dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track-info view; it is kept in trackInfoView for onPrepareDialog and
		// onSaveInstanceState. Dialog 3 is an indeterminate progress shown while metadata loads;
		// other ids go to the superclass.
		Dialog dialog = null;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
            	.setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int whichButton) {
            			// Both OK and cancel clear showingTrackInfo, so the dialog is not reopened
            			// after a recreation.
            			showingTrackInfo = false;
            		}
            	})
            	.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
            			showingTrackInfo = false;
					}
            	})
                .create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog interrupts the running fetch and clears the
					// pending item; removeDialog discards the instance so the next request builds
					// a new one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Display an options menu for the activity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		boolean handled = false;
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item shows as an action only when shareMenuVisible is set; otherwise it is
		// removed from the menu.
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when refreshNeeded. Storing it lets start and stop
		// progress expand or collapse it; when it is removed the field is nulled and later
		// progress requests wait in progressWhenReady.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		handled = super.onCreateOptionsMenu(inflater, menu, true);
		return handled;
	}
	
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
	
	/**
	 * Release resources.
	 */
	@Override
	public void onDestroy() {
		// Kill the track info task if it's running.
		if (trackInfoTask != null) {
			// cancel(true) may interrupt the fetch thread. Services are unbound in onStop, so only
			// the reference is dropped here.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Handle a user selection from the options menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled starts true; cases that leave it false fall through to
		// super.onOptionsItemSelected. The shuffle items always do this.
		boolean handled = true;
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
			handled = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		}
		case R.id.repeat_mode_off:
			// Menu-driven repeat changes pass a null message, so setRepeatMode shows no toast.
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.share: {
			String listenText = "";
			// With a track loaded, the text is the now-playing title, unless it is the no_track
			// placeholder, followed by a space and the item URI. Otherwise the current playlist
			// row is described, and with nothing at all the app name is used.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
					listenText = getString(R.string.listening_to, title);
				AudioItem playlistItem = audioService.getCurrentItem();
				if (playlistItem != null) {
					if (listenText.length() > 0) listenText = listenText + " ";
					listenText = listenText + playlistItem.uri;
				}
			}
			else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem trackInfo = playlist.getCurrentItem();
					listenText = describeTrack(trackInfo);
				}
			}
			if (listenText.length() == 0)
				listenText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listenText);
			startActivity(shareIntent);
			break;
		}
		case R.id.refresh:
			// Expand the playlist now. It will be saved afterwards.
			saveScrollPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.goto_current_track: {
			boolean isPlaying = false;
			int currentTrack = -1;
			if (playlist != null && audioService != null) {
				isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				currentTrack = playlist.getCurrentIndex();
			}
			// The episode screen opens only while the service is on this playlist and a current
			// index exists; otherwise a toast explains there is no current track.
			if (isPlaying && currentTrack != -1) {
				intent = new Intent(this, Podcast32476_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", currentTrack);
				Podcast32476_PlaylistManager.setLoadedPlaylist(playlist);
			}
			else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		default:
			handled = false;
			break;
		}
		// A single startActivity covers both the current-track and preferences cases.
		if (intent != null)
			startActivity(intent);
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Save player state when the activity leaves.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on each pause, and retainingConfig is cleared.
		this.saveScrollPosition();
		retainingConfig = false;
	}
	
	private boolean isPlayingThisPlaylist() {
		// True only when both service and playlist exist and the service's playlist is the same
		// one as this list.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section (artist, album, year, stream metadata, description) is shown with its
			// heading and divider when its text is non-empty; otherwise all three views are set to
			// GONE so the layout collapses.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					CharSequence titleText;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText = trackInfoTitle;
					else
						titleText = getString(R.string.track_has_no_title);
					titleTextView.setText(titleText);
				}
	
				View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeaderView != null)
						artistHeaderView.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeaderView != null)
						artistHeaderView.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
	
				View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeaderView != null)
						albumHeaderView.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeaderView != null)
						albumHeaderView.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
	
				View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeaderView != null)
						yearHeaderView.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeaderView != null)
						yearHeaderView.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
	
				View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeaderView != null)
						shoutcastHeaderView.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeaderView != null)
						shoutcastHeaderView.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}
	
				View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeaderView != null)
						descriptionHeaderView.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description text is
							// laid out; scrolling at once could be clamped to the old content
							// height.
							scrollView.post(new Runnable() {
						        @Override
						        public void run() {
						        	scrollView.scrollTo(0, trackInfoScrollY);
						        }
						    });
						}
					}
				}
				else {
					if (descriptionHeaderView != null)
						descriptionHeaderView.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams fetch stream metadata unless their URL failed before. Assets read
				// tags from a file descriptor, and anything else reads tags over HTTP. Each path
				// ends by opening dialog 2.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						// Get stream metadata such as listeners and bitrate.
						trackInfoItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.DownloadListener() {
							@Override
							public void onDownloadComplete(DownloadResult result) {
								showTrackInfo(item, result);
							}
							@Override
							public void onError(String url, int errorCode) {
								// Only error codes -3 and -1 mark the URL as bad; other errors
								// leave it free to be retried on the next request.
								if (errorCode == -3 || errorCode == -1)
									lastBadHtml = url;
							}
						});
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					}
					else
						showTrackInfo(item, DownloadResult.empty());
				}
				else {
					trackInfoItem = item;
					
					// Get the mp3 tags (metadata).
					TrackInfoListener trackInfoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							trackInfoTask = null;
							trackInfoItem = null;
							// Tag values replace the defaults only when present: an empty tag
							// title falls back to the item title, and a null info leaves album,
							// artist and year empty.
							trackInfoTitle = (info != null && info.title.length() > 0) ? info.title : item.title;
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							removeDialog(3);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetInfoTask;
						try {
							String name = item.uri;
							String dir = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a
							// null or empty folder leaves just "ep1.mp3".
							String path = (dir != null && (!"".equals(dir)) ? dir + '/' + name : name);
							AssetFileDescriptor fd = getAssets().openFd(path);
							assetInfoTask.execute(fd);
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still opens with empty
							// metadata, posted to the main thread.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, DownloadResult.empty());
									}
								});
							}
						}
					}
					else {
						HttpInfoTask httpInfoTask = new HttpInfoTask(trackInfoListener);
						trackInfoTask = httpInfoTask;
						httpInfoTask.execute(item.uri);
					}
				}
			}
			else if (handler != null) {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Show the "go to current track" item only while this playlist has a current track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item is visible only while the service holds this playlist and it has a current
		// index, the same test the click handler uses.
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isPlaying && currentTrack != -1)
					visible = true;
			}
			gotoCurrentTrackItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
											String permissions[],
											int[] grantResults) {
		boolean granted = false;
		// Codes 1 to 3 come from requestStoragePermission. Only the first result is checked, and
		// on grant the remembered row is used; other codes go to the superclass.
		switch (requestCode) {
		case 1: {
			granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
			if (granted)
				setAsRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
		}
		break;
		case 2: {
			granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
			if (granted)
				setAsRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
		}
		break;
		case 3: {
			granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
			if (granted)
				setAsRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
		}
		break;
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		break;
		}
	
		// Clear the request data. We don't need the state anymore.
		permissionRequestCode = -1;
		permissionItemId = -1;
	}

    /*
     * Permission support.
     */

    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        // Remember the item ID user selected.
        permissionRequestCode = requestCode;
        permissionItemId = itemId;
        // OK opens the system write-settings screen for this package with request code 50, and
        // onActivityResult then continues to the storage step. Cancel and back clear the pending
        // request.
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                /* OnClickListener */
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                            break;
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            default: {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                            break;
                        }
                    }
                },
                /* OnCancelListener */
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                });
    }

    private void requestStoragePermission(int requestCode, int itemId) {
        // Remember the request and the item the user selected.
        permissionRequestCode = requestCode;
        // If storage permission is missing, the rationale is shown when the platform asks for it,
        // and the request follows; if already granted, the ringtone action runs at once and the
        // pending state is cleared.
        permissionItemId = itemId;

        // Check if we have permission.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Ask the user for permission after giving them the reason we need it.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        /* OnClickListener */
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case Dialog.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        permissionItemId = -1;
                                    }
                                    break;
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast32476.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionItemId = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        /* OnCancelListener */
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // We already have permission.
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }
	
	private void showPermissionRationale(String message,
										 DialogInterface.OnClickListener listener,
										 DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by whichButton.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
	}

	/**
	 * Continue a pending ringtone request once the write settings permission was granted.
     */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only code 50, the write-settings screen, is handled here. If the grant is still missing
		// the pending request is dropped; otherwise the storage step resumes with the stored code
		// and row.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionItemId != -1)
					requestStoragePermission(permissionRequestCode, permissionItemId);
			}
			else {
				permissionRequestCode = -1;
				permissionItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Reload or re-expand the playlist when returning to the activity.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists refresh on return: EXPANDED status triggers a new expand,
		// SAVED a load with the one-day age limit, and any other status does nothing.
		if (this.playlistExpandable) {
			AdLoader.onActivityRestart();
            PlaylistStatus playlistStatus = Podcast32476_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				long maximumAge = maximumPlaylistAge;
				loadPlaylist(maximumAge);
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
	 * Handle an imminent configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marked true during a configuration change; onPause clears it again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save state before the activity is destroyed.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is written only when present, which is how onCreate tells whether a
		// fetch was running.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, so an open info dialog reopens at
		// the same place.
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Bind to the audio services and register the broadcast receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The default play mode is read from preferences on each start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Connect to the audio service.
		if (!serviceBound && !serviceStarting) {
			// serviceStarting is raised before bindService so another onStart, or playTrackAt,
			// does not bind again before onServiceConnected runs.
			serviceStarting = true;
			Intent serviceIntent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
			
		// Connect to the audio cache service.
		if (! audioCacheBound && ! audioCacheStarting) {
			audioCacheStarting = true;
			
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds.
			Intent serviceIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Explicitly start the service, in case it is not yet running.
			startService(serviceIntent);
	
			// Bind to the service.
			bindService(serviceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null) {
			// The same two files the connection callback loads: the shared cache first, then this
			// screen's cache merged into it.
			audioCacheService.load("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast32476_cache.dat");
		}

		if (audioCacheReceiver == null) {
			// The four receivers below are registered with the local broadcast manager, so they
			// receive only broadcasts sent inside this app process.
			IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dormeren.ansheedmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	/**
	 * Release resources and save data.
	 */
	@Override
	public void onStop() {
		// Teardown mirrors onStart. The playlist is saved unless the manager is already saving or
		// expanding, and the cache task is cancelled before the services it reads are released.
		super.onStop();

		// Save the current playlist.
		if (playlistExpandable && !(Podcast32476_PlaylistManager.isSavingOrExpanding(this)))
		    savePlaylist();

		// Stop CacheUpdate.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		
		// Disconnect from the audio service.
		if (serviceBound || serviceStarting) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}

        // The adapter is detached from the cache service before the reference is dropped, so it
        // does not read the service after the unbind.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }

		// Save the cache and disconnect from the audio cache service.
		AudioCacheService.requestSave(this, audioCacheService);
		if (audioCacheBound || audioCacheStarting) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheStarting = false;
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
		
		// Views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColorValue, int defaultColor) {
		// -1 means no swatch was found, and the previous toolbar color is kept.
		if (swatchColorValue != -1) {
			toolbarColor = swatchColorValue;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast32476_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets the repeat mode of the audio player, stores it and shows the message, if any.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode goes to the service and the playlist, and its enum name is stored under
		// REPEAT_MODE. The toast is created once and reused, so repeated taps replace its text
		// instead of stacking toasts.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getSharedPreferences("com.dormeren.ansheedmp3.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private String describeTrack(AudioItem trackInfo) {
		// Example: title "Ep 5", artist "A", album "B" gives "Ep 5 (A, B) " followed by the URI. A
		// year is formatted as an abbreviated date. With no title only the URI is used, and a null
		// item gives an empty string. The result is always wrapped in listening_to.
		String listeningTo = "";
		if (trackInfo != null) {
			String title = trackInfo.title;
			if (title != null && title.length() > 0) {
				String artist = trackInfo.artist;
				String album = trackInfo.album;
				String year = trackInfo.date;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					String details = title + " (";
					if (haveArtist) {
						details += artist;
						if (haveAlbum)
							details += ", " + album;
						if (haveYear)
							details += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (haveAlbum) {
						details += album;
						if (haveYear)
							details += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (haveYear) {
						details += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title = details + ")";
				}
				listeningTo = (title.length() > 0 ? title + " " : title) + trackInfo.uri;
			}
			else if (trackInfo.uri != null && trackInfo.uri.length() > 0) {
				listeningTo = trackInfo.uri;
			}
		}
		return getString(R.string.listening_to, listeningTo);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// PLAYLIST_LOADED adopts the manager's playlist, resets repeat to OFF, hands it to the
			// service, refreshes the list, saves it and rebuilds the menu.
			String action = intent.getAction();
			if ("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Remember whether the service is playing this playlist.
				boolean playing = (audioService != null
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

				Playlist loadedPlaylist = Podcast32476_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				    adoptPlaylist(playlist);

					updateAdapter();

					// Save the playlist for next time.
					savePlaylist();

					if (playing) {
						// The new playlist is handed to the service again when, before the swap,
						// the service had none or was on this one.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

                    supportInvalidateOptionsMenu();
				}
			}
			else if ("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is built from the resource arrays
				// through the manager.
				expandPlaylist();
			}
			else if ("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as LOADED, minus the save (the expand request already asks the
				// manager to save), and it ends the refresh progress.
				boolean playing = (audioService != null
					&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist loadedPlaylist = Podcast32476_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);

					updateAdapter();

					if (playing) {
						audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
					}

                    supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
			}
			else if (!"com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect here, and it stops the refresh progress.
				// PlaylistStatus.valueOf throws for a status name it does not know.
				String status = intent.getStringExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	
	private void savePlaylist() {
		// The playlist is published in the manager's shared slot before SAVE is sent, and the
		// manager writes it under the JSON file name.
		Intent saveIntent = new Intent("com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.action.SAVE", null,
				this, Podcast32476_PlaylistManager.class);
		saveIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32476_playlist.json");
		Podcast32476_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	private void startRefreshProgress() {
		boolean pending;
		// With the refresh item present its action view is expanded now; otherwise
		// progressWhenReady makes onCreateOptionsMenu do it later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else {
			pending = true;
		}
		this.progressWhenReady = pending;
	}

	private void stopRefreshProgress() {
		// Clears the pending flag even when there is no item to collapse.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.progressWhenReady = false;
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// STATUS_CHANGE redraws all rows. DELETED shows a toast only for a URI in this
			// playlist. LOADED for either cache file starts a reconciliation pass and redraws.
			// ERROR shows its message when non-empty.
			String action = intent.getAction();
			if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromURI = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromURI);
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromURI = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && playlist != null
                    && playlist.indexOfUri(fromURI) != -1) {
                    Toast.makeText(Podcast32476.this,
                        R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
				if (fileName != null && (fileName.equals("audio_cache.dat")
						|| fileName.equals("Podcast32476_cache.dat"))) {
					startCacheUpdate();
	            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if (!"com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
					Toast.makeText(Podcast32476.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Handle broadcast intents from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is on this playlist, so another screen's
			// playback does not move this seek bar or status line.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
				intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
				// Display the elapsed time for the currently-playing track.
				if (seekBar != null) {
					// The position extra defaults to 0, which also resets the label to "0:00"; the
					// seek bar is updated only while it exists.
					int position = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatTime(position));
				}
			}
			else if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do.
			}
			else if (!"com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the track-title line and, through statusText,
				// survive recreation.
				String text = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}

	/**
	 * Set the station name/track title.
	 */
	private void setTrackTitle(String trackTitle) {
		// statusText is what onSaveInstanceState stores and onCreate restores, so the line
		// reappears after a rotation.
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * Runs on a background thread and reconciles each track's cache entry with the files on
	 * storage and with what the service is playing, returning whether anything changed. Activity
	 * fields are read once into locals at the start.
	 */
	final class CacheUpdateTask extends AsyncTask {
		public CacheUpdateTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean playlistModified = false;
			final AudioCacheService audioCacheService = Podcast32476.this.audioCacheService;
			final Playlist playlist = Podcast32476.this.playlist;
			if (playlist != null && audioCacheService != null) {
				boolean isExternalStorageWritable = StorageUtils.isExternalStorageAvailable();
				boolean downloadEnabled = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// AudioItem.empty() stands for "no playing item" when the service is on
					// another playlist, so no row compares as the playing track.
					AudioItem playingItem = (isPlaying ? audioService.getCurrentItem() : AudioItem.empty());
					int trackCount = playlist.size();
					// isCancelled is checked on every pass, so onStop's cancel ends the loop
					// early.
					for (int i = 0; i < trackCount && ! isCancelled(); i++) {
						AudioItem trackInfo = playlist.getItem(i);
						if (trackInfo != null) {
							String fromURI = trackInfo.uri;
							boolean isPlayingTrack = trackInfo.isSameAs(playingItem);
							if (audioCacheService.isDownloading(fromURI)) {
								CacheItem audioCacheItem = audioCacheService.getCacheItem(fromURI);
								// A locked entry whose file is gone, or cannot be checked because
								// storage is unavailable, is unlocked. A DOWNLOADED entry is
								// locked when its file exists and reset to NONE when it does not.
								if (audioCacheItem.locked) {
									if (!(isExternalStorageWritable && cacheFileExists(audioCacheService, audioCacheItem.fileName))) {
										// The file doesn't exist, so forget its status.
										audioCacheService.setLocked(fromURI, false);
										playlistModified = true;
									}
								}
								else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isExternalStorageWritable && cacheFileExists(audioCacheService, audioCacheItem.fileName)) {
										audioCacheService.setLocked(fromURI, true);
									}
									else {
										// The file doesn't exist, so forget its status.
										audioCacheService.setStatus(fromURI, CacheItem.CacheState.NONE);
									}
									playlistModified = true;
								}
								CacheItem.CacheState downloadStatus = audioCacheItem.state;
    							// Queued items are started only when downloads are allowed and the
    							// item is remote and not live. PLAYING or STREAMING marks left on
    							// a track that is not the current one are reset to STOPPED.
    							if (downloadEnabled && downloadStatus == CacheItem.CacheState.QUEUED) {
    								if (trackInfo.isRemote() && !trackInfo.type.isLiveStream())
    									audioCacheService.download(trackInfo.uri, false);
		    					}
   								else if ((downloadStatus == CacheItem.CacheState.PLAYING
   										|| downloadStatus == CacheItem.CacheState.STREAMING)
   										&& (!(isPlaying && isPlayingTrack))) {
   									audioCacheService.setStatus(fromURI, CacheItem.CacheState.STOPPED);
									playlistModified = true;
   								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused.
							if (isPlaying && isPlayingTrack) {
    							if (audioService.isPlaying()) {
									if (audioService.isStreaming())
		    							audioCacheService.setStatus(fromURI, CacheItem.CacheState.STREAMING);
									else
		    							audioCacheService.setStatus(fromURI, CacheItem.CacheState.PLAYING);
    								playlistModified = true;
    							}
    							else if (audioService.isPaused()) {
									audioCacheService.setStatus(fromURI, CacheItem.CacheState.PAUSED);
    								playlistModified = true;
    							}
							}
						}
					}
				}
				else {
					// Without an audio service only the file checks run; no status is derived from
					// playback.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && ! isCancelled(); i++) {
						AudioItem trackInfo = playlist.getItem(i);
						if (trackInfo != null) {
							String fromURI = trackInfo.uri;
							if (audioCacheService.isDownloading(fromURI)) {
								CacheItem audioCacheItem = audioCacheService.getCacheItem(fromURI);
								if (audioCacheItem.locked) {
									if (!(isExternalStorageWritable && cacheFileExists(audioCacheService, audioCacheItem.fileName))) {
										// The file doesn't exist, so forget its status.
										audioCacheService.setLocked(fromURI, false);
										playlistModified = true;
									}
								}
								else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isExternalStorageWritable && cacheFileExists(audioCacheService, audioCacheItem.fileName)) {
										audioCacheService.setLocked(fromURI, true);
									}
									else {
										// The file doesn't exist, so forget its status.
										audioCacheService.setStatus(fromURI, CacheItem.CacheState.NONE);
									}
									playlistModified = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			
			return playlistModified;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a boxed Boolean, so the cast holds. Rows are redrawn
			// only if the task was not cancelled and something changed.
			boolean playlistModified = (Boolean) result;
			
			if ((!isCancelled()) && playlistModified && recyclerView != null) {
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Connect to the audio service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service object is taken from the binder's reference. serviceBound is set here
			// and serviceStarting is left as is, and onStop clears both.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			
			if (playlist != null && audioService != null) {
				Playlist storedPlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty copy of this playlist, that instance
				// replaces ours so index and state come from the service. A non-empty different
				// playlist is left alone, and an empty or missing one receives ours.
				if (storedPlaylist != null && storedPlaylist.size() != 0) {
					// The service already plays this playlist: take over its state.
					if (playlist.isSamePlaylist(storedPlaylist)) {
						playlist = storedPlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(storedPlaylist);
					}
				}
				else {
					// The service has no playlist. Give it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
	
				startCacheUpdate();
	
				// A pending autoplay index is played once and cleared; otherwise autoPlayPending
				// plays track 0.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Rebuilds the menu so the current-track item reflects the newly bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connect to the audio cache service.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;

			// The shared cache is loaded first and this screen's cache is merged on top, then the
			// adapter receives the service as its cache source and a reconciliation pass starts.
			audioCacheService.load("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast32476_cache.dat");

			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}
			
			startCacheUpdate();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
		    // The adapter is detached from the cache, since the service can no longer be reached.
		    cacheState = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource((CacheSource) null);
			}
		}
	};
	
	private void updateAdapter() {
		if (recyclerView == null) return;
		// The first call creates the adapter with this activity for all three listener arguments
		// and whatever cache service is bound, possibly null. Later calls swap the playlist and
		// attach the cache only when bound.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast32476));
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

		// Start playing immediately if the activity was launched that way.
		if (playlist != null && audioService != null) {
			// Autoplay runs only if the service is stopped, or paused on a different playlist, and
			// is cleared either way. Example: autoPlayTrack 2 while paused on this same list does
			// not play, and the value becomes -1.
			if (autoPlayTrack >= 0) {
                boolean theSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !theSameList)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
                boolean theSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !theSameList)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Restore the saved list location.
	 */
	private void restoreScrollPosition() {
		// This activity's own preference file; a missing entry scrolls to
		// row 0.
		SharedPreferences savedPrefs = getPreferences(MODE_PRIVATE);
		if (savedPrefs != null) {
			// Reads the row saveScrollPosition wrote; with no entry it scrolls to row 0.
			int listIndex = savedPrefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Save list location and player state.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			// NO_POSITION, meaning no fully visible row, is stored as 0. The playback state name
			// and current index are stored in the same commit.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings() {
	    // Before API 23 writing system settings needed no runtime grant, so true is returned.
	    return (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);
    }
	
	private boolean hasGsmRadio() {
		TelephonyManager telMgr = (TelephonyManager)
				this.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns false only when the telephony service exists and reports PHONE_TYPE_NONE, for
		// example on a device with no phone; a missing telephony service counts as having a radio.
		return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Supplies the shuffle order used by every playlist built or loaded on this screen; the value
	 * starts as SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
		}
		return shuffleMode;
	}
}
