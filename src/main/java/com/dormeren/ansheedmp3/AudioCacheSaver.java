/*
 * Persists a registered cache map. onStartCommand first puts the service in the foreground with
 * the shared cache notification. onHandleIntent then finds the map in AudioCacheService by the
 * FILENAME extra, and save writes it with writeTo into the app-private file of that name. A local
 * broadcast carrying the file name reports the outcome.
 */
package com.dormeren.ansheedmp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under a file name to that app-private file and reports
 * SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.dormeren.ansheedmp3.extra.";
    private static final int NOTIFICATION_ID = 0x5d02;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs for every start command, including ones whose intent onHandleIntent then
        // ignores.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra(EXTRA + "FILENAME") : null;
        if (filename == null || filename.length() == 0) {
            return;
        }
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        String result = "SAVED";
        try {
            if (map == null) {
                // A name with no registered map is reported as ERROR, just like a failed write.
                throw new IOException("No cache registered as " + filename);
            }
            save(this, filename, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dormeren.ansheedmp3.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The notification of the cache services while they run in the foreground. */
    static Notification notification(Context context) {
        // Shared with AudioCacheUpdater, which runs in the foreground with the same notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's earlier contents, so a write that fails partway leaves
        // only what was written before the failure.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }
}
