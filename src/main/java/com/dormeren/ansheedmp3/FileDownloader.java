/*
 * Cancel requests are recorded in the static map as soon as they arrive, while downloads wait in
 * the IntentService queue and run one by one on its worker thread. `onHandleIntent` passes each
 * valid download request to `download`. `download` checks that map before connecting, after every
 * read and after the loop. Bytes go to a temporary file that is renamed onto the target only after
 * a complete, uncancelled transfer. Every broadcast is built by `event`, which copies the
 * request's uri, path and cache file name so receivers can tell which track it is about.
 */
package com.dormeren.ansheedmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a uri over HTTP into the audio cache, one request at a time. Reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR by local broadcast; a CANCEL request stops the download
 * of its uri that was asked for before it.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.dormeren.ansheedmp3.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.dormeren.ansheedmp3.FileDownloader.broadcast.";
    private static final String EXTRA = "com.dormeren.ansheedmp3.extra.";
    private static final long PROGRESS_INTERVAL_MS = 250;
    private static final int TIMEOUT_MS = 30000;

    /** uri -> time of its latest cancel request. */
    private static final Map<String, Long> cancelled = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * This runs on the main thread when the intent is delivered, so the cancel time is stored at
     * once, even while the worker thread is still busy with the download it targets.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must not wait in the queue behind the download it stops.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A cancel without a TIMESTAMP extra counts from its arrival time.
                cancelled.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued, but `onHandleIntent` drops it because it has an
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are download requests.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        if (uri == null || toPath == null) {
            return;
        }
        download(intent, uri, toPath);
    }

    /**
     * A cancel applies to requests stamped at or before it. For example, a request stamped 1000 is
     * stopped by a cancel stamped 1500, but a new request stamped 2000 is not. A request without
     * TIMESTAMP counts as 0, so any recorded cancel for its uri stops it.
     */
    private boolean isCancelled(Intent request, String uri) {
        Long time = cancelled.get(uri);
        return time != null && time >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void download(Intent request, String uri, String toPath) {
        File file = new File(toPath);
        File temp = new File(AudioCacheMap.toTempPath(toPath));
        if (isCancelled(request, uri)) {
            broadcast(request, "CANCELLED", uri);
            return;
        }
        // An existing file is reported as DOWNLOADED without any network access, unless OVERWRITE
        // is set.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastDownloaded(request, uri);
            return;
        }
        broadcast(request, "DOWNLOADING", uri);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, uri, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are dropped before the match, so "audio/mpeg; charset=x" is compared as
            // "audio/mpeg".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                broadcastError(request, uri, "Unacceptable content type " + type);
                return;
            }
            // `getContentLength` returns -1 when the length is unknown, so `total` becomes 0.
            long total = Math.max(connection.getContentLength(), 0);
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            long bytes = 0;
            // Starting at 0 makes the first chunk always report. Later reports come at most every
            // 250 ms, which keeps broadcasts from flooding the receivers.
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Leaving the loop here lets the `finally` block close both streams before the
                    // partial file is removed below.
                    if (isCancelled(request, uri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        broadcastProgress(request, uri, bytes, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // This is checked again because the loop also ends at end of stream. A cancel that
            // arrives after the last read still discards the file.
            if (isCancelled(request, uri)) {
                temp.delete();
                broadcast(request, "CANCELLED", uri);
                return;
            }
            // This final report carries the full byte count, which throttling may have skipped.
            broadcastProgress(request, uri, bytes, total);
            // The old file is deleted first. If the delete or the rename fails, the `IOException`
            // goes to the catch block, which deletes the temporary file and broadcasts ERROR.
            if ((file.exists() && !file.delete()) || !temp.renameTo(file)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcastDownloaded(request, uri);
        } catch (IOException | RuntimeException e) {
            temp.delete();
            // Exceptions with a null message are reported by their `toString()`.
            broadcastError(request, uri, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * All broadcast actions share the BROADCAST prefix with the event name appended, for example
     * "…broadcast.PROGRESS".
     */
    private Intent event(Intent request, String name, String uri) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcast(Intent request, String name, String uri) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(event(request, name, uri));
    }

    private void broadcastProgress(Intent request, String uri, long bytes, long total) {
        Intent intent = event(request, "PROGRESS", uri);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String uri, String message) {
        Intent intent = event(request, "ERROR", uri);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Echoes every extra of the request, AUTOPLAY and AUTOPLAY_INTENT among them. */
    private void broadcastDownloaded(Intent request, String uri) {
        Intent intent = event(request, "DOWNLOADED", uri);
        // The request's extras are added after the event's own extras, so request keys with the
        // same names replace them.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
