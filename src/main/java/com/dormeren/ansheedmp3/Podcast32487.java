/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services, AudioService and AudioCacheService. onStart binds both services and registers
 * four local broadcast receivers, and onStop saves state, cancels the cache sync task, unbinds and
 * unregisters, in that order. There are two ways to get the playlist. Either it is built straight
 * from resource arrays, or Podcast32487_PlaylistManager loads or expands it in a service and
 * broadcasts the result, which PlaylistManagerReceiver merges into the audio service's copy.
 * Context-menu entries carry a menu group id and use the list position as their item id, and
 * onContextItemSelected dispatches on that group. Saving a track as a ringtone, notification or
 * alarm sound passes through write-settings and storage permission steps, with pendingRequestCode
 * and pendingItemIndex carrying the request across those callbacks.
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

public class Podcast32487 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.AdapterCacheListener, PlaylistAdapter.AdapterPlaylistListener {

	// Context menu groups
	private static final int PODCAST_MENU_GROUP_RINGTONE = 1;
	/**
	 * Each group id is passed as the groupId of a context-menu entry and matched by the switch in
	 * onContextItemSelected, while the item id holds the list position, so every group needs its
	 * own distinct value.
	 */
	private static final int PODCAST_MENU_GROUP_NOTIFICATION = 2;
	private static final int PODCAST_MENU_GROUP_ALARM = 3;
	private static final int PODCAST_MENU_GROUP_SHARE = 4;
	private static final int PODCAST_MENU_GROUP_TRACK_INFO = 6;
	private static final int PODCAST_MENU_GROUP_DOWNLOAD = 11;
	private static final int PODCAST_MENU_GROUP_DOWNLOAD_TEMP = 12;
	private static final int PODCAST_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int PODCAST_MENU_GROUP_STREAM = 14;
	private static final int PODCAST_MENU_GROUP_PLAY = 15;
	private static final int PODCAST_MENU_GROUP_PAUSE = 16;
	private static final int PODCAST_MENU_GROUP_STOP = 17;
	private static final int PODCAST_MENU_GROUP_REWIND = 18;
	private static final int PODCAST_MENU_GROUP_DELETE = 19;

	/**
	 * -1 means no colour resolved yet; onCreate replaces it with the theme colour, and the share
	 * fallbacks pass it to AppUtils.getAppName.
	 */
	int swatchColor = -1;
	
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable is its
	 * only caller here.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Last error text placed in the title view, saved under "StatusText" and written back through
	 * setStatusText in onCreate so the message survives recreation.
	 */
	private String statusText;

    private AudioService audioService;
    /**
     * Set only in playbackConnection.onServiceConnected and cleared on disconnect or in onStop.
     */
    private boolean audioBound = false;
    /**
     * Set before each bindService call, so onStart does not bind twice and onStop still unbinds
     * when the connection callback has not arrived yet.
     */
    private boolean audioBindRequested = false;
	/**
	 * The receiver fields below are created and registered in onStart when null and unregistered
	 * and nulled in onStop, so each start registers exactly one of each.
	 */
	private AudioServiceReceiver audioReceiver;
    
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Request code of a pending sound save (1 ringtone, 2 notification, 3 alarm), with -1 meaning
	 * none; it travels through the permission dialogs, the write-settings screen and
	 * onRequestPermissionsResult, and each exit path resets it.
	 */
	private int pendingRequestCode = -1;
	/**
	 * List position that the pending sound save applies to; it is always set and cleared together
	 * with pendingRequestCode.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
	 * it stays null until that dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text, captured in onSaveInstanceState and reapplied through
	 * a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is fetching; saved as a Parcelable so a recreated activity can
	 * restart the fetch when the dialog is prepared again.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled and in onDestroy, and
	 * cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with a live stream's uri in differsFromLastBad; when they are equal, no stream info
	 * request is made and the dialog opens with an empty result. Volatile makes writes visible to
	 * other threads without locking.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need expanding by the playlist manager; this picks the load
	 * path in onCreate, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;

	/**
	 * Set true when the non-configuration instance is retained and reset to false in onPause.
	 */
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView; 	
	protected LinearLayoutManager layoutManager;
	/**
	 * Held only while the refresh action is in the menu; showRefreshProgress and
	 * hideRefreshProgress expand or collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a progress request made before the options menu existed, so that onCreateOptionsMenu
	 * can apply it once refreshItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; true for expandable playlists.
	 */
	private boolean needsRefresh;

    /**
     * True while track-info dialog 2 is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and it is saved so the dialog contents are refilled after recreation.
     */
    boolean showingTrackInfo;
    
	/**
	 * The list this screen shows; it is replaced by playlist-manager broadcasts and by the
	 * service's copy when the service is already playing the same list.
	 */
	private Playlist playlist;
	
	/**
	 * Only the latest sync task is kept here; onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Live service reference from the binder; onStop sets it back to null after unbinding.
	 */
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSource cacheData;
	/**
	 * Static and false unless set elsewhere; it gates the download entries in the item context
	 * menu.
	 */
	private static boolean cacheDownloadEnabled;

