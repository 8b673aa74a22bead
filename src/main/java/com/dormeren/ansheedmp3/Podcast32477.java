/*
 * Shows one podcast's episodes in a RecyclerView and controls their playback through a bound
 * AudioService and their downloads through a bound AudioCacheService. onStart binds both services
 * and registers four local broadcast receivers, and onStop saves state, unbinds the services and
 * unregisters the receivers. The playlist is either built at once from resource arrays or, when it
 * is expandable, requested from the Podcast32477_PlaylistManager service; it then arrives in a
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, which replaces `playlist` and refreshes the
 * adapter. Row context menus encode the action in the group id and the track index in the item id,
 * and onContextItemSelected decodes both. A background CacheSyncTask brings each row's cache state
 * in line with the files on disk and with the player.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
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
import java.util.Date;

/**
 * Implements the PlaylistAdapter listener interfaces so the adapter can pass episode clicks,
 * context-menu creation and its cache and playlist events back to this activity; refreshAdapter
 * passes `this` as each of them.
 */
public class Podcast32477 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.AdapterCacheListener, PlaylistAdapter.AdapterPlaylistListener {
	// Determines whether download options should be shown in the episode options menu
	private static boolean showDownloadOptions;

	// Track info popup data
	String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
	/**
	 * Scroll offset of the track-info dialog; onSaveInstanceState reads it from the dialog's
	 * scroll view, and onPrepareDialog restores it with a posted scrollTo.
	 */
	int infoScrollY;
	private View infoView;
	/**
	 * True while dialog 2 (track info) is open. The dialog's OK button and cancel clear it, and it
	 * is saved across recreation so onPrepareDialog can fill the dialog again.
	 */
	boolean trackInfoShowing;
	AudioItem pendingItem; // used while getting track info
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml returns false for this uri, so onPrepareDialog skips the stream-info fetch for it
	 * and shows the local info straight away; volatile because the field is read across threads.
	 */
	volatile String lastBadHtml; // url of track whose metadata could not be retrieved

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ActivityHelper materialChecker = new AndromoActivity.ActivityHelper();
	/**
	 * Set by onToolbarSwatchReady only when a real color (not -1) is delivered.
	 */
	private int toolbarColor;

	/**
	 * Taken from the binder in audioConnection; null until the service connects and cleared again
	 * in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * Taken from the binder in cacheConnection and cleared in onStop after unbinding, so every use
	 * below checks it for null first.
	 */
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Each receiver field is null while unregistered; onStart registers a receiver only when its
	 * field is null, which keeps it from registering twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	private Toast toast = null;
	private String statusText;

	// Playlist expansion variables
	private boolean refreshInProgress;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh action stays in the menu; it is true only
	 * for expandable playlists.
	 */
	private boolean needsRefresh;
    /**
     * Set from the track-type and track-file resource arrays in onCreate and saved across
     * recreation; onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;

	// Variables needed to start play when services become ready
	private boolean playRequested;

	// For preserving scroll position during screen orientation changes
	private boolean configChanging;

	// Track to play automatically once the audio service is connected
	private int autoPlayTrack = -1;

	private int lastSeekPosition = -536870913;
	private int lastDuration = -536870913;

	/**
	 * -1 means not read yet; onCreate fills it from AppUtils.getThemeColor, and it is also passed
	 * to AppUtils.getAppName for the share fallback text.
	 */
	int themeColor = -1;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	// Broadcast
	private LocalBroadcastManager broadcastManager;

	private CacheSource cacheListener;

