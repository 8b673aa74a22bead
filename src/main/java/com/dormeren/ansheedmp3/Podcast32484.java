/*
 * Lists one podcast's episodes in a RecyclerView and drives their playback, download, sharing and
 * ringtone use from a single activity. The playlist either comes from
 * Podcast32484_PlaylistManager, which is sent LOAD, EXPAND and SAVE intents and answers with local
 * broadcasts caught by PlaylistManagerReceiver, or is built in memory from resource arrays in
 * onCreate. onStart binds AudioService for playback and AudioCacheService for downloaded files and
 * registers four receivers; onStop saves state, cancels CacheSyncTask, unbinds both services and
 * unregisters the receivers. The fields playlist, audioService and audioCacheService are shared by
 * the receivers, menus, click handlers and CacheSyncTask, which reconciles cache entries with
 * files on disk and with the service's playback state. Context-menu actions travel as each menu
 * item's group id, with the playlist position as its item id.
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
import java.util.Date;

import com.dormeren.ansheedmp3.AudioService.PlaybackState;
import com.dormeren.ansheedmp3.CacheItem.CacheState;
import com.dormeren.ansheedmp3.Playlist.RepeatMode;
import com.dormeren.ansheedmp3.Playlist.ShuffleMode;

/**
 * Implements the four PlaylistAdapter callback interfaces and View.OnClickListener;
 * setupRecyclerAdapter passes the activity itself into the adapter constructor, so row clicks and
 * row context menus reach onEpisodeClick and onCreateItemContextMenu here.
 */
