/*
 * Shows one episode of a podcast playlist and controls its playback through a bound audio service,
 * while a bound cache service holds each episode URI's download status and saved seek position.
 * onStart finds the playlist and the track to show, binds both services and registers three local
 * broadcast receivers; onStop saves the cache, unbinds the services and unregisters the receivers.
 * The service connection callbacks reconcile this activity's playlist with the one the audio
 * service holds. The receivers update the seek bar, time labels, status text, play/pause buttons
 * and menu items, and most branches act only when a broadcast's URI matches the displayed track's.
 * Download, delete and play requests go to the service objects when bound; several fall back to
 * startService intents.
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

import com.dormeren.ansheedmp3.CacheItem.CacheState;

import java.util.Date;

public class Podcast32484_Episode extends AndromoActivity 
{ 	   
	/**
	 * Stays -1 until onCreate looks it up by activity class name; showTrack passes it to
	 * AppUtils.getActivityName.
	 */
	int podcastId = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is shown. showTrack sets it
	 * only after playlist.getItem returns an item for the index. onSaveInstanceState stores it
	 * under "Track" and onCreate reads it back.
	 */
	private int currentTrack = -1;
	
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of promoting it to an
	 * always-shown action.
	 */
	private boolean shareEnabled = false;
	/**
	 * Static, so it is shared by every instance. While false, the context menu leaves out the
	 * download entries and onPrepareOptionsMenu hides download, cancel and delete.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Static and shared by all instances; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	/**
	 * onStart replaces this with the user's preferred play mode. In startPlayback, STREAM streams
	 * a remote uncached item, and any other value takes the download path.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	
	/**
	 * Set from the binder in audioConnection and reset to null on disconnect and in onStop. Almost
	 * every method checks it for null first, because playback state can be read only while it is
	 * bound.
	 */
	private AudioService audioService;
	/**
	 * Set before each bindService call and cleared only in onStop. onStop checks it along with
	 * audioConnected, so a bind whose callback has not arrived yet still gets unbound.
	 */
	private boolean audioBindPending;
	private boolean audioConnected;
	private AudioCacheService audioCacheService;
	/**
	 * Same role as audioBindPending, but for cacheConnection.
	 */
	private boolean cacheBindPending;
	private boolean cacheBound;
	/**
	 * Each receiver is null while unregistered. onStart registers a receiver only if its field is
	 * null, and onStop unregisters it and clears the field, so no receiver is registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Playlist whose item at currentTrack is displayed. It comes from Podcast32484_PlaylistManager
	 * in onStart and onNewIntent, or it is swapped for the service's own instance in
	 * onServiceConnected.
	 */
	private Playlist playlist;
	
	/**
	 * These views are looked up lazily. onStop clears statusText and seekBar, so the next access
	 * finds them again.
	 */
	private TextView statusText;
	private TextView timeCurrent;
	private TextView timeTotal;
	private SeekBar seekBar;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Shown while FileDownloaderReceiver reports progress on the displayed URI, and hidden by
	 * hideDownloadProgress.
	 */
	private ProgressBar downloadProgress;
	
	/**
	 * Posts the delayed status restore that follows a DELETED cache broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Captured in onCreateOptionsMenu, so these stay null until the options menu exists; every
	 * method that toggles them checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Toolbar background colour, copied to the controls and episode header backgrounds in
	 * onToolbarSwatchReady.
	 */
	private int backdropColor;
	
	/**
	 * Starts playback of the displayed track in the current playerMode, then calls
	 * getActivityTitleForAnalytics.
	 */
	final class PlayClickListener implements View.OnClickListener 
	{
		@Override
		public final void onClick(View v) {
			startPlayback(playerMode);
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Sends a pause request only when the service is on the displayed track (see pausePlayback).
	 */
	final class PauseClickListener implements View.OnClickListener 
	{
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}
	
	/**
	 * updatePlayPauseButtons moves these two listeners back and forth on buttonsView, so a tap on
	 * the whole button area plays or pauses to match the button currently shown.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	private View buttonsView;
	
	/**
	 * Reconciles this activity's playlist with the audio service's playlist once the service is
	 * bound.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through a reference whose get() may return null. In
			// that case the callback returns early and audioConnected stays false.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null)
				return;
			audioConnected = true;
			// The seek bar is refreshed from the service before the playlist handling below, which
			// may call showTrack or supportInvalidateOptionsMenu.
			refreshPlaybackProgress();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If both are the same playlist, the service's instance is adopted, so
					// getCurrentIndex and playbackState read here match what the service is doing.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else {
						// A different playlist replaces the service's only when the service is not
						// preparing, playing or paused, so another playlist's active playback is
						// not taken over just by opening this screen.
						if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
							servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
							servicePlaylist.playbackState != AudioService.PlaybackState.Paused) 
						{
							audioService.setPlaylist(playlist);
							// 2 is the same player-type value that this class puts in every
							// PLAYER_TYPE extra and checks for in AudioServiceReceiver's state
							// broadcasts.
							audioService.playerType = 2;
						}
					}
				}
				else {
					// The service has no playlist or an empty one, so this activity's playlist is
					// handed over without any state check.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu, so onPrepareOptionsMenu recomputes the
				// go-to-current-track item against the newly bound service.
				supportInvalidateOptionsMenu();
				
				// If the service is paused and one of this activity's tracks is being paused, update the UI
				if (audioService != null && playlist.getCurrentIndex() == currentTrack) {
					// The time label blinks during other states; a paused service that still holds
					// the displayed item stops the blinking and leaves the label steady.
					AudioService.PlaybackState serviceState = audioService.state;
					if (serviceState == AudioService.PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						AudioItem ourItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(ourItem)) {
							stopBlinking();
						}
					}
				}
			}
			else {
				// On initial startup direct playback to the playlist currently in use by the audio service
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service's playlist is taken over only if it is non-empty, was set with
				// player type 2, and is owned by this class. Ownership means the full class name
				// equals ownerClassName, or the class name contains ownerName.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String activityClass = getClass().getName();
					if (activityClass.equals(servicePlaylist.ownerClassName) || activityClass.contains(servicePlaylist.ownerName)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Clears the reference so later calls fall back to their unbound behaviour.
		public final void onServiceDisconnected(ComponentName className) {
			audioConnected = false;
			audioService = null;
		}
	};
	
	/**
	 * Loads the cache files once the cache service binds, then shows the displayed track's cached
	 * status and position.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			// cacheBound is set even if the reference turns out null, so onStop still unbinds this
			// connection.
			cacheBound = true;
			if (audioCacheService != null) {
				// The shared cache file is loaded first and this podcast's own file is merged into
				// it afterwards. onStart repeats the same pair in the same order when the service
				// is already bound.
				audioCacheService.load("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast32484_cache.dat");
				if (playlist != null) {
					AudioItem curItem = playlist.getItem(currentTrack);
					if (curItem != null) {
						// If everything initially calculated the status is based on the cache, which is wrong if there's music streaming
						boolean playingThis = audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack;
						// The status comes from the cache in both cases. The saved position is
						// applied only when the service is not on this track, because
						// refreshPlaybackProgress already shows the live position in that case.
						setStatusOf(curItem.uri);
						if (!playingThis // If streaming, rely purely on the service which has just been started to restore the progress
							) {
							restoreSeekProgress(curItem.uri);
						}
					}
					// Download menu items can depend only on cache state, which was not available
					// before this point.
					updateDownloadMenuItems();
				}
			}
		}

		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	private ImageView getImage(int imageId) 
	{
		return findViewById(imageId);
	}
	/**
	 * A backgroundColor of -1 means no swatch colour, so both backgrounds keep their colour. A
	 * contentColor of -1 makes applyTint fall back to the toolbar theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int contentColor) 
	{
		if (backgroundColor != -1) {
			backdropColor = backgroundColor;
			LinearLayout layout = getLayout(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(backdropColor);
			}
			layout = getLayout(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(backdropColor);
			}
		}
		
		// Apply tint color to all the controls
		applyTint(contentColor);
	}
	
	/**
	 * Default tint, kept when applyTint(-1) finds no toolbar theme attribute.
	 */
	private int tintColor = 0xDFFFFFFF;
	
	/**
	 * Resolves the tint and applies it to the play and pause icons and the five text labels of the
	 * controls. -1 asks for the toolbar theme's text colour; if the theme attribute resolves to 0,
	 * the previous tintColor is kept. SRC_IN keeps each icon's shape and replaces its colours with
	 * the tint.
	 */
	private void applyTint(int tintColor_) 
	{
		if (tintColor_ == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tintColor = tintColor_ = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		}
		else {
			tintColor = tintColor_;
		}
		
		ImageView image = getImage(R.id.play);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		image = getImage(R.id.pause);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = findTextView(R.id.time_current);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = findTextView(R.id.status_text);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = findTextView(R.id.time_total);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = findTextView(R.id.track_text);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		text = findTextView(R.id.date_text);
		if (text != null) {
			text.setTextColor(tintColor);
		}
	}
	
	/**
	 * requestSave runs before the unbinds below, because those set audioCacheService to null and
	 * there would be nothing left to save.
	 */
	@Override 
	public void onStop() 
	{ 
		super.onStop();
		
		// Save the currently loaded cache data
		AudioCacheService.requestSave(this, audioCacheService);
		
		// unbindService is also called when the bind is only pending, because bindService already
		// registered the connection even though onServiceConnected has not yet run.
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
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// Cleared so that the seek bar and status views are found again after the activity
		// restarts.
		statusText = null;
		seekBar = null;
	} 
	
	/**
	 * startService keeps the audio service running on its own, not only while bound. If the
	 * service is not yet connected it is bound, and onServiceConnected refreshes the seek bar. If
	 * it is connected, the seek bar is refreshed right away.
	 */
	private void startPlaybackService(Intent intent) 
	{
		startService(intent);
		
		// Make sure the bound object is connected and up to date
		if (!audioConnected) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else refreshPlaybackProgress();
	}
	
	/**
	 * Skips an id the menu already contains, so each entry appears at most once when the base
	 * class or an earlier branch has added it.
	 */
	private static final void addMenuItemIfMissing(ContextMenu menu, int id, int titleResId) 
	{
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleResId);
		}
	}
	
	/**
	 * Builds the long-press menu from cache and playback state. Until both the cache service and a
	 * playlist exist, only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService == null || playlist == null)
			return;
		
		// Add the download options if the track hasn't already been downloaded and the cache is available
		AudioItem currentItem = playlist.getItem(currentTrack);
		// Three cases take the play/pause/stop branch: no item at currentTrack, a non-remote item,
		// or a cached URL. Play is offered unless the service is playing the displayed track.
		// Pause needs it playing, and stop needs it playing or paused.
		if (currentItem == null || !currentItem.isRemote() || audioCacheService.isCached(getCurrentUrl())) {
			// Local or cached files can only be played
			if (audioService == null || !(isCurrentlyPlaying() && audioService.isPlaying())) 
				addMenuItemIfMissing(menu, CONTEXTMENU_PLAY, R.string.audio_context_menu_play);
			if (audioService != null) {
				if (isCurrentlyPlaying() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
				}
			}
		}
		else {
			// A remote item that is not cached gets the download entries only while downloads are
			// enabled and canDownload allows the URL.
			if (downloadEnabled && canDownload(getCurrentUrl())) {
				// Only offer download options if the track isn't already queued or downloaded
				addMenuItemIfMissing(menu, CONTEXTMENU_DOWNLOADPLAY, R.string.audio_context_menu_download_and_play);
				addMenuItemIfMissing(menu, CONTEXTMENU_DOWNLOADONLY, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentUrl())) {
				addMenuItemIfMissing(menu, CONTEXTMENU_CANCEL, R.string.audio_context_menu_cancel_download);
			}
			CacheState cacheState = getCacheState(getCurrentUrl());
			// Streaming is offered unless the cache state shows the URL already streaming,
			// downloading, downloaded, playing or paused. For example, NONE or QUEUED allow it,
			// and DOWNLOADING does not.
			boolean allowStream = cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING && 
								  cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED;
			if (allowStream) 
				addMenuItemIfMissing(menu, CONTEXTMENU_STREAMONLY, R.string.audio_context_menu_stream);
			
			// If this activity is playing a file let the user pause or stop it
			if (isCurrentlyPlaying() && audioService.isPlaying()) {
				addMenuItemIfMissing(menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfMissing(menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
			}
		}
		
		// Rewind offered if there's a current file playing
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItemIfMissing(menu, CONTEXTMENU_REWIND, R.string.audio_context_menu_rewind);
		}
		if (audioCacheService.isCached(getCurrentUrl())) {
			addMenuItemIfMissing(menu, CONTEXTMENU_DELETE, R.string.audio_context_menu_delete);
		}
	}
	
	/**
	 * Item ids from 11 to 19, all distinct. They are used both when adding context menu entries
	 * and in onContextItemSelected.
	 */
	private static final int CONTEXTMENU_DOWNLOADPLAY = 11;
	private static final int CONTEXTMENU_DOWNLOADONLY = 12;
	private static final int CONTEXTMENU_CANCEL = 13;
	private static final int CONTEXTMENU_STREAMONLY = 14;
	private static final int CONTEXTMENU_PLAY = 15;
	private static final int CONTEXTMENU_PAUSE = 16;
	private static final int CONTEXTMENU_STOP = 17;
	private static final int CONTEXTMENU_REWIND = 18;
	private static final int CONTEXTMENU_DELETE = 19;
	
	/**
	 * Cases that return true inside the switch skip the analytics call at the end. Cases that
	 * break out of it run that call first: download-and-play when an item exists, stream-only, and
	 * play.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) {
		case CONTEXTMENU_DOWNLOADPLAY:
			if (playlist != null) {
				AudioItem curItem = playlist.getItem(currentTrack);
				if (curItem != null) {
					// Start playback upon download
					// Create an intent to send back to this activity in a notification which will play the episode once it is downloaded
					int requestCode = RequestCodes.next();
					PendingIntent autoPlayIntent = Podcast32484.pendingPlayIntent(this, playlist, currentTrack, curItem.title, requestCode);
					if (audioCacheService != null) {
						audioCacheService.downloadFile(getCurrentUrl(), false, true, autoPlayIntent);
					}
					else {
						// Without a bound cache service, the same request goes out as a DOWNLOAD
						// intent. The URL, autoplay flag and pending intent travel as extras.
						Intent service = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						service.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUrl());
						service.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", true);
						service.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(service);
					}
					break;
				}
			}
			return true;
		case CONTEXTMENU_DOWNLOADONLY:
			// Download but don't play
			if (audioCacheService != null) {
				// Queues the download with no autoplay intent. The unbound fallback below sends
				// AUTOPLAY false.
				audioCacheService.download(getCurrentUrl(), false);
			}
			else {
				Intent service = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				service.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUrl());
				service.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
				startService(service);
			}
			return true;
		case CONTEXTMENU_CANCEL:
			// Cancelling needs the bound cache service; when it is unbound, nothing is sent.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUrl());
			}
			return true;
		case CONTEXTMENU_STREAMONLY:
			startPlayback(PlayerType.STREAM);
			break;
		case CONTEXTMENU_PAUSE:
			if (isCurrentlyPlaying()) {
				pausePlayback();
			}
			return true;
		case CONTEXTMENU_STOP:
			// STOP is sent when the service holds this playlist, whichever of its tracks is
			// playing.
			if (isPlayingPlaylist()) {
				Intent service = new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(service);
			}
			return true;
		case CONTEXTMENU_REWIND:
			// Rewinding only works on the current file
			if (isPlayingPlaylist()) {
				// isPlayingPlaylist guarantees audioService is non-null here. The service and the
				// cached progress of the playlist's current item are reset, but the seek bar is
				// reset only if that item is the one displayed.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentlyPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case CONTEXTMENU_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentUrl());
			}
			else {
				Intent service = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				service.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUrl());
				startService(service);	
			}
			return true;
		case CONTEXTMENU_PLAY:
			startPlayback(playerMode);
			break;
		default:
			return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}
	
	/**
	 * Plays the displayed track by one of three paths: local or asset files, remote files already
	 * cached, or remote uncached files, which are streamed or downloaded depending on mode. It
	 * returns early when there is no playlist or currentTrack is not a valid index. Each play
	 * intent starts from the seek bar's current position, which is also stored as the cached
	 * progress.
	 */
	private void startPlayback(PlayerType mode) 
	{
		if (playlist == null || !playlist.isValidIndex(currentTrack)) {
			return;
		}
		
		if (audioService != null) {
			// The playlist is handed to the service before any PLAY intent is sent, so the
			// TRACK_INDEX extra refers to this playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		AudioItem curItem = playlist.getItem(currentTrack);
		if (curItem != null) 
		{
			// Local and asset items need neither the cache nor the network, so they play even
			// while the cache service is unbound.
			if ((curItem.isLocal() || curItem.isAsset())) {
				Intent service = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				service.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", currentTrack);
				service.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekProgress();
				service.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekTo);
				if (audioCacheService != null)
					audioCacheService.setProgress(curItem.uri, seekTo);
				setStatusText(CacheState.PLAYING);
				startPlaybackService(service);
			}
			else {
				// Live streams, and items that are neither local, asset nor remote, fall past this
				// check and nothing happens.
				if (!curItem.isLiveStream() && curItem.isRemote()) {
					if (audioCacheService != null) {
						// If the file has been cached then play
						String url = curItem.uri;
						if (audioCacheService.isCached(url)) {
							Intent service = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							service.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", currentTrack);
							service.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekProgress();
							service.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(url, seekTo);
							// wasDownloaded is true only when the service's current item has the
							// displayed URI and the service reports playing from cache. true
							// selects the STREAMING label and false selects PLAYING.
							boolean isCurrentOne = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
							boolean wasDownloaded = isCurrentOne ? audioService.isPlayingFromCache() : false;
							setStatusText(wasDownloaded ? CacheState.STREAMING : CacheState.PLAYING);
							startPlaybackService(service);
						}
						else {
							// Streaming or downloading?
							if (mode == PlayerType.STREAM) {
								Intent service = new Intent("com.dormeren.ansheedmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								service.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", currentTrack);
								service.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekProgress();
								service.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(url, seekTo);
								boolean isCurrentOne = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
								boolean wasStreamed = isCurrentOne ? audioService.isStreaming() : false;
								setStatusText(wasStreamed ? CacheState.PLAYING : CacheState.STREAMING);
								startPlaybackService(service);
							}
							else {
								// Only download if the track isn't already queued or downloaded
								boolean downloadable = canDownload(url);
								if (!downloadable)
									return;
								
								// Downloading
								String uri = curItem.uri;
								if (uri == null || uri.length() == 0) {
									return;
								}
								// The download path needs external storage. Before downloading,
								// the current seek position is stored so that playback after the
								// download resumes there.
								if (StorageUtils.isExternalStorageAvailable()) {
									int progress = getSeekProgress();
									audioCacheService.setProgress(curItem.uri, progress);
									// The pending intent plays this track when the download is
									// finished. A false result from downloadFile only shows a
									// toast.
									boolean okay = audioCacheService.downloadFile(uri, false, true, Podcast32484.pendingPlayIntent(this, playlist, currentTrack, curItem.title, RequestCodes.next()));
									if (!okay) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else {
						// A remote item cannot be played or downloaded while the cache service is
						// unbound, even in stream mode.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Acts only when the service holds this playlist and sits on the displayed track. PAUSED is
	 * written to the cache before the PAUSE intent, so the status is kept even if this activity
	 * unbinds.
	 */
	private void pausePlayback() 
	{
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack) {
				// Remember the paused state in the cache
				if (audioCacheService != null)
					audioCacheService.setStatus(getCurrentUrl(), CacheState.PAUSED);
				Intent service = new Intent("com.dormeren.ansheedmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(service);
			}
		}
	}
	
	/**
	 * True when the service holds this playlist, whichever track it is on. isCurrentlyPlaying also
	 * requires the track index to match.
	 */
	private boolean isPlayingPlaylist() 
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Returns false while unbound. Otherwise QUEUED, DOWNLOADING, DOWNLOADED and PLAYING block a
	 * new download, and any other state, such as NONE or CANCELLED, allows one.
	 */
	private boolean canDownload(String uri) 
	{
		if (audioCacheService == null)
			return false;
		
		CacheState cacheState = audioCacheService.getStatus(uri);
		return !(cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING || cacheState == CacheState.DOWNLOADED || cacheState == CacheState.PLAYING);
	}
	
	/**
	 * Finds the views on first use. playing=true shows pause, hides play and gives the button area
	 * the pause listener; false does the opposite.
	 */
	private void updatePlayPauseButtons(boolean playing) 
	{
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
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		}

		// Use visibility=gone so the hidden button takes no space
		if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Shows the cached position of the file. A saved position of zero or less leaves the seek bar
	 * and time label as they are rather than resetting them.
	 */
	private void restoreSeekProgress(String file)
	{
		if (audioCacheService != null) {
			int seekProgress = audioCacheService.getProgress(file);
			if (seekProgress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(seekProgress);
					setCurrentTime(FormatUtils.formatTime(seekProgress));
				}
			}
		}
	}
	
	/**
	 * The go-to item is visible when the service holds this playlist and the playlist's current
	 * index differs from the displayed track. The menu is invalidated only when visibility
	 * actually changes.
	 */
	private void updateGotoTrackItem() 
	{
		if (gotoTrackItem != null) {
			boolean currentlyVisible = gotoTrackItem.isVisible();
			boolean visible = audioService != null && currentTrack != -1 && isPlayingPlaylist() && !isCurrentTrack();
			if (currentlyVisible != visible) {
				gotoTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Compares the service's track index with the displayed track; isCurrentTrack compares the
	 * playlist's own current index instead.
	 */
	private boolean isCurrentlyPlaying()  
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack;
	}
	
	private boolean isCurrentTrack() 
	{
		return playlist != null && playlist.getCurrentIndex() == currentTrack;
	}

	/**
	 * Null or empty URIs never count as the current file.
	 */
	private boolean isCurrentFile(String uri) 
	{
		return uri != null && uri.length() > 0 ? uri.equals(getCurrentUrl()) : false;
	}
	
	/**
	 * Returns the displayed item's URI, or an empty string when there is no playlist or no item at
	 * currentTrack. The cache and download branches compare broadcast URIs against this value.
	 */
	private String getCurrentUrl() 
	{
		String uri = "";
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(currentTrack);
			if (currentItem != null) {
				uri = currentItem.uri;
			}
		}
		return uri;
	}
	
	/**
	 * Narrower than isQueuedOrDownloading: updateDownloadMenuItems uses it, so there the cancel
	 * item ignores queued downloads.
	 */
	private boolean isDownloading(String uri) 
	{
		if (audioCacheService == null)
			return false;
		
		CacheState cacheState = audioCacheService.getStatus(uri);
		return cacheState == CacheState.DOWNLOADING;	
	}

	/**
	 * Reports NONE while the cache service is unbound.
	 */
	private CacheState getCacheState(String uri) 
	{
		CacheState state = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheState.NONE;
		return state;
	}
	
	/**
	 * Used by the context menu and onPrepareOptionsMenu, where a queued download can also be
	 * cancelled.
	 */
	private boolean isQueuedOrDownloading(String uri) 
	{
		if (audioCacheService == null)
			return false;
		
		CacheState cacheState = audioCacheService.getStatus(uri);
		return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void setContentView() 
	{
		setContentView(R.layout.audio_episode_main);
	}

	protected final LinearLayout getLayout(int layoutId) {
		return findViewById(layoutId);
	}
	
	private TextView findTextView(int textId) {
		return findViewById(textId);
	}
	
	private SeekBar getSeekBar() 
	{
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Inflates the player controls, registers the button views for the context menu and resolves
	 * podcastId. It shows a track here only if a playlist already exists; otherwise onStart does
	 * it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast32484_activity_title);

		// Inflate the player controls
		ViewStub playerStub = findViewById(R.id.music_controls);
		if (playerStub != null) {
			// With NO_ID, the inflated controls keep the id from their own layout rather than
			// taking a new one. If inflate returns null, the stub is hidden.
			playerStub.setLayoutResource(R.layout.episode_controls);
			playerStub.setInflatedId(View.NO_ID);
			View inflated = playerStub.inflate();
			if (inflated == null) {
				playerStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// Registering the buttons gives them the long-press context menu built by
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}	
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "com.dormeren.ansheedmp3.Podcast32484");
		}
		
		// The saved track becomes currentTrack even when no playlist exists yet, so onStart then
		// shows it instead of the intent's TRACK_INDEX.
		if (savedInstanceState != null) {
			// Setup the episode detail view if any was passed in
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1) {
				showTrack(currentTrack);
			}
		}
		
		// Runs only with an existing playlist and no track yet. The playlist is then replaced with
		// the manager's current one before the intent's track is shown.
		if (playlist != null && currentTrack == -1) {
			// Setup the episode detail view if any was passed in
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast32484_PlaylistManager.getCurrentPlaylist();
				showTrack(track);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a colour.
		applyTint(-1);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() 
	{
		return getString(R.string.Podcast32484_activity_title);
	}
	
	@Override
	public String[] getParentClassNamesArray() 
	{
		// Names of the parent activity classes, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() 
	{
		return true;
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
	 * finish is called before the base handling of the back press.
	 */
	@Override
	public void onBackPressed() 
	{
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Inflates the episode menu and keeps references to the items that other methods later show or
	 * hide. The share item is promoted with its icon only while shareEnabled is set, and removed
	 * otherwise. The base class's three-argument overload makes the final decision.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater(); 
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
		// Grab references to the download items
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// If this episode is sharable the inflated options menu has a share item but add it as a right-aligned on-screen item
		// instead using the share icon
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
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
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Recomputes item visibility each time the menu is prepared. For example, if the service holds
	 * this playlist at index 3 while track 5 is displayed, go-to is visible; at index 5 or -1, it
	 * is hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				boolean invalid = !isSame || currentTrackIndex == -1 || currentTrackIndex == currentTrack;
				gotoTrackItem.setVisible(!invalid);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		// Enable/disable cache-related menu items
    	if (downloadEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUrl();
			AudioItem currentItem = playlist.getItem(currentTrack);
			boolean canBeCached = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(uri);
    		if (downloadItem != null) {
    			downloadItem.setVisible(canBeCached && canDownload(uri));
    		}
    		if (cancelDownloadItem != null) {
    			cancelDownloadItem.setVisible(canBeCached && isQueuedOrDownloading(uri));
    		}
    		if (deleteItem != null) {
				deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isCached(getCurrentUrl()));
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
	
	/**
	 * Handled items return true after the switch. Unknown ids go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		Intent intent;
		int errorMsgId;
		
		switch (item.getItemId()) {
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				// This local variable hides the field. showTrack then sets the field to the
				// playlist's current index.
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					showTrack(currentTrack);
					return true;
				}
				else {
					// errorMsgId is assigned on both failure paths before the toast reads it.
					errorMsgId = R.string.no_current_track;
				}
			}
			else {
				errorMsgId = R.string.error_no_playlist;
			}
			Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
			break;
		case R.id.download:
			// Same download request as the context menu's download-only entry, with the same
			// unbound intent fallback.
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUrl(), false);
			}
			else {
				Intent service = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				service.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUrl());
				service.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
				startService(service);
			}
			break;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUrl());
			}
			break;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentUrl());
			}
			else {
				Intent service = new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				service.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", getCurrentUrl());
				startService(service);	
			}
			break;
		case R.id.rewind:
			// Same rewind steps as the context menu's rewind entry.
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentlyPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case R.id.stop:
			if (isPlayingPlaylist()) {
				Intent service = new Intent("com.dormeren.ansheedmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(service);
			}
			break;
		case R.id.share:
			// Builds "title (author, artist, date) uri" and leaves out missing parts. With an
			// author and a parseable date but no artist, the text is "T (A, date) uri". With no
			// metadata, it is "T uri". If there is a playlist but no item at currentTrack,
			// shareText becomes an empty string instead of the screen title.
			String playingInfo = "";
			String shareText = getTitle().toString();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(currentTrack);
				if (currentItem != null) {
					String title = currentItem.title;
					String author = currentItem.author;
					String artist = currentItem.artist;
					String pubDate = currentItem.date;
					boolean hasAuthor = author != null && author.length() > 0;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasDate = pubDate != null && pubDate.length() > 0;

					if (hasAuthor || hasArtist || hasDate) {
						playingInfo = title + " (";
						if (hasAuthor) {
							playingInfo += author;
							if (hasArtist) {
								playingInfo += ", " + artist;
							}
							if (hasDate) {
								// An unparseable date is left out of the text rather than shown
								// raw.
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									playingInfo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasArtist) {
							playingInfo += artist;
							if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									playingInfo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}							
						}
						else if (hasDate) {
							Date date = DateParser.parse(pubDate);
							if (date != null) {
								playingInfo += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						playingInfo += ")";
					}
					else {
						playingInfo = title;
					}
					playingInfo += " ";
					
					playingInfo += currentItem.uri;
				}
				shareText = playingInfo;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The built text is placed into the listening_to format string and offered to any app
			// that accepts plain text.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			startActivity(intent);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override 
	public void onPause() 
	{
		super.onPause();
	} 
	
	@Override 
	public void onResume() 
	{
		super.onResume();
	} 
	
	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * The "Track" value is read back in onCreate.
	 */
	@Override 
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{  
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", currentTrack);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	/**
	 * Runs on every start. It finds the playlist and track to show, reads the play mode
	 * preference, binds the two services if they are not already bound or binding, registers the
	 * receivers and refreshes the seek bar.
	 */
	@Override 
	public void onStart() 
	{ 
		super.onStart();

		// An existing playlist is kept. Otherwise the manager's current playlist is used, and with
		// none, no track is shown.
		if (playlist == null) {
			playlist = Podcast32484_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int currentTrack_ = -1;
			// A track already held, from saved state or an earlier start, wins over the intent's
			// TRACK_INDEX.
			if (currentTrack != -1) {
				currentTrack_ = currentTrack;
				showTrack(currentTrack_);
			}
			else {
				// Setup the episode detail view if any was passed in
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						currentTrack_ = track;
						showTrack(currentTrack_);
					}
				}
			}
		}
		
		// Read again on each start, so a changed preference applies when the user returns.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioConnected && !audioBindPending) {
			// Bind to the audio service
			audioBindPending = true;
			// The audio service is only bound here, not started. startPlaybackService starts it
			// when playback is actually requested.
			Intent intent = new Intent("com.dormeren.ansheedmp3.audio.action.START", null, getApplicationContext(), AudioService.class);	
			intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			// Bind to the cache service
			Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound. BIND_IMPORTANT asks Android to treat
			// the bound service as important to this activity.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (cacheBound && audioCacheService != null) {
			audioCacheService.load("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast32484_cache.dat");
		}
		if (audioReceiver == null) {
			// Service broadcasts are received only through LocalBroadcastManager, so only senders
			// inside this app reach these receivers.
			IntentFilter intentFilter = new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter downloaderIntentFilter = new IntentFilter("com.dormeren.ansheedmp3.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderIntentFilter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter cacheIntentFilter = new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, cacheIntentFilter);
			}
		}
		
		// Runs at the end, so it uses the playlist and track chosen above; with the service still
		// unbound, it does nothing.
		refreshPlaybackProgress();
	} 
	
	/**
	 * Puts the seek bar and time label back to zero without changing the maximum.
	 */
	private void resetSeekBar() 
	{
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Finds the seek bar again on each call. The position comes from the live service when it is
	 * prepared and on the displayed track, and from the cache otherwise. The method then installs
	 * the drag listener and sets the play/pause buttons. It does nothing until both the seek bar
	 * and the audio service exist.
	 */
	private void refreshPlaybackProgress() 
	{
		// Setup the seekbar
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playingThis = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack;
			if (audioService.isPrepared() && playingThis) {
				// The maximum takes the service's duration, so positions from getPosition and
				// seekTo share the seek bar's scale.
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(FormatUtils.formatTime(progress));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? FormatUtils.formatTime(duration) : "0:00");
				
				if (audioService.isPlaying()) {
					// Ticks start only while playing; progressRunnable keeps rescheduling itself
					// from here.
					seekBar.postDelayed(progressRunnable, 1000);			
				}
			}
			else {
				// Otherwise show the progress saved in the cache
				AudioItem currentItem = playlist != null ? playlist.getItem(currentTrack) : null;
				// Uses the saved position of the displayed track, which may differ from what the
				// service is playing.
				if (audioCacheService != null && currentItem != null) {
					int progress = audioCacheService.getProgress(currentItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(FormatUtils.formatTime(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}
				// Only user drags act. The service seeks only if it is on the displayed track, but
				// the cached progress is always updated, so a later startPlayback begins at the
				// dragged point.
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean playingThis = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack;
						if (playingThis)
							audioService.seekTo(progress);
						setCurrentTime(FormatUtils.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUrl(), progress);
						}
					}
				}
			});

			// playingThis is the value computed at the top of this block, not the one inside the
			// listener.
			updatePlayPauseButtons(audioService.isPlaying() && playingThis);
		}
	}
	
	/**
	 * Updates the position every 1000 ms while the service plays the displayed track. When paused,
	 * it updates once and does not reschedule, so refreshPlaybackProgress has to start it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		public final void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean playingThis = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack;
					if (playingThis) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(FormatUtils.formatTime(position));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Fills the episode views for the given index and makes it currentTrack. If the playlist has
	 * no item there, nothing changes and currentTrack keeps its old value. Afterwards it updates
	 * status, duration, saved position, menus and playback controls from the services.
	 */
	private void showTrack(int track) 
	{
		if (playlist != null) {
			// Display a track
			AudioItem currentItem = playlist.getItem(track);
			if (currentItem != null) {				
				currentTrack = track;
				
				String title = currentItem.title;
				String description = currentItem.description;
				String pubDate = "";
				String pubDateRfc822 = currentItem.date;
				if (pubDateRfc822 != null && pubDateRfc822.length() > 0) {
					// A parseable date is shown relative to now, abbreviated, at minute
					// resolution. A date the parser cannot read is shown as its original text.
					Date date = DateParser.parse(pubDateRfc822);
					Date currentDate = new Date();
					if (date != null) {
			            pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}	
					else {
						pubDate = pubDateRfc822;
					}
				}
				
				TextView textView = findTextView(R.id.title_text);
				if (textView != null) textView.setText(title);
				textView = findTextView(R.id.track_text);

				if (currentTrack != -1 && playlist != null) {
					// The position is shown 1-based: index 0 in a 10-item playlist gives the
					// arguments 1 and 10.
					String trackXOfY = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackXOfY);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				textView = findTextView(R.id.date_text);
				
				if (pubDate != null && pubDate.length() > 0) {
					if (textView != null) {
						textView.setText(pubDate);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				textView = findTextView(R.id.description_text);
				if (textView != null)
					textView.setText(description != null ? "" + description : getString(R.string.no_description));
				
				// Artist details
				String artistDetails = "";
				if (artistDetails.length() > 0) {
					textView = findTextView(R.id.artist_heading);
					if (textView != null) textView.setVisibility(View.VISIBLE);
					View view = findViewById(R.id.artist_line);
					if (view != null) view.setVisibility(View.VISIBLE);
					textView = findTextView(R.id.artist_text);
					if (textView != null) {
						textView.setText(artistDetails);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					textView = findTextView(R.id.artist_heading);
					if (textView != null) textView.setVisibility(View.GONE);
					View view = findViewById(R.id.artist_line);
					if (view != null) view.setVisibility(View.GONE);
					textView = findTextView(R.id.artist_text);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				String uri = currentItem.uri;
				setStatusOf(uri);
				
				// Any state other than DOWNLOADING hides the download bar; progress broadcasts
				// show it again.
				CacheState state = getCacheState(uri);
				if (state != CacheState.DOWNLOADING) {
					// Remove the download progress bar from view if it's not needed any more
					hideDownloadProgress();
				}
				
				// Show the duration when the item supplies one
				int duration = currentItem.duration;
				// Durations are in seconds, and the seek bar works in milliseconds. For example,
				// 90 sets the maximum to 90000. Items with no positive duration keep the previous
				// maximum.
				if (duration > 0) {
					setTotalTime(FormatUtils.formatSeconds(duration));
					if (getSeekBar() != null) {
						// Multiply by 1000 to enable seconds seek to work
						seekBar.setMax(duration * 1000);
					}
				}

				// After setMax, so a saved position beyond the old maximum is not clamped
				restoreSeekProgress(uri);
				
				// Update the menu items for this track
				updateGotoTrackItem();
				// The menus depend on the new currentTrack, so they are updated after it changes.
				updateDownloadMenuItems();
				
				// Reflect the service's playback state
				syncWithService();
				
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, podcastId)).append(")");
			}
		}
	}
	
	/**
	 * setIntent makes later getIntent calls see the new extras. A null playlist from the manager
	 * keeps the current one, and TRACK_INDEX -1 keeps the displayed track.
	 */
	@Override
	public void onNewIntent(Intent intent) 
	{		
		if (intent != null) {
			setIntent(intent);
			
			// Restore an up-to-date playlist
			Playlist playlist_ = Podcast32484_PlaylistManager.getCurrentPlaylist();
			if (playlist_ != null) {
				playlist = playlist_;
			}
			
			// Update the track being displayed
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}
	
	/**
	 * Maps the service state to the controls the same way the STATE_CHANGED branch of
	 * AudioServiceReceiver does, but without checking which track the service is on. Playing and
	 * Stopped keep a more specific cache status when there is one, and Paused always shows PAUSED.
	 * Preparing shows "buffering" for a remote uncached item and sets no status text; any other
	 * state returns without changing it.
	 */
	private void syncWithService() 
	{
		// Update the controls and status from the audio service's state
		CacheState cacheState;
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState serviceState = audioService.getState();
			if (serviceState == AudioService.PlaybackState.Playing) {
				refreshPlaybackProgress();
				startBlinking();
				cacheState = statusOrDefault(getCurrentUrl(), CacheState.PLAYING);
			}
			else if (serviceState == AudioService.PlaybackState.Paused) {
				stopBlinking();
				cacheState = CacheState.PAUSED;
			}
			else if (serviceState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				startBlinking();
				cacheState = statusOrDefault(getCurrentUrl(), CacheState.STOPPED);
			}
			else if (serviceState == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem curItem = playlist.getItem(currentTrack);
					if (curItem != null && curItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(curItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
				return;
			}
			else {
				return;
			}
			setStatusText(cacheState);
		}
	}
	
	/**
	 * The cache's status wins; the default is used only when the cache reports NONE or PAUSED or is unbound.
	 */
	private CacheState statusOrDefault(String uri, CacheState defaultValue) 
	{
    	// For example, with a cached status of DOWNLOADED during playback the label stays
    	// DOWNLOADED, and with NONE it becomes the supplied PLAYING.
    	CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheState.NONE;
    	if (cacheState == CacheState.NONE || cacheState == CacheState.PAUSED)
    		cacheState = defaultValue;
    	return cacheState;
	}
	
	@Override
	public void onDelayedAdLoad() 
	{
		super.onDelayedAdLoad();
		
		// Reload the ad
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	private void setCurrentTime(String timeString) 
	{
		if (timeCurrent == null) {
			timeCurrent = findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(timeString);
		}
	}
	
	private void setTotalTime(String timeString) 
	{
		if (timeTotal == null) {
			timeTotal = findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(timeString);
		}
	}
	
	private void hideDownloadProgress() 
	{
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	private void setStatusMessage(String message) 
	{
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	private void setStatusOf(String uri) 
	{
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(uri));
		}
	}
	
	/**
	 * STOPPED and READY clear the text, and any other state shows its label. status must be
	 * non-null, because its getLabel is called.
	 */
	private void setStatusText(CacheState status) 
	{
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	    
    /**
     * Returns 0 when the seek bar is missing. Otherwise it returns the bar's position, in the
     * units that showTrack or refreshPlaybackProgress set with setMax.
     */
    private int getSeekProgress() 
    {
    	int progress = 0;
    	if (getSeekBar() != null) {
    		progress = seekBar.getProgress();
    	}
    	return progress;
    }
	
	/**
	 * The timer's runnable shows or hides the current-time label on each tick, switching between
	 * the two. It does nothing until setCurrentTime or startBlinking has found timeCurrent.
	 */
	private boolean blinkVisible;
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() 
	{
		public final void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void stopBlinking() 
	{
		if (blinkHandler != null)
			blinkHandler.stop();    	
	}
	
	/**
	 * Starts only once the time label has been found, and makes it visible, so blinking begins in
	 * the visible state.
	 */
	private void startBlinking() 
	{
		if (blinkHandler != null && timeCurrent != null) {
			blinkHandler.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets download, cancel and delete visibility from cache state, and invalidates the menu only
	 * when at least one of them changed. supportInvalidateOptionsMenu leads to
	 * onPrepareOptionsMenu running again, and that method applies its own rules, including
	 * downloadEnabled.
	 */
	private void updateDownloadMenuItems() 
	{
		// Without a cache service or a playlist, the state cannot be known, so any visible item is
		// hidden.
		if (audioCacheService == null || playlist == null) {
			boolean needsRefresh = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsRefresh = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsRefresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsRefresh = true;
			}
			if (needsRefresh)
				supportInvalidateOptionsMenu();
			return;
			
		}

		String uri = getCurrentUrl();
		AudioItem currentItem = playlist.getItem(currentTrack);
		boolean canBeCached = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(uri);
		boolean itemsUpdated = false;
		if (downloadItem != null) {
			boolean visible = downloadItem.isVisible();
			boolean shouldBeVisible = canBeCached && canDownload(uri);
			// If the item is/should be visible toggle it then refresh the menu if the state changes
			if (visible != shouldBeVisible) {
				downloadItem.setVisible(shouldBeVisible);
				itemsUpdated = true;
			}
		}
		if (cancelDownloadItem != null) {
			boolean visible = cancelDownloadItem.isVisible();
			boolean shouldBeVisible = canBeCached && isDownloading(uri);
			if (visible != shouldBeVisible) {
				cancelDownloadItem.setVisible(shouldBeVisible);
				itemsUpdated = true;
			}
		}
		if (deleteItem != null) {
			boolean visible = deleteItem.isVisible();
			boolean shouldBeVisible = currentItem != null && currentItem.isRemote() && audioCacheService.isCached(getCurrentUrl());
			if (visible != shouldBeVisible) {
				deleteItem.setVisible(shouldBeVisible);
				itemsUpdated = true;
			}
		}
		if (itemsUpdated) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Handles playback broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			// The UI follows the broadcast state only when all of these hold: player type 2, an
			// item in the extra, the playlist's current index equal to the displayed track, and
			// that item matching the broadcast item. In any other case, the seek bar is reset and
			// the play button shown.
			if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
				int playerType = intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.dormeren.ansheedmp3.extra.CURRENT_ITEM");
				// If the service is playing this track update the UI
				if (playerType == 2 && playlist != null && currentItem != null) {
					// If the service is playing a track from this activity where that track is shown as the current one change the UI to reflect the value of the broadcast field
					if (playlist.getCurrentIndex() == currentTrack && currentItem.isSameAs(playlist.getCurrentItem())) {
						// stateName must be the name of a PlaybackState constant; valueOf throws
						// for null or any other string.
						AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
						boolean isPlaying = state == AudioService.PlaybackState.Playing;
						updatePlayPauseButtons(isPlaying);
						
						CacheState cacheState;
						if (state == AudioService.PlaybackState.Playing) {
							refreshPlaybackProgress();
							startBlinking();
							cacheState = statusOrDefault(getCurrentUrl(), CacheState.PLAYING);
						}
						else if (state == AudioService.PlaybackState.Paused) {
							stopBlinking();
							cacheState = CacheState.PAUSED;
						}
						else if (state == AudioService.PlaybackState.Stopped) {
							resetSeekBar();
							startBlinking();
							cacheState = statusOrDefault(getCurrentUrl(), CacheState.STOPPED);
						}
						else if (state == AudioService.PlaybackState.Preparing) {
							startBlinking();
							if (playlist != null) {
								AudioItem curItem = playlist.getItem(currentTrack);
								if (curItem != null && curItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(curItem.uri))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
							return;
						}
						else {
							return;
						}
						setStatusText(cacheState);
						
						// Only a Playing state can move the service onto a track other than the
						// one displayed, so only then is the go-to item rechecked.
						if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
							updateGotoTrackItem();
						}
						
						return;
					}
				}
				resetSeekBar();
				updatePlayPauseButtons(false);
				startBlinking();
			}
			else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) { 
				// The position is accepted only for the displayed file, and it is also saved as
				// that file's cached progress.
				String file = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
				if (isCurrentFile(file)) {
					int progress = intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTime(FormatUtils.formatTime(progress));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, progress);
					}
				}
			}
			else if ("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED".equals(action)) {
				// showTrack follows the service to its new track only while the service holds this
				// playlist.
				int track = intent.getIntExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX", -1);
				// A change to the already displayed track, or in another playlist, is ignored.
				if (track != currentTrack && isPlayingPlaylist()) {
					showTrack(track);
				}
			}
			else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
				// Error broadcasts are shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Handles cache broadcasts. Every branch except LOADED acts only when the broadcast URI equals
	 * the displayed track's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
				// Only the two cache files loaded by this activity affect its menus.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast32484_cache.dat"))) {
					updateDownloadMenuItems();
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
					updateDownloadMenuItems();
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Empty, missing or different URIs are ignored. A match hides the progress bar and
				// marks the item DOWNLOADED.
				String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (uri == null || uri.length() == 0 || !uri.equals(getCurrentUrl())) {
					return;
				}
				hideDownloadProgress();
				updateDownloadMenuItems();
				
				setStatusText(CacheState.DOWNLOADED);
				
				// Hang on to the seek progress if an audio service is active
				if (audioCacheService != null && playlist != null) {
					// -1 means the service is not playing or pausing this episode, so only the status
					// is stored. Otherwise its current position is saved together with DOWNLOADED.
					int progress = -1;
					// isCurrentlyPlaying checks audioService for null before the isPlaying and
					// isPaused calls here.
					if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						progress = audioService.getPosition();
					}
				
					if (progress != -1) {
						audioCacheService.setProgressAndStatus(uri, progress, CacheState.DOWNLOADED);
					}
					else {
						audioCacheService.setStatus(uri, CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
					// "Deleted" is shown for 4500 ms; after that the status comes back from the
					// service state or the cache.
					setStatusMessage(context.getString(R.string.status_deleted));
					
					if (handler != null) {
						// The delayed runnable checks both services for null, because they may
						// have been unbound after this activity stopped.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusText(CacheState.PAUSED);
									}
									else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentUrl()));
									}
								}
								else {
									if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentUrl()));
									}
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					
					Toast.makeText(Podcast32484_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
					setStatusText(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
					String message = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE"); 
					if (message != null && message.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, message));
					else
						setStatusText(CacheState.ERROR);
					updateDownloadMenuItems();
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
					String statusName = intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATUS");
					if (statusName != null) {
						// statusName must be the name of a CacheState constant; valueOf throws for
						// any other string.
						CacheState state = CacheState.valueOf(statusName);
						setStatusText(state);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Shows download progress, cancellation and errors for the displayed track's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
					long bytes = intent.getLongExtra("com.dormeren.ansheedmp3.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.dormeren.ansheedmp3.extra.TOTAL_BYTES", 0);
					// With a known total, the message shows "x of y" and the bar uses kilobyte
					// units. For example, 500 of 1000 keeps the bar visible, and 1000 of 1000
					// hides it.
					if (total > 0) {
						setStatusMessage(FormatUtils.formatProgress(context, bytes, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// Update progress bar
						int scaledProgress = FormatUtils.toKilobytes(bytes);
						int scaledTotal = FormatUtils.toKilobytes(total);
						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(scaledTotal);
							downloadProgress.setProgress(scaledProgress);
							downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
						}		
					}
					else {
						// A total of zero or less means the size is unknown, so only the bytes
						// received so far are shown.
						setStatusMessage(FormatUtils.formatProgress(context, bytes, context.getString(R.string.downloading_x_bytesize)));
					}
					
					updateDownloadMenuItems();
				}
			}
			else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {	
				String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
			else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR".equals(action)) {	
				String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
					String message = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE"); 
					if (message != null && message.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, message));
					else
						setStatusText(CacheState.ERROR);
					// Cancellation and errors both hide the bar and recompute the download menu
					// items.
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}
}
