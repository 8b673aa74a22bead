package com.dormeren.ansheedmp3;

import android.os.Environment;

/**
 * External storage checks made before downloads and ringtone copies.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** External storage is mounted and writable. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads may start now. */
    public static boolean isDownloadAllowed() {
        return isExternalStorageAvailable();
    }
}
