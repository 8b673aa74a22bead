package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the media hosts that the app's track arrays name: a small HTTP server on
 * http://localhost:8790/ that serves the RSS feeds of the 14 podcast screens and the audio files
 * they enclose (from stubs/data), Audio478087's remote track, and a live stream (/stream) with
 * a SHOUTcast-style statistics page (/7.html) that reports the stream's own listener counts.
 * It is no real podcast or radio host. Tests and the start example call {@link #start()}.
 */
public final class MediaHost {

    public static final int PORT = 8790;
    public static final String BASE = "http://localhost:" + PORT;
    /** Bitrate of the stream in kbit/s (the data files are 8 kbit/s MPEG audio). */
    public static final int BITRATE = 8;
    public static final int MAX_LISTENERS = 32;

    private static final File DATA = new File("stubs/data");
    private static final Pattern FEED = Pattern.compile("/(Podcast324(7[6-9]|8[0-9]))/feed\\.xml");
    private static final Pattern AUDIO = Pattern.compile("/(Podcast324(7[6-9]|8[0-9]))/(episode[12]\\.mp3)|/Audio478087/(track2\\.mp3)");
    /** 36 ms of silence: one MPEG-2 Layer III frame, 8 kbit/s, 16 kHz, mono. */
    private static final byte[] FRAME = frame();

    private static HttpServer server;
    private static final Map<Object, String> listeners = new ConcurrentHashMap<Object, String>();
    private static final AtomicInteger peakListeners = new AtomicInteger();
    private static final String songTitle = "Stand-in stream";

    private MediaHost() {
    }

    /** Starts the host once per process; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        final HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 16);
        } catch (final BindException e) {
            // Another process serves the same host on this port (a parallel test run); use it.
            return;
        }
        s.createContext("/", MediaHost::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            final Thread t = new Thread(r, "MediaHost");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
    }

    private static void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            Matcher m;
            if ((m = FEED.matcher(path)).matches()) {
                final String xml = new String(Files.readAllBytes(new File(DATA, "feed.xml").toPath()),
                        StandardCharsets.UTF_8).replace("${screen}", m.group(1));
                send(exchange, 200, "application/rss+xml", xml.getBytes(StandardCharsets.UTF_8));
            } else if ((m = AUDIO.matcher(path)).matches()) {
                final String name = m.group(3) != null ? m.group(3) : m.group(4);
                send(exchange, 200, "audio/mpeg", Files.readAllBytes(new File(DATA, name).toPath()));
            } else if (path.equals("/7.html")) {
                final int current = listeners.size();
                final String line = current + ",1," + peakListeners.get() + "," + MAX_LISTENERS + ","
                        + new HashSet<String>(listeners.values()).size() + "," + BITRATE + "," + songTitle;
                send(exchange, 200, "text/html", ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(final HttpExchange exchange, final int code, final String type, final byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        final boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
    }

    /** Sends silent audio in real time until the listener hangs up; while it listens, it is counted. */
    private static void stream(final HttpExchange exchange) throws IOException {
        if (listeners.size() >= MAX_LISTENERS) {
            send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final Object listener = new Object();
        listeners.put(listener, exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners.accumulateAndGet(listeners.size(), Math::max);
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.getResponseHeaders().set("icy-name", "Stand-in stream");
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            while (true) {
                // About a quarter second of audio at a time (7 frames of 36 ms).
                for (int i = 0; i < 7; i++) {
                    out.write(FRAME);
                }
                out.flush();
                Thread.sleep(252);
            }
        } catch (final IOException | InterruptedException e) {
            // The listener hung up.
        } finally {
            listeners.remove(listener);
        }
    }

    private static byte[] frame() {
        final byte[] frame = new byte[36];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF3;
        frame[2] = (byte) 0x18;
        frame[3] = (byte) 0xC0;
        return frame;
    }
}
