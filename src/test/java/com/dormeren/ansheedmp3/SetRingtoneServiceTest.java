/*
 * Tests SetRingtoneService the way the screens start it: an intent carries the audio item, its
 * asset folder and the ringtone type, and the test then checks the one broadcast that answers it.
 * A readable asset track must be copied into the ringtones directory and registered in the media
 * store as a ringtone. It must also become the default for only the type asked. An unreadable file
 * must yield the error broadcast and leave the default unset.
 */
package com.dormeren.ansheedmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** SetRingtoneService asked as the screens ask it, answering through the broadcasts they match. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the service's actions and extra keys; each key is this string plus a name.
     */
    private static final String RT = "com.dormeren.ansheedmp3.SetRingtoneService.";

    private List<Intent> heard;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // External storage is marked mounted so the service has somewhere to write the copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Collects the intents sent for the success and error actions, in order, for the tests to
        // read.
        heard = Device.hear(RT + "RINGTONE_SET", RT + "ERROR");
    }

    @Test
    public void assetTrackBecomesTheRingtone() throws Exception {
        AudioItem item = new AudioItem("track1.wav", "Track 1", null, AudioItem.TrackType.ASSET);
        ask(item, RingtoneManager.TYPE_RINGTONE);
        assertEquals(RT + "RINGTONE_SET", heard.get(0).getAction());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(uri);
        Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_RINGTONE}, null, null, null);
        row.moveToFirst();
        assertEquals(1, row.getInt(1));
        File copy = new File(row.getString(0));
        // The copy must sit in a folder named after DIRECTORY_RINGTONES and match the bundled
        // asset byte for byte.
        assertTrue(copy.getParent().endsWith(Environment.DIRECTORY_RINGTONES));
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audio478087/track1.wav").toPath()),
                Files.readAllBytes(copy.toPath()));
        // Only the ringtone type was asked for, so the alarm default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void unreadableTrackIsAnsweredWithTheError() {
        AudioItem item = new AudioItem("/no/such/file.mp3", "Gone", null, AudioItem.TrackType.AUDIO);
        ask(item, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(RT + "ERROR", heard.get(0).getAction());
        assertNotNull(heard.get(0).getStringExtra("com.dormeren.ansheedmp3.extra.ERROR_MESSAGE"));
        // The failed request must not touch the default for the type it named.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    private void ask(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(RT + "AUDIO_ITEM", item);
        intent.putExtra(RT + "AUDIO_FOLDER", "Audio478087");
        intent.putExtra(RT + "RINGTONE_TYPE", type);
        app.startService(intent);
        Device.runServices();
        // Each request must be answered by exactly one broadcast, whether success or error.
        assertEquals(1, heard.size());
    }
}
