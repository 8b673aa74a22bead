/*
 * Loads a saved audio cache on request. onHandleIntent takes the FILENAME extra, and load reads
 * that app-private file into a fresh map sized by AudioCacheService.getCacheCapacity(). The map is
 * registered under the same name, then a local broadcast reports the outcome, carrying the file
 * name and the request's MERGE_AND_DELETE flag.
 */
package com.dormeren.ansheedmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an app-private cache file into a new AudioCacheMap, registers it under the file's name and
 * reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.dormeren.ansheedmp3.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra(EXTRA + "FILENAME") : null;
        if (filename == null || filename.length() == 0) {
            return;
        }
        // FileNotFoundException is caught before IOException, which it extends, so a name never
        // saved gives FILE_NOT_FOUND rather than ERROR; on either failure nothing is registered.
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dormeren.ansheedmp3.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        // With no removal listener, entries trimmed while reading still lose their files but
        // nobody is told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        InputStream in = context.openFileInput(filename);
        try {
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }
}
