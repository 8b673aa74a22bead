/*
 * Records a finished download in a named cache file. For the SET_DOWNLOADED action it takes the
 * map registered under AUDIO_CACHE_FILENAME, or else reads that file from disk, or else starts an
 * empty map. It updates the KEY entry and writes the file back with AudioCacheSaver.save, then
 * broadcasts the outcome together with the KEY.
 */
package com.dormeren.ansheedmp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dormeren.ansheedmp3.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the current one: the uri becomes cached
 * and DOWNLOADED with its path, the file is saved, and SAVED or ERROR is reported with the request's
 * AUTOPLAY extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.dormeren.ansheedmp3.extra.";
    private static final int NOTIFICATION_ID = 0x5d03;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action, or none, are dropped without a broadcast.
        if (intent == null || !"com.dormeren.ansheedmp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent broadcast = new Intent("com.dormeren.ansheedmp3.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            // A registered map is changed in place, so its other holders see the update too; only
            // without one is the file read, and a missing file starts a fresh map.
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            // Cached flag and path are set before the status, so the status listener fired by
            // setStatus finds the entry already complete.
            map.setCached(key, true);
            map.setFilePath(key, path);
            map.setStatus(key, CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            // Path and AUTOPLAY extras are added only on success; an ERROR broadcast carries just
            // the KEY.
            broadcast.putExtra(EXTRA + "PATH", path);
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException | RuntimeException e) {
            broadcast.setAction("com.dormeren.ansheedmp3.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