public class Podcast32484 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.AdapterCacheListener,
		PlaylistAdapter.AdapterPlaylistListener {
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService and
	 * unregistered in onStop; onReceive only inspects the action string.
	 */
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
	 * Handles the manager's replies. LOADED and EXPANDED both take the playlist the manager left
	 * in its static slot, force repeat off and the sequential order, push it into the service and
	 * rebuild the adapter. NOT_LOADED falls back to expanding from resources, and an ERROR whose
	 * STATUS extra is ERROR_EXPANDING stops the refresh spinner started by expandPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dormeren.ansheedmp3.Podcast32484.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the old one: true when the bound service holds no playlist or was
				// already on this one. A service busy with another podcast is switched neither
				// here nor in syncWithService, which returns early in that case.
				boolean playNow = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService
								.getPlaylist().isSamePlaylist(playlist));
				// Each arriving playlist gets repeat OFF and the SEQUENTIAL order from
				// getPlayOrder, so a repeat mode set on the previous playlist object is not
				// carried onto this one.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode playbackOrder = getPlayOrder();

				// The result is read from the manager's static slot, not from the broadcast
				// intent; when the slot is null the current playlist and adapter stay as they
				// were.
				Playlist freshPlaylist = Podcast32484_PlaylistManager
						.getCurrentPlaylist();
				if (freshPlaylist != null) {
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;

					// also apply the saved index and state
					syncWithService(playlist);

					// setup the recycler
					setupRecyclerAdapter();

					// save the updated playlist
					savePlaylist();
					// Each setPlaylist call in this activity is paired with playerType = 2, so the
					// service's player type is set together with its playlist.
					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Rebuilds the options menu so onPrepareOptionsMenu re-evaluates the
					// go-to-current-track item against the new playlist.
					supportInvalidateOptionsMenu();
				}
			} else if ("com.dormeren.ansheedmp3.Podcast32484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// The manager reported nothing loaded, so the tracks are rebuilt from the resource
				// arrays; the outcome comes back as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.dormeren.ansheedmp3.Podcast32484.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as PLAYLIST_LOADED except savePlaylist: the expand request already
				// carries SAVE_AFTER_EXPANDING, so the manager is asked to save as part of
				// expanding.
				boolean playNow = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService
								.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode playbackOrder = getPlayOrder();

				Playlist freshPlaylist = Podcast32484_PlaylistManager
						.getCurrentPlaylist();
				if (freshPlaylist != null) {
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;

					// also apply the saved index and state
					syncWithService(playlist);

					// setup the recycler
					setupRecyclerAdapter();

					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				// Runs even when the slot is empty, so the spinner shown by expandPlaylist does
				// not outlive the request.
				hideRefreshProgress();
			} else if ("com.dormeren.ansheedmp3.Podcast32484.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// nothing to do
			} else if ("com.dormeren.ansheedmp3.Podcast32484.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusStr = intent
						.getStringExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException if the extra holds a name
					// PlaylistStatus lacks; only ERROR_EXPANDING has a visible effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
	 * Reacts to AudioCacheService broadcasts: a status change redraws the rows, completion of
	 * either cache file load restarts CacheSyncTask, deletion of one of this playlist's files
	 * shows a toast, and an error message is toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			} else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& playlist != null) {
					// DELETED is not scoped to this podcast, so indexOfUri filters it: a uri
					// outside this playlist returns -1 and produces no toast.
					int index = playlist.indexOfUri(fromUri);
					if (index != -1) {
						Toast.makeText(Podcast32484.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
				if (fileName != null) {
					// These are the two files loaded by onServiceConnected and onStart; loads of
					// any other cache file are ignored here.
					if (fileName.equals("audio_cache.dat")
							|| fileName.equals("Podcast32484_cache.dat")) {
						// A started AsyncTask cannot be executed again, so each run needs a fresh
						// CacheSyncTask; the old one is cancelled first so it stops at its next
						// isCancelled check instead of running alongside the new one.
						if (cacheTask != null) {
							cacheTask.cancel(true);
						}
						cacheTask = new CacheSyncTask();
						if (cacheTask != null) {
							cacheTask.execute();
						}
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				// nothing to do
			} else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
				// Missing or empty messages are dropped, so only a non-empty ERROR_MESSAGE
				// produces a toast.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast32484.this, errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reconciles the playlist's cache entries with the file system and with the playback service
	 * off the UI thread, returning true when it changed a lock or status so onPostExecute redraws
	 * the list. The params are ignored; the playlist and cache service references are copied at
	 * start.
	 */
	final class CacheSyncTask extends
			AsyncTask<Object, Void, Boolean> {
		public CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(
				Object... params) {
			// Becomes true at the first setLocked or setStatus call and stays true, driving the
			// redraw in onPostExecute.
			Boolean result = false;
			// A local copy, because onStop clears the field on the main thread while this runs.
			final AudioCacheService audioCacheService = Podcast32484.this.audioCacheService;
			final Playlist playlist = Podcast32484.this.playlist;
			if (playlist != null && audioCacheService != null) {
				// Both flags are read once per run. With external storage unavailable, fileExists
				// stays false for every entry, so locked entries get unlocked and DOWNLOADED ones
				// fall back to NONE.
				boolean isExternalMounted = StorageUtils
						.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils
						.isDownloadAllowed();
				// With the audio service present the loop also reconciles playback states; the
				// else branch below only checks files.
				if (audioService != null) {
					Playlist savedPlaylist = audioService.getPlaylist();
					boolean isSamePlaylist = playlist
							.isSamePlaylist(savedPlaylist);
					// When the service is on another playlist, items are compared against
					// AudioItem.empty(); isSame's outcome then has no effect, because both places
					// that use it also test isSamePlaylist.
					AudioItem currentItem = (isSamePlaylist) ? audioService
							.getCurrentItem() : AudioItem.empty();

					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						// Checked per item, so a cancel from onStop or from a newer run ends the
						// loop between items rather than after the whole playlist.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isSame = item.isSameAs(currentItem);
							// Only uris for which isDownloading is true get the lock and state
							// checks; every item still reaches the playback mirroring further
							// down.
							if (audioCacheService.isDownloading(uri)) {
								CacheItem cacheItem = audioCacheService
										.getCacheItem(uri);
								// A locked entry keeps its lock only while its file exists; a null
								// or empty fileName counts as a missing file, and the unlock marks
								// a change.
								if (cacheItem.locked) {
									boolean fileExists = false;
									if (isExternalMounted
											&& audioCacheService != null) {
										if (cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File file = new File(
													audioCacheService
															.getFilePath(cacheItem.fileName));
											fileExists = file.exists();
										}
									}
									if (!fileExists) {
										audioCacheService.setLocked(uri, false);
										result = true;
									}
								} else {
									CacheState state = cacheItem.state;
									// An unlocked DOWNLOADED entry is locked when its file is
									// found and reset to NONE when not; either way result is set,
									// so the list is redrawn even if only the lock changed.
									if (state == CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (isExternalMounted
												&& audioCacheService != null) {
											if (cacheItem.fileName != null
													&& cacheItem.fileName
															.length() > 0) {
												File file = new File(
														audioCacheService
																.getFilePath(cacheItem.fileName));
												fileExists = file.exists();
											}
										}
										if (fileExists) {
											audioCacheService.setLocked(uri,
													true);
										} else {
											audioCacheService
													.setStatus(uri,
															CacheState.NONE);
										}
										result = true;
									}
								}
								// Queued entries start only when StorageUtils allows downloading,
								// and only for remote items that are not live streams. A PLAYING
								// or STREAMING entry that is not the service's current item
								// becomes STOPPED: with the service on item 3 of this playlist, a
								// leftover PLAYING mark on item 5 is stopped while item 3 is left
								// for the step below.
								CacheState state = cacheItem.state;
								if (autoDownload
										&& state == CacheState.QUEUED) {
									if (item.isRemote()
											&& !item.type.isLiveStream()) {
										audioCacheService.download(item.uri,
												false);
									}
								} else if (state == CacheState.PLAYING
										|| state == CacheState.STREAMING) {
									if (!isSamePlaylist || !isSame) {
										audioCacheService.setStatus(uri,
												CacheState.STOPPED);
										result = true;
									}
								}
							}
							// Mirrors the service onto its current item: STREAMING or PLAYING
							// depending on isStreaming, PAUSED when paused; a stopped service
							// leaves the entry as it is.
							if (isSamePlaylist && isSame) {
								if (audioService.isPlaying()) {
									CacheState state = (audioService
											.isStreaming()) ? CacheState.STREAMING
											: CacheState.PLAYING;
									audioCacheService.setStatus(uri, state);
									result = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri,
											CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; the continue
					// statements skip entries that need no change, so result is set only after a
					// setLocked or setStatus call.
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.isDownloading(uri)) {
								CacheItem cacheItem = audioCacheService
										.getCacheItem(uri);
								if (cacheItem.locked) {
									boolean fileExists = false;
									if (isExternalMounted
											&& audioCacheService != null) {
										if (cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File file = new File(
													audioCacheService
															.getFilePath(cacheItem.fileName));
											fileExists = file.exists();
										}
									}
									if (fileExists) {
										continue;
									}
									audioCacheService.setLocked(uri, false);
								} else {
									CacheState state = cacheItem.state;
									if (state != CacheState.DOWNLOADED) {
										continue;
									}
									boolean fileExists = false;
									if (isExternalMounted
											&& audioCacheService != null) {
										if (cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File file = new File(
													audioCacheService
															.getFilePath(cacheItem.fileName));
											fileExists = file.exists();
										}
									}
									if (fileExists) {
										audioCacheService.setLocked(uri, true);
									} else {
										audioCacheService.setStatus(uri,
												CacheState.NONE);
									}
								}
								// Reached only after one of the setLocked or setStatus calls
								// above.
								result = true;
							}
						}
					}
				}
			}
			return result;
		}

		/**
		 * The redraw is skipped when nothing changed and when the task was cancelled, which
		 * happens in onStop and whenever a newer run replaces this one.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled() && result) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Every broadcast is ignored unless the bound service holds this playlist, so playback of
	 * another podcast does not move this screen's seek bar or status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
				intent.getIntExtra(
						"com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is set to null in onStop, so position updates arriving after that are
				// dropped; a missing SEEK_POSITION extra counts as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatTime(position));
				}
			} else if ("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// nothing to do
			} else if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// setStatusText also keeps the message in statusText, which
					// onSaveInstanceState stores and onCreate shows again after recreation.
					setStatusText(errorMessage);
				}
			}
		}
	}

	// misc
	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	/**
	 * -1 marks the color as not yet fetched; onCreate fills it from AppUtils.getThemeColor only in
	 * that case, and it is passed to AppUtils.getAppName for the share fallback text.
	 */
	int themeColor = -1;
	/**
	 * Updated by onToolbarSwatchReady, which ignores a swatch of -1 and keeps the previous value.
	 */
	private int toolbarColor; // fetched by the toolbar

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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast32484_activity_title);
	}

	/**
	 * Lowercases "Podcast" and appends "_event", giving "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	// playlist-related members

	private String statusText;
	/**
	 * Shared by the receivers, menus, click handlers and CacheSyncTask. It is null until onCreate
	 * builds it or the manager delivers one, and is replaced by PlaylistManagerReceiver and by
	 * audioConnection when the service already holds the same playlist, so most uses check it for
	 * null.
	 */
	private Playlist playlist;

	/**
	 * Set in onCreate by Playlist.isExpandable and kept across recreation. When true the playlist
	 * goes through the manager's load, expand and save requests, onRestart reloads it and onStop
	 * saves it; when false it is built in memory from the resource arrays.
	 */
	private boolean playlistExpandable;

	private AudioCacheService audioCacheService;
	/**
	 * cacheBound turns true in onServiceConnected; cacheBindRequested is set before bindService so
	 * another onStart during the wait does not bind again. onStop unbinds when either flag is set.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private CacheSyncTask cacheTask;
	/**
	 * On connect it loads the shared and per-podcast cache files, reactivates the audio service if
	 * it holds this playlist, gives the adapter the cache source and starts a fresh CacheSyncTask;
	 * on disconnect it detaches the adapter again.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
					.get();
			cacheBound = true;
			// The shared file is loaded first and the per-podcast one is then merged through
			// loadAndMerge; the LOADED branch of AudioCacheServiceReceiver looks for exactly these
			// two names.
			audioCacheService.load("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast32484_cache.dat");
			if (audioService != null && playlist != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (isSamePlaylist) {
					audioService.setActive(true);
				}
			}
			// recyclerView is set in onCreate before onStart binds anything, so getAdapter can be
			// called here; the adapter itself is still null until a playlist has reached
			// setupRecyclerAdapter.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}
			// Same restart pattern as the LOADED broadcast: cancel the running reconciliation and
			// execute a new instance, since an AsyncTask runs only once.
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The adapter's cache source is cleared so rows stop reading from the disconnected
			// service; the audioCacheService field itself is cleared in onStop.
			currentTrackInfo = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource((CacheSource) null);
			}
		}
	};
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// other members
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// menu support and other widgets
	private boolean ringtoneWritable = false;
	private boolean notificationWritable = false;
	private boolean alarmWritable = false;

	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	/**
	 * Null while the menu is not inflated or the refresh item was removed; showRefreshProgress
	 * then records startProgressWhenReady instead of expanding it.
	 */
	private MenuItem refreshMenuItem; // may be null

	private boolean autoPlayOnConnect;
	private Toast repeatToast = null;

	// audio service state
	private int lastPosition = -536870913;
	private int lastDuration = -536870913;
	private AudioService audioService;
	private boolean audioServiceBound = false;
	private boolean audioBindRequested = false;
	private boolean shareEnabled = false;

	private static boolean downloadEnabled;

	// playlist members
	private CacheSource currentTrackInfo;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. audioConnection or
	 * setupRecyclerAdapter consumes it and resets it to -1, so it is acted on at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Hold the ringtone target while the rationale dialog, the system permission request or the
	 * write-settings screen is open; -1 in both means nothing pending. The type values 1, 2 and 3
	 * select ringtone, notification and alarm and double as the permission request codes.
	 */
	private int pendingTrackIndex = -1;
	private int pendingPermissionRequest = -1;
	/**
	 * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType streamingMode = PlayerType.STREAM;

	// UI elements
	private TextView trackTitleView;

	private SeekBar seekBar;
	private TextView currentTimeView;

	// other
	private boolean showShareAction = false;
	private int initialRotation = -1;
	private boolean retainingInstance;

	/**
	 * Created during construction on the UI thread and bound to its looper, so runnables posted
	 * from showTrackInfo and onPrepareDialog run there.
	 */
	private final Handler handler = new Handler();
	private boolean blinkVisible = false;

	/**
	 * Each tick shows or hides the current-time label and then flips blinkVisible, so successive
	 * ticks alternate between visible and invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility = (blinkVisible) ? View.VISIBLE
						: View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself through seekBar.postDelayed every 1000 ms
	 * while the service is playing; it stops rescheduling once playback stops, the seek bar is
	 * gone or the service is null. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						String currentTime = FormatUtils.formatTime(seekPosition);
						setCurrentTime(currentTime);
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// showing track info
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog for id 2 and read by onPrepareDialog and onSaveInstanceState; it
	 * stays null until that dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * Restored from the saved state and applied by a posted scrollTo once the description text is
	 * filled in.
	 */
	int trackInfoScrollY; // saved from scrollview widget
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * pendingAudioItem is the row whose info dialog 3 is fetching and survives recreation under
	 * the GettingTrackInfo key; pendingTask is the running fetch, kept so the dialog's cancel and
	 * onDestroy can stop it.
	 */
	AudioItem pendingAudioItem;
	TrackInfoTask pendingTask;
	/**
	 * isNewHtml compares a live item's uri with this value; on a match onPrepareDialog skips the
	 * stream fetch and shows the info with an empty result.
	 */
	volatile String lastBadHtml;

	/**
	 * PendingIntent.getService with flags 0 returns an existing PendingIntent whose request code
	 * and intent match, keeping its old extras, so callers pass a fresh code from
	 * RequestCodes.next to keep each episode's track index.
	 */
	static PendingIntent pendingPlayIntent(Context context, Playlist playlist,
			int position, String title, int requestCode) {
		Intent intent = Podcast32484.buildPlayIntent(context,
				playlist, position, title);
		PendingIntent actionIntent = PendingIntent.getService(context,
				requestCode, intent, 0);
		return actionIntent;
	}

	/**
	 * Builds the PLAY request for AudioService with the track index, player type, playlist id when
	 * a playlist is given, the manager's action prefix and a PendingIntent that asks the manager
	 * to load Podcast32484_playlist.json; a null or empty title is left out.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist,
			int position, String title) {
		Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", position);
		intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast32484_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.dormeren.ansheedmp3.extra.TITLE", title);
		}

		Intent loadIntent = Podcast32484_PlaylistManager
				.createLoadIntent(context, "Podcast32484_playlist.json");
		PendingIntent pendingIntent = PendingIntent.getService(context,
				RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}

	/**
	 * Takes a fetch result, clears the pending fetch at once and does the UI work on the handler:
	 * it removes progress dialog 3, fills the track fields and shows dialog 2, whose
	 * onPrepareDialog copies them into the views. Artist, album and year are cleared and the
	 * scroll offset is reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult trackInfo) {
		pendingTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String separator = System.getProperty("line.separator");
					// Without stream statistics only the item title is used and the stream section
					// stays empty, which onPrepareDialog then hides.
					if (trackInfo == null || trackInfo == DownloadResult.empty()) {
						trackTitle = item.title;
						trackShoutcast = "";
					} else {
						// title includes description
						String description = trackInfo.getSongTitle();
						// The song title follows a blank line: for title "Episode 1" and song
						// title "Live set", trackTitle becomes "Episode 1", two line separators,
						// then "Live set".
						if (description.length() > 0) {
							trackTitle = item.title + separator + separator
									+ description;
						} else {
							trackTitle = item.title;
						}
						// Any non-zero status counts as online; the listener, peak, maximum and
						// bitrate lines follow, joined by the system line separator.
						int onlineStatusId = (trackInfo.status != 0) ? R.string.metadata_status_online
								: R.string.metadata_status_offline;
						trackShoutcast = getString(onlineStatusId)
								+ separator
								+ getString(R.string.metadata_current_listeners,
										trackInfo.currentListeners,
										trackInfo.uniqueListeners)
								+ separator
								+ getString(R.string.metadata_peak_listeners,
										trackInfo.peakListeners)
								+ separator
								+ getString(R.string.metadata_max_listeners,
										trackInfo.maxListeners)
								+ separator
								+ getString(R.string.metadata_bitrate,
										trackInfo.bitrate);
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml; a null uri returns false.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * True only when the bound service holds the same playlist as the one shown; prev and next use
	 * it to choose between commanding the service and moving the local cursor.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
		return result;
	}

	/**
	 * The age goes out as MAX_AGE_MILLISECS in milliseconds: onCreate passes 0 while track info is
	 * showing or being fetched and 86400000 (24 hours) otherwise, and onRestart passes 86400000.
	 * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistIfStale(long age) {
		// ask the PlaylistManager to LOAD the playlist
		Intent loadIntent = new Intent("com.dormeren.ansheedmp3.Podcast32484.PlaylistManager.action.LOAD",
				null, this, Podcast32484_PlaylistManager.class);
		String filename = "Podcast32484_playlist.json";
		loadIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME",
				filename);
		loadIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(loadIntent);
	}

	/**
	 * The intent carries only the file name, so the playlist to write is placed in the manager's
	 * static slot before the request is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.dormeren.ansheedmp3.Podcast32484.PlaylistManager.action.SAVE",
				null, this, Podcast32484_PlaylistManager.class);
		String filename = "Podcast32484_playlist.json";
		saveIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME",
				filename);
		Podcast32484_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Puts a playlist built from the expander without addTracks into the manager's slot, carrying
	 * the id, trigger, modes and detail activity, then sends the four track resource ids for the
	 * manager to fill it and save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		// ask the PlaylistManager to EXPAND the playlist
		Intent expandIntent = new Intent("com.dormeren.ansheedmp3.Podcast32484.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Podcast32484_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast32484/podcast_playlist_6";
		expander.trigger = Playlist.PlaylistTrigger.MANUAL;
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = RepeatMode.OFF;
		expander.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32484_Episode";
		Podcast32484_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast32484_track_files);
		expandIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast32484_track_titles);
		expandIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast32484_track_descriptions);
		expandIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast32484_track_types);
		String filename = "Podcast32484_playlist.json";
		expandIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME",
				filename);
		expandIntent.putExtra(
				"com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshProgress();
	}

	// carries the service's current track and state over to a freshly loaded playlist
	private void syncWithService(Playlist freshPlaylist) {
		// Without a bound service nothing happens. A service holding no playlist simply receives
		// the fresh one; one holding an equal playlist only has its playback state copied over;
		// one holding a different copy of the same playlist also has its position carried over; a
		// service on another playlist returns early and keeps it.
		if (audioService != null && freshPlaylist != null) {
			Playlist savedPlaylist = audioService.getPlaylist();
			if (savedPlaylist != null) {
				Playlist.prepareCompare();
				if (!savedPlaylist.isEqualTo(playlist)) {
					if (!savedPlaylist.isSamePlaylist(freshPlaylist)) {
						return;
					}
					// The service's own index is trusted only while it still points at the
					// service's current item; otherwise the item is looked up in the fresh
					// playlist, first with indexOf and then by uri. For example an index of -1
					// with a current item whose uri sits at position 2 of the fresh list gives 2;
					// a result of -1 or out of range leaves the fresh index unchanged.
					int currentServiceIndex = savedPlaylist
							.getCurrentIndex();
					if (currentServiceIndex == -1
							|| !AudioItem.areSame(
									savedPlaylist.getItem(currentServiceIndex),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentServiceIndex = freshPlaylist.indexOf(item);
							if (currentServiceIndex == -1) {
								currentServiceIndex = freshPlaylist
										.indexOfUri(item.uri);
							}
						} else {
							currentServiceIndex = -1;
						}
					}
					if (freshPlaylist.isValidIndex(currentServiceIndex)) {
						freshPlaylist.setCurrentIndex(currentServiceIndex);
					}
				}
				freshPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(freshPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Marks the index current, then hands the playlist to the service and starts playback with an
	 * explicit PLAY intent. Nothing is sent when the adapter has no item at that index or no
	 * service reference exists, though the playlist's current index has already changed.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter
				.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			// start playback explicitly
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				// A saved progress of 0 or more is passed as SEEK_TO; negative values are not
				// sent.
				int seekTo = audioCacheService.getProgress(item.uri);
				if (seekTo >= 0) {
					playIntent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekTo);
				}
			}
			startService(playIntent);
			// Cleared so setStatusText looks the title view up again on its next call.
			trackTitleView = null; // force lookup next time
			// When the binding has dropped, as after onStop, the same play intent is used to bind
			// again.
			if (!audioServiceBound) {
				audioBindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Three paths: with the storage permission already granted the service starts at once and the
	 * pending values are cleared; when a rationale is due a dialog asks first and requests on OK;
	 * otherwise the system request is made directly with the type as request code, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void setRingtoneWithPermission(int type, int index) {
		pendingPermissionRequest = type;
		pendingTrackIndex = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation asynchronously
				String message = getString(R.string.file_save_permission_request);
				// showPermissionDialog routes both buttons here, so which selects the branch: OK
				// requests the permission and any other button drops the pending request.
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat
									.requestPermissions(
											Podcast32484.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, okListener, cancelListener);
			} else {
				// wait for onRequestPermissionsResult
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE, }, type);
			}
		} else {
			// The switch reads pendingPermissionRequest, which was just set from type, so 1, 2 and
			// 3 pick ringtone, notification and alarm.
			switch (pendingPermissionRequest) {
			case 1:
				startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startRingtoneService(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share okListener, which tells them apart by which; dismissing with back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Opens the system screen for changing system settings for this package under request code 50;
	 * onActivityResult checks canWrite again and continues into setRingtoneWithPermission with the
	 * saved type and index.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingPermissionRequest = type;
		pendingTrackIndex = index;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:"
							+ Podcast32484.this.getPackageName()));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, okListener, cancelListener);
	}

	/**
	 * Before API 23 there is no runtime grant for writing system settings, so the check passes
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System
				.canWrite(this) : true;
		return result;
	}

	/**
	 * Reports telephony when no TelephonyManager is returned or the phone type is anything but
	 * PHONE_TYPE_NONE; startRingtoneService refuses only TYPE_RINGTONE when this is false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = (tm == null)
				|| (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return result;
	}

	private static boolean isExternalStorageMounted() {
		boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
		return isExternalStorageMounted;
	}

	/**
	 * Each failed precondition ends in a toast: storage not mounted, no playlist, an invalid
	 * index, a live stream, or a ringtone request on a device without telephony. Only when all
	 * pass is SetRingtoneService started with the item, the playlist folder and the type.
	 */
	private void startRingtoneService(int index, int type) {
		boolean isExternalStorageMounted = isExternalStorageMounted();
		if (isExternalStorageMounted) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index)) ? playlist
						.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeString = getRingtoneTypeLabel(type);
						String message = getString(R.string.unable_to_set_live_stream,
										typeString);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast toast = Toast
								.makeText(
										this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG);
						toast.show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(Podcast32484.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast32484.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeString = getRingtoneTypeLabel(type);
			String s = getString(R.string.unable_to_set_no_external_storage,
					typeString);
			Toast.makeText(Podcast32484.this, s,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
	 * other value; the callers in this activity pass only those three.
	 */
	private String getRingtoneTypeLabel(int type) {
		int typeResId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		String result = getString(typeResId);
		return result;
	}

	/**
	 * Builds "title (artist, album, date) uri", each bracket part present only when non-empty,
	 * then wraps it in the listening_to string. For title "Intro", artist "X", album "Y" and no
	 * date it gives "Intro (X, Y) " followed by the uri. With no title only the uri is used; with
	 * no item the format argument is an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null && item.title != null
				&& item.title.length() > 0) {
			// sharing a single item in the playlist
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String date = item.date;
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasDate = (date != null && date.length() > 0);
			if (hasArtist || hasAlbum || hasDate) {
				String extraStuff = " (";
				if (hasArtist) {
					extraStuff += artist;
					if (hasAlbum) {
						extraStuff += ", " + album;
					}
					if (hasDate) {
						Date trackDate = DateParser.parse(date);
						extraStuff += ", "
								+ DateUtils.formatDateTime(this,
										trackDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
					}
				} else if (hasAlbum) {
					extraStuff += album;
					if (hasDate) {
						Date trackDate = DateParser.parse(date);
						extraStuff += ", "
								+ DateUtils.formatDateTime(this,
										trackDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
					}
				} else if (hasDate) {
					Date trackDate = DateParser.parse(date);
					extraStuff += DateUtils.formatDateTime(this,
							trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
				}
				extraStuff += ")";
				title += extraStuff;
			}
			if (title.length() > 0) {
				title += " ";
			}
			result = title + item.uri;
		} else if (item != null) {
			String uri = item.uri;
			if (uri != null && uri.length() > 0) {
				result = item.uri;
			}
		}
		return getString(R.string.listening_to, result);
	}

	// playlist support
	private void setupRecyclerAdapter() {
		// The first call creates the adapter with the current playlist and cache service; later
		// calls swap in the playlist and any non-null cache source. The saved scroll position is
		// restored, then a pending autoplay is handled, which needs both a playlist and the
		// service.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast32484));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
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
				boolean isSamePlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				// A service paused on another playlist counts as stopped, so autoplay takes over;
				// paused on this playlist it is left alone. The flags are reset whether or not
				// playback started.
				boolean isStopped = audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist);
				if (isStopped) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnConnect = false;
			} else if (autoPlayOnConnect) {
				boolean isSamePlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				boolean isStopped = audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist);
				if (isStopped) {
					playTrack(0);
				}
				autoPlayOnConnect = false;
			}
		}
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to 0, the top of the list, when nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 means no row is completely visible, as in an empty list, and is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// The playback state and current track are stored next to the scroll index;
					// commit writes them synchronously before returning.
					if (playlist != null) {
						PlaybackState state = playlist.playbackState;
						editor.putString("playerState", state.name());
						int currentIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentIndex);
					}
					editor.commit();
				}
			}
		}
	}

	// playback
	private ServiceConnection audioConnection = new ServiceConnection() {
		// A service with no playlist or an empty one is given this playlist; one holding the same
		// playlist has its instance adopted here so index and state match the service; a service
		// on another podcast is left alone. Reconciliation then restarts and any pending autoplay
		// runs without the stopped check used in setupRecyclerAdapter.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference
					.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist savedPlaylist = audioService.getPlaylist();
				if (savedPlaylist == null || savedPlaylist.size() == 0) {
					// initialize the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(savedPlaylist)) {
					// update the playlist and adapter
					playlist = savedPlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(savedPlaylist);
					}
				}
				if (cacheTask != null) {
					cacheTask.cancel(true);
				}
				cacheTask = new CacheSyncTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnConnect = false;
				} else if (autoPlayOnConnect) {
					playTrack(0);
					autoPlayOnConnect = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; the audioService reference stays until onDestroy
			// sets it to null.
			audioServiceBound = false;
		}
	};

	/**
	 * expandPlaylist, onCreate and PlaylistManagerReceiver all take their shuffle mode from here,
	 * which yields SEQUENTIAL.
	 */
	private ShuffleMode getPlayOrder() {
		// podcasts always play sequentially
		ShuffleMode result = ShuffleMode.SEQUENTIAL;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	// activity lifecycle
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettings. With the grant given and both pending
		// values set, the ringtone flow continues into the storage permission step; otherwise the
		// pending request is dropped.
		switch (requestCode) {
		case 50:
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				if (pendingPermissionRequest != -1
						&& pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionRequest,
							pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// other
	@Override
	public void onClick(View v) {
		// Player bar buttons are told apart by view id; play, pause and stop send intents to the
		// service's own actions and do nothing while audioService is null.
		if (v != null) {
			Intent intent = null;
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Starts at the playlist's current index, or 0 without a playlist.
					int index = (playlist != null) ? playlist
							.getCurrentIndex() : 0;
					intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", index);
					intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
					startService(intent);

					Podcast32484.getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist it moves the track itself; otherwise only
				// the local cursor moves and the rows are redrawn, without starting playback.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast32484.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast32484.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode playOrder = getPlayOrder();
				if (playOrder == ShuffleMode.SEQUENTIAL) {
					getString(R.string.audio_shuffle_is_on);
				} else {
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; without a playlist the mode counts as
				// OFF, so the tap selects ONE_TRACK.
				RepeatMode currentMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (currentMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in a
	 * shared preferences file. A non-empty info message is shown in one reused Toast, so quick
	 * taps update its text instead of queueing toasts; the options menu passes null and shows
	 * none.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String info) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.dormeren.ansheedmp3.SoundBoardActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (info != null && info.length() > 0 && info != null
				&& info.length() > 0) {
			if (repeatToast == null) {
				repeatToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (repeatToast != null) {
				repeatToast.setText(info);
				repeatToast.show();
			}
		}
	}

	/**
	 * Each item carries the playlist position as its item id and the action as its group id, as
	 * added in onCreateItemContextMenu. An id of -1 and unknown groups go to the base class;
	 * handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int order = item.getItemId();
		if (order == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		Intent intent = null;
		switch (groupId) {
		case 6:
			// track info
			if (playlist != null) {
				// onPrepareDialog for dialog 3 reads pendingAudioItem to start the fetch, so it
				// has to be set before showDialog.
				AudioItem audioItem = playlist.getItem(order);
				if (audioItem != null) {
					pendingAudioItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 15:
			// Play
			playTrack(order);
			Podcast32484.getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 11:
			// Download and Play
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(order);
				if (item1 != null) {
					if (item1.isRemote() && !item1.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent apart from earlier ones
						// for other positions, since getService with flags 0 would reuse a
						// matching one along with its old extras.
						int requestCode = RequestCodes.next();
						PendingIntent actionIntent = Podcast32484
								.pendingPlayIntent(Podcast32484.this,
										playlist, order, item1.title,
										requestCode);
						if (actionIntent != null) {
							// With the cache service bound the download is requested directly;
							// otherwise the DOWNLOAD intent starts the service and carries the
							// uri, the autoplay flag and the play PendingIntent so playback can
							// follow the download.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(item1.uri,
										false, true, actionIntent);
							} else {
								// AudioCacheService will be started by the
								// request
								intent = new Intent(
										"com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.dormeren.ansheedmp3.extra.FROM_URI",
										item1.uri);
								intent.putExtra(
										"com.dormeren.ansheedmp3.extra.AUTOPLAY",
										true);
								intent.putExtra(
										"com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT",
										actionIntent);
								startService(intent);
							}
							Podcast32484.getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		case 12:
			// download
			if (playlist != null) {
				// Same routing as download-and-play but with autoplay off and no play intent;
				// local items and live streams are skipped.
				AudioItem item1 = playlist.getItem(order);
				if (item1 != null) {
					if (item1.isRemote() && !item1.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item1.uri, false);
						} else {
							// AudioCacheService will be started by the
							// request
							intent = new Intent(
									"com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.dormeren.ansheedmp3.extra.FROM_URI",
									item1.uri);
							intent.putExtra(
									"com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
		case 13:
			// cancel download
			if (playlist != null && audioCacheService != null) {
				// Needs the bound cache service; while it is unbound nothing is cancelled.
				AudioItem item1 = playlist.getItem(order);
				if (item1 != null) {
					audioCacheService.cancelDownload(item1.uri);
				}
			}
			break;
		// Stream and Play both go through playTrack.
		case 14:
			// Stream
			playTrack(order);
			Podcast32484.getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// pause
			if (audioService != null && playlist != null) {
				// Only the row that is the service's current track in this playlist is acted on;
				// any other position is ignored, and stop below uses the same test.
				boolean isPlaying = (playlist.isSamePlaylist(audioService
						.getPlaylist())) ? playlist.isCurrentIndex(order)
						: false;
				if (isPlaying) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:
			// stop
			if (audioService != null && playlist != null) {
				boolean isPlaying = (playlist.isSamePlaylist(audioService
						.getPlaylist())) ? playlist.isCurrentIndex(order)
						: false;
				if (isPlaying) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 18:
			// rewind
			if (audioService != null && playlist != null) {
				// For the current track the service seeks to 0 and the saved progress is reset;
				// for any other row only the saved progress is reset, which playTrack would
				// otherwise pass on as SEEK_TO. The rows are redrawn in either case.
				boolean isSamePlaylist = (playlist
						.isSamePlaylist(audioService.getPlaylist())) ? playlist
						.isCurrentIndex(order) : false;
				boolean changedFlag = false;
				if (isSamePlaylist) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						String uri = playlist.getUri(order);
						audioCacheService.setProgress(uri, 0);
					}
					changedFlag = true;
				} else if (audioCacheService != null) {
					String uri = playlist.getUri(order);
					audioCacheService.setProgress(uri, 0);
					changedFlag = true;
				}
				if (changedFlag) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// delete
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(order);
				if (item1 != null) {
					// A DELETED broadcast for a uri of this playlist is what
					// AudioCacheServiceReceiver turns into a toast.
					if (audioCacheService != null) {
						audioCacheService.deleteFile(item1.uri);
					} else {
						intent = new Intent(
								"com.dormeren.ansheedmp3.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI",
								item1.uri);
						startService(intent);
					}
				}
			}
			break;
		// Writing system settings is checked first and the storage permission second; both paths
		// continue in setRingtoneWithPermission once their grant is in place, with the group
		// number as the type.
		case 1:
			// set ringtone
			if (ringtoneWritable) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, order);
				} else {
					requestWriteSettings(1, order);
				}
			}
			break;
		case 2:
			// set notification sound
			if (notificationWritable) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, order);
				} else {
					requestWriteSettings(2, order);
				}
			}
			break;
		case 3:
			// set alarm
			if (alarmWritable) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, order);
				} else {
					requestWriteSettings(3, order);
				}
			}
			break;
		case 4: // Share
			if (shareEnabled) {
				// Falls back to listening_to with the app name when buildNowPlayingText returns an
				// empty string; the share intent starts only if an item was found.
				String text = "";
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(order);
					if (audioItem != null) {
						String nowPlaying = buildNowPlayingText(audioItem);
						text = (nowPlaying.length() != 0) ? nowPlaying
								: getString(R.string.listening_to,
										AppUtils.getAppName(this,
												themeColor));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(Podcast32484.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Podcast32484.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Adds items as group = action and id = position, which onContextItemSelected decodes. Without
	 * the cache service only the header and share entry appear. Remote items not yet cached get
	 * download and stream entries plus playback controls; local or cached items get play, pause,
	 * stop, rewind and delete based on the playlist's playback state.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if (item != null
						&& item.isRemote()
						&& !item.isLocal()
						&& !audioCacheService
								.isCached(item.uri)) {
					if (downloadEnabled) {
						boolean downloadable = false;
						String uri = item.uri;
						if (audioCacheService != null) {
							CacheState status = audioCacheService
									.getStatus(uri);
							// Download entries are hidden while the uri is QUEUED, DOWNLOADING,
							// DOWNLOADED or PLAYING; download-and-play is also hidden while
							// STREAMING.
							downloadable = (status == CacheState.QUEUED
									|| status == CacheState.DOWNLOADING
									|| status == CacheState.DOWNLOADED || status == CacheState.PLAYING) ? false
									: true;
						}
						if (downloadable) {
							CacheState status = audioCacheService
									.getStatus(item.uri);
							boolean isStreaming = (status == CacheState.STREAMING);
							if (!isStreaming) {
								menu.add(11, position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0,
									R.string.audio_context_menu_download);
						}
					}
					String uri = item.uri;
					boolean isDownloading = (audioCacheService != null) ? (audioCacheService
							.getStatus(uri) == CacheState.DOWNLOADING)
							: false;
					if (isDownloading) {
						menu.add(13, position, 0,
								R.string.audio_context_menu_cancel_download);
					}
					String uri2 = item.uri;
					boolean playable = false;
					if (audioCacheService != null) {
						CacheState status = audioCacheService
								.getStatus(uri2);
						// Stream is hidden while the uri is STREAMING, DOWNLOADING, DOWNLOADED or
						// PLAYING.
						playable = (status == CacheState.STREAMING
								|| status == CacheState.DOWNLOADING
								|| status == CacheState.DOWNLOADED || status == CacheState.PLAYING) ? false
								: true;
					}
					if (playable) {
						menu.add(14, position, 0,
								R.string.audio_context_menu_stream);
					}
					// Pause needs the service playing with this row current; stop and rewind
					// appear when playing or paused, rewind only past position 0. Other rows show
					// rewind when the cache holds progress above 0 for them.
					boolean selectedIsPlaying = (audioService != null && playlist
							.isSamePlaylist(audioService.getPlaylist())) ? playlist
							.isCurrentIndex(position) : false;
					if (selectedIsPlaying && audioService.isPlaying()) {
						menu.add(16, position, 0,
								R.string.audio_context_menu_pause);
					}
					if (selectedIsPlaying
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						menu.add(17, position, 0,
								R.string.audio_context_menu_stop);
						boolean showRewind = (audioService != null) ? (audioService
								.getPosition() > 0) : false;
						if (showRewind) {
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						int progress = audioCacheService.getProgress(item.uri);
						if (progress > 0) {
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				} else {
					boolean selectedIsPlaying = (audioService != null && playlist
							.isSamePlaylist(audioService.getPlaylist())) ? playlist
							.isCurrentIndex(position) : false;
					// This branch reads the playlist's stored playbackState instead of asking the
					// service. Play is hidden only for the current row while Playing; pause
					// appears for Playing or Preparing, stop for any state but Stopped, and delete
					// only for cached files.
					PlaybackState state = playlist.playbackState;
					if (!selectedIsPlaying || state != PlaybackState.Playing) {
						menu.add(15, position, 0,
								R.string.audio_context_menu_play);
					}
					if (selectedIsPlaying) {
						if (state == PlaybackState.Playing
								|| state == PlaybackState.Preparing) {
							menu.add(16, position, 0,
									R.string.audio_context_menu_pause);
						}
						if (state != PlaybackState.Stopped) {
							menu.add(17, position, 0,
									R.string.audio_context_menu_stop);
						}
						boolean showRewind = (audioService != null) ? (audioService
								.getPosition() > 0) : false;
						if (showRewind) {
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						int progress = audioCacheService.getProgress(item.uri);
						if (progress > 0) {
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(19, position, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Views and the layout manager exist before any playlist is set up, saved fields are restored
	 * before they choose the load age, and the intent's autoplay track is read before a playlist
	 * can arrive to consume it. When the manager is already loading or expanding no new request is
	 * sent, and the playlist is expected through PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast32484_activity_title);
		inflatePlayerBar(this);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppUtils.getThemeColor(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			// Each key read here has to match the one written in onSaveInstanceState, including
			// the spelling of LastBad7Html.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				gettingTrackInfo = true;
			}
			trackTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// handle events from the notification
		Intent activityIntent = getIntent();
		if (activityIntent != null) {
			// -1 when the extra is absent, meaning no autoplay.
			autoPlayTrack = activityIntent.getIntExtra(
					"AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnConnect = false;

		// Skipped while the manager is busy, so a recreated activity does not start a second load
		// or expansion.
		if (!Podcast32484_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist
					.isExpandable(this, R.array.Podcast32484_track_types, R.array.Podcast32484_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 ms is sent while track info is showing or being fetched, and
				// 86400000 ms (one day) otherwise.
				long age = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
				loadPlaylistIfStale(age);
			} else {
				// create the in-memory playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Non-expandable playlists are built synchronously with addTracks, so the adapter
				// is set up at once without waiting for a broadcast.
				expander.id = "Podcast32484/podcast_playlist_6";
				Playlist.PlaylistExpander expander2 = expander.addTracks(
						this, R.array.Podcast32484_track_files, R.array.Podcast32484_track_titles,
						R.array.Podcast32484_track_descriptions, R.array.Podcast32484_track_types);
				expander2.trigger = Playlist.PlaylistTrigger.MANUAL;
				expander2.shuffleMode = getPlayOrder();
				expander2.repeatMode = RepeatMode.OFF;
				expander2.detailActivityClassName = "com.dormeren.ansheedmp3.Podcast32484_Episode";
				playlist = expander2.build();
				setupRecyclerAdapter();
			}
		} else {
			// A fresh start recomputes the flags the saved state would otherwise supply, and the
			// spinner is shown when the busy request is an expansion.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast32484_track_types, R.array.Podcast32484_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast32484_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// volume control should be music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		// screen rotation
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		// initialRotation keeps -1 when no display is returned.
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Dialog 3 is the indeterminate progress shown while track info is fetched; cancelling it
	 * stops pendingTask and removes the dialog so the next showDialog(3) builds it afresh. Dialog
	 * 2 shows the track info, and OK or cancel clear showingTrackInfo so its scroll position is no
	 * longer saved.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingAudioItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			};
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, listener)
					.setOnCancelListener(cancelListener).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share item is promoted when showShareAction is set and removed otherwise; the refresh
	 * item is kept only when needRefreshAction is set, and a spinner requested before the menu
	 * existed starts now that refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}

	/**
	 * Expands the refresh item's action view as the progress indicator. Before the menu exists it
	 * only records startProgressWhenReady, which onCreateOptionsMenu and onSaveInstanceState pick
	 * up: expandPlaylist called from onCreate sets the flag, and the later menu inflation shows
	 * the spinner and clears it.
	 */
	private void showRefreshProgress() {
		boolean needStartProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needStartProgress = false;
		}
		startProgressWhenReady = needStartProgress;
	}

	/**
	 * Also clears the pending start, so a spinner hidden before the menu exists is not shown
	 * later.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	/**
	 * The running fetch is cancelled and the service reference dropped here; onStop only unbinds
	 * the service and keeps the reference.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for each item it handles and passes every other item to the base class.
		boolean processed = false;
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			// The scroll position is saved before expanding, so restoreScrollPosition can bring
			// the rebuilt list back to the same rows.
			saveScrollPosition();
			processed = true;
			expandPlaylist();
			Podcast32484.getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				processed = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				processed = true;
			}
		} else if (itemId == R.id.preferences) {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			processed = true;
		} else if (itemId == R.id.goto_current_track) {
			boolean isPlayingThisPlaylist = false;
			int currentTrack = -1;
			if (playlist != null && audioService != null) {
				isPlayingThisPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				currentTrack = playlist.getCurrentIndex();
			}
			// Same condition as onPrepareOptionsMenu; the playlist is placed in the manager's slot
			// before the episode activity starts, as onEpisodeClick also does.
			if (isPlayingThisPlaylist && currentTrack != -1) {
				Intent intent = new Intent(this, Podcast32484_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", currentTrack);
				Podcast32484_PlaylistManager
						.setCurrentPlaylist(playlist);
				startActivity(intent);
			} else {
				Toast.makeText(Podcast32484.this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			processed = true;
		} else if (itemId == R.id.share) {
			String text = "";
			// Prefers the service's now-playing text, skipping it when it equals the no_track
			// string, then appends the current uri: for "Ep 2" and uri u the result is
			// listening_to filled with "Ep 2", then a space and u. Without a service track the
			// playlist's current item is used, and with neither the app name.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null) {
					String uri = item1.uri;
					if (text.length() > 0) {
						text += " ";
					}
					text += uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				text = buildNowPlayingText(audioItem);
			}
			String shareText = (text.length() == 0) ? getString(
					R.string.listening_to,
					AppUtils.getAppName(this,
							themeColor)) : text;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			processed = true;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			processed = true;
		}
		processed = (processed) ? true : super.onOptionsItemSelected(item);
		return processed;
	}

	/**
	 * The item is visible under the same test onOptionsItemSelected applies before opening the
	 * episode: this playlist in the service and a current index other than -1.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// show or hide the Goto Current Track item
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isPlayingThisPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isPlayingThisPlaylist && currentTrack != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}

		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Saves scroll index, playback state and current track on each pause, so restoreScrollPosition
	 * has recent data when the list is rebuilt.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 shows the title, falling back to track_has_no_title, and hides each artist, album,
	 * year, stream and description section whose text is empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// populate the track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = (trackTitle != null && trackTitle.length() > 0) ? trackTitle
							: getString(R.string.track_has_no_title);
					titleText.setText(title);
				}

				// ARTIST
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView
						.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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

				// ALBUM
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView
						.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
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

				// YEAR
				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView
						.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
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

				// SHOUTCAST
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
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

				// DESCRIPTION
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView
						.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog is laid out with the new
							// description; before layout there is no content height to scroll
							// within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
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
			break;
		case 3:
			// Dialog 3 starts one fetch per showing: live items go to StreamInfoTask unless their
			// uri equals lastBadHtml, in which case the info is shown at once with an empty
			// result; assets go to AssetInfoTask through a file descriptor; all others go to
			// HttpInfoTask with the uri. The task is kept in pendingTask for cancellation.
			final AudioItem audioItem = pendingAudioItem;
			if (audioItem != null) {
				// Live sources fetch the stream's statistics page.
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						pendingAudioItem = audioItem;
						StreamInfoTask fetchTask = new StreamInfoTask(new Podcast32484DownloadListener(this, audioItem));
						pendingTask = fetchTask;
						fetchTask.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, DownloadResult.empty());
					}
				} else {
					pendingAudioItem = audioItem;
					TrackInfoListener listener = new Podcast32484TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask metadataTask = new AssetInfoTask(listener);
						pendingTask = metadataTask;
						try {
							String filePath = audioItem.uri;
							String folder = playlist.folder;
							// A non-empty playlist folder is prefixed: for folder "audio" and uri
							// "ep1.mp3" the asset path is "audio/ep1.mp3".
							if (folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							AssetFileDescriptor afd = getAssets().openFd(filePath);
							metadataTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// If the asset cannot be opened the pending fetch is dropped and the
							// progress dialog is removed in a posted runnable, so the removal runs
							// after the current showDialog call has returned.
							e.printStackTrace();
							pendingTask = null;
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
						HttpInfoTask metadataTask = new HttpInfoTask(
								listener);
						pendingTask = metadataTask;
						metadataTask.execute(new String[] { audioItem.uri });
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
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the ringtone types set in setRingtoneWithPermission; a grant
		// starts SetRingtoneService with the stored index, and the pending values are cleared
		// afterwards whatever the outcome.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode,
					permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed: status EXPANDED re-expands from resources,
		// SAVED reloads with a one-day max age, and other statuses leave the playlist alone.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast32484_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		Object result = super.onRetainCustomNonConfigurationInstance();
		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the same keys onCreate reads; the dialog's scroll offset is taken from the live
		// view only while the track info dialog is showing.
		super.onSaveInstanceState(outState);

		// remember track info in case the configuration changes
		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo",
					pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Re-reads the default play mode, binds the audio service, starts and binds the cache
		// service, and registers the four receivers with LocalBroadcastManager, so they only see
		// broadcasts sent through that in-process manager. onStop reverses each step and clears
		// the fields so the next onStart repeats them.
		super.onStart();
		final PlayerType defaultMode = PodcastPreferences.getDefaultPlayMode(this);
		streamingMode = defaultMode;

		// start and bind the playback service
		if (!audioServiceBound) {
			if (!audioBindRequested) {
				audioBindRequested = true;
				// The audio service is only bound here. playTrack and
				// onClick start it with startService.
				Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null,
						this, AudioService.class);
				intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// start and bind the AudioCacheService
		if (!cacheBound) {
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it; when already bound, the two cache files are loaded again instead.
			if (!cacheBindRequested) {
				cacheBindRequested = true;
				Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null,
						getApplicationContext(), AudioCacheService.class);
				startService(intent);
				bindService(intent, cacheConnection, BIND_IMPORTANT
						| BIND_AUTO_CREATE);
			}
		} else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.load("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast32484_cache.dat");
			}
		}

		// register all broadcast receivers
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dormeren.ansheedmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dormeren.ansheedmp3.Podcast32484.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32484.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32484.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is already saving or expanding, so no second save request
		// overlaps it.
		if (playlistExpandable && !Podcast32484_PlaylistManager
				.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelled first, before the services are unbound and audioCacheService is cleared below.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioServiceBound || audioBindRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((CacheSource) null);
		}

		// save cache, then unbind cache service
		AudioCacheService.requestSave(this, audioCacheService);
		// bindService has already been called when either flag is set, so unbindService is valid
		// even if onServiceConnected has not arrived yet.
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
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

		// setStatusText looks the title view up again; seekBar stays null until it is assigned
		// again, so position broadcasts are dropped meanwhile.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}


	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onEpisodeClick(int index) {
		// Negative indexes are ignored. The playlist is put in the manager's slot before the
		// episode activity starts, and the start is wrapped in a StartActivityAction handed to
		// AdLoader.showInterstitial.
		if (index < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast32484_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast32484_PlaylistManager
				.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new StartActivityAction(this, intent));
	}

	private void setCurrentTime(String text) {
		// Looks the label up lazily and keeps the reference; a missing view leaves the text unset.
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setStatusText(String text) {
		// The text is kept in statusText even if the view cannot be found, so it survives
		// recreation through onSaveInstanceState.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
}
