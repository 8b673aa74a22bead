/*
 * Keeps a map of downloaded audio entries keyed by source URI and exposes it to bound clients
 * through CacheSource queries and setters. Downloads, cache-file loads, saves and cross-file
 * updates run in separate services started by intent, and their results come back as local
 * broadcasts handled by the inner receivers. Those receivers update the shared state and
 * rebroadcast under AudioCache actions: the current map and its filename, the static registry of
 * maps by filename, the in-flight load and save names, and the pending-download set with its
 * foreground counter. onCreate must run first, since it creates the broadcast manager and
 * registers every receiver.
 */
package com.dormeren.ansheedmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.dormeren.ansheedmp3.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every query and setter checks cacheMap for null because onDestroy clears it, so calls on a
 * destroyed instance return defaults such as -1, NONE or "" instead of touching a map.
 */
public class AudioCacheService extends Service implements CacheSource {
  /**
   * The same value is passed to every AudioCacheMap this class constructs, so the initial map,
   * switched-in maps and the map rebuilt in onCreate all share one capacity.
   */
  static int getCacheCapacity() {
    return 1024;
  }

  /**
   * Compared by hasChangedSinceSave: lastChangeTime is stamped on every status change and every
   * applied load, lastSaveTime only when the saver reports SAVED for the file being saved.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Name of the cache file whose entries cacheMap holds, empty until load sets it; it is attached
   * to each download so results can later be matched to the map that was current.
   */
  private String currentFilename = "";
  /**
   * A load waiting for the running save to end; the saver receiver starts and clears it after any
   * save outcome, and startLoad clears it when it starts that same name.
   */
  private String pendingLoadFilename = "";
  /**
   * Name an AudioCacheLoader is working on; startLoad refuses a second request for this name, and
   * the loader receiver resets it to "" when the matching result arrives.
   */
  private String loadingFilename;
  /**
   * Same guard for AudioCacheSaver: startSaver ignores a repeat request for this name until a
   * saver result for it resets the field to "".
   */
  private String savingFilename;

