/*
 * Checks StreamInfoTask against a local HTTP server that answers each request with the next page
 * from a queue, then against a string that is no URL and against a stopped server. The listener
 * records every result and error in one list. The expected list holds a parsed statistics line
 * first, then an error code followed by an empty result for each failure.
 */
package com.dormeren.ansheedmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The stream-info task: any statistics page, and each failure the screens tell apart. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private final List<Object> heard = new ArrayList<Object>();
    /**
     * Errors are stored as the URL and code joined by a space, so they compare as strings
     * alongside the results.
     */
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
        // The 20-second limit makes a hung request fail the test instead of blocking it.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void readStatistics(String uri) throws Exception {
        StreamInfoTask task = new StreamInfoTask(listener);
        task.execute(uri);
        finish(task);
    }

    @Test
    public void streamTaskReadsAnyStatisticsPageAndReportsEachFailure() throws Exception {
        final Deque<String> pages = new ArrayDeque<String>(
                Arrays.asList("0,0,3,64,2,128,Song, with a comma &amp; more", "It works!"));
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", exchange -> {
            // Every path gets the next queued page, so the task's request is answered whatever
            // path it uses.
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
        // The six leading numbers map in order to current, status, peak, max and unique listeners,
        // then bitrate.
        assertEquals(Arrays.asList(0, 0, 3, 64, 2, 128), Arrays.asList(offline.currentListeners, offline.status,
                offline.peakListeners, offline.maxListeners, offline.uniqueListeners, offline.bitrate));
        // The title is all the text after the sixth comma, with its commas kept and &amp; decoded
        // to &.
        assertEquals("Song, with a comma & more", offline.getSongTitle());
        // Expected: a page without numbers gives -3, a string that is no URL gives -1, and a
        // stopped server gives -2.
        assertEquals(Arrays.asList(url + " -3", DownloadResult.empty(), "no stream -1", DownloadResult.empty(),
                url + " -2", DownloadResult.empty()), heard.subList(1, heard.size()));
    }
}
