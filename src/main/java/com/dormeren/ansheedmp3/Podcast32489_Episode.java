/*
 * Shows one episode of a podcast playlist and controls its playback and its offline copy. In
 * onStart the activity binds to an audio playback service and an audio cache service, and it
 * releases both in onStop. While running, it listens for local broadcasts from the player, the
 * cache and a file downloader to keep the status text, seek bar, play and pause buttons and menu
 * items current. The shown track is the pair playlist and trackIndex, and getCurrentUri turns that
 * pair into the URI that every cache call and broadcast filter compares against. Play requests
 * pass through playWithMode, which either sends a PLAY intent to the audio service or starts a
 * download that plays when finished.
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

import java.util.Date;

import com.dormeren.ansheedmp3.AudioService.PlaybackState;
import com.dormeren.ansheedmp3.CacheItem.CacheState;

/**
 * Most features need both services bound. When the cache service is not bound, download and delete
 * actions fall back to sending intents that start that service instead.
 */
public class Podcast32489_Episode extends AndromoActivity {
	/**
	 * Cache file that the cache service loads in onStart and on connect. Only LOADED broadcasts
	 * for this file or the section's own cache file refresh the menus.
	 */
	private static final String DOWNLOADER_CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Bundle key under which onSaveInstanceState stores trackIndex, so that onCreate can restore
	 * it.
	 */
	private static final String KEY_TRACK = "Track";

	/**
	 * Controls the download entries in both menus. Because it is static, one value serves every
	 * instance of this activity.
	 */
	private static boolean downloadsEnabled;

	/**
	 * Set when bindService is called and cleared in onStop. Together with audioConnected it stops
	 * onStart from binding twice, and it tells onStop that unbindService is needed even if the
	 * connection has not arrived yet.
	 */
	private boolean audioBindPending;
	private boolean audioConnected;
	/**
	 * Null until onServiceConnected delivers a service, and null again after a disconnect or
	 * onStop. Callers check it directly or through isPlaylistPlaying or isPlayingCurrentTrack.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Does the same job for the cache service as audioBindPending does for the audio service.
	 */
	private boolean cacheBindPending;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Filled by onCreateOptionsMenu. These stay null until the menu exists, so every updater
	 * checks them before use.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView statusView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Flipped on each blink tick to alternate the current time view between visible and invisible.
	 */
	private boolean statusBlinkVisible;
	private Playlist playlist;
	/**
	 * -1 means the section has not been resolved yet; onCreate looks it up once.
	 */
	int sectionIndex = -1;
	/**
	 * -1 means no track is shown. loadTrack sets it only after the index resolves to an item, and
	 * onCreate restores it from saved state.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;
	/**
	 * Replaced in onStart by the preferred play mode. The play button and context item 15 play
	 * with this mode.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Static helper that isParentReachable delegates to.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
    /**
     * Default tint that stays in effect until applyTint finds a toolbar text color or receives one
     * from the swatch.
     */
    private int tintColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Delays the return from the "deleted" status to the normal status after a cache DELETED
     * broadcast.
     */
    private final Handler handler = new Handler();

	/**
	 * Finds the seek bar lazily. onStop clears the field, so the bar is looked up again after a
	 * restart.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The cache state wins unless it is NONE or PAUSED or the service is unbound. For example, while a
	 * downloaded file plays, the label shows the cache state rather than PLAYING.
	 */
	private CacheState resolveCacheState(String uri, CacheState fallback) {
		CacheState state = cacheService != null
				? cacheService.getStatus(uri) : CacheState.NONE;
		return (state != CacheState.NONE && state != CacheState.PAUSED) ? state : fallback;
	}