  /**
   * Turns each entry removal reported by AudioCacheMap into a DELETED broadcast or, when deleting
   * the file failed, an ERROR broadcast carrying the key and a message naming the path.
   */
  private AudioCacheMap.EntryRemovalListener removalListener = new AudioCacheMap.EntryRemovalListener() {
    @Override
    public final void onEntryRemoved(String key, String path, boolean success) {
      if (success) {
	broadcastDeleted(key, path);
      }
      else {
	broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };
  /**
   * Built at field initialisation so queries work before onCreate; onCreate replaces it only when
   * it is null or the shared EMPTY map.
   */
  private AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), removalListener);
  /**
   * cacheStatusListener is the one attached as statusListener to each map made current: it stamps
   * lastChangeTime so the next saveIfChanged writes the map, rebroadcasts the change, then
   * forwards to listener when that is set.
   */
  private CacheSource.CacheStatusListener listener, cacheStatusListener = new CacheSource.CacheStatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheState status) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChange(key, status);
      if (listener != null) listener.onStatusChanged(key, status);
    }
  };

  private AudioCacheUpdaterReceiver updaterReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Created lazily and shared by every download notification, so each build carries whatever text
   * and progress the previous caller left.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * URIs whose download this service started or saw begin; reset to null whenever it empties, and
   * isPendingDownload treats null as empty.
   */
  private Set<String> pendingDownloads;
  /**
   * Counts startForegroundNotification calls; each finished, cancelled or failed pending download
   * decrements it, and reaching zero saves and leaves the foreground, clamped at zero so extra
   * decrements cannot go negative.
   */
  private int activeDownloads;

  @Override
  public final int getProgress(String key) {
    // -1 means no map is present, as after onDestroy.
    return (cacheMap != null ? cacheMap.getProgress(key) : -1);
  }

  public final void setProgress(String key, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(key, progress);
    }
  }

  public final void setProgressAndStatus(String key, int progress, CacheState status) {
    if (cacheMap != null) {
      cacheMap.setProgressAndStatus(key, progress, status);
    }
  }

  public final void setStatus(String key, CacheState status) {
    if (cacheMap != null) {
      cacheMap.setStatus(key, status);
    }
  }

  /**
   * Every download start passes through here so the increment stays paired with the decrements in
   * the receivers; repeated startForeground calls reuse one notification id, so a single
   * notification is replaced rather than stacked.
   */
  private void startForegroundNotification(Notification notification) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  // Saves through the running service if there is one, otherwise asks the service to save
  static void requestSave(Context context, AudioCacheService service) {
    // A live instance saves directly; only when none is passed is a SAVE_CACHE intent sent, whose
    // ONLY_IF_CHANGED flag makes onStartCommand skip the save unless hasChangedSinceSave.
    if (service != null) {
      service.saveIfChanged();
      return;
    }
    Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCache.action.SAVE_CACHE", null,
	context.getApplicationContext(), AudioCacheService.class);
    intent.putExtra("com.dormeren.ansheedmp3.extra.ONLY_IF_CHANGED", true);
    context.startService(intent);
  }

  /**
   * The broadcasts below all go through LocalBroadcastManager, so only receivers in this process
   * see them, and they carry CATEGORY_DEFAULT so filters that add that category, like those in
   * onCreate, match.
   */
  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", fromUri);
    intent.putExtra("com.dormeren.ansheedmp3.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.dormeren.ansheedmp3.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dormeren.ansheedmp3.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", fromUri);
    intent.putExtra("com.dormeren.ansheedmp3.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", fromUri);
    intent.putExtra("com.dormeren.ansheedmp3.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends an ERROR with an empty FILE and no message, used when the failing loader, saver or
   * downloader supplied nothing more specific.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dormeren.ansheedmp3.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * The same value goes under both FILE and FROM_URI, so a listener reading either extra finds the
   * key the error concerns.
   */
  final void broadcastErrorMessage(String file, String message) {
    Intent intent = new Intent();
    intent.setAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.dormeren.ansheedmp3.extra.FILE", file);
    intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", file);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.dormeren.ansheedmp3.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dormeren.ansheedmp3.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastStatusChange(String file, CacheState status) {
    Intent intent = new Intent();
    intent.setAction("com.dormeren.ansheedmp3.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The enum constant's name is sent as a string, so receivers must map it back to a CacheState.
    intent.putExtra("com.dormeren.ansheedmp3.extra.STATUS", status.name());
    intent.putExtra("com.dormeren.ansheedmp3.extra.FILE", file);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Plain entry point: never overwrites an existing cached file and attaches no pending intent.
   */
  public final boolean download(String uri, boolean autoplay) {
    return downloadFile(uri, false, autoplay, null);
  }

  /**
   * Returns true when the URI is already pending, already cached with its file present, or a
   * download was handed off; false for a null or empty URI, no map, or unavailable external
   * storage. A cached URI whose file has vanished falls through and is downloaded again to a new
   * path.
   */
  public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
    // Checked first so a repeated request neither starts a second downloader nor bumps
    // activeDownloads twice.
    if (isPendingDownload(uri)) return true;
    if (cacheMap != null && uri != null && uri.length() > 0) {
      // With overwrite set the cache check is skipped, so an existing cached file is downloaded
      // again.
      if (!overwrite && cacheMap.isCached(uri)) {
	String path = cacheMap.getFilePath(uri);
	if (new File(path).exists()) {
	  cacheMap.setStatus(uri, CacheState.READY);
	  broadcastAlreadyInCache(uri, path);
	  return true;
	}
      }
      if (StorageUtils.isExternalStorageAvailable()) {
	// QUEUED is recorded before the downloader starts, which lets cancelDownload act on the URI at
	// once.
	cacheMap.setStatus(uri, CacheState.QUEUED);
	// The system makes the app's own external folder (Android/data/<package>) without the storage
	// permission that a plain mkdirs of it needs.
	getExternalCacheDir();
	new File(cacheMap.getDirectory()).mkdirs();
	// The new path is stored in the map first and read back into TO_PATH, so the map and the
	// downloader agree on the destination.
	String tempPath = cacheMap.createFilePath(uri);
	cacheMap.setFilePath(uri, tempPath);
	Intent intent = new Intent(this, FileDownloader.class);
	intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", uri);
	intent.putExtra("com.dormeren.ansheedmp3.extra.TO_PATH", cacheMap.getFilePath(uri));
	intent.putExtra("com.dormeren.ansheedmp3.extra.ACCEPT_HEADER", "audio/*");
	intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", autoplay);
	// The downloader echoes this name back, letting FileDownloaderReceiver tell whether a result
	// belongs to the map still current or must be written into another cache file.
	intent.putExtra("com.dormeren.ansheedmp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
	intent.putExtra("com.dormeren.ansheedmp3.extra.TIMESTAMP", System.currentTimeMillis());
	if (pendingIntent != null) {
	  intent.putExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT", pendingIntent);
	}
	intent.putExtra("com.dormeren.ansheedmp3.extra.OVERWRITE", overwrite);
	ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
	unacceptableMimeTypes.add("text/html");
	intent.putStringArrayListExtra(
	    "com.dormeren.ansheedmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
	// The builder is shared across every notification, so the text left by the last progress
	// update is cleared here.
	startForegroundNotification(getNotificationBuilder()
	    .setContentText("")
	    .build());
	// Foreground starts before the downloader, and the URI is marked pending after, so every path
	// that later decrements activeDownloads finds a matching increment.
	startService(intent);
	addPendingDownload(uri);
	return true;
      }
    }
    // Reached for a null or empty URI, a missing map, or unavailable storage; no state has been
    // changed in those cases.
    return false;
  }

  @Override
  public final CacheState getStatus(String key) {
    // NONE stands for no map present, as after onDestroy.
    return cacheMap != null ? cacheMap.getStatus(key) : CacheState.NONE;
  }

  public final String getCacheDirectory() {
    return cacheMap != null ? cacheMap.getDirectory() : "";
  }

  /**
   * Locking is stored as the entry's cached flag, so a locked entry reads as cached through
   * isCached and is skipped by downloadFile unless overwrite is set.
   */
  public final void setLocked(String key, boolean locked) {
    if (cacheMap != null) {
      cacheMap.setCached(key, locked);
    }
  }

  /**
   * Skips empty names, names already marked not found and the current name; the result is applied
   * by AudioCacheLoaderReceiver's merge branch. loadingFilename is not set, so this runs even
   * while a normal load is in flight.
   */
  public final void loadAndMerge(String filename) {
    if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.dormeren.ansheedmp3.extra.FILENAME", filename);
      intent.putExtra("com.dormeren.ansheedmp3.extra.MERGE_AND_DELETE", true);
      startService(intent);
    }
  }

  /**
   * Same name does nothing. A different name while one is current saves the current map, then
   * gives the new name its map without merging. With no current name the new file's map absorbs
   * entries collected so far. A null cacheMap also switches without merging.
   */
  public final void load(String filename) {
    if (filename.length() > 0) {
      if (cacheMap != null) {
	if (filename.equals(currentFilename)) {
	  return;
	}
	else if (currentFilename != null && currentFilename.length() > 0) {
	  saveAndReload();
	}
	else {
	  switchToFile(filename, true);
	  return;
	}
      }
      switchToFile(filename, false);
    }
  }

  /**
   * Null, empty, or the name already loading is ignored, so a burst of requests for one file
   * starts one loader.
   */
  final void startLoad(String filename) {
    if (filename != null && filename.length() > 0
	&& !filename.equals(loadingFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.dormeren.ansheedmp3.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(intent);
      // Starting the deferred load here means the saver receiver won't start it a second time.
      if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
    }
  }

  /**
   * An unknown name gets a fresh map, holding the current entries when merging, that is registered
   * and then filled by the loader. A
   * known name reuses its registered map, and the service's listeners are rebound to it.
   * currentFilename changes in both cases, before any load completes.
   */
  private void switchToFile(String filename, boolean merge) {
    // Looks in the static registry, so a name seen earlier, even by a destroyed instance, reuses
    // its map instead of loading again.
    AudioCacheMap map = findCacheMap(filename);
    if (map == null) {
      AudioCacheMap previous = cacheMap;
      cacheMap = new AudioCacheMap(getCacheCapacity(), removalListener);
      if (merge && previous != null) {
	cacheMap.merge(previous);
      }
      // The listener is attached before registering and loading, so status changes on the new map
      // from then on stamp lastChangeTime and reach broadcast listeners.
      cacheMap.statusListener = cacheStatusListener;
      registerCacheMap(filename, cacheMap);
      // May do nothing if this name is already being loaded; the map is still registered and made
      // current.
      startLoad(filename);
    }
    else {
      // Listeners are rebound because onDestroy nulls them on the map it held, and that map may
      // still sit in the registry.
      map.removalListener = removalListener;
      map.statusListener = cacheStatusListener;
      // The identity check keeps a map from being merged into itself when the name's registered
      // map is already current.
      if (merge && cacheMap != null && map != cacheMap) {
	map.merge(cacheMap);
      }
      cacheMap = map;
    }
    currentFilename = filename;
  }

  /**
   * Static, so it outlives any one service instance; null until the first registration creates it.
   */
  private static Map<String, AudioCacheMap> sCacheMaps;
  /**
   * A null map removes the name; a null or empty name is ignored.
   */
  public static void registerCacheMap(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (sCacheMaps == null) {
	sCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if (sCacheMaps != null) {
	if (map != null) {
	  sCacheMaps.put(filename, map);
	}
	else {
	  sCacheMaps.remove(filename);
	}
      }
    }
  }
  /**
   * Returns null for a null or empty name, before any registration, or for an unknown name.
   */
  public static AudioCacheMap findCacheMap(String filename) {
    return (filename != null && filename.length() > 0 && sCacheMaps != null)
      ? sCacheMaps.get(filename) : null;
  }

  /**
   * Persists the flag "notfound_" plus the name in this service's private preferences; no code in
   * this class clears it, so loadAndMerge skips the name from then on.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
	String key = "notfound_" + filename;
	SharedPreferences.Editor editor = prefs.edit();
	if (editor != null) {
	  editor.putBoolean(key, true);
	  // apply writes the change to disk asynchronously, and later reads in this process already
	  // see it.
	  editor.apply();
	}
      }
    }
  }
  /**
   * Reads the flag written by markNotFound, false when absent or the name is empty.
   */
  private static boolean isMarkedNotFound(Context context, String filename) {
    boolean result = false;
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
	String key = "notfound_" + filename;
	result = prefs.getBoolean(key, false);
      }
    }
    return result;
  }

  /**
   * Always saves the current map under the given name.
   */
  private void startSave(String filename) {
    startSaver(filename, cacheMap);
  }
  /**
   * The intent carries only the name; the map is put in the registry first under that name. A null
   * map or a name already being saved starts nothing.
   */
  private void startSaver(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0 && cache != null
	&& !filename.equals(savingFilename)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCacheMap(filename, cache);
      intent.putExtra("com.dormeren.ansheedmp3.extra.FILENAME", filename);
      savingFilename = filename;
      // Started as a foreground service, which on newer Android versions a background start
      // requires.
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Example: a status change stamped at 1500 ms after a save stamped at 1200 ms gives true; a save
   * stamped at 1800 ms afterwards gives false.
   */
  private boolean hasChangedSinceSave() {
    return lastChangeTime > lastSaveTime;
  }

  private void saveIfChanged() {
    if (hasChangedSinceSave()) {
      System.currentTimeMillis();
      // Uses the current name, so nothing is started while currentFilename is empty.
      startSave(currentFilename);
    }
  }

  /**
   * Registers the outgoing map before saving, so it stays findable by name after switchToFile
   * replaces cacheMap.
   */
  private void saveAndReload() {
    String filename = currentFilename;
    registerCacheMap(filename, cacheMap);
    startSave(filename);
  }

  /**
   * Created on first use; adding a URI already present leaves the set unchanged.
   */
  private void addPendingDownload(String uri) {
    if (pendingDownloads == null) {
      pendingDownloads = new android.support.v4.util.ArraySet<String>();
    }
    pendingDownloads.add(uri);
  }

  /**
   * Null set, null URI or absent URI all give false.
   */
  final boolean isPendingDownload(String uri) {
    return pendingDownloads != null && uri != null
      && pendingDownloads.contains(uri);
  }

  /**
   * Acts only while the entry is QUEUED or DOWNLOADING; the outcome returns as a CANCELLED
   * broadcast handled by FileDownloaderReceiver, which updates status and the foreground count.
   */
  public final void cancelDownload(String uri) {
    if (cacheMap != null && uri != null && uri.length() > 0) {
      CacheState status = cacheMap.getStatus(uri);
      if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
	Intent intent = new Intent("com.dormeren.ansheedmp3.FileDownloader.action.CANCEL", null,
	    getApplicationContext(), FileDownloader.class);
	intent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", uri);
	intent.putExtra("com.dormeren.ansheedmp3.extra.TIMESTAMP", System.currentTimeMillis());
	intent.putExtra("com.dormeren.ansheedmp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
	startService(intent);
      }
    }
  }

  /**
   * Returns true for any cached URI once the work is started or done, even when its path is empty;
   * the real outcome of removing an existing file arrives later as DELETED or ERROR.
   */
  public final boolean deleteFile(final String uri) {
    if (cacheMap == null || uri == null || uri.length() == 0) {
      return false;
    }
    boolean result = false;
    if (StorageUtils.isExternalStorageAvailable()) {
      boolean isStored = cacheMap.isCached(uri);
      if (isStored) {
	final String path = cacheMap.getFilePath(uri);
	if (path != null && path.length() > 0) {
	  File file = new File(path);
	  if (file.exists()) {
	    // Runs on a background task; the null check guards against the service having been
	    // destroyed before the callback fires.
	    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
	      @Override
	      public final void onComplete(boolean success) {
		if (success) {
		  if (cacheMap != null) {
		    cacheMap.setCached(uri, false);
		    cacheMap.setStatus(uri, CacheState.READY);
		  }
		  broadcastDeleted(uri, path);
		} else {
		  broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
		}
	      }
	    });
	    task.execute(path);
	  }
	  else {
	    // A file that is already gone clears the entry at once and sends no broadcast.
	    cacheMap.setCached(uri, false);
	    cacheMap.setStatus(uri, CacheState.READY);
	  }
	}
	result = true;
      }
    }
    return result;
  }

  public final CacheItem getCacheItem(String uri) {
    // An empty item, never null, when no map is present.
    return (cacheMap != null) ? cacheMap.getItem(uri) : CacheItem.empty();
  }

  public final boolean isDownloading(String uri) {
    // True for any URI with an entry in the map, whatever its state, including cached or failed
    // entries.
    return cacheMap != null ? cacheMap.containsKey(uri) : false;
  }

  public final boolean isCached(String uri) {
    return cacheMap != null ? cacheMap.isCached(uri) : false;
  }

  public final String getFilePath(String uri) {
    return cacheMap != null ? cacheMap.getFilePath(uri) : "";
  }

  public final String getTempFilePath(String uri) {
    return cacheMap != null ? cacheMap.getTempFilePath(uri) : "";
  }

  /**
   * Applies loader results: a merge load folds the loaded map into the current one, a normal load
   * is applied only if its name is still current, and cancel and error results concern only the
   * load named in loadingFilename.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dormeren.ansheedmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
	if (filename != null && filename.length() > 0) {
	  boolean merge = intent.getBooleanExtra("com.dormeren.ansheedmp3.extra.MERGE_AND_DELETE", false);
	  // Merge example: current "a", merge-load of "b": b's registered map takes a's entries,
	  // becomes cacheMap registered under "a", file "b" is deleted and marked not found, and "b"
	  // leaves the registry.
	  if (merge) {
	    boolean switched = false;
	    if (filename.length() > 0 && !filename.equals(currentFilename)) {
	      AudioCacheMap map = findCacheMap(filename);
	      if (map != null) {
		map.removalListener = removalListener;
		map.statusListener = cacheStatusListener;
		if (map != cacheMap && cacheMap != null) {
		  map.merge(cacheMap);
		}
		cacheMap = map;
		// The merged map now answers for the current name, so later saves write it under that
		// name.
		registerCacheMap(currentFilename, cacheMap);
		// The merged cache file is no longer needed
		File file = getFileStreamPath(filename);
		String path = file.getAbsolutePath();
		if (file.exists()) {
		  // The deletion result is ignored; the name is marked not found whether or not the file
		  // could be removed.
		  FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
		    @Override
		    public final void onComplete(boolean success) {}
		  });
		  task.execute(path);
		}
		markNotFound(AudioCacheService.this, filename);
		if (sCacheMaps != null) {
		  sCacheMaps.remove(filename);
		}
		switched = true;
	      }
	    }
	    // Stamping a change makes the next saveIfChanged write the merged entries.
	    if (switched) {
	      lastChangeTime = System.currentTimeMillis();
	      broadcastLoaded(filename);
	    }
	  }
	  else if (filename.equals(currentFilename)) {
	    // With the current name, switchToFile takes whatever map is now registered under it,
	    // rebinding listeners and merging the map held so far into it when the two differ.
	    switchToFile(filename, true);
	    if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
	    lastChangeTime = System.currentTimeMillis();
	    broadcastLoaded(filename);
	    loadingFilename = "";
	  }
	}
      } else
      if ("com.dormeren.ansheedmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
	if (filename != null && filename.equals(loadingFilename)) {
	  broadcastCancelled(filename);
	  loadingFilename = "";
	}
      } else
      if ("com.dormeren.ansheedmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
	String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
	boolean merge = intent.getBooleanExtra("com.dormeren.ansheedmp3.extra.MERGE_AND_DELETE", false);
	// In merge mode a missing file is recorded so loadAndMerge never asks for it again; otherwise
	// it is reported only for the load in progress.
	if (merge) {
	  markNotFound(AudioCacheService.this, filename);
	}
	else if (filename != null && filename.equals(loadingFilename)) {
	  broadcastError();
	  loadingFilename = "";
	}
      } else
      if ("com.dormeren.ansheedmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
	boolean merge = intent.getBooleanExtra("com.dormeren.ansheedmp3.extra.MERGE_AND_DELETE", false);
	// Merge loads fail silently; only the load in progress reports an error.
	if (!merge && filename != null && filename.equals(loadingFilename)) {
	  broadcastError();
	  loadingFilename = "";
	}
      }
    }
  }

  /**
   * Each saver outcome for the name being saved clears savingFilename and starts any deferred
   * load. Only SAVED stamps lastSaveTime, so after a cancel or error hasChangedSinceSave stays
   * true and the next saveIfChanged tries again.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dormeren.ansheedmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
	if (filename != null && filename.equals(savingFilename)) {
	  lastSaveTime = System.currentTimeMillis();
	  Intent savedIntent = new Intent();
	  savedIntent.setAction("com.dormeren.ansheedmp3.AudioCache.broadcast.SAVED");
	  savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	  savedIntent.putExtra("com.dormeren.ansheedmp3.extra.FILENAME", filename);
	  // Rebroadcast under this service's own action, so listeners follow saves without knowing the
	  // saver's action names.
	  localBroadcastManager.sendBroadcast(savedIntent);
	  savingFilename = "";
	  if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
	    startLoad(pendingLoadFilename);
	    pendingLoadFilename = "";
	  }
	}
      } else
      if ("com.dormeren.ansheedmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
	if (filename != null && filename.equals(savingFilename)) {
	  broadcastCancelled(filename);
	  savingFilename = "";
	  if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
	    startLoad(pendingLoadFilename);
	    pendingLoadFilename = "";
	  }
	}
      } else
      if ("com.dormeren.ansheedmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
	if (filename != null && filename.equals(savingFilename)) {
	  broadcastError();
	  savingFilename = "";
	  if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
	    startLoad(pendingLoadFilename);
	    pendingLoadFilename = "";
	  }
	}
      }
    }
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      // The channel id must match the one createNotificationChannel registers, or Android 8 and
      // later won't show the notification.
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
	.setContentTitle(getString(R.string.status_downloading))
	.setCategory(NotificationCompat.CATEGORY_SERVICE)
	.setSmallIcon(android.R.drawable.stat_sys_download)
	.setTicker("")
	.setOnlyAlertOnce(true)
	.setOngoing(true)
	.setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Downloader results are applied to the current map when the download was tagged with the
   * current filename or the URI already has an entry; a download for another file is also recorded
   * through startUpdateTask.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.AUDIO_CACHE_FILENAME");
      // A download tagged with a filename that differs from currentFilename counts as another
      // file's, even when the URI also exists in the current map.
      boolean isCurrent = (filename != null && filename.equals(currentFilename));
      if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
	if (uri != null && uri.length() > 0) {
	  if (isCurrent || cacheMap.containsKey(uri)) {
	    String path = intent.getStringExtra("com.dormeren.ansheedmp3.extra.TO_PATH");
	    cacheMap.setStatus(uri, CacheState.DOWNLOADING);
	    // Re-marks the URI as pending without changing activeDownloads, so a download begun
	    // elsewhere can still release the foreground count when it ends.
	    addPendingDownload(uri);
	    Intent downloadingIntent = new Intent();
	    downloadingIntent.setAction("com.dormeren.ansheedmp3.AudioCache.broadcast.DOWNLOADING");
	    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    downloadingIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", uri);
	    downloadingIntent.putExtra("com.dormeren.ansheedmp3.extra.TO_PATH", path);
	    localBroadcastManager.sendBroadcast(downloadingIntent);
	  }
	}
      }
      if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
	if (uri != null && uri.length() > 0) {
	  if (isCurrent || cacheMap.containsKey(uri)) {
	    String path = intent.getStringExtra("com.dormeren.ansheedmp3.extra.TO_PATH");
	    cacheMap.setCached(uri, true);
	    cacheMap.setStatus(uri, CacheState.DOWNLOADED);
	    boolean autoplay = intent.getBooleanExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
	    if (autoplay) {
	      PendingIntent pendingIntent = intent.getParcelableExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT");
	      if (pendingIntent != null) {
		try {
		  pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {}
	      }
	    }
	    // Read before the URI leaves the pending set, since the removal below would otherwise turn
	    // this false.
	    boolean releaseForegroundService = (isCurrent || isPendingDownload(uri));
	    if (pendingDownloads != null) {
	      pendingDownloads.remove(uri);
	      if (pendingDownloads.isEmpty()) {
		pendingDownloads = null;
	      }
	    }
	    broadcastDownloaded(uri, path);
	    // Only the last active download saves the map and removes the notification;
	    // stopForeground(true) also dismisses it.
	    if (releaseForegroundService) {
	      activeDownloads--;
	      if (activeDownloads <= 0) {
		activeDownloads = 0;
		saveIfChanged();
		stopForeground(true);
	      }
	    }
	  }
	  // Downloads started for another cache file are recorded in that file
	  if (!isCurrent) {
	    String path = intent.getStringExtra("com.dormeren.ansheedmp3.extra.TO_PATH");
	    // Runs even if the block above already updated the current map, so the other file gets the
	    // entry too.
	    startUpdateTask(filename, uri, path, intent);
	  }
	}
      } else
      if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
	String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
	if (uri != null && uri.length() > 0) {
	  if (isCurrent || cacheMap.containsKey(uri)) {
	    int curProgress = (int) intent.getLongExtra("com.dormeren.ansheedmp3.extra.PROGRESS_BYTES", 0);
	    int maxProgress = (int) intent.getLongExtra("com.dormeren.ansheedmp3.extra.TOTAL_BYTES", 0);
	    String filepath = intent.getStringExtra("com.dormeren.ansheedmp3.extra.TO_PATH");
	    if (filepath == null) filepath = "";
	    else {
	      int separatorIndex;
	      // Keeps only the last path part for display: "/storage/x/song.mp3" shows "song.mp3";
	      // backslashes are used only when the path has no forward slash.
	      if ((separatorIndex = filepath.lastIndexOf('/')) >= 0) {
		filepath = filepath.substring(separatorIndex + 1);
	      }
	      else if ((separatorIndex = filepath.lastIndexOf('\\')) >= 0) {
		filepath = filepath.substring(separatorIndex + 1);
	      }
	    }
	    Notification notification = getNotificationBuilder()
	      .setContentText(filepath)
	      .setProgress(maxProgress, curProgress, false)
	      .build();
	    // Posting under the foreground id updates that notification in place.
	    notificationManager.notify(R.id.audio_download_notification, notification);
	  }
	}
      }
      else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
	String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
	if (uri != null && uri.length() > 0) {
	  if (isCurrent || cacheMap.containsKey(uri)) {
	    cacheMap.setStatus(uri, CacheState.CANCELLED);
	    // Cancel and error release the foreground count under the same pending-or-current rule as
	    // a completed download.
	    if (isCurrent || isPendingDownload(uri)) {
	      if (pendingDownloads != null) {
		pendingDownloads.remove(uri);
		if (pendingDownloads.isEmpty()) {
		  pendingDownloads = null;
		}
	      }
	      activeDownloads--;
	      if (activeDownloads <= 0) {
		activeDownloads = 0;
		saveIfChanged();
		stopForeground(true);
	      }
	    }
	  }
	}
      }
      else if ("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR".equals(action)) {
	String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
	if (uri != null && uri.length() > 0) {
	  if (isCurrent || cacheMap.containsKey(uri)) {
	    cacheMap.setStatus(uri, CacheState.ERROR);
	    String errorMessage = intent.getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE");
	    // A downloader message is passed on with the URI; without one the bare ERROR is sent.
	    if (errorMessage != null && errorMessage.length() > 0) {
	      Intent errorIntent = new Intent();
	      errorIntent.setAction("com.dormeren.ansheedmp3.AudioCache.broadcast.ERROR");
	      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	      errorIntent.putExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE", errorMessage);
	      errorIntent.putExtra("com.dormeren.ansheedmp3.extra.FROM_URI", uri);
	      localBroadcastManager.sendBroadcast(errorIntent);
	    } else {
	      broadcastError();
	    }
	    if (isCurrent || isPendingDownload(uri)) {
	      if (pendingDownloads != null) {
		pendingDownloads.remove(uri);
		if (pendingDownloads.isEmpty()) {
		  pendingDownloads = null;
		}
	      }
	      activeDownloads--;
	      if (activeDownloads <= 0) {
		activeDownloads = 0;
		saveIfChanged();
		stopForeground(true);
	      }
	    }
	  }
	}
      }
    }
  }

  /**
   * Handles results of AudioCacheUpdater, which writes a finished download into another cache
   * file; entries are matched by the KEY extra, not by this service's map.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dormeren.ansheedmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
	String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.KEY");
	if (uri != null && uri.length() > 0) {
	  String path = intent.getStringExtra("com.dormeren.ansheedmp3.extra.PATH");
	  boolean autoplay = intent.getBooleanExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
	  if (autoplay) {
	    PendingIntent pendingIntent = intent.getParcelableExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT");
	    if (pendingIntent != null) {
	      try {
		pendingIntent.send();
	      } catch (PendingIntent.CanceledException e) {}
	    }
	  }
	  // A pending URI also releases the foreground count; either way DOWNLOADED is broadcast with
	  // the stored path.
	  if (isPendingDownload(uri)) {
	    if (pendingDownloads != null) {
	      pendingDownloads.remove(uri);
	      if (pendingDownloads.isEmpty()) pendingDownloads = null;
	    }
	    broadcastDownloaded(uri, path);
	    activeDownloads--;
	    if (activeDownloads <= 0) {
	      activeDownloads = 0;
	      saveIfChanged();
	      stopForeground(true);
	    }
	  }
	  else {
	    broadcastDownloaded(uri, path);
	  }
	}
      } else
      if ("com.dormeren.ansheedmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
	String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.KEY");
	if (uri != null && uri.length() > 0) {
	  if (isPendingDownload(uri)) {
	    if (pendingDownloads != null) {
	      pendingDownloads.remove(uri);
	      if (pendingDownloads.isEmpty()) {
		pendingDownloads = null;
	      }
	    }
	    activeDownloads--;
	    if (activeDownloads <= 0) {
	      activeDownloads = 0;
	      saveIfChanged();
	      stopForeground(true);
	    }
	  }
	}
      } else
      if ("com.dormeren.ansheedmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
	String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.KEY");
	if (uri != null && uri.length() > 0) {
	  if (isPendingDownload(uri)) {
	    if (pendingDownloads != null) {
	      pendingDownloads.remove(uri);
	      if (pendingDownloads.isEmpty()) {
		pendingDownloads = null;
	      }
	    }
	    activeDownloads--;
	    if (activeDownloads <= 0) {
	      activeDownloads = 0;
	      saveIfChanged();
	      stopForeground(true);
	    }
	  }
	}
      }
    }
  }

  /**
   * Channels exist only from Android 8; creating one that already exists leaves it in place. The
   * id "audio_cache" is the one the builder posts to.
   */
  private NotificationManager createNotificationChannel(Context context) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
	  getString(R.string.audio_manager_notification_channel),
	  NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
    return notificationManager;
  }

  /**
   * Returns silently if any argument is null or empty. Carries every extra of the downloader
   * result, such as the autoplay settings, so the updater receiver can fire them later.
   */
  void startUpdateTask(String audiocacheServiceFilename, String uri, String path, Intent fromIntent) {
    if (audiocacheServiceFilename == null
	|| audiocacheServiceFilename.isEmpty()
	|| uri == null
	|| uri.isEmpty()
	|| path == null
	|| path.isEmpty()) {
      return;
    }
    Intent intent = new Intent("com.dormeren.ansheedmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
	getApplicationContext(), AudioCacheUpdater.class);
    if (fromIntent != null) {
      intent.putExtras(fromIntent.getExtras());
    }
    // These are set after the copied extras, so they replace any values under the same keys.
    intent.putExtra("com.dormeren.ansheedmp3.extra.AUDIO_CACHE_FILENAME", audiocacheServiceFilename);
    intent.putExtra("com.dormeren.ansheedmp3.extra.KEY", uri);
    intent.putExtra("com.dormeren.ansheedmp3.extra.PATH", path);
    ContextCompat.startForegroundService(this, intent);
  }

  LocalBroadcastManager localBroadcastManager;

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new ServiceBinder built around this instance, which is how requestSave's
    // callers obtain a live service.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created first: the receivers and every broadcast helper use it, and the notification channel
    // must exist before any download starts.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = createNotificationChannel(this);
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(getCacheCapacity(), removalListener);
    }
    cacheMap.statusListener = cacheStatusListener;
    // Each receiver is created and registered once; the loading and saving names are reset to ""
    // so the first request of each kind is not mistaken for a repeat.
    if (downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.dormeren.ansheedmp3.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.dormeren.ansheedmp3.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
	localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.dormeren.ansheedmp3.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.dormeren.ansheedmp3.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.dormeren.ansheedmp3.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
	localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
	savingFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.dormeren.ansheedmp3.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.dormeren.ansheedmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.dormeren.ansheedmp3.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.dormeren.ansheedmp3.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
	localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
	loadingFilename = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.dormeren.ansheedmp3.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.dormeren.ansheedmp3.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.dormeren.ansheedmp3.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
	localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers go first so no late result changes state during teardown; then the map is saved if
    // changed, and its listeners are detached because it may stay in the static registry after
    // this instance is gone.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.removalListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when a client binds again.
    return true;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START and SET_ITEM only start the service; SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE do
    // the matching work, each falling back to currentFilename where a filename is missing.
    String action = intent.getAction();
    if (action.equals("com.dormeren.ansheedmp3.AudioCache.action.START")) {}
    else if (action.equals("com.dormeren.ansheedmp3.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
	filename = currentFilename;
      }
      boolean changedOnly = intent.getBooleanExtra("com.dormeren.ansheedmp3.extra.ONLY_IF_CHANGED", false);
      // Without ONLY_IF_CHANGED the save always runs; with it, only when something changed since
      // the last save.
      if (!changedOnly || hasChangedSinceSave()) {
	startSave(filename);
      }
    } else
    if (action.equals("com.dormeren.ansheedmp3.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FILENAME");
      if ((filename == null || filename.length() == 0)
	  && currentFilename != null && currentFilename.length() > 0) {
	filename = currentFilename;
      }
      // Starts the loader directly without switching currentFilename, so its LOADED result is
      // applied only if that name is already current.
      startLoad(filename);
    }
    else if (action.equals("com.dormeren.ansheedmp3.AudioCache.action.SET_ITEM")) {}
    else if (action.equals("com.dormeren.ansheedmp3.AudioCache.action.DOWNLOAD")) {
      String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.dormeren.ansheedmp3.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY", false);
      PendingIntent pendingIntent = intent.getParcelableExtra("com.dormeren.ansheedmp3.extra.AUTOPLAY_INTENT");
      // Goes through the same checks as direct calls, so a pending or already cached URI is not
      // downloaded again.
      downloadFile(uri, overwrite, autoplay, pendingIntent);
    }
    else if (action.equals("com.dormeren.ansheedmp3.AudioCache.action.DELETE")) {
      String uri = intent.getStringExtra("com.dormeren.ansheedmp3.extra.FROM_URI");
      deleteFile(uri);
    }
    // START_NOT_STICKY: after the process is killed the system won't restart the service just to
    // redeliver work.
    return Service.START_NOT_STICKY;
  }
}
