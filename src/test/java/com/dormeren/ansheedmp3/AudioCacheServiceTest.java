/*
 * Drives AudioCacheService through downloads, cancels, deletes and cache-file loads, with Device
 * running the services it starts and collecting its broadcasts in the order they are sent. setUp
 * begins each test as a fresh process, so neither cache maps nor broadcast receivers from earlier
 * tests remain. A test starts work through a call on the service, then either pumps it with
 * Device.runServices or polls with await. It then checks the entry's state, the files on disk and
 * the intents heard.
 */
package com.dormeren.ansheedmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.dormeren.ansheedmp3.CacheItem.CacheState;
import com.google.common.io.ByteStreams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.MediaHost;

/** The download jobs of AudioCacheService, its services run by Device against the stand-in host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Common prefix of the broadcast actions and extra names; heard() strips it so that actions
     * compare as short names.
     */
    private static final String X = "com.dormeren.ansheedmp3.";
    private static final String TRACK = MediaHost.BASE + "/Audio478087/track2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> events;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        MediaHost.start();
        // Clears the static cache maps and the LocalBroadcastManager before the service is
        // created, so only this test's service and receiver exist.
        Device.newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = Device.service(AudioCacheService.class);
        // Collects the progress, downloaded, cancelled, deleted and error broadcasts in arrival
        // order; tests read both order and extras from this list.
        events = Device.hear(X + "FileDownloader.broadcast.PROGRESS", X + "FileDownloader.broadcast.DOWNLOADED",
                X + "FileDownloader.broadcast.CANCELLED", X + "AudioCache.broadcast.DELETED", X + "AudioCache.broadcast.ERROR");
    }

    /** The actions heard, without their common prefix. */
    private List<String> heard() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : events) {
            actions.add(intent.getAction().substring(X.length()));
        }
        return actions;
    }

    private Intent last(String action) {
        // heard() keeps the same order as events, so the last index of the short name selects the
        // latest intent of that action; an action never heard gives -1 and the get throws.
        return events.get(heard().lastIndexOf(action));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
        // that results posted from worker threads are delivered; the final assert fails the test
        // if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadStoresTheServedBytesInTheCacheFolder() throws Exception {
        assertTrue(cache.downloadFile(TRACK, false, false, null));
        // Runs the started downloader intent to completion before the state is read.
        Device.runServices();
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(TRACK));
        assertTrue(cache.isCached(TRACK));
        File file = new File(cache.getFilePath(TRACK));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        InputStream served = new URL(TRACK).openStream();
        // Comparing against a second fetch of the same URL checks the stored bytes without fixing
        // their size in the test.
        assertArrayEquals(ByteStreams.toByteArray(served), Files.readAllBytes(file.toPath()));
        List<String> actions = heard();
        int progress = actions.indexOf("FileDownloader.broadcast.PROGRESS");
        // At least one progress broadcast must come before the downloaded one.
        assertTrue(progress >= 0 && progress < actions.indexOf("FileDownloader.broadcast.DOWNLOADED"));
        // Asked again, the cached file is not fetched and the service stays out of the foreground.
        assertTrue(cache.downloadFile(TRACK, false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlaySendsThePendingIntentOnceTheFileIsCached() throws Exception {
        final List<Boolean> fileThere = new ArrayList<Boolean>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fileThere.add(new File(cache.getFilePath(TRACK)).exists());
            }
        }, new IntentFilter("play"));
        // The pending intent broadcasts "play", and its receiver records whether the file exists
        // at that moment; "[true]" means it was sent exactly once, after the file was in place.
        cache.downloadFile(TRACK, false, true, PendingIntent.getBroadcast(app, 0, new Intent("play"), 0));
        Device.runServices();
        assertEquals("[true]", fileThere.toString());
    }

    @Test
    public void cancelledDownloadLeavesNoPartialFile() throws Exception {
        final String stream = MediaHost.BASE + "/stream";
        cache.downloadFile(stream, false, false, null);
        // The live stream never ends: the downloader works on its own thread until the cancel.
        Device.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        final File part = new File(cache.getTempFilePath(stream));
        // Waiting for the partial file shows the transfer has begun before the cancel is sent.
        await(part::exists);
        cache.cancelDownload(stream);
        Device.runServices();
        assertEquals(CacheState.CANCELLED, cache.getStatus(stream));
        assertEquals(stream, last("FileDownloader.broadcast.CANCELLED").getStringExtra(X + "extra.FROM_URI"));
        // Neither the temporary path nor the final path may be left on disk.
        assertFalse(part.exists());
        assertFalse(new File(cache.getFilePath(stream)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        cache.downloadFile(TRACK, false, false, null);
        Device.runServices();
        File file = new File(cache.getFilePath(TRACK));
        assertTrue(cache.deleteFile(TRACK));
        // The delete completes asynchronously, so the test waits for the DELETED broadcast instead
        // of running services.
        await(() -> heard().contains("AudioCache.broadcast.DELETED"));
        assertEquals(TRACK, last("AudioCache.broadcast.DELETED").getStringExtra(X + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(TRACK));
        // A deleted download is marked READY (it may be streamed).
        assertEquals(CacheState.READY, cache.getStatus(TRACK));
    }

    @Test
    public void deleteEndingAfterTheServiceStoppedIsStillReported() throws Exception {
        cache.downloadFile(TRACK, false, false, null);
        Device.runServices();
        assertTrue(cache.deleteFile(TRACK));
        // onDestroy is called directly while the delete is still pending; the DELETED broadcast
        // must arrive anyway.
        cache.onDestroy();
        await(() -> heard().contains("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void entriesGatheredBeforeTheFirstLoadCarryOver() throws Exception {
        // Progress set before any load exists only in memory; the load must keep it rather than
        // replace it with what the file holds.
        cache.setProgress(TRACK, 1234);
        cache.load("first_cache.dat");
        Device.runServices();
        assertEquals(1234, cache.getProgress(TRACK));
    }

    @Test
    public void failedDeleteReportsTheUriAndThePath() throws Exception {
        cache.downloadFile(TRACK, false, false, null);
        Device.runServices();
        File file = new File(cache.getFilePath(TRACK));
        // A path that cannot be deleted: a folder that is not empty.
        assertTrue(file.delete() && new File(file, "inside").mkdirs());
        cache.deleteFile(TRACK);
        await(() -> heard().contains("AudioCache.broadcast.ERROR"));
        Intent error = last("AudioCache.broadcast.ERROR");
        assertEquals(TRACK, error.getStringExtra(X + "extra.FROM_URI"));
        assertEquals("Unable to delete " + file, error.getStringExtra(X + "extra.ERROR_MESSAGE"));
        // A failed delete leaves the entry cached.
        assertTrue(cache.isCached(TRACK));
    }

    @Test
    public void savedCacheLoadsIntoANewService() throws Exception {
        cache.load("saved_cache.dat");
        cache.downloadFile(TRACK, false, false, null);
        cache.setProgress(TRACK, 4321);
        Device.runServices();
        String path = cache.getFilePath(TRACK);
        // Running services lets the cache file be written, which this check confirms before the
        // service is stopped.
        assertTrue(app.getFileStreamPath("saved_cache.dat").exists());
        // Stopping and then running services destroys the first instance, so Device.service builds
        // a new one below.
        app.stopService(new Intent(app, AudioCacheService.class));
        Device.runServices();
        // Forget the map kept in the process, so that the new service reads the file.
        AudioCacheService.registerCacheMap("saved_cache.dat", null);
        AudioCacheService second = Device.service(AudioCacheService.class);
        assertTrue(second != cache);
        second.load("saved_cache.dat");
        Device.runServices();
        assertTrue(second.isCached(TRACK));
        assertEquals(CacheState.DOWNLOADED, second.getStatus(TRACK));
        assertEquals(4321, second.getProgress(TRACK));
        assertEquals(path, second.getFilePath(TRACK));
    }

    @Test
    public void downloadsThatFailEndInErrorWithTheirMessage() throws Exception {
        // Each row pairs a URI with its expected error message: a 404 response and a response
        // whose content type is HTML.
        String[][] cases = {{MediaHost.BASE + "/Audio478087/track9.mp3", "HTTP 404 Not Found"},
                {MediaHost.BASE + "/7.html", "Unacceptable content type text/html"}};
        for (String[] c : cases) {
            cache.downloadFile(c[0], false, false, null);
            Device.runServices();
            assertEquals(CacheState.ERROR, cache.getStatus(c[0]));
            Intent error = last("AudioCache.broadcast.ERROR");
            assertEquals(c[0], error.getStringExtra(X + "extra.FROM_URI"));
            assertEquals(c[1], error.getStringExtra(X + "extra.ERROR_MESSAGE"));
            // After a failure no file is left at the cache path.
            assertFalse(new File(cache.getFilePath(c[0])).exists());
        }
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        cache.load("first_cache.dat");
        cache.downloadFile(TRACK, false, false, null);
        // The download was started while first_cache.dat was loaded, so it must be recorded there
        // even though second_cache.dat is current when it ends.
        cache.load("second_cache.dat");
        Device.runServices();
        assertFalse(cache.isCached(TRACK));
        // Dropping the registered map forces the next load to read first_cache.dat from disk.
        AudioCacheService.registerCacheMap("first_cache.dat", null);
        cache.load("first_cache.dat");
        Device.runServices();
        assertTrue(cache.isCached(TRACK));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(TRACK));
    }

    @Test
    public void screenCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        cache.load("audio_cache.dat");
        // The same URI gets 5 here and 6 in the saved file, while TRACK appears only in the saved
        // file with 77.
        cache.setProgress("http://localhost:8790/Podcast32476/episode2.mp3", 5);
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setProgress(TRACK, 77);
        old.setProgress("http://localhost:8790/Podcast32476/episode2.mp3", 6);
        AudioCacheSaver.save(app, "Podcast32476_cache.dat", old);
        // Merging adds TRACK's 77 but keeps the current 5 over the saved 6, then deletes the
        // merged file.
        cache.loadAndMerge("Podcast32476_cache.dat");
        Device.runServices();
        await(() -> !app.getFileStreamPath("Podcast32476_cache.dat").exists());
        assertEquals(77, cache.getProgress(TRACK));
        assertEquals(5, cache.getProgress("http://localhost:8790/Podcast32476/episode2.mp3"));
    }
}
