package com.dormeren.ansheedmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.MediaHost;

/** The track-info tasks: a live stream's statistics page, and the tags of an asset track. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private final List<Object> heard = new ArrayList<Object>();
    private final StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
        @Override
        public void onDownloadComplete(DownloadResult result) {
            heard.add(result);
        }

        @Override
        public void onError(String url, int errorCode) {
            heard.add(url + " " + errorCode);
        }
    };

    /** Waits for the task's work, then runs its result on the main thread. */
    private void finish(TrackInfoTask<?, ?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void readStatistics(String uri) throws Exception {
        StreamInfoTask task = new StreamInfoTask(listener);
        task.execute(uri);
        finish(task);
    }

    @Test
    public void streamTaskReadsTheLiveStreamsStatistics() throws Exception {
        MediaHost.start();
        // Two listeners from one address (a parallel test run may add its own).
        InputStream first = new URL("http://localhost:8790/stream").openStream();
        InputStream second = new URL("http://localhost:8790/stream").openStream();
        readStatistics("http://localhost:8790/stream");
        first.close();
        second.close();
        assertEquals(1, heard.size());
        DownloadResult result = (DownloadResult) heard.get(0);
        assertEquals(Arrays.asList(1, MediaHost.MAX_LISTENERS, MediaHost.BITRATE),
                Arrays.asList(result.status, result.maxListeners, result.bitrate));
        assertTrue(result.currentListeners >= 2 && result.peakListeners >= result.currentListeners
                && result.uniqueListeners >= 1 && result.uniqueListeners < result.currentListeners);
        assertTrue(result.getSongTitle().length() > 0);
    }

    @Test
    public void streamTaskReadsAnyStatisticsPageAndReportsEachFailure() throws Exception {
        final Deque<String> pages = new ArrayDeque<String>(
                Arrays.asList("0,0,3,64,2,128,Song, with a comma &amp; more", "It works!"));
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", exchange -> {
            byte[] page = ("<html><body>" + pages.poll() + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        String url = "http://localhost:" + other.getAddress().getPort() + "/stream";
        readStatistics(url);
        readStatistics(url);
        readStatistics("no stream");
        other.stop(0);
        readStatistics(url);
        DownloadResult offline = (DownloadResult) heard.get(0);
        assertEquals(Arrays.asList(0, 0, 3, 64, 2, 128), Arrays.asList(offline.currentListeners, offline.status,
                offline.peakListeners, offline.maxListeners, offline.uniqueListeners, offline.bitrate));
        assertEquals("Song, with a comma & more", offline.getSongTitle());
        assertEquals(Arrays.asList(url + " -3", DownloadResult.empty(), "no stream -1", DownloadResult.empty(),
                url + " -2", DownloadResult.empty()), heard.subList(1, heard.size()));
    }

    @Test
    public void assetTaskReadsTheTagsOfAnAssetTrack() throws Exception {
        Device.registerMedia();
        AssetInfoTask task = new AssetInfoTask(info -> heard.add(info));
        task.execute(RuntimeEnvironment.getApplication().getAssets().openFd("Audio478087/track1.wav"));
        finish(task);
        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals(Arrays.asList("Short tone", "Stand-in artist", "Stand-in album", "2014"),
                Arrays.asList(info.title, info.artist, info.album, info.year));
    }
}
