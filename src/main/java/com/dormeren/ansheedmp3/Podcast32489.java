/*
 * Shows one podcast's episode list in a RecyclerView and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onStart binds both services and
 * registers four local broadcast receivers. onStop saves state, unbinds the services and
 * unregisters the receivers. The playlist arrives either at once, built from resource arrays, or
 * later through PlaylistManagerReceiver after Podcast32489_PlaylistManager loads or expands it;
 * attachPlaylist and refreshList then hand it to the service and the adapter. Player-bar clicks
 * and context-menu choices become service intents. Ringtone requests pass through write-settings
 * and storage-permission prompts, with pendingRingtoneType and pendingTrackIndex carrying the
 * request across those callbacks.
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

import com.dormeren.ansheedmp3.Playlist.RepeatMode;
import com.dormeren.ansheedmp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as its own click, context-menu, cache and playlist listener for PlaylistAdapter;
 * refreshList passes this instance to the adapter constructor three times.
 */
public class Podcast32489 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.AdapterCacheListener, PlaylistAdapter.AdapterPlaylistListener {
	/**
	 * Static helper shared by every instance; only isParentReachable uses it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper=new AndromoActivity.ActivityHelper();
	/**
	 * Gates the download and download-and-play entries built in onCreateItemContextMenu.
	 */
	private static boolean downloadEnabled;
	/**
	 * Last text written by setTrackTitle; saved under "StatusText" so onCreate can put it back
	 * after a rotation.
	 */
	private String statusText;
	/**
	 * -1 means not yet fetched; onCreate fills it from AppUtils, and the share fallbacks pass it
	 * to AppUtils.getAppName.
	 */
	private int themeColor=-1;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The binding flags mark a bind request still in flight, so onStart does not bind twice before
	 * onServiceConnected sets the bound flag; onStop unbinds when either flag is set.
	 */
	private boolean cacheBound,cacheBinding;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheRefreshTask cacheTask;
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog (id 2), kept in fields so onSaveInstanceState can store
	 * them and onPrepareDialog can redraw them after a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle,trackInfoAlbum,trackInfoArtist,trackInfoYear,trackInfoShoutcast,trackInfoDescription;
	/**
	 * Item whose track info is being fetched; onPrepareDialog for dialog 3 reads it, and it is
	 * saved under "GettingTrackInfo" so a restart can resume the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch task, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask pendingTask;
	volatile String lastHtml;
	/**
	 * True when the resource arrays describe a playlist that needs expanding; this decides whether
	 * onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the service and the list are ready; autoPlayTrack takes
	 * priority over it.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	protected LinearLayoutManager listLayoutManager;
	protected RecyclerView episodeList;
	private MenuItem refreshItem;
	private boolean refreshing;
	private boolean refreshable;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSource selectedItem;
	private SeekBar seekBar;
	private TextView timeCurrentView,trackTitleView;
	private int toolbarSwatch;
	/**
	 * -1 means no ringtone request is waiting; both are set together and cleared together once the
	 * request ends.
	 */
	private int pendingRingtoneType=-1,pendingTrackIndex=-1;
	private PlayerType playerType=PlayerType.STREAM;
	private Toast toast=null;
	private int lastSeekPosition=-536870913,lastSeekDuration=-536870913;
	/**
	 * Same bound-versus-binding split as the cache flags, applied to the audio service connection.
	 */
	private boolean serviceBound=false,serviceBinding=false;
	private boolean ringtoneAllowed=false,notificationAllowed=false,alarmAllowed=false;
	private boolean shareEnabled=false,showShareAction=false;
	private boolean blinkVisible=false;
	/**
	 * Created on the main thread with the activity, so work posted to it from task callbacks runs
	 * where dialogs may be shown.
	 */
	private final Handler handler=new Handler();
	private int displayRotation=-1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Either
	 * onServiceConnected or refreshList consumes it and resets it.
	 */
	private int autoPlayTrack=-1;
	/**
	 * The playCode request code keeps PendingIntents apart, because PendingIntent matching ignores
	 * extras; two downloads given different codes keep their own play intents.
	 */
	static PendingIntent pendingPlayIntent(Context context, Playlist serviceList, int track, String title, int playCode) {
		return PendingIntent.getService(context,playCode,buildPlayIntent(context,serviceList,track,title),0);
	}
	/**
	 * Builds a PLAY intent for AudioService carrying the track, the player type, the optional
	 * playlist id and title, and a nested PendingIntent that starts the playlist manager loading
	 * "Podcast32489_playlist.json".
	 */
	static private Intent buildPlayIntent(Context context, Playlist serviceList, int track, String title) {
		Intent result=new Intent("com.dormeren.ansheedmp3.audio.action.PLAY",null,context,AudioService.class);
		int trackIndex;
		trackIndex=track;
		result.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX",trackIndex);
		result.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE",2);
		// The playlist id is added only when a list is given; the track index and manager prefix
		// are always present.
		if (serviceList!=null) {
			result.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_ID",serviceList.id);
		}
		result.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_MANAGER_PREFIX",Podcast32489_PlaylistManager.getActionPrefix());
		// An empty or null title leaves the TITLE extra out entirely.
		if (title!=null&&!title.isEmpty()) {
			result.putExtra("com.dormeren.ansheedmp3.extra.TITLE",title);
		}
		Intent playlistIntent=Podcast32489_PlaylistManager.createLoadIntent(context,"Podcast32489_playlist.json");
		PendingIntent playlistPending= PendingIntent.getService(context,RequestCodes.next(),playlistIntent,0);
		result.putExtra("com.dormeren.ansheedmp3.extra.PLAYLIST_LOAD_INTENT",playlistPending);
		return result;
	}
	/**
	 * Builds "title (artist, album, date) uri" and wraps it in the listening_to string. For title
	 * "Ep 1", artist "A", no album and a date, the text is "Ep 1 (A, <short date>) <uri>". With no
	 * title, only the uri is used.
	 */
	private String describeItem(AudioItem item) {
		String statusText="";
		if (item!=null) {
			String title=item.title,artist=item.artist,album=item.album,date=item.date;
			boolean hasArtist=artist!=null&&artist.length()>0;
			boolean hasAlbum=album!=null&&album.length()>0;
			boolean hasDate=date!=null&&date.length()>0;
			if (title!=null&&title.length()>0) {
				statusText=title;
				// The parentheses appear only when at least one of artist, album or date is
				// present, so a bare title reads "Ep 1 <uri>".
				if (hasArtist||hasAlbum||hasDate) {
					statusText+=" (";
					// Only the first part present gets no leading comma. Artist, then album, then
					// date decide which one comes first.
					if (hasArtist) {
						statusText+=artist;
						if (hasAlbum) {
							statusText+=", "+album;
						}
						if (hasDate) {
							// The date string goes through DateParser and is then formatted with
							// abbreviated names and only the date part shown.
							Date postDate=DateParser.parse(date);
							statusText+=", "+DateUtils.formatDateTime(this,postDate.getTime(),DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasAlbum) {
						statusText+=album;
						if (hasDate) {
							Date postDate=DateParser.parse(date);
							statusText+=", "+DateUtils.formatDateTime(this,postDate.getTime(),DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasDate) {
						Date postDate=DateParser.parse(date);
						statusText+=DateUtils.formatDateTime(this,postDate.getTime(),DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
					}
					statusText+=")";
				}
				if (statusText.length()>0) {
					statusText+=" ";
				}
				statusText+=item.uri;
			}
			else {
				String uri=item.uri;
				if (uri!=null&&uri.length()>0) {
					statusText=item.uri;
				}
			}
		}
		return getString(R.string.listening_to,statusText);
	}
	/**
	 * Records the request, then either asks for WRITE_EXTERNAL_STORAGE or, when it is already
	 * granted, sets the sound at once. The ringtone type (1, 2 or 3) doubles as the permission
	 * request code, so onRequestPermissionsResult can tell which sound was asked for.
	 */
	private void requestRingtoneSetup(final int ringtoneType,int index) {
		pendingRingtoneType=ringtoneType;
		pendingTrackIndex=index;
		//Check to see if file-writing permission has been granted
		if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				//Show a dialog explaining the permission and allow the user to cancel here.
				//The actual permission code will be handled in onRequestPermissionsResult()
				DialogInterface.OnClickListener proceed=new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog,int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the field rather than the closure parameter; the field was
								// set on entry and holds the same value unless another request
								// replaced it.
								ActivityCompat.requestPermissions(Podcast32489.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingRingtoneType);
								break;
							// Declining clears the pending request, so a later onActivityResult
							// cannot replay it.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType=-1;
								pendingTrackIndex=-1;
								break;
							default:
								pendingRingtoneType=-1;
								pendingTrackIndex=-1;
								break;
						}
					}
				};
				// Back-press or an outside touch dismisses the dialog without a button, so the
				// request is cleared here as well.
				DialogInterface.OnCancelListener cancel=new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						pendingRingtoneType=-1;
						pendingTrackIndex=-1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),proceed,cancel);
			}
			else {
				//Request permission and then wait. The result will be handled in onRequestPermissionsResult()
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},ringtoneType);
			}
		}
		else {
			//Request codes 1, 2 and 3 stand for ringtone, notification and alarm
			switch (ringtoneType) {
				case 1:
					setRingtone(index,RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index,RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index,RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			//Reset helper members since the action is complete
			pendingRingtoneType=-1;
			pendingTrackIndex=-1;
		}
	}
	/**
	 * Asks the manager service to load the saved JSON playlist if it is younger than maxAge. The
	 * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the not-loaded
	 * case falls through to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent serviceIntent=new Intent("com.dormeren.ansheedmp3.Podcast32489.PlaylistManager.action.LOAD",null,this,Podcast32489_PlaylistManager.class);
		serviceIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME","Podcast32489_playlist.json");
		serviceIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAge);
		startService(serviceIntent);
		//Let the receiver below take care of things from here
	}
	/**
	 * Entry point for the track-info fetch callbacks. It posts to the main-thread handler, so
	 * callers on other threads may use it. Inside, the progress dialog is removed first, the
	 * fields are filled, and showingTrackInfo is set before showDialog(2), because onPrepareDialog
	 * only fills the view when that flag is true.
	 */
	void showTrackInfo(final AudioItem item,final DownloadResult result) {
		pendingTask=null;
		pendingItem=null;
		if (handler!=null) {
			handler.post(new Runnable() {
				@Override public void run() {
					removeDialog(3);
					setTrackInfo(item,result);
					trackInfoScrollY=0;
					showingTrackInfo=true;
					showDialog(2);
					hasChangedHtml(item.uri);
				}
			});
		}
	}
	/**
	 * Applies the mode to the service and to the local playlist, stores its name under
	 * "REPEAT_MODE" in the shared preference file, and toasts desc when it is non-empty. The menu
	 * paths pass null, so they change the mode silently.
	 */
	private void setRepeatMode(RepeatMode mode,String desc) {
		if (audioService!=null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist!=null) {
			playlist.repeatMode=mode;
		}
		//Save the new mode in SoundBoard prefs
		SharedPreferences prefs=getSharedPreferences("com.dormeren.ansheedmp3.SoundBoardActivity",MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString("REPEAT_MODE",mode.name());
				editor.commit();
			}
		}
		if (desc!=null&&desc.length()>0) {
			if (desc!=null&&desc.length()>0) {
				// One Toast is created lazily and reused, so quick repeated taps replace its text
				// instead of queueing several toasts.
				if (toast==null) {
					toast=Toast.makeText(this,"",Toast.LENGTH_SHORT);
				}
				if (toast!=null) {
					toast.setText(desc);
					toast.show();
				}
			}
		}
	}
	/**
	 * With a non-empty download result, the title gets the live song title added after a blank
	 * line, and a five-line block of stream status text is built: online state, listeners, peak,
	 * max and bitrate. Otherwise only the item title is kept and the status block is empty.
	 * Artist, album and year are always blanked, so onPrepareDialog hides those rows.
	 */
	private void setTrackInfo(AudioItem item,DownloadResult result) {
		if (result!=null&&result!=DownloadResult.empty()) {
			String newLine=System.getProperty("line.separator");
			trackInfoTitle=result.getSongTitle().length()>0?item.title+newLine+newLine+result.getSongTitle():item.title;
			trackInfoShoutcast=getString(result.status!=0?R.string.metadata_status_online:R.string.metadata_status_offline)+newLine+
			getString(R.string.metadata_current_listeners,result.currentListeners,result.uniqueListeners)+newLine+
			getString(R.string.metadata_peak_listeners,result.peakListeners)+newLine+
			getString(R.string.metadata_max_listeners,result.maxListeners)+newLine+
			getString(R.string.metadata_bitrate,result.bitrate);
		}
		else {
			trackInfoTitle=item.title;
			trackInfoShoutcast="";
		}
		trackInfoArtist="";
		trackInfoAlbum="";
		trackInfoYear="";
		trackInfoDescription=item.description;
	}
	/**
	 * Both buttons go to the same listener, which tells them apart by its which argument. A
	 * dismissal with no button goes to cancel.
	 */
	private void showConfirmDialog(String question,DialogInterface.OnClickListener proceed,DialogInterface.OnCancelListener cancel) {
		Dialog dialog=new android.support.v7.app.AlertDialog.Builder(this)
		 .setMessage(question)
		 .setPositiveButton(android.R.string.ok,proceed)
		 .setNegativeButton(android.R.string.cancel,proceed)
		 .setOnCancelListener(cancel)
		 .create();
		dialog.show();
	}
	/**
	 * True only when the cache exists, the path is non-empty, and a file is present at the
	 * location the cache maps that path to.
	 */
	private static boolean isFileCached(AudioCacheService cache,String cachePath) {
		return cache!=null&&cachePath!=null&&cachePath.length()>0&&new File(cache.getFilePath(cachePath)).exists();
	}
	private boolean hasChangedHtml(String html) {
		if (html!=null&&!html.equals(lastHtml)) {
			return true;
		}
		return false;
	}
	/**
	 * Needed on API 23+ before a system sound can be changed. OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult then resumes the stored
	 * request.
	 */
	private void requestWriteSettings(int ringtoneType,int index) {
		pendingRingtoneType=ringtoneType;
		pendingTrackIndex=index;
		DialogInterface.OnClickListener proceed=new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog,int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent,50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType=-1;
						pendingTrackIndex=-1;
						break;
					default:
						pendingRingtoneType=-1;
						pendingTrackIndex=-1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancel=new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				pendingRingtoneType=-1;
				pendingTrackIndex=-1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),proceed,cancel);
	}
	/**
	 * Hands candidate to the service while keeping what the service is doing. If the service holds
	 * an unequal list with a different playlist identity, the method returns and the service is
	 * left untouched. For the same identity, the candidate's current index is moved to the
	 * service's now-playing item. The service's playback state is then copied across before the
	 * swap. A service with no list simply receives the candidate.
	 */
	private void attachPlaylist(Playlist candidate) {
		if (audioService!=null&&candidate!=null) {
			Playlist serviceList=audioService.getPlaylist();
			if (serviceList!=null) {
				// Called ahead of the isEqualTo check below, which runs right after it.
				Playlist.prepareCompare();
				if (!serviceList.isEqualTo(playlist)) {
					//Not the list we're looking for
					if (serviceList.isSamePlaylist(candidate)) {
						int index=serviceList.getCurrentIndex();
						// The service's own index is kept only when it still points at its current
						// item. If not, the item is searched for in the candidate, first as an
						// object and then by uri.
						if (index==-1||!AudioItem.areSame(serviceList.getItem(index),audioService.getCurrentItem())) {
							AudioItem oldNowPlaying=audioService.getCurrentItem();
							if (oldNowPlaying!=null) {
								// For example, an episode at index 4 in the old list that now sits
								// at index 2 in a refreshed list gives index 2, so the highlighted
								// row follows the episode.
								index=candidate.indexOf(oldNowPlaying);
								if (index==-1) {
									index=candidate.indexOfUri(oldNowPlaying.uri);
								}
							}
							else {
								index=-1;
							}
						}
						// An index of -1 or out of range leaves the candidate's current index
						// unchanged.
						if (candidate.isValidIndex(index)) {
							candidate.setCurrentIndex(index);
						}
					}
					else {
						return;
					}
				}
				//Keep the playback state the service has
				candidate.playbackState=audioService.getState();
			}
			audioService.setPlaylist(candidate);
			audioService.playerType=2;
		}
	}
	/**
	 * The view is looked up lazily and cached; playTrack and onStop reset the cache to null so the
	 * next call looks it up again.
	 */
	private void setTrackTitle(String title) {
		statusText=title;
		if (trackTitleView==null) {
			trackTitleView=findViewById(R.id.track_title);
		}
		if (trackTitleView!=null) {
			trackTitleView.setText(title);
		}
	}
	/**
	 * Selects the track locally, then reads the item from the adapter rather than the playlist.
	 * Nothing is sent unless both that item and the service exist. The PLAY intent carries the
	 * index plus any saved progress from the cache, so an episode resumes where it stopped.
	 */
	private void playTrack(int track) {
		if (playlist!=null) {
			playlist.setCurrentIndex(track);
		}
		PlaylistAdapter adapter=(PlaylistAdapter)episodeList.getAdapter();
		AudioItem item=adapter!=null?adapter.getItem(track):null;
		if (item!=null&&audioService!=null) {
			audioService.setPlaylist(playlist);
			audioService.playerType=2;
			audioService.setActive(true);
			Intent intent=new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
			intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX",track);
			//Restore previous position if possible
			if (audioCacheService!=null) {
				int seek=audioCacheService.getProgress(item.uri);
				// getProgress below 0 means no saved position, so SEEK_TO is left out and playback
				// starts from the beginning.
				if (seek>=0) {
					intent.putExtra("com.dormeren.ansheedmp3.extra.SEEK_TO",seek);
				}
			}
			startService(intent);
			trackTitleView=null;
			//Bind service if needed
			if (!serviceBound) {
				serviceBinding=true;
				bindService(intent,audioServiceConnection,Context.BIND_AUTO_CREATE);
			}
		}
	}
	/**
	 * The checks run in order: storage mounted, playlist present, valid item, not a live stream,
	 * and telephony for the ringtone type. Each failure shows a toast and returns. On success the
	 * item, the playlist folder and the RingtoneManager type go to SetRingtoneService, and the
	 * result comes back by broadcast.
	 */
	private void setRingtone(int track, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getRingtoneTypeName(type)),Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item=null;
		if (playlist!=null) {
			if (playlist.isValidIndex(track)) {
				item=playlist.getItem(track);
			}
			if (item!=null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getRingtoneTypeName(type)),Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony()&&type==RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
					return;
				}
				Intent serviceIntent=new Intent(this,SetRingtoneService.class);
				serviceIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_ITEM",item);
				serviceIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
				serviceIntent.putExtra("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_TYPE",type);
				startService(serviceIntent);
				//Let the receiver below take care of things from here
				return;
			}
			Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
		return;
	}
	/**
	 * Maps RingtoneManager's three type constants to display strings. Any other value throws
	 * IllegalArgumentException, so callers must pass RingtoneManager types, not the 1/2/3 request
	 * codes.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId=R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId=R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId=R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+String.valueOf(ringtoneType));
		}
		return getString(resId);
	}
	/**
	 * When the service connects and holds no usable list, it is given this list. When it already
	 * plays the same playlist, the activity adopts the service's instance, so the adapter shows
	 * the service's current index and state. After that the cache refresh starts, and any waiting
	 * autoplay runs, with an explicit track ahead of autoPlayPending.
	 */
	private ServiceConnection audioServiceConnection=new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className, final IBinder service) {
			// The binder exposes the service through a reference, and the reference's get()
			// supplies the instance.
			audioService=(AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound=true;
			if (playlist!=null&&audioService!=null) {
				Playlist serviceList=audioService.getPlaylist();
				if (serviceList==null||serviceList.size()==0) {
					//The service has no usable list yet, so give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType=2;
					audioService.setActive(true);
				}
				else {
					if (playlist.isSamePlaylist(serviceList)) {
						//Overwrite adapter list with service list
						playlist=serviceList;
						audioService.playerType=2;
						audioService.setActive(true);
						PlaylistAdapter adapter=(PlaylistAdapter)episodeList.getAdapter();
						if (adapter!=null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				startCacheRefresh();
				if (autoPlayTrack>=0) {
					playTrack(autoPlayTrack);
					autoPlayTrack=-1;
					autoPlayPending=false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending=false;
				}
			}
			// Rebuilds the menu so onPrepareOptionsMenu can show or hide "go to current track" for
			// the new service state.
			supportInvalidateOptionsMenu();
		}
		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override public void onServiceDisconnected(ComponentName className) {
			serviceBound=false;
		}
	};
	/**
	 * When the cache service connects, the shared "audio_cache.dat" is loaded first and this
	 * podcast's file is merged on top. The cache is then given to the adapter and a state refresh
	 * starts. On disconnect the adapter is detached and the selection dropped.
	 */
	private ServiceConnection cacheServiceConnection=new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className, final IBinder service) {
			audioCacheService=(AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound=true;
			audioCacheService.load("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast32489_cache.dat");
			// Reactivates the audio service only when it is playing this activity's playlist.
			if (audioService!=null&&playlist!=null&&playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter adapter=(PlaylistAdapter)episodeList.getAdapter();
			if (adapter!=null) {
				adapter.setCacheSource(audioCacheService);
			}
			startCacheRefresh();
		}
		@Override public void onServiceDisconnected(ComponentName className) {
			cacheBound=false;
			selectedItem=null;
			PlaylistAdapter adapter=(PlaylistAdapter)episodeList.getAdapter();
			if (adapter!=null) {
				adapter.setCacheSource((CacheSource)null);
			}
		}
	};
	/**
	 * Copies the service position to the seek bar and the time label. A position of -1 shows
	 * "0:00". The runnable posts itself again every 1000 ms only while playing, so once playback
	 * stops it must be posted again to restart.
	 */
	private Runnable progressUpdater=new Runnable() {
		@Override public void run() {
			if (audioService!=null) {
				if (seekBar!=null) {
					int position=audioService.getPosition();
					if (position!=-1) {
						seekBar.setProgress(position);
						setTimeCurrentText(FormatUtils.formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater,1000);
					}
				}
			}
		}
	};
	/**
	 * Each tick applies blinkVisible and then flips it. Starting from false, the first tick hides
	 * the time label and the second shows it again.
	 */
	private BlinkTimer blinker=new BlinkTimer(
	 new Runnable() {
		 @Override public void run() {
			 if (timeCurrentView!=null) {
				 timeCurrentView.setVisibility(blinkVisible?View.VISIBLE:View.INVISIBLE);
				 blinkVisible=!blinkVisible;
			 } //end if
		 } //end run
	 }
	); //end blinker
	/**
	 * The view is cached on first lookup, and onStop keeps this reference rather than resetting
	 * it.
	 */
	private void setTimeCurrentText(String text) {
		if (timeCurrentView==null) {
			timeCurrentView=findViewById(R.id.time_current);
		}
		if (timeCurrentView!=null) {
			timeCurrentView.setText(text);
		}
	}
	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (the layout manager
	 * returns -1). It also stores the playback state name and current index. Nothing is written
	 * when the layout manager is missing; restoreScrollPosition reads "listIndex" back.
	 */
	private void savePlaybackState() {
		if (listLayoutManager!=null) {
			int listIndex=listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex==-1) {
				listIndex=0;
			}
			SharedPreferences prefs=getPreferences(MODE_PRIVATE);
			if (prefs!=null) {
				SharedPreferences.Editor editor=prefs.edit();
				if (editor!=null) {
					editor.putInt("listIndex",listIndex);
					if (playlist!=null) {
						editor.putString("playerState",playlist.playbackState.name());
						editor.putInt("currentTrack",playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	private boolean isPlayingThisPlaylist() {
		return audioService!=null&&playlist!=null&&playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Before API 23 the write-settings permission is granted at install time, so true is returned
	 * without asking.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	/**
	 * Each call replaces cacheTask with a new task; onStop cancels whichever task the field holds
	 * at that moment.
	 */
	private void startCacheRefresh() {
		cacheTask=new CacheRefreshTask();
		if (cacheTask!=null) {
			cacheTask.execute();
		}
	}
	/**
	 * Only a device that reports PHONE_TYPE_NONE counts as lacking telephony. A missing
	 * TelephonyManager is treated as having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager==null||manager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		else {
			return false;
		}
	}
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * When the menu item does not exist yet, refreshing=true records that the spinner is owed;
	 * onCreateOptionsMenu calls back here once it finds the item. When the item exists, its action
	 * view is expanded and the flag is cleared.
	 */
	private void startRefreshAnimation() {
		if (refreshItem!=null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshing=false;
		}
		else {
			refreshing=true;
		}
	}
	private void stopRefreshAnimation() {
		if (refreshItem!=null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshing=false;
	}
	/**
	 * The playlist is published through the manager's static setter before SAVE starts, because
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		//Save updated playlist
		Intent serviceIntent=new Intent("com.dormeren.ansheedmp3.Podcast32489.PlaylistManager.action.SAVE",null,this,Podcast32489_PlaylistManager.class);
		serviceIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME","Podcast32489_playlist.json");
		Podcast32489_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	/**
	 * Publishes an empty expander template (id, manual trigger, play order, no repeat, detail
	 * activity) as the current playlist. It then sends the resource-array ids for files, titles,
	 * descriptions and types, asking the manager to save after expanding. The spinner started here
	 * stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent serviceIntent=new Intent("com.dormeren.ansheedmp3.Podcast32489.PlaylistManager.action.EXPAND",null,getApplicationContext(),Podcast32489_PlaylistManager.class);
		Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
		expander.id="Podcast32489/podcast_playlist_14";
		expander.trigger=Playlist.PlaylistTrigger.MANUAL;
		expander.shuffleMode=getPlayOrder();
		expander.repeatMode=RepeatMode.OFF;
		expander.detailActivityClassName="com.dormeren.ansheedmp3.Podcast32489_Episode";
		Podcast32489_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILES_RES_ID",R.array.Podcast32489_track_files);
		serviceIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TITLES_RES_ID",R.array.Podcast32489_track_titles);
		serviceIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Podcast32489_track_descriptions);
		serviceIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Podcast32489_track_types);
		serviceIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.FILENAME","Podcast32489_playlist.json");
		serviceIntent.putExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
		startService(serviceIntent);
		startRefreshAnimation();
	}
	/**
	 * On the first call it creates the adapter, which may get a null cache if the cache service is
	 * not bound yet. Later calls update the adapter's list and cache. Autoplay then runs only if
	 * the service is stopped, or is paused on a different list, so a paused episode of this
	 * playlist is never replaced.
	 */
	private void refreshList() {
		if (episodeList==null) {
			return;
		}
		if (episodeList.getAdapter()==null) {
			PlaylistAdapter adapter=new PlaylistAdapter(
			 this,
			 this,
			 this,
			 playlist,
			 audioCacheService,
			 R.layout.podcast_list_row_podcast32489
			);
			episodeList.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter=(PlaylistAdapter)episodeList.getAdapter();
			if (adapter!=null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService!=null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist!=null&&audioService!=null) {
			// An explicit track is used up even when it is not played. For example,
			// autoPlayTrack=3 while paused on this list plays nothing and resets the field to -1.
			if (autoPlayTrack>=0) {
				boolean sameList=playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()||(audioService.isPaused()&&!sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack=-1;
			}
			else if (autoPlayPending) {
				boolean sameList=playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()||(audioService.isPaused()&&!sameList)) {
					playTrack(0);
				}
			}
			else {
				// With no autoplay waiting, the method returns before autoPlayPending is touched.
				return;
			}
			autoPlayPending=false;
		}
	}
	/**
	 * Reads the row saved by savePlaybackState, with 0 when nothing was saved, and scrolls the
	 * list there.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs=getPreferences(MODE_PRIVATE);
		if (prefs!=null) {
			int position=prefs.getInt("listIndex",0);
			if (listLayoutManager!=null) {
				listLayoutManager.scrollToPosition(position);
			}
		}
	}
	/**
	 * Supplies the shuffle mode given to playlists built or loaded here and read by the shuffle
	 * toggle.
	 */
	private ShuffleMode getPlayOrder() {
		ShuffleMode result=Playlist.ShuffleMode.SEQUENTIAL;
		if (result==null) {
			if (playlist!=null) {
				result=playlist.shuffleMode;
			}
			else if (audioService!=null) {
				result=audioService.getShuffleMode();
			}
			else {
				result=ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
	private static String getEventName() {
		return "Podcast".toLowerCase()+"_event";
	}
	/**
	 * A negative track is ignored. The episode screen gets the index and reads the list through
	 * the manager's static setter. CLEAR_TOP reuses an existing instance of that screen, and the
	 * launch is handed to AdLoader.showInterstitial as a StartActivityAction.
	 */
	@Override public void onEpisodeClick(int track) {
		if (track<0) {
			return;
		}
		Intent intent=new Intent(this,Podcast32489_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX",track);
		Podcast32489_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this,new StartActivityAction(this,intent));
	}
	/**
	 * Each entry uses the track index as its item id and an action code as its group id;
	 * onContextItemSelected reads both back. Remote items not yet cached get the download and
	 * stream actions. Local or cached items get play, pause, stop, rewind and delete. Both
	 * branches need a bound cache service.
	 */
	@Override public void onCreateItemContextMenu(ContextMenu menu, int track) {
		if (playlist!=null&&playlist.isValidIndex(track)) {
			AudioItem item=playlist.getItem(track);
			if (item!=null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService!=null) {
				// "Current" means the service is playing this playlist and this row is its current
				// index.
				boolean current=(audioService!=null&&playlist.isSamePlaylist(audioService.getPlaylist())&&playlist.isCurrentIndex(track));
				boolean playing=playlist.playbackState==AudioService.PlaybackState.Playing;
				if (item!=null&&item.isRemote()&&!item.isLocal()&&!audioCacheService.isCached(item.uri)) {
					if (downloadEnabled) {
						//Downloadable unless it is already queued, downloading, downloaded or playing
						CacheItem.CacheState downloadStatus;
						// The status is read once inside the condition. Any of QUEUED,
						// DOWNLOADING, DOWNLOADED or PLAYING rules out a new download.
						boolean downloadable=audioCacheService!=null&&(downloadStatus=audioCacheService.getStatus(item.uri))!=CacheItem.CacheState.QUEUED&&downloadStatus!=CacheItem.CacheState.DOWNLOADING&&downloadStatus!=CacheItem.CacheState.DOWNLOADED&&downloadStatus!=CacheItem.CacheState.PLAYING;
						if (downloadable) {
							// Download-and-play is hidden while the item is streaming; plain
							// download stays available.
							if (audioCacheService.getStatus(item.uri)!=CacheItem.CacheState.STREAMING) {
								menu.add(11,track,0,R.string.audio_context_menu_download_and_play);
							}
							menu.add(12,track,0,R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService!=null&&audioCacheService.getStatus(item.uri)==CacheItem.CacheState.DOWNLOADING) {
						menu.add(13,track,0,R.string.audio_context_menu_cancel_download);
					}
					//Streamable unless it is already streaming, downloading, downloaded or playing
					CacheItem.CacheState streamStatus;
					boolean streamable=audioCacheService!=null&&(streamStatus=audioCacheService.getStatus(item.uri))!=CacheItem.CacheState.STREAMING&&streamStatus!=CacheItem.CacheState.DOWNLOADING&&streamStatus!=CacheItem.CacheState.DOWNLOADED&&streamStatus!=CacheItem.CacheState.PLAYING;
					if (streamable) {
						menu.add(14,track,0,R.string.audio_context_menu_stream);
					}
					if (current && audioService.isPlaying()) {
						menu.add(16,track,0,R.string.audio_context_menu_pause);
					}
					if (current && (audioService.isPlaying()||audioService.isPaused())) {
						menu.add(17,track,0,R.string.audio_context_menu_stop);
						// Rewind is only offered once playback has moved past position 0.
						if (audioService==null ? false : audioService.getPosition() > 0) {
							menu.add(18,track,0,R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri)>0) {
						menu.add(18,track,0,R.string.audio_context_menu_rewind);
					}
				}
				else {
					// This branch judges playing from the playlist's stored playbackState, not
					// from the service.
					if (!current||!playing) {
						menu.add(15,track,0,R.string.audio_context_menu_play);
					}
					if (current) {
						if (playing||playlist.playbackState==AudioService.PlaybackState.Preparing) {
							menu.add(16,track,0,R.string.audio_context_menu_pause);
						}
						if (playlist.playbackState!=AudioService.PlaybackState.Stopped) {
							menu.add(17,track,0,R.string.audio_context_menu_stop);
						}
						if (audioService!=null&&audioService.getPosition()>0) {
							menu.add(18,track,0,R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri)>0) {
						menu.add(18,track,0,R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for items the cache reports as cached.
					if (item!=null&&audioCacheService.isCached(item.uri)) {
						menu.add(19,track,0,R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4,track,0,R.string.audio_context_menu_share);
			}
		}
	}
	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast32489_activity_title);
	}
	@Override protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override protected boolean isDetailActivity() {
		return false;
	}
	@Override protected boolean isParentReachable() {
		// Passes this activity with the fixed key "material" to the shared helper.
		return activityHelper.isReachable(this,"material");
	}
	@Override protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * Code 50 comes back from the write-settings screen opened by requestWriteSettings. The
	 * ringtone request is replayed only if permission is now granted and both pending values are
	 * still set; a refusal drops it. Every result still goes to super.
	 */
	@Override public void onActivityResult(int request,int result,Intent data) {
		switch (request) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRingtoneType!=-1&&pendingTrackIndex!=-1) {
						requestRingtoneSetup(pendingRingtoneType,pendingTrackIndex);
					}
				}
				else {
					pendingRingtoneType=-1;
					pendingTrackIndex=-1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(request,result,data);
	}
	@Override public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Play pushes this playlist to the service and starts it at the playlist's current index, or 0
	 * without a playlist. Pause and stop go straight to the service. Prev and next go to the
	 * service only when it plays this list; otherwise only the local cursor moves and the rows are
	 * redrawn.
	 */
	@Override public void onClick(View view) {
		if (view!=null) {
			int id=view.getId();
			Intent intent;
			if (id==R.id.play) {
				if (audioService!=null) {
					audioService.setPlaylist(this.playlist);
					audioService.playerType=2;
					int track=0;
					if (playlist!=null) {
						track=0;
						track=playlist.getCurrentIndex();
					}
					intent=new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
					intent.putExtra("com.dormeren.ansheedmp3.extra.TRACK_INDEX",track);
					intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE",2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} //end play
			else if (id==R.id.pause) {
				if (audioService!=null) {
					intent=new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
					startService(intent);
				}
			} //end pause
			else if (id==R.id.stop) {
				if (audioService!=null) {
					intent=new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(intent);
				}
			} //end stop
			else if (id==R.id.prev) {
				if (isPlayingThisPlaylist()) {
					intent=new Intent(audioService.getPreviousAction(),null,this,audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist!=null) {
						// Only the selection moves here and nothing starts playing; redrawing the
						// rows shows the new current row.
						playlist.previous();
						RecyclerView.Adapter adapter=episodeList.getAdapter();
						if (adapter!=null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					return;
				}
			} //end prev
			else if (id==R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent=new Intent(audioService.getNextAction(),null,this,audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist!=null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter=episodeList.getAdapter();
						if (adapter!=null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					return;
				}
			} //end next
			else if (id==R.id.indicator_shuffle) {
				ShuffleMode mode=getPlayOrder();
				int descResId;
				if (mode==ShuffleMode.SEQUENTIAL) {
					mode=ShuffleMode.SHUFFLE;
					descResId=R.string.audio_shuffle_is_on;
				}
				else {
					mode=ShuffleMode.SEQUENTIAL;
					descResId=R.string.audio_shuffle_is_off;
				}
				String desc=getString(descResId);
			} //end indicator_shuffle
			else if (id==R.id.indicator_repeat) {
				// The mode cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF. Without a playlist it
				// starts from OFF, so the first tap selects ONE_TRACK.
				RepeatMode mode=playlist!=null?playlist.repeatMode:RepeatMode.OFF;
				RepeatMode nextMode=RepeatMode.OFF;
				int descResId;
				switch (mode) {
					case OFF:
						nextMode=RepeatMode.ONE_TRACK;
						descResId=R.string.repeating_current_song;
						break;
					case ONE_TRACK:
						nextMode=RepeatMode.ALL_TRACKS;
						descResId=R.string.repeating_all_songs;
						break;
					case ALL_TRACKS:
						nextMode=RepeatMode.OFF;
						descResId=R.string.repeat_is_off;
						break;
					default:
						descResId=R.string.repeat_is_off;
						break;
				}
				String desc=getString(descResId);
				setRepeatMode(nextMode,desc);
			} //end indicator_repeat
		} //end if view!=null
	} //end onClick
	/**
	 * The item id is the track index and the group id is the action code set in
	 * onCreateItemContextMenu. A track of -1 or an unknown group is passed to super. Every handled
	 * group returns true, even when its guards skip the work.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		int track=item.getItemId();
		int groupId=item.getGroupId();
		if (track==-1) {
			return super.onContextItemSelected(item);
		}
		Intent intent=null;
		switch (groupId) {
			// Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts the
			// actual fetch.
			case 6: //Track info
				if (playlist!=null) {
					AudioItem audioItem=playlist.getItem(track);
					if (audioItem!=null) {
						pendingItem=audioItem;
						showDialog(3);
					}
				}
				break;
			case 1: //Ringtone
				// Each ringtone group first checks write-settings access, then the storage
				// permission, before any sound is set.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtoneSetup(1,track);
					}
					else {
						requestWriteSettings(1,track);
					}
				}
				break;
			case 2: //Notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtoneSetup(2,track);
					}
					else {
						requestWriteSettings(2,track);
					}
				}
				break;
			case 3: //Alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtoneSetup(3,track);
					}
					else {
						requestWriteSettings(3,track);
					}
				}
				break;
			case 4: //Share
				if (shareEnabled) {
					if (playlist!=null) {
						AudioItem sharedItem=playlist.getItem(track);
						if (sharedItem!=null) {
							// Builds share text from the item, falling back to the app name when
							// the text is empty.
							String text=describeItem(sharedItem);
							if (text.length()==0) {
								text=getString(R.string.listening_to,AppUtils.getAppName(this,themeColor));
							}
							intent=new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT,text);
						}
						else {
							Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					}
					if (intent!=null) {
						startActivity(intent);
					}
				}
				break;
			case 15: //Play
			case 14: //Stream
				// Play and stream share one path; whether the file is streamed or read from the
				// cache is up to the service.
				playTrack(track);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: //Pause
				if (audioService!=null) {
					// Pause is sent only when this row is the service's current track in the same
					// playlist.
					if (playlist!=null&&playlist.isSamePlaylist(audioService.getPlaylist())&&playlist.isCurrentIndex(track)) {
						audioService.playerType=2;
						audioService.setActive(true);
						intent=new Intent(this.audioService.getPauseAction(),null,this,this.audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: //Rewind
				if (audioService!=null&&playlist!=null) {
					boolean refresh=false;
					// For the current track the player seeks to 0 and the saved progress is
					// cleared. For any other row only the saved progress is cleared, which needs a
					// bound cache. The rows are redrawn only when something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist())&&playlist.isCurrentIndex(track)) {
						audioService.playerType=2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService!=null) {
							audioCacheService.setProgress(playlist.getUri(track),0);
						}
						refresh=true;
					}
					else if (audioCacheService!=null) {
						audioCacheService.setProgress(playlist.getUri(track),0);
						refresh=true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter=episodeList.getAdapter();
						if (adapter!=null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 11: //Download and play
				if (playlist!=null) {
					AudioItem audioItem=playlist.getItem(track);
					// Only remote items that are not live streams can be downloaded. A play
					// PendingIntent for this track goes with the request, so playback can start
					// when the file arrives.
					if (audioItem!=null&&audioItem.isRemote()&&!audioItem.type.isLiveStream()) {
						PendingIntent pending=pendingPlayIntent(this,playlist,track,audioItem.title,RequestCodes.next());
						if (pending!=null) {
							if (audioCacheService!=null) {
								audioCacheService.downloadFile(audioItem.uri,false,true,pending);
							}
							else {
								intent=new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
								intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI",audioItem.uri);
								intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY",true);
								intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT",pending);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							// Returns here so a failed play intent shows its own error and skips
							// the analytics calls.
							Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			case 12: //Download
				if (playlist!=null) {
					AudioItem audioItem=playlist.getItem(track);
					if (audioItem!=null&&audioItem.isRemote()&&!audioItem.type.isLiveStream()) {
						if (audioCacheService!=null) {
							audioCacheService.download(audioItem.uri,false);
						}
						else {
							intent=new Intent("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
							intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI",audioItem.uri);
							intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY",false);
							startService(intent);
						}
					}
				}
				break;
			case 13: //Cancel download
				// Cancelling needs the bound cache; unlike download and delete, it has no intent
				// fallback.
				if (playlist!=null&&audioCacheService!=null) {
					AudioItem audioItem=playlist.getItem(track);
					if (audioItem!=null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 19: //Delete
				if (playlist!=null) {
					AudioItem audioItem=playlist.getItem(track);
					if (audioItem!=null) {
						if (audioCacheService!=null) {
							audioCacheService.deleteFile(audioItem.uri);
						}
						else {
							intent=new Intent("com.dormeren.ansheedmp3.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
							intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI",audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case 17: //Stop
				// Stop, like pause, is sent only for the service's current track in this playlist.
				if (audioService!=null&&playlist!=null&&playlist.isSamePlaylist(audioService.getPlaylist())&&playlist.isCurrentIndex(track)) {
					audioService.playerType=2;
					audioService.setActive(true);
					intent=new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(intent);
				}
				break;
			default:
				return super.onContextItemSelected(item);
		} //end switch
		return true;
	} //end onContextItemSelected
	/**
	 * Sets up the list, restores saved dialog and title state, and then picks where the playlist
	 * comes from. If the manager is busy, the activity waits for its broadcast. An expandable
	 * playlist is loaded from JSON. Otherwise the list is built synchronously from resource arrays
	 * and shown at once.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		Intent intent;
		super.onCreate(savedInstanceState);
		broadcastManager=LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast32489_activity_title);
		inflatePlayerBar(this);
		episodeList=findViewById(R.id.recycler);
		episodeList.setHasFixedSize(true);
		listLayoutManager=new LinearLayoutManager(this);
		episodeList.setLayoutManager(listLayoutManager);
		if (themeColor==-1) {
			themeColor=AppUtils.getThemeColor(this);
		}
		boolean needGettingTrackInfo=false;
		if (savedInstanceState!=null) {
			// The keys read here are the ones onSaveInstanceState writes.
			showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml=savedInstanceState.getString("LastBad7Html");
			pendingItem=savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a track-info fetch was running before the restart.
			if (pendingItem!=null) {
				needGettingTrackInfo=true;
			}
			trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear=savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);
			//To handle rotation
			statusText=savedInstanceState.getString("StatusText");
			if (statusText!=null) {
				setTrackTitle(statusText);
			}
			refreshing=savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshable=savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		intent=getIntent();
		if (intent!=null) {
			// -1 when the launching intent asks for no autoplay.
			autoPlayTrack=intent.getIntExtra("AutoPlayTrack",-1);
			intent.getBooleanExtra("fromNotification",false);
		}
		autoPlayPending=false;
		// While a load or expansion is still running, its broadcast will deliver the list, so
		// nothing is requested again. Expandability is worked out afresh only on a first start,
		// because a restart restored it above.
		if (Podcast32489_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState==null) {
				playlistExpandable=Playlist.isExpandable(this,R.array.Podcast32489_track_types,R.array.Podcast32489_track_files);
				refreshable=playlistExpandable;
			}
			// Restores the spinner for an expansion that is still running.
			if (Podcast32489_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			playlistExpandable=Playlist.isExpandable(this,R.array.Podcast32489_track_types,R.array.Podcast32489_track_files);
			if (playlistExpandable) {
				refreshable=true;
				//Use the saved playlist if it is less than a day old
				loadPlaylist(showingTrackInfo||needGettingTrackInfo?0:DateUtils.DAY_IN_MILLIS);
			}
			else {
				Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
				expander.id="Podcast32489/podcast_playlist_14";
				// The expander reads the four parallel resource arrays for file, title,
				// description and type.
				Playlist.PlaylistExpander withTracks=expander.addTracks(
				 this,
				 R.array.Podcast32489_track_files,
				 R.array.Podcast32489_track_titles,
				 R.array.Podcast32489_track_descriptions,
				 R.array.Podcast32489_track_types
				);
				withTracks.trigger=Playlist.PlaylistTrigger.MANUAL;
				withTracks.shuffleMode=getPlayOrder();
				withTracks.repeatMode=RepeatMode.OFF;
				withTracks.detailActivityClassName=Podcast32489_Episode.class.getName();
				playlist=withTracks.build();
				refreshList();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm=(WindowManager)getSystemService(WINDOW_SERVICE);
		Display display=wm.getDefaultDisplay();
		if (display!=null) {
			displayRotation=display.getRotation();
		}
	} //end onCreate
	/**
	 * Dialogs managed by showDialog. Id 2 shows the track info, and both OK and cancel clear
	 * showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel aborts the fetch and
	 * removes the dialog, so the next showDialog(3) builds a new one.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: //Track info
				LayoutInflater factory=LayoutInflater.from(this);
				trackInfoView=factory.inflate(R.layout.audio_track_info,null);
				dialog=new android.support.v7.app.AlertDialog.Builder(this)
				 .setTitle(R.string.track_info_dialog_title)
				 .setView(trackInfoView)
				 .setPositiveButton(android.R.string.ok,
				  new DialogInterface.OnClickListener() {
					  @Override public void onClick(DialogInterface dialog,int whichButton) {
						  showingTrackInfo=false;
					  }
				  }
				 )
				 .setOnCancelListener(
				  new DialogInterface.OnCancelListener() {
					  @Override public void onCancel(DialogInterface dialog) {
						  showingTrackInfo=false;
					  }
				  }
				 )
				 .create();
				break;
			case 3: //Getting track info
				dialog=new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(
				 new DialogInterface.OnCancelListener() {
					 @Override public void onCancel(DialogInterface dialog) {
						 if (pendingTask!=null) {
							 pendingTask.cancel(true);
							 pendingTask=null;
							 pendingItem=null;
							 removeDialog(3);
						 }
					 }
				 }
				);
				break;
			default:
				dialog=super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	/**
	 * The share action stays only when showShareAction is set. The refresh item is kept and
	 * captured only when the playlist can be refreshed, so a spinner recorded by
	 * startRefreshAnimation starts once the item exists.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		MenuInflater inflater=getMenuInflater();
		//onPrepareOptionsMenu() will show or hide the current track item
		inflater.inflate(R.menu.podcast_list_options_menu,menu);
		if (showShareAction) {
			MenuItem shareItem=menu.findItem(R.id.share);
			if (shareItem!=null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem!=null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshable) {
			refreshItem=menu.findItem(R.id.refresh);
			if (refreshing) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem=null;
			menu.removeItem(R.id.refresh);
		}
		result=super.onCreateOptionsMenu(inflater,menu,true);
		return result;
	} //end onCreateOptionsMenu
	/**
	 * Loads the banner again once the delayed ad load fires.
	 */
	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	/**
	 * Cancels a running track-info fetch and drops the service reference; unbinding already
	 * happened in onStop.
	 */
	@Override public void onDestroy() {
		if (pendingTask!=null) {
			pendingTask.cancel(true);
			pendingTask=null;
		}
		pendingItem=null;
		audioService=null;
		super.onDestroy();
	}
	/**
	 * handled stays true for each case that does its own work, and super sees the item only when
	 * handled is false.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=true;
		Intent intent;
		RepeatMode repeatMode=RepeatMode.OFF;
		switch (item.getItemId()) {
			// The inner break skips the toast, so "no current track" shows only when the service
			// is not playing this list or no index is current.
			case R.id.goto_current_track:
				if (playlist!=null&&audioService!=null) {
					boolean sameList=playlist.isSamePlaylist(audioService.getPlaylist());
					int index=playlist.getCurrentIndex();
					if (sameList&&index!=-1) {
						intent=new Intent(this,Podcast32489_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX",index);
						Podcast32489_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						break;
					}
				}
				Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
				break;
			case R.id.preferences:
				intent=new Intent(this,PodcastPreferences.class);
				startActivity(intent);
				break;
			case R.id.repeat_mode_off:
				if (playlist!=null) {
					// The repeat items pass a null description, so they change the mode without a
					// toast.
					repeatMode=RepeatMode.OFF;
					setRepeatMode(repeatMode,null);
				}
				else {
					handled=false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist!=null) {
					repeatMode=RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode,null);
				}
				else {
					handled=false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist!=null) {
					repeatMode=RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode,null);
				}
				else {
					handled=false;
				}
				break;
			case R.id.share: {
				String text="";
				// The service's now-playing text and uri come first. When the service has no
				// track, the playlist's current item goes through describeItem. An empty result
				// falls back to the app name.
				if (audioService!=null&&audioService.hasTrack()) {
					String title=audioService.getNowPlayingText();
					if (title!=null&&title.length()>0&&!title.equals(getString(R.string.no_track))) {
						text=getString(R.string.listening_to,title);
					}
					AudioItem nowItem=audioService.getCurrentItem();
					if (nowItem!=null) {
						if (text.length()>0) {
							text=text+" ";
						}
						text=text+nowItem.uri;
					}
				}
				else if (playlist!=null&&playlist.getCurrentIndex()!=-1) {
					AudioItem currentItem=playlist.getCurrentItem();
					text=describeItem(currentItem);
				}
				if (text.length()==0) {
					//Prevent an empty message in case no track is playing
					text=getString(R.string.listening_to,AppUtils.getAppName(Podcast32489.this,themeColor));
				}
				Intent sendIntent=new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT,text);
				startActivity(sendIntent);
			} //end share
			break;
			case R.id.refresh:
				// Saves the scroll row first, so refreshList can scroll back to it once the
				// expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_off:
				ShuffleMode playOrder=ShuffleMode.SEQUENTIAL;
				handled=false;
				break;
			case R.id.shuffle_mode_on:
				playOrder=ShuffleMode.SHUFFLE;
				handled=false;
				break;
			case R.id.stop:
				if (audioService!=null) {
					intent=new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					startService(intent);
				}
				break;
			default:
				handled=false;
		} //end switch
		return handled||super.onOptionsItemSelected(item);
	}
	/**
	 * Saves the scroll row and playback state each time the activity pauses, and clears the
	 * configuration-change flag.
	 */
	@Override public void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging=false;
	}
	/**
	 * For id 2, each section of the track-info view is filled, or hidden with GONE when its text
	 * is empty. For id 3, the fetch task that matches the pending item's kind is started.
	 */
	@Override protected void onPrepareDialog(int id,Dialog dialog) {
		super.onPrepareDialog(id,dialog);
		switch (id) {
			case 2: //Track info
				if (showingTrackInfo&&trackInfoView!=null) {
					TextView titleView=trackInfoView.findViewById(R.id.title_text);
					if (titleView!=null) {
						// An empty title shows the "no title" string instead of a blank heading.
						titleView.setText(trackInfoTitle!=null&&trackInfoTitle.length()>0?trackInfoTitle:getString(R.string.track_has_no_title));
					}
					View heading,line;
					TextView text;
					heading=trackInfoView.findViewById(R.id.artist_heading);
					line=trackInfoView.findViewById(R.id.artist_line);
					text=trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, status and description repeat one pattern: heading,
					// divider and text are all shown or all hidden together.
					boolean trackInfoHasArtist=trackInfoArtist!=null&&trackInfoArtist.length()>0;
					if (trackInfoHasArtist) {
						if (heading!=null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line!=null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text!=null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading!=null) {
							heading.setVisibility(View.GONE);
						}
						if (line!=null) {
							line.setVisibility(View.GONE);
						}
						if (text!=null) {
							text.setVisibility(View.GONE);
						}
					}
					heading=trackInfoView.findViewById(R.id.album_heading);
					line=trackInfoView.findViewById(R.id.album_line);
					text=trackInfoView.findViewById(R.id.album_text);
					boolean trackInfoHasAlbum=trackInfoAlbum!=null&&trackInfoAlbum.length()>0;
					if (trackInfoHasAlbum) {
						if (heading!=null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line!=null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text!=null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading!=null) {
							heading.setVisibility(View.GONE);
						}
						if (line!=null) {
							line.setVisibility(View.GONE);
						}
						if (text!=null) {
							text.setVisibility(View.GONE);
						}
					}
					heading=trackInfoView.findViewById(R.id.year_heading);
					line=trackInfoView.findViewById(R.id.year_line);
					text=trackInfoView.findViewById(R.id.year_text);
					boolean trackInfoHasYear=trackInfoYear!=null&&trackInfoYear.length()>0;
					if (trackInfoHasYear) {
						if (heading!=null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line!=null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text!=null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading!=null) {
							heading.setVisibility(View.GONE);
						}
						if (line!=null) {
							line.setVisibility(View.GONE);
						}
						if (text!=null) {
							text.setVisibility(View.GONE);
						}
					}
					heading=trackInfoView.findViewById(R.id.shoutcast_heading);
					line=trackInfoView.findViewById(R.id.shoutcast_line);
					text=trackInfoView.findViewById(R.id.shoutcast_text);
					boolean trackInfoHasShoutcast=trackInfoShoutcast!=null&&trackInfoShoutcast.length()>0;
					if (trackInfoHasShoutcast) {
						if (heading!=null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line!=null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text!=null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading!=null) {
							heading.setVisibility(View.GONE);
						}
						if (line!=null) {
							line.setVisibility(View.GONE);
						}
						if (text!=null) {
							text.setVisibility(View.GONE);
						}
					}
					heading=trackInfoView.findViewById(R.id.description_heading);
					line=trackInfoView.findViewById(R.id.description_line);
					text=trackInfoView.findViewById(R.id.description_text);
					boolean trackInfoHasDescription=trackInfoDescription!=null&&trackInfoDescription.length()>0;
					if (trackInfoHasDescription) {
						if (heading!=null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line!=null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text!=null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							//Restore the saved scroll position
							final ScrollView scroll=trackInfoView.findViewById(R.id.scrollview);
							if (scroll!=null) {
								scroll.post(
								 new Runnable() {
									 public void run() {
										 scroll.scrollTo(0,trackInfoScrollY);
									 }
								 }
								);
							}
						}
					}
					else {
						if (heading!=null) {
							heading.setVisibility(View.GONE);
						}
						if (line!=null) {
							line.setVisibility(View.GONE);
						}
						if (text!=null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: //Getting track info
				// Live streams fetch stream info only when hasChangedHtml allows it, and otherwise
				// show an empty result. Asset files are read through a file descriptor, and
				// everything else over HTTP. Each task reports back through a listener that holds
				// this activity and the item.
				final AudioItem selectedItem=pendingItem;
				if (selectedItem!=null) {
					if (selectedItem.type.isLiveStream()) {
						if (hasChangedHtml(selectedItem.uri)) {
							pendingItem=selectedItem;
							StreamInfoTask streamTask=new StreamInfoTask(new TrackInfoDownloadListener(this,selectedItem));
							pendingTask=streamTask;
							streamTask.execute(selectedItem.uri);
						}
						else {
							showTrackInfo(selectedItem,DownloadResult.empty());
						}
					}
					else {
						pendingItem=selectedItem;
						TrackInfoListener callback=new TrackInfoReceiver(this,selectedItem);
						if (selectedItem.isAsset()) {
							AssetInfoTask assetTask=new AssetInfoTask(callback);
							pendingTask=assetTask;
							try {
								// The asset path is prefixed with the playlist folder when one is
								// set. For example, folder "audio" and uri "a.mp3" give
								// "audio/a.mp3"; with no folder it is just "a.mp3".
								String path=playlist!=null&&playlist.folder!=null&&!"".equals(playlist.folder)?playlist.folder+"/"+selectedItem.uri:selectedItem.uri;
								AssetFileDescriptor fd=getAssets().openFd(path);
								assetTask.execute(fd);
							}
							catch (IOException ex) {
								ex.printStackTrace();
								pendingTask=null;
								pendingItem=null;
								if (handler!=null) {
									handler.post(
									 new Runnable() {
										 @Override public void run() {
											 removeDialog(3);
											 showTrackInfo(selectedItem,DownloadResult.empty());
										 }
									 }
									);
								}
							}
						}
						else {
							HttpInfoTask httpTask=new HttpInfoTask(callback);
							pendingTask=httpTask;
							httpTask.execute(selectedItem.uri);
						}
					}
				}
				else {
					if (handler!=null) {
						handler.post(
						 new Runnable() {
							 @Override public void run() {
								 removeDialog(3);
								 String message=getString(R.string.error_could_not_get_selected_item);
								 Toast.makeText(Podcast32489.this,message,Toast.LENGTH_LONG).show();
							 }
						 }
						);
					}
				}
				break;
			default:
				break;
		} //end switch
	} //end onPrepareDialog
	/**
	 * "Go to current track" is visible only when the service plays this playlist and the playlist
	 * has a current index, the same test onOptionsItemSelected applies.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item=menu.findItem(R.id.goto_current_track);
		if (item!=null) {
			boolean result=false;
			if (playlist!=null&&audioService!=null) {
				boolean sameList=playlist.isSamePlaylist(audioService.getPlaylist());
				int index=playlist.getCurrentIndex();
				if (sameList&&index!=-1) {
					result=true;
				}
			}
			item.setVisible(result);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * The request code is the ringtone type given by requestRingtoneSetup. A grant sets the sound
	 * for the pending track, and a denial does nothing. Either way the pending request is cleared
	 * afterwards, even for codes handled by super.
	 */
	@Override public void onRequestPermissionsResult(int request, String permissions[], int[] results) {
		//Request codes 1, 2 and 3 stand for ringtone, notification and alarm
		switch (request) {
			case 1:
				if (results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex,RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex,RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex,RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(request,permissions,results);
				break;
		}
		pendingRingtoneType=-1;
		pendingTrackIndex=-1;
	} //end onRequestPermissionsResult
	/**
	 * Runs only for expandable playlists. A manager status of EXPANDED triggers a new expansion,
	 * and SAVED reloads the file when it is under a day old; any other status leaves the list as
	 * it is.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status=Podcast32489_PlaylistManager.readStatus(this);
			if (status==PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status==PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	@Override protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}
	@Override public void onResume() {
		super.onResume();
	}
	/**
	 * Called during a configuration change, so configChanging is set here and the next onPause
	 * clears it.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
		configChanging=true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * The scroll offset is read from the live dialog view only while the dialog is showing;
	 * otherwise the key is left out and onCreate falls back to 0.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem!=null) {
			outState.putParcelable("GettingTrackInfo",pendingItem);
		}
		outState.putString("LastBad7Html",lastHtml);
		outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
		if (showingTrackInfo&&trackInfoView!=null) {
			View view=trackInfoView.findViewById(R.id.scrollview);
			if (view!=null) {
				trackInfoScrollY=view.getScrollY();
				outState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",trackInfoTitle);
		outState.putString("TrackInfoAlbum",trackInfoAlbum);
		outState.putString("TrackInfoArtist",trackInfoArtist);
		outState.putString("TrackInfoYear",trackInfoYear);
		outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		outState.putString("TrackInfoDescription",trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",refreshing);
		outState.putBoolean("NeedRefreshAction",refreshable);
		outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
		outState.putString("StatusText",statusText);
	}
	/**
	 * Binds the audio service with a START intent unless a bind is already in place. The cache
	 * service is started before it is bound, so it keeps running after onStop unbinds. If the
	 * cache was already bound, both cache files are loaded again. Each receiver is created and
	 * registered only if none exists, which keeps them from being registered twice.
	 */
	@Override public void onStart() {
		super.onStart();
		playerType=PodcastPreferences.getDefaultPlayMode(this);
		Intent intent;
		if (!serviceBound&&!serviceBinding) {
			this.serviceBinding=true;
			intent=new Intent("com.dormeren.ansheedmp3.audio.action.START",null,this,AudioService.class);
			intent.putExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE",2);
			bindService(intent,audioServiceConnection,Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound&&!cacheBinding) {
			this.cacheBinding=true;
			intent=new Intent("com.dormeren.ansheedmp3.AudioCache.action.START",null,getApplicationContext(),AudioCacheService.class);
			startService(intent);
			bindService(intent,cacheServiceConnection,Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
		}
		else if (cacheBound&&audioCacheService!=null) {
			audioCacheService.load("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast32489_cache.dat");
		}
		if (cacheReceiver==null) {
			IntentFilter filter=new IntentFilter("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver=new AudioCacheServiceReceiver();
			if (cacheReceiver!=null) {
				broadcastManager.registerReceiver(cacheReceiver,filter);
			}
		} //end if cacheReceiver==null
		if (audioServiceReceiver==null) {
			IntentFilter filter=new IntentFilter("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.dormeren.ansheedmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver=new AudioServiceReceiver();
			if (audioServiceReceiver!=null) {
				broadcastManager.registerReceiver(audioServiceReceiver,filter);
			}
		} //end if audioServiceReceiver==null
		if (ringtoneReceiver==null) {
			IntentFilter filter=new IntentFilter("com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dormeren.ansheedmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver=new SetRingtoneReceiver();
			if (ringtoneReceiver!=null) {
				broadcastManager.registerReceiver(ringtoneReceiver,filter);
			}
		} //end if ringtoneReceiver==null
		if (playlistReceiver==null) {
			IntentFilter filter=new IntentFilter("com.dormeren.ansheedmp3.Podcast32489.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32489.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dormeren.ansheedmp3.Podcast32489.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver=new PlaylistManagerReceiver();
			if (playlistReceiver!=null) {
				broadcastManager.registerReceiver(playlistReceiver,filter);
			}
		} //end if playlistReceiver==null
	} //end onStart
	/**
	 * Saves the playlist unless the manager is still busy with it, then cancels the refresh task
	 * and unbinds the audio service. The adapter is detached from the cache before the cache save
	 * is requested and the cache is unbound, so rows stop reading from it first. Finally the
	 * receivers are unregistered and cached views dropped.
	 */
	@Override public void onStop() {
		super.onStop();
		if (playlistExpandable&&!Podcast32489_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask!=null) {
			cacheTask.cancel(true);
			cacheTask=null;
		}
		if (serviceBound||serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound=false;
			serviceBinding=false;
		}
		PlaylistAdapter adapter=(PlaylistAdapter)episodeList.getAdapter();
		//Detach cache service from adapter
		if (adapter!=null) {
			adapter.setCacheSource((CacheSource)null);
		}
		AudioCacheService.requestSave(this,audioCacheService);
		if (cacheBound||cacheBinding) {
			unbindService(cacheServiceConnection);
			cacheBound=false;
			cacheBinding=false;
			audioCacheService=null;
		}
		if (cacheReceiver!=null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver=null;
		}
		if (audioServiceReceiver!=null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver=null;
		}
		if (ringtoneReceiver!=null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver=null;
		}
		if (playlistReceiver!=null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver=null;
		}
		trackTitleView=null;
		seekBar=null;
		stopRefreshAnimation();
	}
	/**
	 * -1 means no swatch was found, and the previous value is kept.
	 */
	@Override protected void onToolbarSwatchReady(int swatch,int textSwatch) {
		if (swatch!=-1) {
			toolbarSwatch=swatch;
		}
	}
	@Override protected void onUserLeaveHint() {
	}
	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist. A state
	 * change redraws the rows, a position change moves the seek bar and time label, and an error
	 * message replaces the track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.dormeren.ansheedmp3.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.dormeren.ansheedmp3.extra.STATE");
				intent.getIntExtra("com.dormeren.ansheedmp3.extra.PLAYER_TYPE",0);
				RecyclerView.Adapter adapter=episodeList.getAdapter();
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			} //end onStateChanged
			else if ("com.dormeren.ansheedmp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar!=null) {
					int seekPosition=intent.getIntExtra("com.dormeren.ansheedmp3.extra.SEEK_POSITION",0);
					seekBar.setProgress(seekPosition);
					setTimeCurrentText(FormatUtils.formatTime(seekPosition));
				}
			} //end onPositionChanged
			else if ("com.dormeren.ansheedmp3.broadcast.ERROR".equals(action)) {
				String errorMessage=intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
				if (errorMessage!=null) {
					setTrackTitle(errorMessage);
				}
			} //end onError
		}
	}
	/**
	 * Any cache status change redraws the rows. A deletion toasts only when the uri belongs to
	 * this playlist. A LOADED broadcast counts only for the two cache files this activity loads,
	 * and restarts the state refresh. Non-empty error messages are toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if ("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter=episodeList.getAdapter();
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED".equals(action)||"com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromURI=intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (fromURI!=null&&fromURI.length()>0&&playlist!=null) {
					playlist.indexOfUri(fromURI);
				} //end if playlist!=null
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED".equals(action)) {
				String fromURI=intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
				if (fromURI!=null&&fromURI.length()>0) {
					if (playlist!=null) {
						if (playlist.indexOfUri(fromURI)!=-1) {
							Toast.makeText(Podcast32489.this,R.string.downloaded_file_deleted,Toast.LENGTH_LONG).show();
						}
					}
				} //end if fromURI!=null
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String filename=intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
				if (filename!=null) {
					if (filename.equals("audio_cache.dat")||filename.equals("Podcast32489_cache.dat")) {
						startCacheRefresh();
						RecyclerView.Adapter adapter=episodeList.getAdapter();
						if (adapter!=null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage=intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
				if (errorMessage!=null&&errorMessage.length()>0) {
					Toast.makeText(Podcast32489.this,errorMessage,Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if (!"com.dormeren.ansheedmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dormeren.ansheedmp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/**
	 * Handles the manager's results. A loaded list is adopted, attached and then saved. A list
	 * that failed to load is expanded from resources. An expanded list is adopted without an extra
	 * save, since expandPlaylist asked the manager to save it, and the spinner stops.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if ("com.dormeren.ansheedmp3.Podcast32489.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced: true when the service has no list or
				// holds the same playlist as the one about to be replaced, so the new instance is
				// pushed to it again below.
				boolean hadServiceAndWasSameList=audioService!=null&&(audioService.getPlaylist()==null||audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode=RepeatMode.OFF;
				ShuffleMode playOrder=getPlayOrder();
				Playlist candidate=Podcast32489_PlaylistManager.getCurrentPlaylist();
				if (candidate!=null) {
					playlist=candidate;
					// Each adopted list is reset to repeat OFF and to the order from getPlayOrder,
					// whatever was stored with it.
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=playOrder;
					attachPlaylist(playlist);
					refreshList();
					savePlaylist();
					if (hadServiceAndWasSameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType=2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.dormeren.ansheedmp3.Podcast32489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.dormeren.ansheedmp3.Podcast32489.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean hadServiceAndWasSameList=audioService!=null&&(audioService.getPlaylist()==null||audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode=RepeatMode.OFF;
				ShuffleMode playOrder=getPlayOrder();
				Playlist candidate=Podcast32489_PlaylistManager.getCurrentPlaylist();
				if (candidate!=null) {
					playlist=candidate;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=playOrder;
					attachPlaylist(playlist);
					refreshList();
					if (hadServiceAndWasSameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType=2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			}
			else if ("com.dormeren.ansheedmp3.Podcast32489.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName=intent.getStringExtra("com.dormeren.ansheedmp3.PlaylistManager.extra.STATUS");
				if (statusName!=null) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus. Only ERROR_EXPANDING stops the spinner.
					PlaylistStatus status=PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * Brings the cache state of each playlist item in line with storage and the player, off the
	 * main thread. doInBackground returns whether anything changed, and onPostExecute redraws the
	 * rows only then and only if the task was not cancelled.
	 */
	final class CacheRefreshTask extends AsyncTask<Void,Void,Boolean> {
		protected Boolean doInBackground(Void... unused) {
			//Bring the cache states of the playlist's items up to date
			boolean needUpdate=false;
			// Takes the fields into locals once, so the loop works on one playlist and one cache
			// even if the main thread replaces the fields meanwhile.
			final AudioCacheService audioCacheService=Podcast32489.this.audioCacheService;
			final Playlist playlist=Podcast32489.this.playlist;
			if (playlist!=null&&audioCacheService!=null) {
				boolean mounted=StorageUtils.isExternalStorageAvailable();
				boolean connected=StorageUtils.isDownloadAllowed();
				boolean sameList;
				AudioItem nowItem;
				if (audioService!=null) {
					sameList=playlist.isSamePlaylist(audioService.getPlaylist());
					nowItem=sameList?audioService.getCurrentItem():AudioItem.empty();
					// The loop checks isCancelled before each item, so onStop's cancel ends it
					// early.
					for (int index=0,count=playlist.size();index<count&&!isCancelled();++index) {
						AudioItem item=playlist.getItem(index);
						if (item!=null) {
							String uri=item.uri;
							boolean nowPlaying=item.isSameAs(nowItem);
							if (audioCacheService.isDownloading(uri)) {
								CacheItem cacheItem=audioCacheService.getCacheItem(uri);
								// A locked entry is unlocked when storage is unmounted or its file
								// is gone. An unlocked DOWNLOADED entry is locked when the file
								// exists, and otherwise reset to NONE.
								if (cacheItem.locked) {
									if (!(mounted&&isFileCached(audioCacheService,cacheItem.fileName))) {
										audioCacheService.setLocked(uri,false);
										needUpdate=true;
									}
								} //end if locked
								else if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
									if (mounted&&isFileCached(audioCacheService,cacheItem.fileName)) {
										audioCacheService.setLocked(uri,true);
									}
									else {
										audioCacheService.setStatus(uri,CacheItem.CacheState.NONE);
									}
									needUpdate=true;
								}
								CacheItem.CacheState result=cacheItem.state;
								// With downloads allowed, a QUEUED remote item that is not a live
								// stream gets its download started again.
								if (connected&&result==CacheItem.CacheState.QUEUED) {
									if (item.isRemote()&&!item.type.isLiveStream()) {
										audioCacheService.download(item.uri,false);
									}
								}
								//Only the track now playing may stay in a playing state
								else if (result==CacheItem.CacheState.PLAYING||result==CacheItem.CacheState.STREAMING) {
									// Only the service's now-playing item may keep a PLAYING or
									// STREAMING state; others are set to STOPPED.
									if (!sameList||!nowPlaying) {
										audioCacheService.setStatus(uri,CacheItem.CacheState.STOPPED);
										needUpdate=true;
									}
								}
							} //end if downloading
							// The now-playing item copies the service's state: STREAMING or
							// PLAYING while playing, PAUSED when paused. In any other state
							// continue leaves the entry unchanged.
							if (sameList&&nowPlaying) {
								CacheItem.CacheState nowStatus=CacheItem.CacheState.NONE;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										nowStatus=CacheItem.CacheState.STREAMING;
									}
									else {
										nowStatus=CacheItem.CacheState.PLAYING;
									}
								}
								else if (audioService.isPaused()) {
									nowStatus=CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}
								audioCacheService.setStatus(uri,nowStatus);
								needUpdate=true;
							}
						} //end if item!=null
					} //end for i<AL.size()
				} //end if service!=null
				else {
					// Without a service only the lock and file checks run, since nothing can be
					// marked as playing.
					for (int index=0,count=playlist.size();index<count&&!isCancelled();++index) {
						AudioItem item=playlist.getItem(index);
						if (item!=null) {
							String uri=item.uri;
							if (audioCacheService.isDownloading(uri)) {
								CacheItem cacheItem=audioCacheService.getCacheItem(uri);
								if (cacheItem.locked) {
									if (mounted&&isFileCached(audioCacheService,cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setLocked(uri,false);
								} //end if locked
								else {
									if (cacheItem.state!=CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (mounted&&isFileCached(audioCacheService,cacheItem.fileName)) {
										audioCacheService.setLocked(uri,true);
									}
									else {
										audioCacheService.setStatus(uri,CacheItem.CacheState.NONE);
									}
								}
								needUpdate=true;
							} //end if cached
						} //end if item!=null
					} //end for i<AL.size()
				} //end if service==null
			} //end if playlist!=null
			return needUpdate;
		}
		protected void onCancelled() {
		}
		protected void onPostExecute(Boolean needUpdate) {
			if (!isCancelled()&&needUpdate) {
				if (episodeList!=null) {
					RecyclerView.Adapter adapter=episodeList.getAdapter();
					if (adapter!=null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