	/**
	 * Looked up lazily elsewhere; onStop clears it so the next screen does not touch a stale view.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	
	// Colors
	private int toolbarColor;
	
	/**
	 * Replaced in onStart with the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Helpers
	private Toast toast = null;

	private int lastSeekPosition = -536870913;
	private int lastDisplayedPosition = -536870913;
	
	// Option flags
	private boolean ringtoneRequestEnabled = false;
	private boolean notificationRequestEnabled = false;
	private boolean alarmRequestEnabled = false;
 	private boolean shareEnabled = false;
	private boolean showShareAction = false;
	
	// Blink timer
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread, which is where showTrackInfo and the info fallbacks need to touch dialogs.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Each tick shows or hides the elapsed-time view and then flips blinkVisible, so successive
	 * ticks alternate: visible, invisible, visible, and so on.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and elapsed time while playing
	private Runnable updatePositionTask = new Runnable() {
		@Override
		public void run() {
			// Does nothing before the audio service is bound; with no seek bar it returns without
			// rescheduling.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position, so the bar gets -1 and the clock shows
					// 0:00 instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(formatPosition(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// Runs again after one second only while the service is playing, so the loop
					// ends on pause or stop and has to be posted again to resume.
					if (audioService.isPlaying())
						seekBar.postDelayed(updatePositionTask, 1000L);
					return;
				}
				isDebugEnabled();
			}
		}
	};
 
	/**
	 * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
	 * playlist id when a list is given, the manager's action prefix and an optional title. It also
	 * carries a service PendingIntent that starts a load of "Podcast32487_playlist.json" through
	 * the playlist manager.
	 */
	private static Intent createPlayIntent(Context appContext, Playlist playlist, int index, String title) {
		Intent playIntent =  new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, appContext, AudioService.class);
		playIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", index);
		playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_ID", playlist.id);
		// The prefix from the manager is sent along with the index so the service has the
		// manager's action prefix together with the track it is asked to play.
		playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast32487_PlaylistManager.getActionPrefix());
		if ((title != null) && !title.isEmpty())
			playIntent.putExtra("com.dormeren.ansheedmp3.extra.TITLE", title);
		// The load PendingIntent gets its own request code from RequestCodes.next(), so with flags
		// 0 it is not matched against other PendingIntents made with a different code.
		Intent loadIntent = Podcast32487_PlaylistManager.createLoadIntent(appContext, "Podcast32487_playlist.json");
		playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(appContext, RequestCodes.next(), loadIntent, 0));
		return playIntent;
	}
	
	/**
	 * Wraps createPlayIntent in a service PendingIntent under the caller's request code; the
	 * download-and-play menu action hands it to the cache service as the intent to fire once the
	 * file is ready.
	 */
	static PendingIntent createPlayPendingIntent(Context appContext, Playlist playlist, int index, String title, int requestCode) {
		Intent playIntent = createPlayIntent(appContext, playlist, index, title);
		return PendingIntent.getService(appContext, requestCode, playIntent, 0);
	}
	
	/**
	 * Builds the share text from title, then artist, album and date in brackets, then the uri, and
	 * passes it through the listening_to format. Example: title "Ep 1", artist "A", no album, a
	 * date, uri "u" gives "Ep 1 (A, <short date>) u". With no title only the uri is used, and a
	 * null item formats an empty description.
	 */
	private String describeItem(AudioItem item) {
		String desc = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				desc = title;
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasDate = ((date != null) && (date.length() > 0));
				// The bracket is added only when at least one of artist, album or date is
				// non-empty, and the parts are joined with ", " in the order artist, album, date.
				if (hasArtist || hasAlbum || hasDate) {
					desc += " (";
					if (hasArtist) {
						desc += artist;
						if (hasAlbum)
							desc += ", " + album;
						if (hasDate)
							desc += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					} else if (hasAlbum) {
						desc += album;
						if (hasDate)
							desc += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					} else {
						desc += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					desc += ")";
				}
				// The uri is appended even when there is no bracketed part, so a title-only item
				// yields "title uri".
				desc += " " + item.uri;
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				desc =  item.uri;
			}
		}
		// Every path, including a null item, returns the formatted listening_to string rather than
		// the bare description.
		return getString(R.string.listening_to, desc);
	}

	/**
	 * Records the pending request, then needs WRITE_EXTERNAL_STORAGE. When it is missing, the
	 * method either explains first through a confirm dialog or asks directly, and the answer
	 * arrives in onRequestPermissionsResult under the same request code. When it is already
	 * granted, the method saves at once and clears the pending state.
	 */
	private void saveWithStoragePermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		// ContextCompat returns granted on platforms without runtime permissions, so older devices
		// go straight to the save branch.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(Podcast32487.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// True when the user has refused before, so a rationale dialog is shown and the
			// permission is requested only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast32487.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override 
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingRequestCode at click time rather than the
								// parameter, so the request code kept in the field is the one
								// used.
								ActivityCompat.requestPermissions(Podcast32487.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel and any other button drop the pending save, so a later
								// permission result finds no pending item.
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Podcast32487.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// Maps request codes to the ringtone types soundTypeName accepts: 1 gives 1
			// (ringtone), 2 gives 2 (notification) and 3 gives 4 (alarm).
			switch (requestCode) {
				case 1:
					saveAsSound(index, 1);
					break;
				case 2:
					saveAsSound(index, 2);
					break;
				case 3:
					saveAsSound(index, 4);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist; the outcome comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32487.PlaylistManager.action.LOAD", null, this, Podcast32487_PlaylistManager.class);
		intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32487_playlist.json");
		// onCreate passes 86400000 ms (24 × 60 × 60 × 1000, one day) normally and 0 while track
		// info is being restored; onRestart also passes one day.
		intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Receives a fetched (or empty) info result for an item, clears the pending fetch, then on the
	 * UI thread closes progress dialog 3, fills the track-info fields and opens dialog 2. Artist,
	 * album and year are always blanked, so those sections stay hidden.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		pendingTask = null;
		pendingItem = null;
		// Posting keeps all dialog work on the main thread even when the caller runs elsewhere.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String scInfo = "";
					// DownloadResult.empty() is compared by reference, so a stream result is shown
					// only when it is a different object from that value.
					if ((result != null) && (result != DownloadResult.empty())) {
						String endl = System.getProperty("line.separator");
						// A non-empty song title is placed under the item title after a blank
						// line, for example "Station\n\nSong".
						trackInfoTitle = ((result.getSongTitle().length() > 0) ?
								(item.title + endl + endl + result.getSongTitle()) : item.title);
						scInfo = getString((result.status != 0) ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + endl;
						scInfo += getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners) + endl;
						scInfo += getString(R.string.metadata_peak_listeners,
								result.peakListeners) + endl;
						scInfo += getString(R.string.metadata_max_listeners,
								result.maxListeners) + endl;
						scInfo += getString(R.string.metadata_bitrate,
								result.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = scInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The returned boolean is not used here.
					differsFromLastBad(item.uri);
				}
			});
		}
	}
	
	/**
	 * Maps ringtone types 1, 2 and 4 to display names for the toasts in saveAsSound; any other
	 * value throws IllegalArgumentException, and the shown callers pass only 1, 2 or 4.
	 */
	private String soundTypeName(int type) {
		int nameId;
		
		switch (type) {
		case 1:
			nameId = R.string.ringtone;
			break;
			
		case 2:
			nameId = R.string.notification_sound;
			break;
			
		case 4:
			nameId = R.string.alarm_sound;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(nameId);
	}

	/**
	 * Opens the episode screen for a tapped row; negative positions are ignored. The playlist goes
	 * into the manager's static current-playlist slot before the intent is launched, and the
	 * launch is handed to AdLoader.showInterstitial wrapped in a StartActivityAction.
	 */
	@Override
	public final void onEpisodeClick(int index) {
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast32487_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			// This must run before the intent is handed off, because only the index travels in the
			// intent and the list itself goes through the manager.
			Podcast32487_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.showInterstitial(this, new StartActivityAction(this, intent));
		}
	}

	/**
	 * Applies the repeat mode to the service and the visible list and stores it under REPEAT_MODE
	 * in the "SoundBoardActivity" preferences file, using commit so the write finishes before
	 * returning. A toast appears only for a non-empty message, so the menu actions, which pass
	 * null, stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		// Uses a named preferences file, unlike the list position, which lives in this activity's
		// own getPreferences file.
		SharedPreferences prefs = getSharedPreferences("com.dormeren.ansheedmp3.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			if ((msg != null) && (msg.length() > 0)) {
				// One Toast is reused, so rapid taps replace its text rather than queueing several
				// toasts.
				if (toast == null)
					toast = Toast.makeText(Podcast32487.this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	/**
	 * Both buttons share one listener that tells them apart by the which argument; the cancel
	 * listener covers back-press dismissal, which fires neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(Podcast32487.this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	private static boolean isDebugEnabled() {
		return false;
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise it checks
	 * that the file at the service's path for that name exists. CacheSyncTask calls it on its
	 * background thread.
	 */
	private boolean cacheFileExists(String fileName) {
		AudioCacheService service = cacheService;
		return (service != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * A null uri gives false; otherwise true unless the uri equals lastBadHtml.
	 */
	private boolean differsFromLastBad(String currentHtml) {
		return ((currentHtml != null) && !currentHtml.equals(lastBadHtml));
	}

	private static String formatPosition(int position) {
		return FormatUtils.formatTime(position);
	}

	/**
	 * Caches the title view on first use; playTrack and onStop null it so the next call looks the
	 * view up again.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private static boolean isNowPlayingTextShown() {
		return false;
	}

	/**
	 * Used when the app cannot write system settings. It asks for confirmation, then opens the
	 * system write-settings page for this package with request code 50, and onActivityResult
	 * checks again before moving on to the storage step.
	 */
	private void saveWithSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// ACTION_MANAGE_WRITE_SETTINGS with a "package:" uri opens the toggle for
						// this app alone.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						// 50 is the code onActivityResult matches to resume the pending save.
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				onClickListener, cancelListener);
	}

	/**
	 * The value is discarded by most callers here; playbackConnection passes it to setActive.
	 */
	private static boolean isCacheEnabled() {
		return true;
	}

	private static Playlist.RepeatMode defaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private static boolean isAutoRefreshEnabled() {
		return false;
	}

	/**
	 * Handles AudioService broadcasts only while the service is playing this screen's list: state
	 * changes redraw the rows, position changes move the seek bar and clock, and errors go to the
	 * status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver  {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a different list are dropped before any action is examined.
			if (!isPlaybackActive())
				return;
			// The state extras are read but not used, and the adapter is redrawn as a whole.
			if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
				intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0); 
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) { 
				// Position broadcasts move the bar directly, so this does not depend on
				// updatePositionTask running.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(formatPosition(pos));
				} else 
					isDebugEnabled();
			} else if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { 
				isNowPlayingTextShown();
			} else if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)) { 
				// Do nothing
			} else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) { 
				// A null message leaves the current status text in place.
				String errorMsg = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
				if (errorMsg != null)
					setStatusText(errorMsg);
			}
		}
	}
	
	/**
	 * Makes the given row current and starts it on the service, resuming from any saved cache
	 * progress. Nothing plays unless both an adapter item at that index and a bound service exist,
	 * although the playlist's current index changes either way.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set on the list before the service gets it, so the service's copy
			// already points at the chosen track.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		// The item comes from the adapter, not the playlist, so the adapter must already show this
		// list.
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, Podcast32487.this, audioService.getClass());
			intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", index);
			if (cacheService != null) {
				// getProgress returns the saved offset for the uri; a negative value means none,
				// and then the track starts from the beginning.
				int seekPos = cacheService.getProgress(item.uri);
				if (seekPos >= 0)
					intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPos);
			}
			// The service is started as well as bound, so it keeps playing after onStop unbinds.
			startService(intent);
			titleView = null;
			// Binds only when no connection exists; the connection callback then adopts the list
			// and may start auto-play.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}						
		}
	}
	
	/**
	 * Handles cache service broadcasts: status changes redraw rows, deletions of a track in this
	 * list show a toast, and loads of either cache file start a new sync pass. Errors with a
	 * non-empty message are shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver  {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
			String action = intent.getAction();
			// Download and already-in-cache broadcasts only look up the uri; the index result is
			// not used.
			if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (playlist != null)
						playlist.indexOfUri(fromUri);
				}
			} else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
				// The toast appears only when the deleted uri belongs to a track in this list.
				String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (playlist != null) {
						int trackIndex = playlist.indexOfUri(fromUri);
						if (trackIndex != -1)
							Toast.makeText(Podcast32487.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}				
			} else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the two cache files that onStart and the cache connection load trigger a
				// sync, so loads of other files are ignored.
				String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
				if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast32487_cache.dat"))) {
					// A new task replaces the field reference; the previous task is not cancelled
					// here.
					cacheTask = new CacheSyncTask();
					if (cacheTask != null)
						cacheTask.execute(new Void[] {});
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			} else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Do nothing
			} else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					Toast.makeText(Podcast32487.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Registered for the ringtone service's result and error broadcasts; both are currently
	 * accepted without any action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver  {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing for now
			} else if ("com.dormeren.ansheedmp3.SetRingtoneService.ERROR".equals(action)) {
				// Nothing for now
			}
		}
	}   

	/**
	 * Merges playlists arriving from the manager service into this screen and into the audio
	 * service, then refreshes the list and menu. PLAYLIST_NOT_LOADED falls back to expanding from
	 * resources, and an ERROR with status ERROR_EXPANDING hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Worked out against the old playlist before it is replaced. It is true when a service
			// exists and either holds no list or holds the same list, for example a service with a
			// null playlist gives true, so the freshly loaded list is handed over below.
			boolean isPlaying = !((audioService == null) ||
					((audioService.getPlaylist() != null) &&
					!audioService.getPlaylist().isSamePlaylist(playlist)));
			// The loaded list takes the default repeat mode OFF and the current shuffle mode,
			// overriding whatever was stored with it.
			if ("com.dormeren.ansheedmp3.Podcast32487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// The manager publishes its result through this static slot rather than in the
				// broadcast extras.
				Playlist loadedList = Podcast32487_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Three cases decide whether the service gets the new list. The same list object
					// needs no index change. The same list with changed contents needs the playing
					// track found again. A different list leaves the service alone, because sync
					// stays false.
					if ((audioService != null) && (playlist != null)) {
						Playlist playingList = audioService.getPlaylist();
						boolean sync = true;
						if (playingList != null) {
							// Called right before each isEqualTo comparison in this receiver.
							Playlist.prepareCompare();
							if (playingList.isEqualTo((Object)playlist)) {
								// Both lists are from the same manager and have
								// the same hash code, so no need to sync tracks
							} else if (playingList.isSamePlaylist(playlist)) {
								// Both lists are from the same manager, but the
								// contents have changed since the audio service's
								// copy of the playlist was updated. Use track
								// index and check for a match
								int trackIndex = playingList.getCurrentIndex();
								// The service's own index is kept only when its entry still
								// matches the service's current item. Otherwise the current item
								// is searched for in the new list, first as an item, then by uri;
								// for example, a current item found at position 5 makes trackIndex
								// 5.
								if ((trackIndex == -1) ||
										!AudioItem.areSame(playingList.getItem(trackIndex),
												audioService.getCurrentItem())) {
									// The track index did not work, so try
									// matching the current track
									AudioItem playingTrack = audioService.getCurrentItem();
									if (playingTrack != null) {
										trackIndex = playlist.indexOf(playingTrack);
										if (trackIndex == -1) {
											trackIndex = playlist.indexOfUri(playingTrack.uri);
										}
									} else {
										trackIndex = -1;
									}
								}
								// An index of -1 or one out of range leaves the new list's current
								// index unchanged.
								if (playlist.isValidIndex(trackIndex)) {
									playlist.setCurrentIndex(trackIndex);
								}
							} else {
								sync = false;
							}
							if (sync)
								playlist.playbackState = audioService.getState();
						}
						if (sync) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					// Only the LOADED path saves the list here; the EXPANDED path relies on the
					// expand intent asking the manager to save.
					refreshList();
					savePlaylist();
					// Also gives the list to the service when it held no list before the load,
					// which the sync step above skips.
					if (isPlaying && (audioService != null)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isAutoRefreshEnabled();
					isDebugEnabled();
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}
			} else if ("com.dormeren.ansheedmp3.Podcast32487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the tracks are rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.dormeren.ansheedmp3.Podcast32487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same merge as for a loaded list, except that the save is skipped because the
				// expand request set SAVE_AFTER_EXPANDING.
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedList = Podcast32487_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					if ((audioService != null) && (playlist != null)) {
						Playlist playingList = audioService.getPlaylist();
						boolean sync = true;
						if (playingList != null) {
							Playlist.prepareCompare();
							if (playingList.isEqualTo((Object)playlist)) {
								// Both lists are from the same manager and have
								// the same hash code, so no need to sync tracks
							} else if (playingList.isSamePlaylist(playlist)) {
								// Both lists are from the same manager, but the
								// contents have changed since the audio service's
								// copy of the playlist was updated. Use track
								// index and check for a match
								int trackIndex = playingList.getCurrentIndex();
								if ((trackIndex == -1) ||
										!AudioItem.areSame(playingList.getItem(trackIndex),
												audioService.getCurrentItem())) {
									// The track index did not work, so try
									// matching the current track
									AudioItem playingTrack = audioService.getCurrentItem();
									if (playingTrack != null) {
										trackIndex = playlist.indexOf(playingTrack);
										if (trackIndex == -1) {
											trackIndex = playlist.indexOfUri(playingTrack.uri);
										}
									} else {
										trackIndex = -1;
									}
								}
								if (playlist.isValidIndex(trackIndex)) {
									playlist.setCurrentIndex(trackIndex);
								}
							} else {
								sync = false;
							}
							if (sync)
								playlist.playbackState = audioService.getState();
						}
						if (sync) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					refreshList();
					if (isPlaying && (audioService != null)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}
				// Progress is hidden whether or not a list was published, so a finished expansion
				// always collapses the refresh action.
				hideRefreshProgress();
			} else if ("com.dormeren.ansheedmp3.Podcast32487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing for now
			} else if ("com.dormeren.ansheedmp3.Podcast32487.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name; an unknown name would make valueOf throw
				// IllegalArgumentException.
				String statusName =
						intent.getStringExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only ERROR_EXPANDING has a reaction; other error statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Starts a rebuild of the playlist from the track resource arrays in the manager service. An
	 * empty shell list with the playlist id, manual trigger, shuffle mode, repeat OFF and the
	 * episode class name is published first through setCurrentPlaylist. The result arrives as
	 * PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32487.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast32487_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Podcast32487/podcast_playlist_12";
		builder.trigger = Playlist.PlaylistTrigger.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32487_Episode";
		// Published before the service is started, so the manager already holds the shell when it
		// handles the EXPAND action.
		Podcast32487_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast32487_track_files);
		intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast32487_track_titles);
		intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast32487_track_descriptions);
		intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast32487_track_types);
		intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32487_playlist.json");
		// Makes the manager write the expanded list to the same JSON file that loadPlaylist reads.
		intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// If the options menu does not exist yet, this only sets progressWhenReady.
		showRefreshProgress();
	}

	/**
	 * Attaches or updates the adapter with the current list and cache source, scrolls to the saved
	 * position, and runs any auto-play once. No view means no action.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		// The adapter is built once, with this activity passed for the listener arguments and the
		// row layout for this podcast.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Podcast32487.this, Podcast32487.this, Podcast32487.this, 
					playlist, cacheService, R.layout.podcast_list_row_podcast32487));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null)
					adapter.setCacheSource(cacheService);
			}
		}
		// Every refresh jumps back to the stored "listIndex", so a list change does not keep the
		// current scroll.
		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			// A track from the launching intent takes priority. It plays only if the service is
			// stopped, or paused on a different list, and both auto-play flags are cleared either
			// way, so auto-play is tried at most once. Example: AutoPlayTrack 2 with a stopped
			// service calls playTrack(2).
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
					playTrack(autoPlayTrack);
				autoPlayFirst = false;
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
					playTrack(0);
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Gives the shuffle mode used for built, loaded and expanded lists; the value assigned on the
	 * first line is what every caller receives.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Scrolls to the first-visible row saved by saveListPosition, defaulting to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}
	
	/**
	 * Stores the first fully visible row plus the list's playback state and current track in this
	 * activity's preferences, using commit so the data is written before the activity goes further
	 * into the background.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example an empty list, and it is stored as 0
			// so restoreListPosition gets a valid position.
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// playbackState is read directly, so it must not be null on any list that
						// reaches here.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is bound and its list counts as the same playlist as this screen's;
	 * receivers and the prev/next buttons depend on it.
	 */
	private boolean isPlaybackActive() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M (API 23) no write-settings grant exists, so the result is true; from M on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}
	
	/**
	 * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE gives false, and
	 * saveAsSound then refuses ringtones but still allows notification and alarm sounds.
	 */
	private boolean isCellularCapable() {
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * External storage counts as available only in the MEDIA_MOUNTED state; a read-only mount
	 * gives false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Looks the clock view up lazily, like setStatusText does for the title.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/**
	 * Expands the refresh action view when the menu item exists; otherwise it sets
	 * progressWhenReady, and onCreateOptionsMenu calls this again once the item is found.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else
			progressWhenReady = true;
	}
	
	/**
	 * Also clears any deferred request, so a menu built later does not show progress for finished
	 * work.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}
		
	/**
	 * On connect, the cache service loads "audio_cache.dat" and then merges
	 * "Podcast32487_cache.dat" into it, so entries from the second file are added on top of the
	 * first. The connection then re-activates the audio service if it plays this list, gives the
	 * adapter the cache source and starts a sync pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The binder holds a reference to the service; get() supplies the instance used until
			// onStop.
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			// The order matters: load runs first and loadAndMerge second, so the merge adds to the
			// data just loaded.
			cacheService.load("audio_cache.dat");
			cacheService.loadAndMerge("Podcast32487_cache.dat");
			isCacheEnabled();
			// If we have an audio service and it is playing from this list,
			// update its copy from cache
			if ((audioService != null) && 
				(playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
				audioService.setActive(true);
			// recyclerView is set in onCreate, before any binding happens in onStart.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(cacheService);
			}
			// Runs after the adapter has the cache source, so the redraw in onPostExecute reflects
			// the synced states.
			cacheTask = new CacheSyncTask();
			if (cacheTask != null)
				cacheTask.execute(new Void[] { } );
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The adapter stops reading cache state; cacheService itself keeps its reference until
			// onStop.
			cacheBound = false;
			cacheData = null;
			isCacheEnabled();
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource((CacheSource)null);
			}
		}
	};
	
	/**
	 * Publishes the current list through the manager's static slot and asks the manager to save it
	 * to the JSON file; the PLAYLIST_SAVED reply is ignored.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.dormeren.ansheedmp3.Podcast32487.PlaylistManager.action.SAVE", null, Podcast32487.this, Podcast32487_PlaylistManager.class);
		i.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32487_playlist.json");
		Podcast32487_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}
	
	/**
	 * Background pass that brings each playlist item's cache entry in line with the files on disk
	 * and with playback. Items the service tracks get locked when their downloaded file exists,
	 * unlocked or reset to NONE when it does not, queued downloads restarted, and stale PLAYING or
	 * STREAMING states set to STOPPED. The current track is marked STREAMING, PLAYING or PAUSED.
	 * It returns whether anything changed, and onPostExecute redraws only then.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Object[] params) {
			// Both fields are copied at the start, so the loop keeps the same list and service
			// even if the fields change during the pass.
			Playlist currentList = playlist;
			AudioCacheService cacheService = Podcast32487.this.cacheService;
			boolean changed = false;
			if ((currentList != null) && (cacheService != null)) {
				// Storage and download permission are read once per pass, not once per item.
				boolean haveStorage = StorageUtils.isExternalStorageAvailable();
				boolean canDownload = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean isPlaying = currentList.isSamePlaylist(audioService.getPlaylist());
					// When this list is not the one playing, AudioItem.empty() is used as the
					// current song.
					AudioItem currentSong = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int count = currentList.size();
					changed = false;
					// isCancelled is checked on each item, so the cancel(true) from onStop ends
					// the pass early.
					for (int n = 0; (n < count) && !isCancelled(); ++n) {
						AudioItem item = currentList.getItem(n);
						if (item == null)
							continue;
						String fromUri = item.uri;
						boolean isMatch = item.isSameAs(currentSong);
						// Only items the cache service reports through isDownloading get their
						// lock and download state reconciled.
						if (cacheService.isDownloading(fromUri)) {
							CacheItem cacheItem = cacheService.getCacheItem(fromUri);
							// A locked entry whose file has gone, or whose storage is unavailable,
							// is unlocked.
							if (cacheItem.locked) {
								if (!(haveStorage && cacheFileExists(cacheItem.fileName))) {
									cacheService.setLocked(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A finished download is locked when its file exists; a record
								// with no file is reset to NONE.
								if (haveStorage && cacheFileExists(cacheItem.fileName)) {
									cacheService.setLocked(fromUri, true);
								} else {
									cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items restart only when downloading is allowed and the item
							// is remote and not a live stream; the false argument matches the
							// download-only menu action.
							if (canDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
								if (item.isRemote() && !item.type.isLiveStream())
									cacheService.download(item.uri, false); // queue async download
							} else if (((cacheState == CacheItem.CacheState.PLAYING) ||
									(cacheState == CacheItem.CacheState.STREAMING)) && (!isPlaying || !isMatch)) {
								// A row still marked PLAYING or STREAMING that is not the track
								// now playing on this list is set to STOPPED.
								cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The row of the song now playing gets the service's live state; a stopped
						// service leaves its status unchanged.
						if (isPlaying && isMatch) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
								} else {
									cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (audioService.isPaused()) {
								cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only the lock and file reconciliation runs; the
					// continue statements skip entries that are already consistent, so changed
					// becomes true only when something was altered.
					int count = currentList.size();
					changed = false;
					for (int n = 0; (n < count) && !isCancelled(); ++n) {
						AudioItem item = currentList.getItem(n);
						if (item == null)
							continue;
						String fromUri = item.uri;
						if (cacheService.isDownloading(fromUri)) {
							CacheItem cacheItem = cacheService.getCacheItem(fromUri);
							if (cacheItem.locked) {
								if (haveStorage && cacheFileExists(cacheItem.fileName))
									continue;
								cacheService.setLocked(fromUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (haveStorage && cacheFileExists(cacheItem.fileName)) {
									cacheService.setLocked(fromUri, true);
								} else {
									cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			return changed;
		}
		
        @Override
        protected void onCancelled() { }

        @Override
        protected void onPostExecute(Boolean changed) {
        	// A cancelled pass, or one that changed nothing, leaves the list as it is.
        	if (!isCancelled() && changed) {
        		if (recyclerView != null) {
        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
        			if (adapter != null)
        				adapter.notifyDataSetChanged();
        		}
        	}
        }
	}
	
	/**
	 * On connect, the service either receives this list (when it has none or an empty one) or its
	 * own copy of the same list replaces this screen's. Then a cache sync runs and any pending
	 * auto-play starts. Unlike refreshList, this path plays regardless of the service's state.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The service reference comes from the binder; it stays set after disconnect and is
			// cleared in onDestroy.
			audioService = (AudioService)binder.serviceReference.get();
			audioBound = true;
			isDebugEnabled();
			if ((playlist != null) && (audioService != null)) {
				// Bound to service
				Playlist playingList = audioService.getPlaylist();
				// An empty service list is replaced, so the service starts out with this screen's
				// tracks.
				if ((playingList == null) || (playingList.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(isCacheEnabled());
				} else if (playlist.isSamePlaylist(playingList)) {
					// The service's copy carries the live current index and state, so the screen
					// adopts it and the adapter follows.
					playlist = playingList;
					audioService.playerType = 2;
					audioService.setActive(isCacheEnabled());
					isCacheEnabled();
    				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.setPlaylist(playingList);
    				}		
				}
				isCacheEnabled();
				cacheTask = new CacheSyncTask();
				if (cacheTask != null)
					cacheTask.execute(new Void[] { } );
				// A track from the launching intent is played here when the service bound after
				// refreshList ran; clearing the fields stops refreshList from playing it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is reset; the audioService field keeps its reference.
			audioBound = false;
		}
	};
	
	/**
	 * Hands one track to SetRingtoneService with its playlist folder and type (1 ringtone, 2
	 * notification, 4 alarm). First it checks, with a toast for each failure: storage mounted,
	 * playlist present, valid item, not a live stream, and a phone-capable device for ringtones.
	 */
	private void saveAsSound(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null; 
				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);
				if (item != null) {
					// Live streams have no fixed file to install, so they are refused before any
					// service call.
					if (item.type.isLiveStream()) {
							Toast.makeText(Podcast32487.this,
									getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
									Toast.LENGTH_LONG).show();
							return;
					}
					// Only type 1 needs a phone radio; notification and alarm sounds go ahead on
					// any device.
					boolean isCellular = isCellularCapable();
					if (!isCellular) {
						if (ringtoneType == 1) {
							Toast.makeText(Podcast32487.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						} 
					}
					// The item goes as a Parcelable extra together with the folder, so the service
					// can find the file.
					Intent serviceIntent = new Intent(Podcast32487.this, SetRingtoneService.class);
					serviceIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(serviceIntent);
				} else 
					Toast.makeText(Podcast32487.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else 
				Toast.makeText(Podcast32487.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(Podcast32487.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} 
	}
	
	/**
	 * Builds an analytics event name from "Podcast": replaceFirst looks for a lowercase "p", finds
	 * none, and the string is then lower-cased, giving "podcast_event".
	 */
	private static String eventName() {
		String event = "Podcast";
		String firstUpper = String.valueOf(event.charAt(0)).toUpperCase();
		String firstLower = String.valueOf(event.charAt(0)).toLowerCase();
		// replaceFirst treats its first argument as a regular expression; a single letter matches
		// itself.
		String capitalized = event.replaceFirst(firstLower, firstUpper);
		return capitalized.toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast32487_activity_title);
	}

	/**
	 * Asks the shared helper whether a parent screen can be reached, passing "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a resource array, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
		// The parameter shadows the swatchColor field, so only toolbarColor changes here, and -1
		// means no swatch.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}
	
	/**
	 * Share is pinned to the toolbar with an icon when showShareAction is set and removed
	 * otherwise. Refresh is kept only when needsRefresh is set, and any deferred progress request
	 * is applied once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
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
		// Keeping refreshItem lets showRefreshProgress and hideRefreshProgress reach the action
		// view; removing the item clears the reference so they become no-ops.
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Shows "go to current track" only when the service plays this list and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = false;
			if ((playlist != null) && (audioService != null)) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				enabled = isPlaying && (trackIndex != -1);
			}
			item.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Runs the toolbar actions and returns true for each one it handles. Repeat actions count as
	 * handled only when a playlist exists, and unhandled items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
		// Opens the episode screen for the current track only when the service plays this list;
		// otherwise a toast says there is no current track.
		case R.id.goto_current_track:
			{
				boolean started = false;
				if (playlist != null && audioService != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					if (isPlaying && (trackIndex != -1)) {
						Intent intent = new Intent(this, Podcast32487_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);
						Podcast32487_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						started = true;
					}
				}
				if (!started)
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.share:
			{
				// The message is built from the service's now-playing text, unless it equals the
				// no_track string, followed by the item uri. Without a track it comes from
				// describeItem on the current list item, and if still empty it falls back to the
				// app name.
				String msg = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
						msg = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (msg.length() > 0)
							msg += " ";
						msg += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem item = playlist.getCurrentItem();
					msg = describeItem(item);
				}
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AppUtils.getAppName(this, swatchColor));
				} 

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
			}		
			handled = true;
			break;
		// Sends the service's stop action; an unbound service makes this a no-op.
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);		
			}
			handled = true;
			break;
		// Saves the scroll position first, because the list is rebuilt and refreshList scrolls
		// back to it.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			}
			break;
		case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
			break;
		// The three repeat actions set the mode silently, since setRepeatMode gets a null message.
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;			
		case R.id.preferences:
			Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
			startActivity(preferencesIntent);
			handled = true;
			break;
		default:
			break;
		}
		// Items not handled above go to the superclass, for example the home button.
		return handled || super.onOptionsItemSelected(menuItem); 
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the info
	 * fetch for pendingItem, so showing it again after recreation restarts a fetch that was in
	 * progress.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each section below follows the same rule: a non-empty value shows its heading,
			// divider and text, and an empty or null value hides all three with GONE so no empty
			// gap remains.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
					titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
							trackInfoTitle :
								getString(com.dormeren.ansheedmp3.R.string.track_has_no_title));
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
				// showTrackInfo always blanks artist, album and year, so these sections are hidden
				// whenever the data comes from that method.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll position is restored only when there is a description, since
						// it is the only text long enough to scroll.
						final ScrollView scrollView = 
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the newly set text has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Runs whenever progress dialog 3 is prepared; the result comes back through the listener,
		// and showTrackInfo then replaces this dialog with dialog 2.
		case 3:
			{
				// Copied to a final local because the fallback runnable needs it after the fields
				// have been cleared.
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams query the stream server for listener and bitrate data; other
					// tracks read tag info from the asset or over HTTP.
					if (item.type.isLiveStream()) {
						// Live streams get their info from the stream server
						if (differsFromLastBad(item.uri)) {
							// The task is stored in pendingTask so cancelling the progress dialog
							// can stop it.
							pendingItem = item;
							StreamInfoTask.DownloadListener callback = new Podcast32487DownloadListener(this, item);
							StreamInfoTask task = new StreamInfoTask(callback);
							pendingTask = task;
							task.execute(item.uri);
						} else {
							// The uri matches lastBadHtml, so no request is made and the dialog
							// opens at once with an empty result.
							showTrackInfo(item, DownloadResult.empty());
						}	
					} else {
						pendingItem = item;
						TrackInfoListener callback = new Podcast32487TrackInfoCallback(this, item);
						// Assets are opened locally through an AssetFileDescriptor; every other
						// uri goes to HttpInfoTask.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							pendingTask = task;
							try {
								// The playlist folder, when set, is put in front of the uri, for
								// example folder "audio" and uri "a.mp3" give "audio/a.mp3".
								String assetPath = item.uri;
								String folderName = playlist.folder;
								if ((folderName != null) && !("".equals(folderName)))
									assetPath = folderName + "/" +assetPath;
								task.execute(getAssets().openFd(assetPath));
							} catch (IOException ex) {
								ex.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, DownloadResult.empty());
										}
									});
							}
						} else {
							HttpInfoTask task = new HttpInfoTask(callback);
							pendingTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// No pending item means nothing to fetch; the progress dialog is removed on
					// the next loop pass rather than while it is being prepared.
					if (handler != null)
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
				}
			}
			break;
		}		
	}

	/**
	 * Dialog 2 is an alert built around the inflated track-info layout, and dialog 3 is a progress
	 * dialog whose cancel stops the fetch. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
				
		switch (id) {
		// The layout is inflated once per dialog creation and kept in trackInfoView so
		// onPrepareDialog can fill it.
		case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int whichButton) {
						// Both OK and back-cancel clear the flag, so a later onSaveInstanceState
						// does not save the dialog as showing.
						showingTrackInfo = false;
		            }
		        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
		            }
		        }).create();
			}
		case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running task, clears the pending item and removes the
				// dialog, so the next showDialog(3) creates a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
				    public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
				    }
				});
				dialog = progressDialog;
			}
			break;
		}
		
		// Only dialog 3 reaches here through dialog; dialog 2 returns directly from its case.
		return (dialog != null) ? dialog : super.onCreateDialog(id);
	}	
	
	/**
	 * Builds the long-press menu for one row. Each entry takes a menu group and the row position
	 * as its item id. Without a bound cache service the menu holds only the header and, when
	 * enabled, Share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);			
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Every playback and download entry depends on cache state, so all of them sit inside
			// this check.
			if (cacheService != null) {
				String uri;
				boolean isPlaying;
				boolean condition;
				
				// Remote, non-local and not-yet-cached items get download, cancel and stream
				// options driven by the cache state; other items take the else branch, which is
				// driven by the playlist's playback state.
				if ((audioItem != null) && audioItem.isRemote() &&
					!audioItem.isLocal() && 
						!cacheService.isCached(audioItem.uri)) {
						// Download entries appear only when cacheDownloadEnabled is set and the
						// item is not queued, downloading, downloaded or playing.
						if (cacheDownloadEnabled) {
							uri = audioItem.uri;
							if (cacheService == null)
								condition = true;
							else {
								CacheItem.CacheState cacheState = cacheService.getStatus(uri);
								condition = ((cacheState == CacheItem.CacheState.QUEUED) ||
										(cacheState == CacheItem.CacheState.DOWNLOADING) ||
										(cacheState == CacheItem.CacheState.DOWNLOADED) ||
										(cacheState == CacheItem.CacheState.PLAYING));
							}
							if (!condition) {
								// Download-and-play is held back while the item is streaming, but
								// download-only is still offered.
								if (cacheService.getStatus(audioItem.uri) !=
										CacheItem.CacheState.STREAMING)
									menu.add(PODCAST_MENU_GROUP_DOWNLOAD,
											position, 0,
											R.string.audio_context_menu_download_and_play);
								menu.add(PODCAST_MENU_GROUP_DOWNLOAD_TEMP,
										position, 0,
										R.string.audio_context_menu_download);
							}
						}
						// Cancel appears only while the cache reports DOWNLOADING for this uri.
						uri = audioItem.uri;
						condition = ((cacheService != null) &&
								(cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING));
						if (condition) {
							menu.add(PODCAST_MENU_GROUP_CANCEL_DOWNLOAD, position, 0,
									R.string.audio_context_menu_cancel_download);
						}
						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						uri = audioItem.uri;
						boolean canStream;
						if (cacheService == null)
							canStream = false;
						else {
							CacheItem.CacheState cacheState = cacheService.getStatus(uri);
							canStream = ((cacheState != CacheItem.CacheState.STREAMING) &&
									(cacheState != CacheItem.CacheState.DOWNLOADING) &&
									(cacheState != CacheItem.CacheState.DOWNLOADED) &&
									(cacheState != CacheItem.CacheState.PLAYING));
						}
						if (canStream) {
							menu.add(PODCAST_MENU_GROUP_STREAM, position, 0,
									R.string.audio_context_menu_stream);
						}
						// Pause, stop and rewind for remote items follow the service's live state
						// and apply only to this list's current row.
						isPlaying = (audioService != null) &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position);
						condition = isPlaying && audioService.isPlaying();
						if (condition) {
							menu.add(PODCAST_MENU_GROUP_PAUSE, position, 0,
									R.string.audio_context_menu_pause);
						}
						// Stop appears while playing or paused; rewind also needs a position above
						// zero.
						condition = isPlaying && (audioService.isPlaying() ||
								audioService.isPaused());
						if (condition) {
							menu.add(PODCAST_MENU_GROUP_STOP, position, 0,
									R.string.audio_context_menu_stop);
							if (audioService != null) {
								int trackPosition = audioService.getPosition();
								if (trackPosition > 0)
									menu.add(PODCAST_MENU_GROUP_REWIND,
										position, 0,
										R.string.audio_context_menu_rewind);
							}
						} else {
							// A row that is not the current one offers rewind only when the cache
							// holds a saved position above zero.
							if (cacheService.getProgress(audioItem.uri) > 0) {
								menu.add(PODCAST_MENU_GROUP_REWIND, position,
										0, R.string.audio_context_menu_rewind);
							}
						}
					} else {
					// For local or cached items the state comes from playlist.playbackState, which
					// the playlist receiver copies from the service.
					isPlaying = (audioService != null) &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					// playbackState is read before the isPlaying test, so the playlist must have a
					// non-null state here.
					AudioService.PlaybackState playerState = playlist.playbackState;
					condition = isPlaying &&
							(playerState == AudioService.PlaybackState.Playing);
					// Play is offered unless this row is the current one and is already playing.
					if (!condition) {
						menu.add(PODCAST_MENU_GROUP_PLAY, position, 0,
								R.string.audio_context_menu_play);
					}
					if (isPlaying) {
						// Pause is offered while the current row is playing or still preparing.
						condition = (playerState == AudioService.PlaybackState.Playing) ||
									(playerState == AudioService.PlaybackState.Preparing);
						if (condition) { 
							menu.add(PODCAST_MENU_GROUP_PAUSE, position, 0,
									R.string.audio_context_menu_pause);
						}
						// Stop is offered in any state except Stopped, including while paused.
						if (playerState != AudioService.PlaybackState.Stopped) {
							menu.add(PODCAST_MENU_GROUP_STOP, position, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null) {
							int trackPosition = audioService.getPosition();
							if (trackPosition > 0)
								menu.add(PODCAST_MENU_GROUP_REWIND,
									position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						// Rows that are not current offer rewind only when there is saved cache
						// progress.
						if (cacheService.getProgress(audioItem.uri) > 0) {
							menu.add(PODCAST_MENU_GROUP_REWIND, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					// Delete removes the cached file and appears only for items the cache reports
					// as cached.
					if ((audioItem != null) && cacheService.isCached(audioItem.uri)) {
						menu.add(PODCAST_MENU_GROUP_DELETE, position, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added whether or not the cache service is bound.
			if (shareEnabled) {
				menu.add(PODCAST_MENU_GROUP_SHARE, position, 0, 
						R.string.audio_context_menu_share);
			}		
		}
	}
	
	/**
	 * Handles the return from the write-settings screen. If writing is now allowed and a request
	 * is pending, the save continues into the storage-permission step; otherwise the pending
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// The result code is ignored, since that settings screen gives no useful result; the
			// permission is checked again instead.
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
					saveWithStoragePermission(pendingRequestCode, pendingItemIndex);
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		// The superclass still sees every result, including request code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player bar buttons. Play and pause act through the service. Previous and next go
	 * through the service only while it plays this list, and otherwise move this list's current
	 * index and redraw. The repeat indicator cycles the repeat mode.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play gives the service this list and plays its current index, or index 0 when there
			// is no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// getCurrentIndex can return -1, which is passed on unchanged as the track
					// index.
					intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			} else if (id == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			} else if (id == R.id.prev) {
				// While the service plays another list, previous and next change only this list's
				// highlighted row, not the audio.
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					// Moves the current index locally without starting playback.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// With no playlist the cycle starts from OFF.
				Playlist.RepeatMode repeatMode = (playlist != null) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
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
	 * Decodes a context-menu choice: the group id picks the action and the item id is the row
	 * position. Every listed group counts as handled even when its preconditions fail, so the
	 * superclass never sees those groups.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// -1 marks an entry with no position, which goes straight to the superclass.
		if (item.getItemId() != -1) {
			int menuGroup = item.getGroupId();
			int position = item.getItemId();
			AudioItem audioItem;
			switch (menuGroup) {
			// Setting pendingItem before showDialog(3) matters, because onPrepareDialog starts the
			// fetch for whatever pendingItem holds.
			case PODCAST_MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				handled = true;
				break;
			case PODCAST_MENU_GROUP_PLAY:
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case PODCAST_MENU_GROUP_PAUSE:
				// Pause and stop act only when the chosen row is the current row of the list the
				// service is playing, so a stale menu cannot stop a different track.
				if ((audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, Podcast32487.this, audioService.getClass());
					startService(intent);		
				}
				handled = true;
				break;
			case PODCAST_MENU_GROUP_STOP:
				if ((audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getStopAction(), null, Podcast32487.this, audioService.getClass());
					startService(intent);
				}		
				handled = true;
				break;
			// Rewinding the current track seeks the service to 0 and resets the saved cache
			// progress; for any other row only the saved progress is reset, so it will start from
			// 0 the next time it plays.
			case PODCAST_MENU_GROUP_REWIND:
				if ((audioService != null) && (playlist != null)) {
					boolean rewound = false;
					if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(position), 0);
						rewound = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				handled = true;
				break;
			// Download-and-play: the cache service downloads the item and then fires a
			// PendingIntent that plays this row with its title. Without a bound cache service the
			// same request goes out as a DOWNLOAD intent with AUTOPLAY true.
			case PODCAST_MENU_GROUP_DOWNLOAD:
				handled = true;
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isRemote() &&
							!audioItem.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent separate from other play
						// intents created earlier.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = createPlayPendingIntent(this, playlist, position,
								audioItem.title, requestCode);
						if (playIntent != null) {
							if (cacheService != null)
								cacheService.downloadFile(audioItem.uri, false, true, playIntent);
							else {
								Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
								intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", playIntent);
						        startService(intent);
							}
							eventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download-only: the false argument and AUTOPLAY false leave playback alone once the
			// file arrives.
			case PODCAST_MENU_GROUP_DOWNLOAD_TEMP:
				handled = true;
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isRemote() &&
							!audioItem.type.isLiveStream()) {
						if (cacheService != null)
							cacheService.download(audioItem.uri, false);
						else { 
							Intent serviceIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			case PODCAST_MENU_GROUP_STREAM:
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case PODCAST_MENU_GROUP_CANCEL_DOWNLOAD:
				if ((playlist != null) &&
					(cacheService != null)) {
					audioItem = playlist.getItem(position);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				handled = true;
				break;
			case PODCAST_MENU_GROUP_DELETE:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null)
							cacheService.deleteFile(audioItem.uri);
						else { 
							Intent serviceIntent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				handled = true;
				break;
			// Sound saves first need permission to write system settings; only when that is
			// present does the storage permission step run.
			case PODCAST_MENU_GROUP_RINGTONE:
				if (ringtoneRequestEnabled) {
					if (canWriteSettings()) {
						saveWithStoragePermission(1, position);
					} else {
						saveWithSettingsPermission(1, position);
					}
				}
				handled = true;
				break;
			case PODCAST_MENU_GROUP_NOTIFICATION:
				if (notificationRequestEnabled) {
					if (canWriteSettings()) {
						saveWithStoragePermission(2, position);
					} else {
						saveWithSettingsPermission(2, position);
					}
				}
				handled = true;
				break;
			case PODCAST_MENU_GROUP_ALARM:
				if (alarmRequestEnabled) {
					if (canWriteSettings()) {
						saveWithStoragePermission(3, position);	
					} else {
						saveWithSettingsPermission(3, position);
					}
				}
				handled = true;
				break;
			// The text comes from describeItem, and the app name is used when that returns
			// nothing; a missing item or playlist shows an error toast instead.
			case PODCAST_MENU_GROUP_SHARE:
				handled = true;
				if (shareEnabled) { 
					Intent sendIntent = null;
					if (playlist != null) { 
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String msg = describeItem(audioItem);
							if (msg.length() == 0)
								msg = getString(R.string.listening_to, AppUtils.getAppName(this, swatchColor));
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
							sendIntent.setType("text/plain");
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;
			}
		}
		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Completes a storage-permission request. Request codes 1, 2 and 3 save the pending item as
	 * ringtone type 1, 2 or 4 when the permission was granted, and other codes go to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveAsSound(pendingItemIndex, 1);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveAsSound(pendingItemIndex, 2);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveAsSound(pendingItemIndex, 4);
				}
				break;
			}
			// Codes other than 1 to 3 belong to the superclass.
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending request is cleared after every result, granted or not, so a later result
		// cannot reuse an old item index.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	

	/**
	 * Sets up the list and the restored dialog state, reads any auto-play track, and then gets the
	 * playlist in one of three ways. It waits for a load or expansion already under way, asks the
	 * manager to load an expandable list, or builds a fixed list straight from the resource
	 * arrays. The services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast32487_activity_title);
		inflatePlayerBar(this);

		// The RecyclerView has to exist before refreshList or any receiver can use it; the layout
		// comes from the setContentView override.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Only an unresolved colour (-1) is replaced by the theme colour.
		if (swatchColor == -1)
			swatchColor = AppUtils.getThemeColor(this);
		
		boolean restoringTrackInfo;
		// Restores the track-info dialog fields and UI flags saved in onSaveInstanceState; the
		// keys must match the ones written there.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pending item means an info fetch was in progress, so it counts as
			// restoring track info and the playlist is loaded with a max age of 0.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null pending item forces restoringTrackInfo to true even when the info dialog
			// itself was not showing.
			if (pendingItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");			
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		
		// AutoPlayTrack defaults to -1, meaning no track; refreshList or the service connection
		// plays it once both the list and the service are ready.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayFirst = false;
		
		// While the manager is still busy, no new request is started and the pending broadcast
		// delivers the list. On a fresh start the expandable check is still made so the refresh
		// action appears.
		if (Podcast32487_PlaylistManager.isLoadingOrExpanding(this)) {
			// Is loading or expanding
			if (savedInstanceState == null)
				playlistExpandable = needsRefresh = Playlist.isExpandable(this, R.array.Podcast32487_track_types,
						R.array.Podcast32487_track_files);
			// Progress is shown only for an expansion, not for a plain load.
			if (Podcast32487_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast32487_track_types,
					R.array.Podcast32487_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// A normal start accepts a saved list up to one day old; while track info is being
				// restored the max age is 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {	
				// A fixed track list needs no service round trip, so it is built synchronously
				// here with the same id, trigger and modes used when expanding.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Podcast32487/podcast_playlist_12";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Podcast32487_track_files,
						R.array.Podcast32487_track_titles, R.array.Podcast32487_track_descriptions,
						R.array.Podcast32487_track_types);
				resourceBuilder.trigger = Playlist.PlaylistTrigger.MANUAL;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32487_Episode";
				// The built list is shown at once; the audio service gets it later through
				// playbackConnection.
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The current rotation is stored so later code can compare against it.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onUserLeaveHint() {}

	/**
	 * After the activity returns from being stopped, an expandable list is refreshed from the
	 * manager's last recorded status: EXPANDED expands again and SAVED reloads with a one-day max
	 * age. Other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Fixed lists built from resources are never reloaded here.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast32487_PlaylistManager.readStatus(this);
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
 
    /**
     * Binds the audio and cache services when neither is bound nor already requested, and
     * registers the four local receivers. A cache service that is still bound just reloads its two
     * files.
     */
    @Override
	public void onStart() {
		super.onStart();
		// The default play mode is read again on every start, so a change made in
		// PodcastPreferences applies after returning.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound, with BIND_AUTO_CREATE; it is started separately, by
        // playTrack.
        if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null,
					Podcast32487.this, AudioService.class);
			intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
	   	// The cache service is started and then bound, so it keeps running after onStop unbinds;
	   	// BIND_IMPORTANT raises its priority while bound.
	   	if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			// The reload uses the same load-then-merge order as the connection callback.
			if (cacheService != null) {
				cacheService.load("audio_cache.dat");
				cacheService.loadAndMerge("Podcast32487_cache.dat");
			}
		}
		// The IntentFilters list every action the matching receiver's switch handles; an action
		// left out here never reaches the receiver.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
           	filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
           	filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
           	filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}		
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
           	filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dormeren.ansheedmp3.SetRingtoneService.ERROR");
           	filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}	
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.Podcast32487.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32487.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32487.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
    }

	/**
	 * Saves the playlist if it is expandable and the manager is idle, cancels the sync task,
	 * unbinds both services, unregisters the four receivers and drops cached views. Order matters:
	 * the adapter loses its cache source and the cache is asked to save before the cache service
	 * is unbound.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Skipped while the manager is saving or expanding, so a second save does not overlap the
		// manager's own.
		if (playlistExpandable && !Podcast32487_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// cancel(true) interrupts the background pass, and onPostExecute then skips the redraw.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		} 

		// Unbinds even when only a bind was requested, because bindService registers the
		// connection before the callback arrives.
		if (audioBound || audioBindRequested) {
			unbindService(playbackConnection);
			audioBound = false;
			audioBindRequested = false;
		}
   		// Clears the adapter's cache source before the service goes away, so rows stop reading its
   		// state.
   		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((CacheSource)null);
		}
		
		// Runs while cacheService still holds the bound instance.
		AudioCacheService.requestSave(this, cacheService);
		
	   	// cacheService is nulled after unbinding; onStart binds again and the connection sets it
	   	// anew.
	   	if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		// Each receiver is unregistered and nulled, which lets onStart register a fresh one.
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Views are dropped here and looked up again by the lazy setters after restart.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
    }

	/**
	 * Cancels any info fetch so its callback does not open a dialog on a destroyed activity, then
	 * drops the item and the service reference.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		// Cleared before the superclass call; onSaveInstanceState has already run by this point.
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves the list scroll position and track state each time the screen loses focus.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		saveListPosition();
		
		// Reset on every pause; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		retainingInstance = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Marks that the activity is being recreated for a configuration change; the retained object
	 * itself is the superclass's.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info dialog state and UI flags under the keys onCreate reads back. The
	 * pending item goes in only when set, and the scroll offset only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is visible; otherwise
		// the earlier value stays in the field and is not written.
		if (showingTrackInfo && (trackInfoView != null)) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		// Strings are written even when null; getString returns null for them on restore, and the
		// dialog code treats null as empty.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
}