	/**
	 * serviceBound is true once audioConnection has connected, and serviceBinding is true once a
	 * bind has been requested. onStart binds only when both are false, so a bind still in progress
	 * is not repeated, and serviceBinding is reset only in onStop after unbindService.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * cacheStarted marks that the cache service was started and bound in onStart, and cacheBound
	 * marks that it has connected; onStop unbinds when either is set and resets both.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;

	/**
	 * Runs when the audio service connects. If the service already holds a non-empty playlist with
	 * the same identity, this activity adopts the service's instance; if the service holds none,
	 * it receives this activity's playlist. A service busy with a different playlist is left
	 * alone. After that a cache sync starts, any pending auto-play runs and the options menu is
	 * rebuilt, because onPrepareOptionsMenu depends on audioService.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; if get() yields null, audioService
			// stays null and the playlist reconciliation below is skipped.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			if(playlist != null && audioService != null) {
				// Make sure we synchronize the current playlist instance between this activity and the service
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist; // keep instance identical
						// Every play, pause, stop and start intent this activity sends uses the
						// same player type value 2.
						audioService.playerType = 2;
						audioService.setActive(true);

						// Update item playability
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// Service has not yet been assigned a playlist, assign with the current one
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// Started now so the row of the current track can take its playing, streaming or
				// paused state from the newly connected player.
				startCacheSync();
				// An explicit auto-play track takes priority over a plain play request. Both are
				// cleared afterwards so that refreshAdapter does not start playback a second time.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playRequested = false;
				} else if(playRequested) {
					playTrack(0);
					playRequested = false;
				}
			}

			// Trigger the creation of the options menu
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Runs when the cache service connects. It loads the shared audio_cache.dat first and then
	 * merges this podcast's own cache file into it; after that the adapter gets the service as its
	 * cache source and a sync starts.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.load("audio_cache.dat");
			cacheService.loadAndMerge("Podcast32477_cache.dat");

			// Refresh list to indicate current item is playable
            if(audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setActive(true);

			// With the cache source attached, the rows can show download and progress state.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
				adapter.setCacheSource(cacheService);

			// Kick off a sync to reflect current status of files
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Detaches the adapter from the lost service so the rows stop reading cache state from
			// it.
			cacheBound = false;
			cacheListener = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
				adapter.setCacheSource((CacheSource) null);
		}
	};

	//--------------------------------------------------------------------------------------------
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the current-time view between visible and invisible, so two ticks
			// make one blink. Nothing happens until showCurrentTime has looked up the view.
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reschedules itself every 1000 ms only while the service reports that it is playing,
			// so the updates stop on the first tick after playback stops or pauses.
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 from the service is still written to the seek bar, but the
					// time text shows 0:00 instead of a formatted -1.
					if(position != -1) {
						seekBar.setProgress(position);
						showCurrentTime(FormatUtils.formatTime(position));
					} else {
						seekBar.setProgress(position);
						showCurrentTime("0:00");
					}
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * showStatus and showCurrentTime look these views up lazily. onStop and playTrack null
	 * titleView so that the next showStatus looks it up again.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private boolean blinkState = false;

	/**
	 * These flags gate the ringtone, notification, alarm and share actions in
	 * onContextItemSelected; shareEnabled also decides whether the share row appears in
	 * onCreateItemContextMenu.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean shareEnabled = false;
	private boolean showShare = false;

	/**
	 * Created on the thread that builds the activity, which is the main thread. Dialog changes
	 * triggered by info-task results and failures are posted through it.
	 */
	final private Handler mainHandler = new Handler();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
        // The "material" key is passed to the shared helper to decide whether the parent activity
        // is reachable.
        return materialChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.dormeren.ansheedmp3.R.string.Podcast32477_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from the activity_000_classes resource array.
		return getResources().getStringArray(com.dormeren.ansheedmp3.R.array.activity_000_classes);
	}

	//--------------------------------------------------------------------------------------------
	// 'Static' helpers
	private static Intent buildPlayIntent(Context context, Playlist playlist, int track, String episodeTitle) {
		// Builds a PLAY intent for AudioService that carries the track index, player type 2, the
		// playlist id when there is a playlist, the playlist manager prefix and, when one is
		// given, a non-empty episode title.
		Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", track);
		intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
		if(playlist != null)
			intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast32477_PlaylistManager.getPackagePrefix());
		if(episodeTitle != null && !episodeTitle.isEmpty())
			intent.putExtra("com.dormeren.ansheedmp3.extra.TITLE", episodeTitle);

		// Packs in a PendingIntent that starts a LOAD of the saved Podcast32477_playlist.json
		// through the playlist manager, so the service receives the means to reload this playlist.
		Intent loadIntent = Podcast32477_PlaylistManager.newLoadIntent(context, "Podcast32477_playlist.json");
		// PendingIntents that match on action, component, data and request code share one
		// instance, and with flags 0 an existing one is reused with its old extras; the code from
		// RequestCodes.next() is what separates this one.
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return intent;
	}

	/**
	 * Used for download-and-play in onContextItemSelected, where the result goes to the cache
	 * service with the download request; requestCode is supplied by the caller.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int track, String episodeTitle, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, track, episodeTitle);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds the share text for an item. The title comes first, followed in parentheses by
	 * whichever of album, artist and formatted date are present, then a space and the uri, all
	 * wrapped in the listening_to string. Example: title "Ep 1", artist "B", no album, date
	 * present gives "Ep 1 (B, <date>) <uri>". With no title only the uri is used, and with neither
	 * the format argument is empty.
	 */
	private String describeItem(AudioItem item) {
		String title = "";
		if(item != null) {
			String itemText = item.title;
			if(itemText != null && itemText.length() > 0) {
				// Title with other info in parenthesis
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasAlbum || hasArtist || hasYear) {
					itemText += " (";
					if(hasAlbum) {
						itemText += album;
						if(hasArtist) {
							itemText += ", " + artist;
						}
						if(hasYear) {
							// The item's date string is parsed by DateParser and shown with an
							// abbreviated month. The album, artist and date branches each repeat
							// this step so the commas fall correctly.
							Date date = DateParser.parse(year);
							itemText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if(hasArtist) {
						itemText += artist;
						if(hasYear) {
							Date date = DateParser.parse(year);
							itemText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if(hasYear) {
						Date date = DateParser.parse(year);
						itemText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					itemText += ")";
				}
				// itemText is never empty here, so the uri always follows after one space.
				title = (itemText.length() > 0 ? itemText + " " : itemText) + item.uri;
			} else {
				if(item.uri != null && item.uri.length() > 0)
					title = item.uri;
			}
		}
		// The composed text is the format argument of the listening_to resource.
		return getString(com.dormeren.ansheedmp3.R.string.listening_to, title);
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public final void onEpisodeClick(int track) {
		// Start activity that displays details about podcast
		if(track < 0)
			return;

		// Opens the episode detail screen with CLEAR_TOP and passes only the track index. The
		// playlist itself reaches that screen through the playlist manager's loaded-playlist slot,
		// set on the next line.
		Intent intent = new Intent(this, Podcast32477_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", track);
		Podcast32477_PlaylistManager.setLoadedPlaylist(playlist);

		// The detail screen starts through StartActivityAction, handed to
		// AdLoader.showInterstitial.
		AdLoader.showInterstitial(this, new StartActivityAction(this, intent));
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Menu group ids encode the action and item ids carry the playlist index, which
		// onContextItemSelected decodes: 11 download and play, 12 download, 13 cancel download, 14
		// stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Without a cache
		// service only the share entry can appear.
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if(item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(com.dormeren.ansheedmp3.R.string.audio_context_menu_title);

			if(cacheService != null) {
				// Offer download options?
				if(item != null && item.isRemote()
						&& !item.isLocal() && !cacheService.isCached(item.uri)) {
					if(showDownloadOptions) {
						CacheItem.CacheState status = cacheService.getStatus(item.uri);
						// Example: status NONE offers both download-and-play and download; status
						// STREAMING offers download only, because of the inner check.
						if(status != CacheItem.CacheState.QUEUED
								&& status != CacheItem.CacheState.DOWNLOADING
								&& status != CacheItem.CacheState.DOWNLOADED
								&& status != CacheItem.CacheState.PLAYING) {
							// Don't offer to download-and-play if currently streaming the file
							if(cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, index, Menu.NONE,
										com.dormeren.ansheedmp3.R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, Menu.NONE,
									com.dormeren.ansheedmp3.R.string.audio_context_menu_download);
						}
					}

					// Item is currently downloading?
					if(cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
						menu.add(13, index, Menu.NONE,
								com.dormeren.ansheedmp3.R.string.audio_context_menu_cancel_download);

					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					CacheItem.CacheState status = cacheService.getStatus(item.uri);
					if(status != CacheItem.CacheState.STREAMING
							&& status != CacheItem.CacheState.DOWNLOADING
							&& status != CacheItem.CacheState.DOWNLOADED
							&& status != CacheItem.CacheState.PLAYING)
						menu.add(14, index, Menu.NONE,
								com.dormeren.ansheedmp3.R.string.audio_context_menu_stream);

					// Top-level play and stop controls
					boolean showPlayPauseStop = false;
					// Pause, stop and position-based rewind apply only to the current index of the
					// playlist that the service itself holds.
					if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						showPlayPauseStop = true;

					if(showPlayPauseStop && audioService.isPlaying()) {
						menu.add(16, index, Menu.NONE,
								com.dormeren.ansheedmp3.R.string.audio_context_menu_pause);
					}
					// Rewind needs either a live position above 0 for the current track or, for
					// any other track, saved progress above 0 in the cache.
					if(showPlayPauseStop && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, Menu.NONE,
								com.dormeren.ansheedmp3.R.string.audio_context_menu_stop);

						if(audioService != null && audioService.getPosition() > 0)
							menu.add(18, index, Menu.NONE,
									com.dormeren.ansheedmp3.R.string.audio_context_menu_rewind);
					} else if(cacheService.getProgress(item.uri) > 0)
						menu.add(18, index, Menu.NONE,
								com.dormeren.ansheedmp3.R.string.audio_context_menu_rewind);
				} else {
					// File is cached or not downloadable
                    boolean showPlayPauseStop = false;
                    if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        showPlayPauseStop = true;

					// For cached or local items the menu follows the playlist's own playbackState,
					// not a query to the service. Example for the current track: Playing gives
					// Pause and Stop; Preparing gives Play, Pause and Stop; Paused gives Play and
					// Stop.
					AudioService.PlaybackState state = playlist.playbackState;

                    if(!showPlayPauseStop || state != AudioService.PlaybackState.Playing) {
						menu.add(15, index, Menu.NONE,
								com.dormeren.ansheedmp3.R.string.audio_context_menu_play);
					}

					if(showPlayPauseStop) {
                        if(state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, Menu.NONE,
                                    com.dormeren.ansheedmp3.R.string.audio_context_menu_pause);
                        }
                        if(state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, Menu.NONE,
                                    com.dormeren.ansheedmp3.R.string.audio_context_menu_stop);
                        }

						if(audioService != null && audioService.getPosition() > 0)
							menu.add(18, index, Menu.NONE,
									com.dormeren.ansheedmp3.R.string.audio_context_menu_rewind);
					} else if(cacheService.getProgress(item.uri) > 0)
						menu.add(18, index, Menu.NONE,
								com.dormeren.ansheedmp3.R.string.audio_context_menu_rewind);

					// Delete is offered only for items whose file is in the cache.
					if(item != null && cacheService.isCached(item.uri)) {
						menu.add(19, index, Menu.NONE,
								com.dormeren.ansheedmp3.R.string.audio_context_menu_delete);
					}
				}
			}

			// Share
			if(shareEnabled) {
				// Share is added last, for any valid index, whether or not a cache service is
				// bound.
				menu.add(4, index, Menu.NONE,
						com.dormeren.ansheedmp3.R.string.audio_context_menu_share);
			}
		}
	}

	//--------------------------------------------------------------------------------------------
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * permission is now granted, the pending ringtone request continues; otherwise the pending
	 * request and track are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingRequest != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingRequest, pendingTrackIndex);
			} else {
				pendingRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if(id == com.dormeren.ansheedmp3.R.id.play) {
				if(audioService != null) {
					// Need to attach playlist now so UI can display correctly but won't actually
					// start playing until audio service is started via intent a little further down
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					// Start service (with playlist in case service just launched)
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int track = 0;
					if(playlist != null) {
						track = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", track);
					playIntent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
					startService(playIntent);

					// Analytics event
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if(id == com.dormeren.ansheedmp3.R.id.pause) {
				if(audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if(id == com.dormeren.ansheedmp3.R.id.stop) {
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if(id == com.dormeren.ansheedmp3.R.id.prev) {
				// When the service is not playing this playlist, previous and next only change the
				// selected row and redraw it, without loading or playing anything.
				if(isPlayingThisPlaylist()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
				} else if(playlist != null) {
					// Select the previous item in the playlist without loading or playing the file
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, com.dormeren.ansheedmp3.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			} else if(id == com.dormeren.ansheedmp3.R.id.next) {
				if(isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if(playlist != null) {
					// Select the next item in the playlist without loading or playing the file
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, com.dormeren.ansheedmp3.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if(id == com.dormeren.ansheedmp3.R.id.indicator_shuffle) {
				// Is shuffle currently on?
				Playlist.ShuffleMode mode = getShuffleMode();
				if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					getString(com.dormeren.ansheedmp3.R.string.audio_shuffle_is_on);
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(com.dormeren.ansheedmp3.R.string.audio_shuffle_is_off);
				}
			} else if(id == com.dormeren.ansheedmp3.R.id.indicator_repeat) {
				// Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
				// ALL_TRACKS, ALL_TRACKS back to OFF. A missing playlist counts as OFF, so its
				// first tap selects ONE_TRACK.
				Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(com.dormeren.ansheedmp3.R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(com.dormeren.ansheedmp3.R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(com.dormeren.ansheedmp3.R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem = null;
		int playlistPos = item.getItemId();
		if(playlistPos != -1) {
			int group = item.getGroupId();
			switch(group) {
				// Groups 1 to 3 first need WRITE_SETTINGS. When it is missing, a dialog leads to
				// the system settings screen, and the request resumes in onActivityResult with
				// code 50.
				case 1: // ringtone
					if (canSetRingtone) {
						if (canWriteSettings())
							setRingtoneWithPermission(1, playlistPos);
						else
							requestWriteSettingsPermission(1, playlistPos);
					}
					break;
				case 2: // notification sound
					if (canSetNotification) {
						if (canWriteSettings())
							setRingtoneWithPermission(2, playlistPos);
						else
							requestWriteSettingsPermission(2, playlistPos);
					}
					break;
				case 3: // alarm sound
					if (canSetAlarm) {
						if (canWriteSettings())
							setRingtoneWithPermission(3, playlistPos);
						else
							requestWriteSettingsPermission(3, playlistPos);
					}
					break;
				case 4: // share
					if (shareEnabled) {
						Intent shareIntent = null;
						if(playlist != null) {
							audioItem = playlist.getItem(playlistPos);
							if(audioItem != null) {
								// The share text comes from describeItem; a zero-length result
								// falls back to listening_to with the app name.
								String title = describeItem(audioItem);
								if(title.length() == 0) {
									title = getString(com.dormeren.ansheedmp3.R.string.listening_to,
											AppUtils.getAppName(this, themeColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, title);
							} else
								Toast.makeText(this, com.dormeren.ansheedmp3.R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, com.dormeren.ansheedmp3.R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						if(shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				case 6: // track info
					if(playlist != null) {
						audioItem = playlist.getItem(playlistPos);
						if(audioItem != null) {
							// Storing the item before showDialog(3) matters: onPrepareDialog for
							// dialog 3 reads pendingItem to choose and start the info fetch.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11: // download and play
					if(playlist != null) {
						audioItem = playlist.getItem(playlistPos);
						// Live streams and non-remote items cannot be downloaded. If the cache
						// service is bound it is called directly; otherwise the same request is
						// sent to it as a DOWNLOAD intent carrying the uri, the autoplay flag and
						// the play PendingIntent.
						if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							PendingIntent pendingIntent =
									Podcast32477.buildPlayPendingIntent(this, playlist, playlistPos,
											audioItem.title, requestCode);
							if(pendingIntent != null) {
								if(cacheService != null) {
									cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
									intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							} else
								Toast.makeText(this, com.dormeren.ansheedmp3.R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 12: // download
					if(playlist != null) {
						audioItem = playlist.getItem(playlistPos);
						if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							if(cacheService != null) {
								cacheService.download(audioItem.uri, false);
							} else {
								Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13: // cancel download
					if(playlist != null && cacheService != null) {
						audioItem = playlist.getItem(playlistPos);
						if(audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					break;
				// Stream and play both go through playTrack, which starts the service at this
				// index.
				case 14: // stream
				case 15: // play
					playTrack(playlistPos);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				case 16: // pause
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service holds; setActive(true) is called before the intent is
					// sent.
					if(audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPos)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17: // stop
					if(audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPos)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18: // rewind
					// For the current track the player seeks to 0 and the saved progress is
					// cleared. For any other track only the saved progress is cleared. Either way
					// the list is redrawn so the row shows its reset position.
					if(audioService != null && playlist != null) {
						boolean refresh = false;
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPos)) {
							// Currently playing this file
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if(cacheService != null) // delete saved progress
								cacheService.setProgress(playlist.getUri(playlistPos), 0);
							refresh = true;
						} else if(cacheService != null) {
							// delete saved progress
							cacheService.setProgress(playlist.getUri(playlistPos), 0);
							refresh = true;
						}
						if(refresh) {
							// Refresh list to show rewind location
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19: // delete
					if(playlist != null) {
						audioItem = playlist.getItem(playlistPos);
						if(audioItem != null) {
							// The file is deleted through the bound cache service, or through a
							// DELETE intent when the service is not bound.
							if(cacheService != null) {
								cacheService.deleteFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else
			return super.onContextItemSelected(item);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Obtained before onStart registers the receivers, which rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.dormeren.ansheedmp3.R.string.Podcast32477_activity_title);
		inflatePlayerBar(this);

		recyclerView = findViewById(com.dormeren.ansheedmp3.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Read only on the first creation, while the field still holds its -1 default.
		if(themeColor == -1)
			themeColor = AppUtils.getThemeColor(this);

		boolean showTrackInfo;
		if(savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = showTrackInfo;
			// These keys must match the ones written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
				showTrackInfo = true;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the last status text to the title view.
			if(statusText != null)
				showStatus(statusText);
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showTrackInfo = false;
		}

		Intent intent = getIntent();
		if(intent != null) {
			// Get any intent settings
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playRequested = false;

		// Load the playlist and initialize the adapter
        if(!Podcast32477_PlaylistManager.isLoadingOrExpanding(this)) {
			// Is playlist expandable?
            playlistExpandable = Playlist.isExpandable(this,
					com.dormeren.ansheedmp3.R.array.Podcast32477_track_types,
					com.dormeren.ansheedmp3.R.array.Podcast32477_track_files);

			// This runs only when the manager is not already loading or expanding. An expandable
			// playlist is requested from the saved JSON through the manager and arrives later as a
			// broadcast; otherwise a static playlist is built here from the resource arrays and
			// shown at once.
			if(playlistExpandable) {
				// Expand the playlist as needed
				needsRefresh = true;
				// 86400000 ms is 24 hours. When the track-info dialog was open, or an info fetch
				// was in progress, before recreation, 0 is passed instead.
				long maxAgeMillis = !trackInfoShowing && !showTrackInfo
						? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// Create the default static playlist
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				// The same playlist id is used in loadExpandedPlaylist.
				expander.id = "Podcast32477/podcast_playlist_2";
				expander = expander.addTracks(this,
						com.dormeren.ansheedmp3.R.array.Podcast32477_track_files,
						com.dormeren.ansheedmp3.R.array.Podcast32477_track_titles,
						com.dormeren.ansheedmp3.R.array.Podcast32477_track_descriptions,
						com.dormeren.ansheedmp3.R.array.Podcast32477_track_types);
				expander.trigger = Playlist.PlaylistTrigger.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32477_Episode";
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// The manager is already busy, so its result will arrive by broadcast. Only a fresh
			// start needs expandability worked out again, since saved state already restored it.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						com.dormeren.ansheedmp3.R.array.Podcast32477_track_types,
						com.dormeren.ansheedmp3.R.array.Podcast32477_track_files);
				needsRefresh = playlistExpandable;
			}

			// If the manager is expanding, the refresh indicator shows now or, when the menu does
			// not exist yet, is deferred through refreshInProgress.
			if(Podcast32477_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = findViewById(com.dormeren.ansheedmp3.R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);

		// The current display rotation is stored in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			lastRotation = display.getRotation();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 shows track info. infoView is kept so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			case 2: // track info
				infoView = LayoutInflater.from(this).inflate(
						com.dormeren.ansheedmp3.R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(com.dormeren.ansheedmp3.R.string.track_info_dialog_title)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								trackInfoShowing = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						}).create();
				break;
			case 3: // getting track info
				// Dialog 3 is the indeterminate wait shown while an info task runs. Cancelling it
				// cancels the task, forgets the item and removes the managed dialog; when no task
				// is set, cancelling does none of this.
				ProgressDialog getInfoDialog = new ProgressDialog(this);
				dialog = getInfoDialog;
				getInfoDialog.setMessage(getString(com.dormeren.ansheedmp3.R.string.getting_track_info));
				getInfoDialog.setIndeterminate(true);
				getInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(com.dormeren.ansheedmp3.R.menu.podcast_list_options_menu, menu);

		// The share action is forced into the toolbar with its icon when showShare is set, and
		// removed from the menu otherwise.
		if(showShare) {
			MenuItem item = menu.findItem(com.dormeren.ansheedmp3.R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.dormeren.ansheedmp3.R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(com.dormeren.ansheedmp3.R.id.share);

		// The refresh action is kept only for playlists that need it. If a refresh started before
		// the menu existed, refreshInProgress is set and the progress indicator starts here.
		if(needsRefresh) {
			refreshMenuItem = menu.findItem(com.dormeren.ansheedmp3.R.id.refresh);
			if(refreshInProgress)
				startRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.dormeren.ansheedmp3.R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = findViewById(com.dormeren.ansheedmp3.R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
	}

	@Override
	public void onDestroy() {
		// The pending info task is cancelled so it cannot post a dialog to a destroyed activity.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent = null;
		switch (item.getItemId()) {
			case com.dormeren.ansheedmp3.R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			case com.dormeren.ansheedmp3.R.id.goto_current_track: {
				// Opens the current episode only when the service holds this playlist and there is
				// a current index; otherwise a no_current_track toast is shown.
				intent = null;
				if(playlist != null && audioService != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					int track = playlist.getCurrentIndex();
					if(isPlaying && track != -1) {
						intent = new Intent(this, Podcast32477_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", track);
						Podcast32477_PlaylistManager.setLoadedPlaylist(playlist);
					}
				}
				if(intent == null)
					Toast.makeText(this, com.dormeren.ansheedmp3.R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				else
					startActivity(intent);
				break;
			}
			case com.dormeren.ansheedmp3.R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}
			case com.dormeren.ansheedmp3.R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}
			case com.dormeren.ansheedmp3.R.id.repeat_mode_off: {
				// The repeat options pass a null message, so no toast is shown; without a playlist
				// the item goes to the superclass instead.
				if(playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			}
			case com.dormeren.ansheedmp3.R.id.repeat_mode_all: {
				if(playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			}
			case com.dormeren.ansheedmp3.R.id.repeat_mode_single: {
				if(playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			}
			case com.dormeren.ansheedmp3.R.id.stop:
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			case com.dormeren.ansheedmp3.R.id.refresh:
				// The scroll position and playback state are saved first, because the expanded
				// playlist replaces the adapter's data and refreshAdapter restores the scroll
				// position from these preferences.
				savePlaybackState();
				loadExpandedPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case com.dormeren.ansheedmp3.R.id.share: {
				// Share the current/selected track with other applications
				String title = "";
				// While the service has a track, the share text uses its now-playing text, unless
				// that text is empty or equals the no_track string, and appends the current item's
				// uri. Otherwise the playlist's selected item is described, and an empty result
				// falls back to the app name.
				if(audioService != null && audioService.hasTrack()) {
					// Audio is playing so share that
					String description = audioService.getNowPlayingText();
					if(description != null && description.length() > 0
							&& !description.equals(getString(com.dormeren.ansheedmp3.R.string.no_track))) {
						title = getString(com.dormeren.ansheedmp3.R.string.listening_to, description);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null) {
						if(title.length() > 0)
							title += " ";
						title += currentItem.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					// Share a selected track that is not necessarily the same one audio is currently playing
					title = describeItem(playlist.getCurrentItem());
				}
				if(title.length() == 0) {
					title = getString(com.dormeren.ansheedmp3.R.string.listening_to,
							AppUtils.getAppName(this, themeColor));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				break;
			}
			default:
				handled = false;
		}
		// The superclass sees only items that were not handled here.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause keeps the list position and playback state current for
		// restoreScrollPosition.
		savePlaybackState();
		// Reset here; during a recreation onRetainCustomNonConfigurationInstance sets it again
		// after the pause.
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills dialog 2 from the info fields. Artist, album, year, stream status and description
		// each have a heading, a divider line and a text view, and the three are shown only when
		// the value is non-empty and hidden otherwise. The title falls back to track_has_no_title.
		if(id == 2) {
			if(trackInfoShowing && infoView != null) {
				// Populate the title, artist, album
				TextView text;
				View info;
				View line;
				text = infoView.findViewById(com.dormeren.ansheedmp3.R.id.title_text);
				if(text != null) {
					if(infoTitle != null && infoTitle.length() > 0)
						text.setText(infoTitle);
					else
						text.setText(getString(com.dormeren.ansheedmp3.R.string.track_has_no_title));
				}
				info = infoView.findViewById(com.dormeren.ansheedmp3.R.id.artist_heading);
				line = infoView.findViewById(com.dormeren.ansheedmp3.R.id.artist_line);
				text = infoView.findViewById(com.dormeren.ansheedmp3.R.id.artist_text);
				if(infoArtist != null && infoArtist.length() > 0) {
					if(info != null)
						info.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(text != null) {
						text.setText(infoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					// Don't display the heading or other fields
					if (info != null)
						info.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				info = infoView.findViewById(com.dormeren.ansheedmp3.R.id.album_heading);
				line = infoView.findViewById(com.dormeren.ansheedmp3.R.id.album_line);
				text = infoView.findViewById(com.dormeren.ansheedmp3.R.id.album_text);
				if(infoAlbum != null && infoAlbum.length() > 0) {
					if(info != null)
						info.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(text != null) {
						text.setText(infoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					// Don't display the heading or other fields
					if (info != null)
						info.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				info = infoView.findViewById(com.dormeren.ansheedmp3.R.id.year_heading);
				line = infoView.findViewById(com.dormeren.ansheedmp3.R.id.year_line);
				text = infoView.findViewById(com.dormeren.ansheedmp3.R.id.year_text);
				if(infoYear != null && infoYear.length() > 0) {
					if(info != null)
						info.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(text != null) {
						text.setText(infoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					// Don't display the heading or other fields
					if (info != null)
						info.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				info = infoView.findViewById(com.dormeren.ansheedmp3.R.id.shoutcast_heading);
				line = infoView.findViewById(com.dormeren.ansheedmp3.R.id.shoutcast_line);
				text = infoView.findViewById(com.dormeren.ansheedmp3.R.id.shoutcast_text);
				if(infoShoutcast != null && infoShoutcast.length() > 0) {
					if(info != null)
						info.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(text != null) {
						text.setText(infoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					// Don't display the heading or other fields
					if (info != null)
						info.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				info = infoView.findViewById(com.dormeren.ansheedmp3.R.id.description_heading);
				line = infoView.findViewById(com.dormeren.ansheedmp3.R.id.description_line);
				text = infoView.findViewById(com.dormeren.ansheedmp3.R.id.description_text);
				if(infoDescription != null && infoDescription.length() > 0) {
					if(info != null)
						info.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(text != null) {
						text.setText(infoDescription);
						text.setVisibility(View.VISIBLE);

						// Restore scrollY position once view is ready
						final ScrollView scrollView = infoView.findViewById(com.dormeren.ansheedmp3.R.id.scrollview);
						if(scrollView != null) {
							// Posted so the scroll runs after the dialog has been laid out; a
							// scrollTo on a view that is not yet laid out may not take effect.
							scrollView.post(new Runnable() {
												@Override
												public void run() {
													scrollView.scrollTo(0, infoScrollY);
												}
											}
							);
						}
					}
				} else {
					// Don't display the heading or other fields
					if (info != null)
						info.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
		} else if(id == 3) {
			// Dialog 3 chooses the fetch by item type: live streams use StreamInfoTask unless the
			// uri failed before, asset items use AssetInfoTask on an opened file descriptor, and
			// all other items use HttpInfoTask. Each task is kept in trackInfoTask so that a
			// cancel can stop it.
			final AudioItem audioItem = pendingItem;
			if(audioItem != null) {
				if(audioItem.type.isLiveStream()) {
					// Only fetch stream info if it hasn't failed before
					if (isNewHtml(audioItem.uri)) {
						pendingItem = audioItem;
						StreamInfoTask task = new StreamInfoTask(new Podcast32477DownloadListener(this, audioItem));
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
						return;
					}
					// A live stream whose uri failed before skips the network fetch and goes
					// straight to the local info.
					showTrackInfo(audioItem, DownloadResult.empty());
					return;
				}
				pendingItem = audioItem;
				TrackInfoListener listener = new Podcast32477TrackInfoCallback(this, audioItem);
				if(audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String assetPath = audioItem.uri;
						// Example: folder "audio" with asset "ep1.mp3" opens "audio/ep1.mp3"; a
						// null or empty folder opens "ep1.mp3".
						String playlistFolder = playlist != null ? playlist.folder : null;
						String path = playlistFolder != null && !"".equals(playlistFolder)
								? playlistFolder + "/" + assetPath : assetPath;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch(IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if(mainHandler != null) {
							mainHandler.post(
									new Runnable() {
										@Override
										public void run() {
											showTrackInfo(audioItem, DownloadResult.empty());
										}
									});
						}
						return;
					}
				}
				HttpInfoTask task = new HttpInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{audioItem.uri});
				return;
			}
			// With no item to fetch, the wait dialog is removed in a posted call that runs after
			// onPrepareDialog returns.
			if(mainHandler != null)
				mainHandler.post(
						new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Disable 'goto current track' when playlist or playing is not appropriate
		MenuItem item = menu.findItem(com.dormeren.ansheedmp3.R.id.goto_current_track);
		if(item != null) {
			boolean visible = false;
			// The "go to current track" action is visible only under the same condition as its
			// handler in onOptionsItemSelected.
			if(playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int track = playlist.getCurrentIndex();
				if(isPlaying && track != -1)
					visible = true;
			}
			item.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		// Permission request codes 1, 2 and 3 are the request types from
		// setRingtoneWithPermission: ringtone, notification sound and alarm sound.
		switch (requestCode) {
			case 1:
				if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
		// The pending request and track are cleared after any permission result, including codes
		// handled by the superclass.
		pendingRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		// Activity leaving stopped state
		super.onRestart();

        // Only expandable playlists reload. An EXPANDED status reloads through a fresh expand, a
        // SAVED status loads the saved file with a 24-hour maximum age, and any other status does
        // nothing.
        if(playlistExpandable) {
            AdLoader.onActivityRestart();

            // See if it's time to refresh playlist
            PlaylistStatus status = Podcast32477_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

	//--------------------------------------------------------------------------------------------
	// Track if we're changing between screen orientations or otherwise recreating activity
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change rather than
		// finishing.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);

		// Track info may be open
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		// The scroll offset is saved only while the info dialog is open; otherwise no offset is
		// written and onCreate reads its default of 0.
		if(trackInfoShowing && infoView != null) {
			View scrollView = infoView.findViewById(com.dormeren.ansheedmp3.R.id.scrollview);
			if(scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The play mode is read again on every start, so a preference changed in
		// PodcastPreferences takes effect when the user returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to AudioService to determine if something is playing and to set
		// playlist if it's this one
		if(!serviceBound && !serviceBinding) {
			// serviceBinding is set before bindService so that another onStart before the
			// connection arrives does not bind again.
			serviceBinding = true;
			Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheBound && !cacheStarted) {
			// The cache service is started as well as bound; a started service keeps running after
			// this activity unbinds it in onStop.
			cacheStarted = true;

			Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if(cacheBound && cacheService != null) {
			// Service was already running and bound so reload the data
			cacheService.load("audio_cache.dat");
			cacheService.loadAndMerge("Podcast32477_cache.dat");
		}

		// Register broadcast receivers so we receive notifications of play state changes, etc.
		if(cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dormeren.ansheedmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dormeren.ansheedmp3.Podcast32477.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32477.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32477.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved only while the manager is not already saving or
		// expanding it.
		if(playlistExpandable && !Podcast32477_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		// The cache sync reads cacheService and audioService, which are released just below, so it
		// is cancelled first.
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Release bound services
		if(serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null)
			adapter.setCacheSource((CacheSource) null);

		// The cache service is asked to save before it is unbound; cacheService may already be
		// null here.
		AudioCacheService.requestSave(this, cacheService);
		if(cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}

		// Make sure we release all local receivers
		if(cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again after restart; showStatus and showCurrentTime find them
		// lazily.
		titleView = null;
		seekBar = null;

		// Collapses any refresh indicator and clears refreshInProgress, so no stale progress
		// carries over to the next start.
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleTextColor) {
		if(color != -1)
			toolbarColor = color;
	}

	@Override
	protected void onUserLeaveHint() {
	}
	//--------------------------------------------------------------------------------------------

	@Override
	protected void setContentView() {
		setContentView(com.dormeren.ansheedmp3.R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dormeren.ansheedmp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the current
	 * one with repeat off and the current shuffle mode, is brought in line with the service and is
	 * shown; NOT_LOADED starts an expand, and an ERROR_EXPANDING error stops the refresh
	 * indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.dormeren.ansheedmp3.Podcast32477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// If we're currently playing this playlist, the service keeps playing the loaded one
				boolean playing = true;
				// Because && binds tighter than ||, playing becomes false only when there is no
				// service, or when the service holds a different non-null playlist; a service that
				// holds no playlist counts as playing this one.
				if(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					playing = false;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Podcast32477_PlaylistManager.getLoadedPlaylist();
				if(loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);

					// Refresh will set the new adapter
					refreshAdapter();

					// A freshly loaded playlist is saved straight back through the manager; the
					// expanded branch below skips this because the expand request asks the manager
					// to save after expanding.
					savePlaylist();

					if(playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Redraw menu
					supportInvalidateOptionsMenu();
				}
				return;
			}
			if("com.dormeren.ansheedmp3.Podcast32477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadExpandedPlaylist();
				return;
			}
			if("com.dormeren.ansheedmp3.Podcast32477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = true;
				if(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					playing = false;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Podcast32477_PlaylistManager.getLoadedPlaylist();
				if(loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);

					// Refresh will set the new adapter
					refreshAdapter();

					if(playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Redraw menu
					supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
				return;
			}
			if(!"com.dormeren.ansheedmp3.Podcast32477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dormeren.ansheedmp3.Podcast32477.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusName = intent.getStringExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS");
				if(playlistStatusName != null) {
					// valueOf throws IllegalArgumentException unless the extra is the exact name
					// of a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusName);
					switch(status) {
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

	/**
	 * Refreshes the rows on cache status changes and on a reload of either cache file, and shows a
	 * toast when a deleted file belongs to this playlist or when the service reports an error
	 * message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Status has changed so update the RecyclerView
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else if("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Episode was downloaded
				String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && playlist != null)
					playlist.indexOfUri(fromUri);
			} else if("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
				// Episode was deleted; tell the user if it belongs to this playlist
				String fromUri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && playlist != null
						&& playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(Podcast32477.this, com.dormeren.ansheedmp3.R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}
			} else if("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
				// Either 'audio_cache.dat' or 'Podcast32477_cache.dat' was loaded
				String cacheFilename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
				// Either cache file loading starts a new sync, so that the states of the rows
				// match the freshly loaded data.
				if(cacheFilename != null
						&& (cacheFilename.equals("audio_cache.dat")
						|| cacheFilename.equals("Podcast32477_cache.dat"))) {
					startCacheSync();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			} else if(!"com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
				// Show an error message if there was an error
				String message = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
				if(message != null && message.length() > 0)
					Toast.makeText(Podcast32477.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Ignores every player broadcast unless the service is playing this playlist; otherwise it
	 * redraws on state changes, moves the seek bar on position changes and shows error messages in
	 * the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlayingThisPlaylist())
				return; // not the playlist we are managing
			if("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
				intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);

				// Refresh list to show play state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else if("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					showCurrentTime(FormatUtils.formatTime(position));
				}
			} else if("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if(!"com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
				// Show an error message if there was an error
				String message = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
				if(message != null)
					showStatus(message);
			}
		}
	}

	// Synchronizes the cache states of the playlist's items with the files and the player
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Fields are copied into locals so that a playlist or service swapped on the main
			// thread does not change partway through the loop.
			final AudioCacheService cacheService = Podcast32477.this.cacheService;
			final Playlist playlist = Podcast32477.this.playlist;
			boolean needsRedraw = false;
			if(playlist != null && cacheService != null) {
				// When external storage is not available, checkFiles is false and every file
				// counts as missing. Example: a locked entry is then unlocked, and an unlocked
				// DOWNLOADED entry is reset to NONE.
				boolean checkFiles = StorageUtils.isExternalStorageAvailable();
				boolean resumeQueued = StorageUtils.isDownloadAllowed();
				if(audioService != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another playlist, items are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentAudioItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					for(int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean isSameTrack = item.isSameAs(currentAudioItem);
							if(cacheService.isDownloading(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if(cacheItem.locked) {
									if(!(checkFiles && isCachedFileOnDisk(cacheService, cacheItem.fileName))) {
										// Update state for a missing file
										cacheService.setLocked(uri, false);
										needsRedraw = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(checkFiles && isCachedFileOnDisk(cacheService, cacheItem.fileName))
										cacheService.setLocked(uri, true);
									else
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									needsRedraw = true;
								}

								// Allow queued downloads to proceed
								CacheItem.CacheState state = cacheItem.state;
								// A queued download is restarted only when StorageUtils allows
								// downloads and the item is remote and not a live stream.
								if(resumeQueued && state == CacheItem.CacheState.QUEUED) {
									if(item.isRemote() && !item.type.isLiveStream())
										cacheService.download(item.uri, false);
								} else if((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !isSameTrack)) {
									// Clear a playing state that no longer applies
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									needsRedraw = true;
								}
							}

							// Reflect the player state on the current track
							if(isSamePlaylist && isSameTrack) {
								CacheItem.CacheState state;
								// The current track becomes STREAMING or PLAYING while the player
								// runs, and PAUSED when it is paused; a stopped player leaves the
								// track's state unchanged.
								if(audioService.isPlaying()) {
									if(audioService.isStreaming())
										state = CacheItem.CacheState.STREAMING;
									else
										state = CacheItem.CacheState.PLAYING;
								} else {
									if(!audioService.isPaused())
										continue;
									state = CacheItem.CacheState.PAUSED;
								}
								cacheService.setStatus(uri, state);
								needsRedraw = true;
							}
						}
					}
				} else {
					// Audio service is not connected, so only check the file system
					int trackCount = playlist.size();
					for(int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							if(cacheService.isDownloading(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if(cacheItem.locked) {
									if(checkFiles && isCachedFileOnDisk(cacheService, cacheItem.fileName))
										continue;
									cacheService.setLocked(uri, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if(checkFiles && isCachedFileOnDisk(cacheService, cacheItem.fileName))
										cacheService.setLocked(uri, true);
									else
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								needsRedraw = true;
							}
						}
					}
				}
			} else if(playlist != null) {
				AudioCacheService service = cacheService;
			}
			return needsRedraw;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean result triggers a redraw only if the task was not cancelled and the view
			// still exists.
			if(!isCancelled() && (Boolean) result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Fills the info fields for dialog 2. A real download result adds the song title under the
	 * item title, separated by a blank line, and builds the stream status text: online or offline,
	 * current and unique listeners, peak listeners, max listeners and bitrate, one per line.
	 * Artist, album and year are always cleared, so their sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcast;
		// The empty result is compared by reference with DownloadResult.empty(), the same call the
		// fallback paths pass in.
		if(result != null && result != DownloadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			infoTitle = result.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + result.getSongTitle()
					: item.title;
			shoutcast = getString(result.status != 0
							? com.dormeren.ansheedmp3.R.string.metadata_status_online
							: com.dormeren.ansheedmp3.R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(com.dormeren.ansheedmp3.R.string.metadata_current_listeners,
					Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
					+ lineSeparator
					+ getString(com.dormeren.ansheedmp3.R.string.metadata_peak_listeners,
					Integer.valueOf(result.peakListeners))
					+ lineSeparator
					+ getString(com.dormeren.ansheedmp3.R.string.metadata_max_listeners,
					Integer.valueOf(result.maxListeners))
					+ lineSeparator
					+ getString(com.dormeren.ansheedmp3.R.string.metadata_bitrate,
					Integer.valueOf(result.bitrate));
		} else {
			// Show the local info without metadata attached
			infoTitle = item.title;
			shoutcast = "";
		}
		infoShoutcast = shoutcast;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * Clears the task and item at once, then on the main thread removes the wait dialog, fills the
	 * fields, resets the scroll offset to 0 and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		pendingItem = null;

		if(mainHandler != null)
			mainHandler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							fillTrackInfo(item, result);
							infoScrollY = 0;
							trackInfoShowing = true;
							showDialog(2);
							isNewHtml(item.uri);
						}
					});
	}

	private void showCurrentTime(String text) {
		if(currentTimeView == null)
			currentTimeView = findViewById(com.dormeren.ansheedmp3.R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * True only for a non-empty file name whose path, resolved by the cache service, exists on
	 * disk.
	 */
	private boolean isCachedFileOnDisk(AudioCacheService service, String fileName) {
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getFilePath(fileName)).exists();
	}

	private void startCacheSync() {
		// A new task is created on every call; execute() places it on AsyncTask's default serial
		// executor, so overlapping syncs run one after another.
		cacheSyncTask = new CacheSyncTask();
		if(cacheSyncTask != null)
			cacheSyncTask.execute(new Void[0]);
	}

	// Keeps the current track and playback state when the service plays an equivalent playlist
	private void syncWithService(Playlist loaded) {
		if(audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepareCompare();
				if(!servicePlaylist.isEqualTo(playlist)) {
					if(!servicePlaylist.isSamePlaylist(loaded))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when its item there is the track it
					// is actually playing; otherwise the item is looked up in `loaded`, first by
					// equality and then by uri.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if(current != null) {
							index = loaded.indexOf(current);
							if(index == -1)
								index = loaded.indexOfUri(current.uri);
						} else {
							index = -1;
						}
					}
					if(loaded.isValidIndex(index))
						loaded.setCurrentIndex(index);
				}
				loaded.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = 2;
		}
	}

	/**
	 * Marks the index as current, then starts the service at it. When the adapter or the service
	 * is missing nothing plays, but the current index is still changed. Saved progress of 0 or
	 * more is sent as SEEK_TO so playback resumes where it stopped.
	 */
	private void playTrack(int index) {
		if(playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem item;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null)
			item = adapter.getItem(index);
		else
			item = null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			// Start audio service (and tell it where to begin)
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", index);
			if(cacheService != null) {
				// Resume from a saved playback location
				int milliseconds = cacheService.getProgress(item.uri);
				if(milliseconds >= 0)
					intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", milliseconds);
			}

			startService(intent);

			titleView = null;
			// When the service is not bound yet, the play intent is also used to bind it, so later
			// broadcasts and controls reach this activity.
			if(!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32477.PlaylistManager.action.SAVE",
				null, this, Podcast32477_PlaylistManager.class);
		intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME",
				"Podcast32477_playlist.json");
		// The playlist goes to the manager through its static loaded-playlist slot, not inside the
		// intent.
		Podcast32477_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Applies the repeat mode to both the service and the playlist, stores its name under
	 * REPEAT_MODE with a synchronous commit, and shows the message, if any, in a single reused
	 * toast, so quick taps replace the text instead of stacking toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		// Set in the service?
		if(audioService != null)
			audioService.setRepeatMode(repeat);

		// Set in the playlist as well (just in case service is not active)
		if(playlist != null)
			playlist.repeatMode = repeat;

		// Save the settings immediately
		SharedPreferences prefs = getSharedPreferences("com.dormeren.ansheedmp3.SoundBoardActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0 && message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    if(shuffleMode == null) {
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
	    	else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
	    	else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    }
	    return shuffleMode;
	}

	private static String getAnalyticsEvent() {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to expand the playlist from the resource arrays, seeded with an empty
	 * playlist that carries the id, modes and detail class, and to save the result afterwards. The
	 * outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh indicator runs
	 * until then.
	 */
	private void loadExpandedPlaylist() {
        Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32477.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast32477_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast32477/podcast_playlist_2";
        expander.trigger = Playlist.PlaylistTrigger.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32477_Episode";
        Podcast32477_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID",
				com.dormeren.ansheedmp3.R.array.Podcast32477_track_files);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID",
				com.dormeren.ansheedmp3.R.array.Podcast32477_track_titles);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.dormeren.ansheedmp3.R.array.Podcast32477_track_descriptions);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.dormeren.ansheedmp3.R.array.Podcast32477_track_types);
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME", "Podcast32477_playlist.json");
        intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
	}

	/**
	 * Asks the manager to load the saved JSON with the given maximum age; PlaylistManagerReceiver
	 * adopts the playlist on PLAYLIST_LOADED and starts an expand on PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.dormeren.ansheedmp3.Podcast32477.PlaylistManager.action.LOAD", null,
				this, Podcast32477_PlaylistManager.class);
		intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME",
				"Podcast32477_playlist.json");
		intent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private boolean canWriteSettings() {
		// Before Android M there is no write-settings permission to check, so this returns true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Creates the adapter on the first call and afterwards updates its playlist and cache source.
	 * It then restores the scroll position and runs any pending auto-play, but only when the
	 * service is stopped or paused on another playlist. Example: with the service already playing
	 * this playlist, autoPlayTrack is just cleared and playback is not interrupted.
	 */
	private void refreshAdapter() {
		if(recyclerView == null)
			return;

		if(recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this,
					playlist, cacheService,
					com.dormeren.ansheedmp3.R.layout.podcast_list_row_podcast32477));
		else {
			// Use existing adapter but set playlist and cache
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
				if(cacheService != null)
					adapter.setCacheSource(cacheService);
			}
		}

		restoreScrollPosition();

		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				// Start playing at specified track
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				// A plain play request starts at track 0 under the same condition; without one,
				// nothing happens.
				if(!playRequested)
					return;
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist))
					playTrack(0);
			}
			playRequested = false;
		}
	}

	private void restoreScrollPosition() {
		// This activity's own preferences. "listIndex" must match the key
		// written in savePlaybackState.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void savePlaybackState() {
		if(layoutManager != null) {
			// Get the index of the first fully visible list item
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// Save the playlist state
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
	 * With the refresh item present, its action view is expanded now and the flag stays false.
	 * Without it, refreshInProgress is set so that onCreateOptionsMenu starts the indicator once
	 * the item exists.
	 */
	private void startRefreshProgress() {
		boolean doStart;
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			doStart = false;
		} else {
			// Start once the refresh action is available
			doStart = true;
		}
		refreshInProgress = doStart;
	}

	private void stopRefreshProgress() {
		if(refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshInProgress = false;
	}

	/**
	 * Records the request type and track so they survive the permission flows. Without storage
	 * permission it shows a rationale dialog or requests the permission directly, using the
	 * request type as the request code that onRequestPermissionsResult switches on. With
	 * permission it sets the sound at once.
	 */
	private void setRingtoneWithPermission(int requestType, int trackIndex) {
		pendingRequest = requestType;
		pendingTrackIndex = trackIndex;

		if(ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Explain why the permission is needed before asking again
				String message = getString(com.dormeren.ansheedmp3.R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int action) {
						switch(action) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast32477.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequest = -1;
								pendingTrackIndex = -1;
							}
						};
				// The sound is set later, after the permission result arrives in
				// onRequestPermissionsResult.
				showPermissionDialog(message, clickListener, cancelListener);
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestType);
			return;
		}
		// Permission already granted
		switch (requestType) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				// Request type 3 means alarm.
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The same listener serves both buttons; it tells them apart by the button constant passed to
	 * onClick.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The positive button opens the system write-settings screen for this package with request
	 * code 50, and onActivityResult continues the pending request from there. The negative button
	 * and cancel both clear it.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequest = requestType;
		pendingTrackIndex = trackIndex;
		String message = getString(com.dormeren.ansheedmp3.R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
									   @Override
									   public void onClick(DialogInterface dialog, int action) {
										   switch (action) {
											   case DialogInterface.BUTTON_POSITIVE:
												   Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
												   intent.setData(Uri.parse("package:" + getPackageName()));
												   startActivityForResult(intent, 50);
												   break;
											   case DialogInterface.BUTTON_NEGATIVE:
											   default:
												   pendingRequest = -1;
												   pendingTrackIndex = -1;
												   break;
										   }
									   }
								   };
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, clickListener, cancelListener);
	}

	private boolean isVoiceCapable() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as voice-capable; otherwise any phone type other than
		// NONE qualifies.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Checks the external storage
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Setting a sound needs mounted external storage, a valid non-live item, and for a ringtone
	 * a voice-capable device. Each failure shows a toast and returns.
	 */
	private void setAsRingtone(int trackNo, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(trackNo))
					item = playlist.getItem(trackNo);
				if (item != null) {
					if(item.type.isLiveStream()) {
						String error = getString(com.dormeren.ansheedmp3.R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
						return;
					}
					// Devices without telephony can't have a ringtone
					if(!isVoiceCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.dormeren.ansheedmp3.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					// Use a service to set the ringtone since it can take a long time
					Intent intent = new Intent(this, SetRingtoneService.class);
					// SetRingtoneService receives the item, the playlist's folder for resolving
					// asset paths, and the RingtoneManager type.
					intent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this,
						com.dormeren.ansheedmp3.R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, com.dormeren.ansheedmp3.R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		String message = getString(com.dormeren.ansheedmp3.R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType));
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = com.dormeren.ansheedmp3.R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = com.dormeren.ansheedmp3.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = com.dormeren.ansheedmp3.R.string.notification_sound;
				break;
			default:
				// Only the alarm, ringtone and notification types are valid. Any other value throws.
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(resId);
	}

	private void showStatus(String text) {
		// The text is stored so onSaveInstanceState can restore it after recreation.
		statusText = text;
		if(titleView == null)
			titleView = findViewById(com.dormeren.ansheedmp3.R.id.track_title);
		if(titleView != null)
			titleView.setText(text);
	}

	private boolean isNewHtml(String htmlUrl) {
		// Returns false for a null uri and for the uri recorded in lastBadHtml.
		return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
	}

	private int lastRotation = -1;
	/**
	 * -1 means no pending request. Otherwise these hold request type 1, 2 or 3 (ringtone,
	 * notification, alarm) and the track index across the permission dialogs and activity results.
	 */
	private int pendingRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Kept so onStop can cancel the sync; startCacheSync replaces it on every call.
	 */
	private CacheSyncTask cacheSyncTask;
}