	/**
	 * A textColor of -1 means the swatch gave no color. In that case the text color comes from the
	 * toolbar theme attribute, and if that attribute resolves to 0, tintColor keeps its previous
	 * value. The tint is applied to the play and pause icons with SRC_IN and to the five text
	 * views; any view missing from the layout is skipped.
	 */
	private void applyTint(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(
                        ThemeUtils.createThemedContext(this, toolbarTheme));
                tintColor = textColor;
            }
        } else {
            tintColor = textColor;
        }
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }
        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }
        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
	}

    @Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32489_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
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
		return true;
	}

    /**
     * Passes the activity and the "material" key to the shared helper.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Finishes the activity before the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles ids 11 to 19 added by onCreateContextMenu: 11 download and play, 12 download, 13
	 * cancel download, 14 stream, 15 play in the preferred mode, 16 pause, 17 stop, 18 rewind, 19
	 * delete. Any other id goes to the superclass.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Streams even when the preferred mode is something else.
		case 14:
			playWithMode(PlayerType.STREAM);
			break;
		case 15:
			playWithMode(playbackMode);
			break;
		// Builds a PendingIntent that reopens playback of this track, using a request code from
		// RequestCodes.next. If the cache service is bound, it downloads with that intent as the
		// autoplay action. Otherwise the same request goes out as a DOWNLOAD intent carrying the
		// autoplay extras.
		case 11:
			// The item counts as handled whether or not a playlist and track were found.
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					int requestId = RequestCodes.next();
					PendingIntent pendingAction = Podcast32489.pendingPlayIntent(
							this, playlist, trackIndex, currentItem.title, requestId);
					if (cacheService != null) {
						cacheService.downloadFile(getCurrentUri(), false, true,
								pendingAction);
					} else {
						Intent intent = new Intent(
								"com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
						intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
						intent.putExtra(
								"com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT",
								pendingAction);
						startService(intent);
					}
					break;
				}
			}
			return true;
		// Plain download without autoplay. The unbound path sends AUTOPLAY false so the cache
		// service does not start playback.
		case 12:
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false);
			} else {
				Intent intent = new Intent(
						"com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		// Cancelling needs the bound cache service; when it is not bound, nothing is sent.
		case 13:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;
		// Pauses only when the audio service is on this exact track of this playlist.
		case 16:
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;
		// Stops through a STOP intent to the audio service, and only when the service holds this
		// playlist.
		case 17:
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(
						"com.dormeren.ansheedmp3.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		// Seeks the service to 0 and stores progress 0 for the service's current item. The
		// on-screen bar is reset only when the service is on the shown track, so rewinding another
		// track leaves this page's position alone.
		case 18:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		// Deletes the cached copy directly when bound, otherwise through a DELETE intent.
		case 19:
			if (cacheService != null) {
				cacheService.deleteFile(getCurrentUri());
			} else {
				Intent intent = new Intent(
						"com.dormeren.ansheedmp3.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
        getActivityTitleForAnalytics();
        return true;
	}

	/**
	 * Inflates the controls stub, wires the play and pause buttons and the buttons container for
	 * clicks and long-press context menus, resolves the section, and reads the track index from
	 * saved state or the launch intent. It then loads the ad, ties the volume keys to the music
	 * stream and applies the initial tint.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast32489_activity_title);
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            // The inflated controls keep the id set in their own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            // If inflation returns no view, the stub is hidden so no empty space is left.
            View inflatedControls = musicControlsStub.inflate();
            if (inflatedControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // A click plays in the current mode and a long press opens the episode context menu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
		}
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
		}
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// The section index is computed only while it is still -1.
		if (sectionIndex == -1)
			sectionIndex = AppUtils.getActivityIndex(this,
					"com.dormeren.ansheedmp3.Podcast32489");
		// The restored index is kept in trackIndex even without a playlist, so onStart loads it
		// once the playlist has been fetched.
		if (savedInstanceState != null) {
			int index = savedInstanceState.getInt(KEY_TRACK);
			trackIndex = index;
			if (playlist != null && index != -1) {
				loadTrack(trackIndex);
			}
		}
		// Reads TRACK_INDEX from the launch intent only when no index was restored.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast32489_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}
		AdLoader.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		// Makes the hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyTint to use the toolbar theme's text color.
		applyTint(-1);
	}

	/**
	 * Builds entries only when both the cache service and a playlist are present; otherwise the
	 * menu has just its header. A local, missing or already cached track gets play, pause and
	 * stop. A remote uncached track gets download, cancel, stream, pause and stop. Rewind and
	 * delete are added to either branch.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			// A null track also takes the play branch, because nothing is left to download.
			if (track == null || !track.isRemote()
					|| cacheService.isCached(getCurrentUri())) {
				// Play appears unless the service is playing this very track.
				if (audioService == null || !isPlayingCurrentTrack()
						|| !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				// Stop appears while this track is either playing or paused.
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// Download needs the static flag and a cache state other than queued, downloading,
				// downloaded or playing.
				if (downloadsEnabled && canDownload(getCurrentUri())) {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// Stream is offered only when the cache state shows the file is not already
				// streaming, downloading, downloaded, playing or paused. For example, QUEUED
				// offers stream and cancel but not download.
				String uri = getCurrentUri();
				boolean canStream = false;
				if (cacheService != null) {
					CacheState state = cacheService.getStatus(uri);
					canStream = state != CacheState.STREAMING
							&& state != CacheState.DOWNLOADING
							&& state != CacheState.DOWNLOADED
							&& state != CacheState.PLAYING
							&& state != CacheState.PAUSED;
				}
				if (canStream) {
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Reads the seekBar field directly, so rewind is missing if the bar has not been
			// looked up since onStop.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isCached(getCurrentUri())) {
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps the download, cancel, delete and go-to-current items so the update methods can toggle
	 * them later. The share item stays and is shown as an action only when shareEnabled, which
	 * starts false, is set.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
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
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	/**
	 * Reuses this activity for a new episode request. The playlist is replaced only when the
	 * manager has one, and an index of -1 leaves the current track in place.
	 */
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast32489_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	/**
	 * Handles the options menu with the same rules as the context menu: stop and rewind work only
	 * while the service holds this playlist, and the cache actions fall back to intents when the
	 * cache service is not bound.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteFile(getCurrentUri());
			} else {
				intent = new Intent(
						"com.dormeren.ansheedmp3.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false);
			} else {
				intent = new Intent(
						"com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		// Jumps to the playlist's current index, which is the track the service is on. A toast
		// explains when there is no current track or no playlist.
		case R.id.goto_current_track:
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					loadTrack(index);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
			return true;
		// onStart runs again on return from the preferences screen and re-reads the play mode
		// there.
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		case R.id.rewind:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		// Builds the text "title (artist, album, date) uri", leaving out missing parts. For
		// example, title "Ep 5" with artist "A" and no album or date gives "Ep 5 (A) " followed by
		// the URI. Without a playlist, the activity title is shared instead.
		case R.id.share:
			String shareText = "";
			String listeningTo = getTitle().toString();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					String episodeTitle = currentItem.title;
					String artistName = currentItem.artist;
					String albumName = currentItem.album;
					String publishDate = currentItem.date;
					boolean hasArtist = artistName != null && artistName.length() > 0;
					boolean hasAlbum = albumName != null && albumName.length() > 0;
					boolean hasDate = publishDate != null && publishDate.length() > 0;
					if (hasArtist || hasAlbum || hasDate) {
						episodeTitle = episodeTitle + " (";
						if (hasArtist) {
							episodeTitle = episodeTitle + artistName;
							if (hasAlbum) {
								episodeTitle = episodeTitle + ", " + albumName;
							}
							if (hasDate) {
								// A date that fails to parse is left out instead of being shown
								// raw.
								Date parsedDate = DateParser.parse(publishDate);
								if (parsedDate != null) {
									episodeTitle = episodeTitle + ", "
											+ DateUtils
													.formatDateTime(
															this,
															parsedDate.getTime(),
															524304);
								}
							}
						} else if (hasAlbum) {
							episodeTitle = episodeTitle + albumName;
							if (hasDate) {
								Date parsedDate = DateParser
										.parse(publishDate);
								if (parsedDate != null) {
									episodeTitle = episodeTitle
											+ ", "
											+ DateUtils
													.formatDateTime(
															this,
															parsedDate
																	.getTime(),
															524304);
								}
							}
						} else if (hasDate) {
							Date parsedDate = DateParser.parse(publishDate);
							if (parsedDate != null) {
								episodeTitle = episodeTitle
										+ DateUtils
												.formatDateTime(this,
														parsedDate.getTime(),
														524304);
							}
						}
						episodeTitle = episodeTitle + ")";
					}
					episodeTitle = episodeTitle + " ";
					shareText = episodeTitle + currentItem.uri;
				}
				listeningTo = shareText;
			}
			// Sends plain text through the system chooser, wrapped in the listening_to string.
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT",
					getString(R.string.listening_to, listeningTo));
			startActivity(shareIntent);
			return true;
		case R.id.stop:
			if (isPlaylistPlaying()) {
				Intent stopIntent = new Intent(
						"com.dormeren.ansheedmp3.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes the visible items every time the menu is prepared. Go-to-current is shown when
	 * the service holds this playlist and its current track is another one. Download, cancel and
	 * delete follow the same rules as updateMenuItems, but all three are hidden unless
	 * downloadsEnabled is set.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentItem
						.setVisible(playlistPlaying && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem track = playlist.getItem(trackIndex);
			boolean isFile = track != null && track.isRemote()
					&& !cacheService.isCached(uri);
			if (downloadItem != null) {
				downloadItem
						.setVisible(isFile && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem
						.setVisible(isFile && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem
						.setVisible(track != null && track.isRemote()
								&& cacheService.isCached(getCurrentUri()));
			}
		} else {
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

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * Stores trackIndex so a recreated activity reopens the same episode.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_TRACK, trackIndex);
	}

	/**
	 * Fetches the playlist, loads the track and reads the play mode. It then binds the audio
	 * service and both starts and binds the cache service, so the cache service keeps running
	 * after this activity unbinds. Last, it registers the three local receivers, each only if it
	 * is not already registered, and refreshes the seek bar.
	 */
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast32489_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// An index kept across recreation wins over the intent's TRACK_INDEX.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// The two flags stop a second bind while one is connected or still in progress; onStop
		// clears them.
		if (!audioConnected && !audioBindPending) {
			audioBindPending = true;
			Intent intent = new Intent(
					"com.dormeren.ansheedmp3.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			// The same player type value is sent by playWithMode and checked in receivers and in
			// the service connection.
			intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent intent = new Intent(
					"com.dormeren.ansheedmp3.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// BIND_ADJUST_WITH_ACTIVITY ties the cache service's priority to this activity's
			// visibility.
			bindService(intent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		} else if (cacheBound && cacheService != null) {
			cacheService.load(DOWNLOADER_CACHE_FILENAME);
			cacheService.loadAndMerge("Podcast32489_cache.dat");
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dormeren.ansheedmp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		// Returns early until the audio service connects; the connection callback calls it again.
		updateSeekBar();
	}

	/**
	 * Stops blinking and asks the cache to save while cacheService is still set, then unbinds both
	 * services. A pending bind is unbound too, because bindService has already registered the
	 * connection. Finally it unregisters the receivers and drops the cached status view and seek
	 * bar so they are looked up again on the next start.
	 */
	public void onStop() {
		super.onStop();
		stopBlinking();
        AudioCacheService.requestSave(this, cacheService);
		if (audioConnected || audioBindPending) {
			unbindService(audioConnection);
			audioConnected = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		statusView = null;
		seekBar = null;
	}

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(textColor);
    }

	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Adds an entry only if its id is not present yet, so each id appears at most once.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleRes) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleRes);
		}
	}

	/**
	 * Shows text that has no CacheState, such as buffering, download progress or an error message.
	 */
	private void setStatusText(String statusText) {
		if (statusView == null) {
			statusView = findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(statusText);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its own label.
	 */
	private void updateStatusText(CacheState cacheState) {
		if (statusView == null) {
			statusView = findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Returns the seek position in the seek bar's unit, which loadTrack sets to milliseconds by
	 * using duration times 1000 as the maximum. It returns 0 when there is no bar.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Starts the service so playback outlives the binding. It binds when not yet connected;
	 * otherwise it refreshes the seek bar now, because no connect callback will follow.
	 */
	private void startPlaybackService(Intent intent) {
		startService(intent);
		if (!audioConnected) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Local and asset items play directly. Live streams and non-remote items are ignored. Without
	 * the cache service a toast is shown. A cached file plays, and so does an uncached one in
	 * STREAM mode. Otherwise the file is downloaded with autoplay when canDownload allows it, so a
	 * QUEUED file does nothing here.
	 */
	private void playWithMode(PlayerType playMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// Gives the service this playlist before the PLAY intent, so that TRACK_INDEX refers to
		// it.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem currentItem = playlist.getItem(trackIndex);
		if (currentItem == null) {
			return;
		}
        boolean playsDirectly = currentItem.isLocal() || currentItem.isAsset();
		boolean isFile = currentItem.isRemote();
        if (playsDirectly) {
            Intent intent = new Intent(
                    "com.dormeren.ansheedmp3.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
            // Resumes from the bar's position and saves that position in the cache, so it survives
            // until playback reports positions.
            int seekPosition = getSeekProgress();
            intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPosition);
            if (cacheService != null) {
                cacheService.setProgress(currentItem.uri, seekPosition);
            }
            updateStatusText(CacheState.PLAYING);
            startPlaybackService(intent);
            return;
        }

		// Live streams stop here without any action.
		if (currentItem.isLiveStream() || !isFile) {
			return;
		}
		if (cacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache,
					Toast.LENGTH_LONG).show();
			return;
		}

		boolean isCached = cacheService.isCached(currentItem.uri);
		if (isCached) {
            Intent intent = new Intent(
					"com.dormeren.ansheedmp3.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekProgress();
			intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPosition);
			cacheService.setProgress(currentItem.uri, seekPosition);
			// A cached file shows STREAMING only if the service is already streaming this same
			// file.
			if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
				updateStatusText(CacheState.STREAMING);
			} else {
				updateStatusText(CacheState.PLAYING);
			}
			startPlaybackService(intent);
		} else if (playMode == PlayerType.STREAM) {
			Intent intent = new Intent(
					"com.dormeren.ansheedmp3.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekProgress();
			intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekPosition);
			cacheService.setProgress(currentItem.uri, seekPosition);
			// An uncached file in stream mode shows PLAYING only if the service is already playing
			// this file from the cache.
			if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
				updateStatusText(CacheState.PLAYING);
			} else {
				updateStatusText(CacheState.STREAMING);
			}
			startPlaybackService(intent);
		} else if (canDownload(currentItem.uri)) {
			String uri = currentItem.uri;
			if (uri != null && uri.length() > 0) {
				// The download needs external storage; otherwise a toast explains the failure and
				// nothing is queued.
				if (StorageUtils.isExternalStorageAvailable()) {
					cacheService.setProgress(currentItem.uri, getSeekProgress());
					// Uses the same downloadFile call and autoplay intent as context item 11, and
					// a toast reports when the cache refuses to start.
					boolean started = cacheService.downloadFile(uri, false, true, Podcast32489.pendingPlayIntent(this, playlist, trackIndex, currentItem.title, RequestCodes.next()));
					if (!started) {
						Toast.makeText(this,
								R.string.error_unable_to_start_download,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_external_storage_not_available,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Returns false when the cache service is unbound or the file is queued, downloading,
	 * downloaded or playing. Any other state, such as NONE, CANCELLED, ERROR or PAUSED, allows a
	 * download.
	 */
	private boolean canDownload(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheState state = cacheService.getStatus(uri);
		return state != CacheState.QUEUED && state != CacheState.DOWNLOADING
				&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
	}

	/**
	 * An index with no item returns early and keeps the previous track shown. The label is
	 * 1-based: index 2 in a playlist of 10 shows "3 of 10". After filling the views, it refreshes
	 * the cache status, seek position, menus and service state.
	 */
	private void loadTrack(int index) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		trackIndex = index;
		String title = item.title;
		String description = item.description;
		String artist = "";
		String pubDate = "";
		if (item.date != null && item.date.length() > 0) {
			Date parsedDate = DateParser.parse(item.date);
			Date now = new Date();
			if (parsedDate != null) {
				// Shows the date relative to now at minute resolution with abbreviated units. A
				// date string that cannot be parsed is shown as it is.
				pubDate = DateUtils.getRelativeTimeSpanString(
						parsedDate.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				pubDate = item.date;
			}
		}
		TextView titleView = findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		}
		TextView trackText = findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			String trackLabel = getString(R.string.x_of_y,
					Integer.valueOf(trackIndex + 1),
					Integer.valueOf(playlist.size()));
			if (trackText != null) {
				trackText.setText(trackLabel);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		TextView dateText = findViewById(R.id.date_text);
		if (pubDate == null || pubDate.length() <= 0) {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        } else {
            if (dateText != null) {
                dateText.setText(pubDate);
                dateText.setVisibility(View.VISIBLE);
            }
		}
		TextView descriptionView = findViewById(R.id.description_text);
		if (descriptionView != null) {
			descriptionView
					.setText(description == null ? getString(R.string.no_description)
							: description);
		}
		TextView artistHeading = findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = findViewById(R.id.artist_text);
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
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
		updateCacheStatus(item.uri);
		// The download bar stays visible only while this file is downloading.
		if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// Converts duration in seconds to the bar's milliseconds; for example, 90 s gives a
		// maximum of 90000. A duration of 0 or less leaves the previous total and maximum in
		// place.
		if (item.duration > 0) {
			setTotalTime(FormatUtils.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
        // Runs after setMax, because SeekBar clamps progress to the current maximum.
        updateSeekFromCache(item.uri);
		updateCurrentTrackMenu();
		updateMenuItems();
		// Runs last, so when the service is playing, its live position replaces the cached one.
		syncWithService();
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, sectionIndex)).append(")");
	}

	/**
	 * Shows the saved position when it is above 0 and resets the bar to 0:00 otherwise. It does
	 * nothing while the cache service is unbound.
	 */
	private void updateSeekFromCache(String uri) {
		if (cacheService != null) {
			int position = cacheService.getProgress(uri);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(FormatUtils.formatTime(position));
			} else if (position <= 0) {
				resetSeekBar();
			}
		}
	}

	/**
	 * Shows go-to-current while the service holds this playlist and its current track is another
	 * one. The menu is invalidated only when visibility actually changes.
	 */
	private void updateCurrentTrackMenu() {
		if (gotoCurrentItem != null) {
			boolean oldVisible = gotoCurrentItem.isVisible();
			boolean newVisible = audioService != null && trackIndex != -1
					&& isPlaylistPlaying() && !isAtCurrentTrack();
			if (oldVisible != newVisible) {
				gotoCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateCacheStatus(String uri) {
		if (cacheService != null) {
			CacheState state = cacheService.getStatus(uri);
			updateStatusText(state);
		}
	}

	/**
	 * Returns NONE when the cache service is unbound.
	 */
	private CacheState getCacheState(String uri) {
		return cacheService != null
				? cacheService.getStatus(uri) : CacheState.NONE;
	}

	/**
	 * Download is shown for remote uncached files that canDownload allows, cancel for remote
	 * uncached files that are queued or downloading, and delete for remote cached files. Unlike
	 * onPrepareOptionsMenu it does not check downloadsEnabled. It invalidates the menu only if at
	 * least one item changed.
	 */
	private void updateMenuItems() {
		boolean needsInvalidate = false;
		if (cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem track = playlist.getItem(trackIndex);
			boolean isFile = track != null && track.isRemote()
					&& !cacheService.isCached(uri);
			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = isFile && canDownload(uri);
				if (oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					needsInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean newVisible = isFile && isQueuedOrDownloading(uri);
				if (oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					needsInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = track != null && track.isRemote()
						&& cacheService.isCached(getCurrentUri());
				if (oldVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					needsInvalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsInvalidate = true;
			}
		}
		if (needsInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * A null or empty URI never matches, so broadcasts cannot match when no track is loaded.
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0
				&& uri.equals(getCurrentUri());
	}

	private boolean isDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}
		return cacheService.getStatus(uri)
				== CacheState.DOWNLOADING;
	}

	/**
	 * True only when the service holds this playlist and sits on the same track index.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}

	/**
	 * Compares only the playlist's current index with the shown track; no service is needed.
	 */
	private boolean isAtCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheState state = cacheService.getStatus(uri);
		return state == CacheState.QUEUED
				|| state == CacheState.DOWNLOADING;
	}

	/**
	 * Returns an empty string when no playlist or item exists. Callers compare broadcast URIs
	 * against it.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Marks the cached file PAUSED before sending PAUSE, so the status is already correct when the
	 * state broadcast arrives.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
			}
			Intent intent = new Intent(
					"com.dormeren.ansheedmp3.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Playing refreshes the bar, stops blinking and shows the cache state, or PLAYING if it has
	 * none. Paused starts blinking. Stopped resets the bar. Preparing shows buffering for remote
	 * uncached items. STATE_CHANGED broadcasts use the same mapping.
	 */
	private void syncWithService() {
		if (audioService == null) {
			return;
		}
        boolean isPlayingState = audioService.isPlaying();
		updatePlayPauseButtons(isPlayingState);
        PlaybackState playerState = audioService.getState();
		CacheState newState;
		if (playerState == PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			newState = resolveCacheState(getCurrentUri(),
					CacheState.PLAYING);
			updateStatusText(newState);
		} else if (playerState == PlaybackState.Paused) {
			startBlinking();
			newState = CacheState.PAUSED;
			updateStatusText(newState);
		} else if (playerState == PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			newState = resolveCacheState(getCurrentUri(),
					CacheState.STOPPED);
			updateStatusText(newState);
		} else if (playerState == PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote()) {
					boolean isCached = cacheService != null
							&& cacheService.isCached(item.uri);
					if (!isCached) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Looks up the bar again on each call. When the service is prepared on this track, it shows
	 * the live duration and position and schedules progressUpdater every second while playing.
	 * Otherwise it shows the position saved in the cache. Each call replaces the bar's change
	 * listener.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}
		boolean isSelf = playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
		if (audioService.isPrepared() && isSelf) {
			seekBar.setMax(audioService.getDuration());
			int currentPosition = audioService
					.getPosition();
			if (currentPosition > 0) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(FormatUtils.formatTime(currentPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			if (duration > 0) {
				setTotalTime(FormatUtils.formatTime(duration));
			} else {
				setTotalTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			AudioItem item = playlist != null
					? playlist.getItem(trackIndex) : null;
			if (cacheService != null && item != null) {
				int pos = cacheService.getProgress(item.uri);
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(FormatUtils.formatTime(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		// A user drag seeks the service only when it is on this track, but the position is always
		// saved, so a later play in playWithMode starts from it.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean playlistActive = playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist());
					if (playlistActive
							&& audioService.trackIndex == trackIndex) {
						audioService.seekTo(progress);
					}
					setCurrentTime(FormatUtils.formatTime(progress));
					if (cacheService != null) {
                        cacheService.setProgress(getCurrentUri(), progress);
					}
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// The pause button shows only while this track is the one playing.
		updatePlayPauseButtons(audioService.isPlaying() && isSelf);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Restores visibility so the time is not left hidden in the middle of a blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * Unlike updateSeekBar, keeps a bar reference that is already set.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Takes the service from the binder; if it is null, the connection is treated as not made. The
	 * playlists are then reconciled: if the service has none or an empty one, it receives this
	 * one; if it holds the same playlist, that instance is adopted; if it holds a different one,
	 * it is replaced only when not preparing, playing or paused.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service)
					.serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioConnected = true;
			updateSeekBar();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
				} else {
					PlaybackState state = servicePlaylist.playbackState;
					if (state != PlaybackState.Preparing
							&& state != PlaybackState.Playing
							&& state != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				supportInvalidateOptionsMenu();
                // Resumes blinking when the service is paused on the shown track.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == PlaybackState.Paused) {
                    AudioItem activeItem = playlist.getCurrentItem();
                    if (activeItem != null && activeItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
				return;
			}
			// Without a playlist of its own, the activity adopts the service's playlist if it has
			// the same player type and its owner matches this class by full name or by containing
			// ownerName.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null
					&& servicePlaylist.size() > 0
					&& audioService.getPlayerType() == 2) {
				String className = Podcast32489_Episode.this.getClass().getName();
				if (className.equals(servicePlaylist.ownerClassName)
						|| className.contains(servicePlaylist.ownerName)) {
					playlist = servicePlaylist;
					loadTrack(playlist.getCurrentIndex());
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			audioConnected = false;
			audioService = null;
		}
	};

	/**
	 * Loads both cache files, shows the track's cache status, and restores the saved position only
	 * when the service is not playing this track, so the live position wins.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service)
					.serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				cacheService.load(DOWNLOADER_CACHE_FILENAME);
				cacheService.loadAndMerge("Podcast32489_cache.dat");
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						updateCacheStatus(track.uri);
						boolean isPlaying = audioService != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex;
						if (!isPlaying) {
							updateSeekFromCache(track.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			playWithMode(playbackMode);
            getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	// Toggles the current time view so that it blinks while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick shows or hides the current time and flips the flag, so the time view blinks.
		public void run() {
			if (timeCurrentView != null) {
				if (statusBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});

	/**
	 * Field initializers run at construction, so both listeners exist before onCreate wires the
	 * buttons.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Exactly one of play and pause is visible, and a click on the buttons container follows the
	 * same state.
	 */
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
			buttonsView.setOnClickListener(isPlaying
					? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * While this track plays, it updates the bar and reposts itself every 1000 ms. Once paused it
	 * updates one last time and stops. It quits when the bar or service is gone or the service is
	 * neither playing nor paused.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar == null || audioService == null
					|| !(audioService.isPlaying() || audioService.isPaused())) {
				return;
			}
            boolean playlistActive = playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isSelf = playlistActive
					&& audioService.trackIndex == trackIndex;
			if (isSelf) {
				int currentPosition = audioService
						.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(FormatUtils.formatTime(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Handles player broadcasts. STATE_CHANGED applies only when the player type matches, the
	 * broadcast item equals the playlist's current item, and that item is the shown track;
	 * otherwise the page is reset to a stopped look. POSITION_CHANGED for this file moves the bar
	 * and saves the position. NOW_PLAYING_TEXT_CHANGED is ignored. TRACK_CHANGED follows the
	 * service to its new track, and ERROR is shown only while bound.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED"
					.equals(action)) {
				String state = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.dormeren.ansheedmp3.extra.PLAYER_TYPE",
						0);
				AudioItem currentItem = intent
						.getParcelableExtra("com.dormeren.ansheedmp3.extra.CURRENT_ITEM");
				boolean isSelf = playerType == 2
						&& playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem());
				if (isSelf) {
					// The STATE extra must be the exact name of a PlaybackState constant, since
					// valueOf throws otherwise.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					updatePlayPauseButtons(playbackState == PlaybackState.Playing);
					CacheState newState;
					if (playbackState == PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						newState = resolveCacheState(getCurrentUri(),
								CacheState.PLAYING);
						updateStatusText(newState);
					} else if (playbackState == PlaybackState.Paused) {
						startBlinking();
						newState = CacheState.PAUSED;
						updateStatusText(newState);
					} else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						newState = resolveCacheState(getCurrentUri(),
								CacheState.STOPPED);
						updateStatusText(newState);
					} else if (playbackState == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								boolean isCached = cacheService != null
										&& cacheService.isCached(item.uri);
								if (!isCached) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					// Only Playing refreshes the go-to-current item.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateCurrentTrackMenu();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED"
					.equals(action)) {
				String file = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra(
							"com.dormeren.ansheedmp3.extra.SEEK_POSITION",
							0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					}
					if (cacheService != null) {
						cacheService.setProgress(file, position);
					}
				}
			} else if (!"com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED"
						.equals(action)) {
					int index = intent.getIntExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", -1);
					if (index != trackIndex && isPlaylistPlaying()) {
						loadTrack(index);
					}
				} else if ("com.dormeren.ansheedmp3.broadcast.ERROR"
						.equals(action) && audioService != null) {
					updateStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles cache broadcasts. Every branch except LOADED acts only when the broadcast URI equals
	 * the shown track's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED"
					.equals(action)) {
				String filename = intent
						.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
				// Only the two files this activity loads trigger a menu refresh.
				if (filename != null
						&& (filename.equals(DOWNLOADER_CACHE_FILENAME) || filename
								.equals("Podcast32489_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING"
					.equals(action)) {
				String uri = intent
						.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentUri())) {
					updateMenuItems();
				}
			} else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String uri = intent
						.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentUri())) {
					// Hides the progress bar, refreshes the menus and marks the file DOWNLOADED on
					// screen and in the cache.
					hideDownloadProgress();
					updateMenuItems();
					updateStatusText(CacheState.DOWNLOADED);
					if (uri != null && cacheService != null && playlist != null) {
                        // A position of -1 means the audio service is not on this track. In that
                        // case only the status is stored, not a position.
                        int position = isPlayingCurrentTrack()
                                ? audioService
										.getPosition()
                                : -1;
                        if (position != -1) {
                            cacheService.setProgressAndStatus(uri, position,
                                    CacheState.DOWNLOADED);
						} else {
                            cacheService.setStatus(uri, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED"
					.equals(action)) {
				String uri = intent
						.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentUri())) {
					// Shows "deleted" first. After 4500 ms it returns to PLAYING or PAUSED from
					// the player, or to the cache state, and then refreshes the menus.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatusText(CacheState.PAUSED);
									} else if (cacheService != null) {
										updateStatusText(cacheService
												.getStatus(getCurrentUri()));
									}
								} else if (cacheService != null) {
									updateStatusText(cacheService
											.getStatus(getCurrentUri()));
								}
								updateMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast32489_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				String uri = intent
						.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentUri())) {
					updateStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR"
					.equals(action)) {
				String uri = intent
						.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentUri())) {
					String errorMessage = intent
							.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(
								R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				String file = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
				if (file != null && file.length() > 0
						&& file.equals(getCurrentUri())) {
					String statusName = intent
							.getStringExtra("com.dormeren.ansheedmp3.extra.STATUS");
					if (statusName != null) {
						// STATUS must name a CacheState constant, or valueOf throws.
						CacheState newStatus = CacheState.valueOf(statusName);
						updateStatusText(newStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles file downloader broadcasts for the shown track only: progress text and bar,
	 * cancellation and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS"
					.equals(action)) {
				String uri = intent
						.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra(
							"com.dormeren.ansheedmp3.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra(
							"com.dormeren.ansheedmp3.extra.TOTAL_BYTES", 0L);
					// With a known total, both byte counts go through FormatUtils.toKilobytes so
					// the maximum and progress share one unit. For example, 300 of 1000 shows the
					// bar at 30 %, and 1000 of 1000 hides it. With no total, only the text
					// changes.
					if (total > 0L) {
						setStatusText(FormatUtils.formatProgress(context,
								progress,
								total,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressMb = FormatUtils.toKilobytes(progress);
						int totalMb = FormatUtils.toKilobytes(total);
						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalMb);
							downloadProgress.setProgress(progressMb);
							downloadProgress
									.setVisibility(progressMb < totalMb
											? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusText(FormatUtils.formatProgress(context,
								progress,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentUri())) {
					updateStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR"
					.equals(action)) {
				String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentUri())) {
					String errorMessage = intent
							.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(
								R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Null means not registered. onStart creates and registers the receiver, and onStop
	 * unregisters it and clears the field.
	 */
	private FileDownloaderReceiver downloaderReceiver;
}
