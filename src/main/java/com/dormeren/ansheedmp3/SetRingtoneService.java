/*
 * Runs one request per intent on the IntentService worker thread. onHandleIntent reads the item,
 * folder and sound type from extras, then calls open, addToMediaStore and copy in that order, so
 * the MediaStore row exists before its file is written. The default sound is set only after the
 * copy has finished. Any IOException or RuntimeException on the way turns the single result
 * broadcast into ERROR, and once the input is open it is closed whichever later step fails.
 */
package com.dormeren.ansheedmp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: adds a MediaStore row in the
 * public Ringtones, Notifications or Alarms folder, copies the asset, the local file or the remote
 * file into its file, sets it as the default sound of its type and broadcasts RINGTONE_SET, or
 * ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of the extra keys and of both broadcast actions, so the actions are PREFIX plus
     * RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.dormeren.ansheedmp3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the type extra is missing, the sound is a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The result starts as RINGTONE_SET and is switched to ERROR only in the catch, so both
        // outcomes share the one broadcast at the end.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // A missing item or an empty uri is reported like any other failure, with the
            // no-selected-item text as the reason.
            if (item == null || item.uri == null || item.uri.length() == 0) {
                throw new IOException(getString(R.string.error_no_selected_item));
            }
            InputStream in = open(item, folder);
            try {
                // The row is added only after the source has opened, so a source that cannot be
                // opened adds no row.
                Uri uri = addToMediaStore(item, type);
                copy(in, uri);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // The caught exception's message becomes the reason; String.valueOf turns a null
            // message into the text null instead of failing.
            result.setAction(PREFIX + "ERROR");
            result.putExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE",
                    getString(R.string.set_ringtone_error, String.valueOf(e.getMessage())));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    // The asset under the playlist's folder, the remote file or the local file
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are looked up under the playlist folder when one is given; a null or empty
            // folder means the asset root. For example, folder music and uri a.mp3 open
            // music/a.mp3.
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        } else if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        // Any item that is neither an asset nor remote is read as a local file path.
        return new FileInputStream(item.uri);
    }

    /**
     * Adds a MediaStore row for the sound in the public folder of its type: on API 29 and later
     * MediaStore names the file from the folder and name, before that the row names the file.
     */
    private Uri addToMediaStore(AudioItem item, int type) throws IOException {
        // Alarm and notification types each pick their own folder; every other type value goes to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the uri's last path segment, so a uri ending in /dir/a.mp3 gives a.mp3;
        // a uri with no segment falls back to sound.
        String name = Uri.parse(item.uri).getLastPathSegment();
        name = name == null || name.length() == 0 ? "sound" : name;
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // The flag that matches the type is set and music is cleared, so the row is listed as that
        // kind of sound rather than as a song.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        } else {
            // The public folder is created when it is missing; if that fails, the folder's path is
            // the error reason.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException(dir.getPath());
            }
            String path = new File(dir, name).getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // Any row that already points at the same path is deleted first, so setting the same
            // file again leaves one row for that path.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        }
        Uri uri = getContentResolver().insert(contentUri, values);
        // A null insert is reported with the file name as the reason.
        if (uri == null) {
            throw new IOException(name);
        }
        return uri;
    }

    // Copies the sound into the file of its MediaStore row
    private void copy(InputStream in, Uri uri) throws IOException {
        // The file to write is read back from the row's DATA column rather than built here, so
        // both branches of addToMediaStore end in the same lookup.
        String path = null;
        Cursor cursor = getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            try {
                path = cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }
        // No cursor, an empty cursor or a null path ends the request with the row's uri as the
        // reason.
        if (path == null) {
            throw new IOException(uri.toString());
        }
        File file = new File(path);
        // The result of mkdirs is ignored; a missing folder then shows up as the FileOutputStream
        // error.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until the input reports no more bytes; the caller closes the
            // input, and this method closes the output.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
