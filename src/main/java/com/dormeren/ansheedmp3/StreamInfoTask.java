package com.dormeren.ansheedmp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's statistics from its server's 7.html page (one line: current listeners,
 * status, peak, max and unique listeners, bitrate, song title). The listener hears of a failure
 * through onError and always gets onDownloadComplete, with DownloadResult.empty() on a failure.
 */
public final class StreamInfoTask extends TrackInfoTask<String, DownloadResult> {

    /** No statistics page: a bad URL or an answer other than HTTP 200. */
    private static final int ERROR_NO_PAGE = -1;
    /** The page could not be read (network, timeout). */
    private static final int ERROR_NETWORK = -2;
    /** The page is not a statistics page. */
    private static final int ERROR_NOT_STATISTICS = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/70.0 Mobile Safari/537.36";

    /** Receives the result of a StreamInfoTask, on the main thread. */
    public interface DownloadListener {

        /** The statistics, or DownloadResult.empty() when they could not be read. */
        void onDownloadComplete(DownloadResult result);

        /**
         * The statistics of the stream at url could not be read; errorCode -1: no statistics page,
         * -2: network failure, -3: the page is not a statistics page.
         */
        void onError(String url, int errorCode);
    }

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    public StreamInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        url = uris.length > 0 ? uris[0] : null;
        String page;
        try {
            URL stream = new URL(url);
            if (stream.getHost().length() == 0) {
                errorCode = ERROR_NO_PAGE;
                return null;
            }
            page = download(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (MalformedURLException e) {
            errorCode = ERROR_NO_PAGE;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
            return null;
        }
        if (page == null) {
            errorCode = ERROR_NO_PAGE;
            return null;
        }
        DownloadResult result = parse(page);
        if (result == null) {
            errorCode = ERROR_NOT_STATISTICS;
        }
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            listener.onError(url, errorCode);
        }
        listener.onDownloadComplete(result != null ? result : DownloadResult.empty());
    }

    /** The page's body, or null when the server does not answer 200. */
    private static String download(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The statistics line of the page, or null when the page holds none. */
    static DownloadResult parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String title = fields[6].replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&").trim();
        return new DownloadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], title);
    }
}
