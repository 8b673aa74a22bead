package com.dormeren.ansheedmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.MediaHost;

/**
 * Plays the Android device's part in tests under Robolectric, which neither runs services nor
 * decodes media by itself: it runs the services the app starts (an IntentService's intents on its
 * worker thread, one at a time), connects bindService calls to the real service's binder, and tells
 * MediaPlayer and MediaMetadataRetriever the length and tags of the stand-in media host's files (MPEG
 * audio with an ID3v2.3 tag) and of the app's assets (WAV), read from the files themselves.
 */
public final class Device {

    /** The actions the screens bind with. */
    private static final String[] BIND_ACTIONS = {null, "com.dormeren.ansheedmp3.audio.action.START",
            "com.dormeren.ansheedmp3.AudioCache.action.START"};

    private static Application app;
    private static final Map<Class<?>, ServiceController<? extends Service>> running =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    private static int startId;

    private Device() {
    }

    /** Registers a receiver for the given local broadcasts (category DEFAULT) and returns what it hears. */
    public static List<Intent> hear(String... actions) {
        final List<Intent> heard = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /**
     * Starts a test as a new process would: without the LocalBroadcastManager (and the receivers of
     * earlier tests' services on it) and the cache maps that earlier tests left in static fields.
     */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "sCacheMaps", null);
    }

    /** Runs the app's AsyncTasks at once on the calling thread; their results still come through the main looper. */
    public static void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The running instance of a service, created (onCreate) as on its first start or bind. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(final Class<T> cls) {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            running.clear();
        }
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
            running.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Makes bindService calls for this service (with no action, a START action or the given ones) reach its binder. */
    public static <T extends Service> T serve(final Class<T> cls, final String... actions) {
        final T service = service(cls);
        final ShadowApplication shadowApp = shadowOf(app);
        for (final String[] list : new String[][] {BIND_ACTIONS, actions}) {
            for (final String action : list) {
                final Intent intent = new Intent(action, null, app, cls);
                shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                        service.onBind(intent));
            }
        }
        return service;
    }

    /**
     * Runs the main looper, then every service intent the app started (onStartCommand; an
     * IntentService's onHandleIntent on its worker) and every stop, until none is left. A service
     * that stopped itself or was stopped is destroyed. Returns the number of intents run.
     */
    public static int runServices() {
        final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        int count = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent started = shadowApp.getNextStartedService();
            final Intent stopped = started == null ? shadowApp.getNextStoppedService() : null;
            if (started != null) {
                final Service service = service(serviceClass(started));
                service.onStartCommand(started, 0, ++startId);
                if (service instanceof IntentService) {
                    final Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                }
                // A finished download is a file on the device: a player reads its length from it.
                final String path = started.getStringExtra("com.dormeren.ansheedmp3.extra.TO_PATH");
                if (path != null && new File(path).length() > 0) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                            new ShadowMediaPlayer.MediaInfo((int) (new File(path).length() * 8 / MediaHost.BITRATE), 0));
                }
                if (shadowOf(service).isStoppedBySelf()) {
                    stop(service.getClass());
                }
                count++;
            } else if (stopped != null) {
                stop(serviceClass(stopped));
            } else {
                return count;
            }
        }
    }

    private static Class<? extends Service> serviceClass(final Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (final ClassNotFoundException e) {
            throw new IllegalStateException("No service class for " + intent, e);
        }
    }

    private static void stop(final Class<?> cls) {
        final ServiceController<? extends Service> controller = running.remove(cls);
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Registers what a device would read from the stand-in host's audio files (length and tags; the
     * live stream never ends) and from the app's assets (the length and INFO tags of WAV files).
     */
    public static void registerMedia() throws IOException {
        for (int screen = 32476; screen <= 32489; screen++) {
            for (final String name : new String[] {"episode1.mp3", "episode2.mp3"}) {
                registerHostFile("/Podcast" + screen + "/" + name, name);
            }
        }
        registerHostFile("/Audio478087/track2.mp3", "track2.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MediaHost.BASE + "/stream"),
                new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        // An asset is opened as a file descriptor; it is known by its first bytes.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            final ByteBuffer head = ByteBuffer.allocate(HEAD);
            try {
                new FileInputStream(fd).getChannel().read(head, offset);
            } catch (final IOException e) {
                return fd + "@" + offset;
            }
            return "asset:" + Arrays.toString(Arrays.copyOf(head.array(), head.position()));
        });
        final File assets = new File("src/main/assets");
        for (final File folder : assets.listFiles() == null ? new File[0] : assets.listFiles()) {
            for (final File file : folder.listFiles() == null ? new File[0] : folder.listFiles()) {
                final byte[] data = Files.readAllBytes(file.toPath());
                final DataSource source = DataSource.toDataSource("asset:"
                        + Arrays.toString(Arrays.copyOf(data, Math.min(HEAD, data.length))));
                registerWav(source, ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
            }
        }
    }

    private static final int HEAD = 4096;

    /** Length of the MPEG audio (MediaHost.BITRATE kbit/s) and tags of the ID3v2.3 tag of a host file. */
    private static void registerHostFile(final String path, final String name) throws IOException {
        final ByteBuffer mp3 = ByteBuffer.wrap(Files.readAllBytes(new File("stubs/data", name).toPath()));
        final DataSource source = DataSource.toDataSource(MediaHost.BASE + path);
        int audio = 0;
        if (mp3.limit() >= 10 && mp3.get(0) == 'I' && mp3.get(1) == 'D' && mp3.get(2) == '3') {
            audio = 10 + ((mp3.get(6) & 0x7F) << 21 | (mp3.get(7) & 0x7F) << 14 | (mp3.get(8) & 0x7F) << 7 | mp3.get(9) & 0x7F);
            for (int at = 10; at + 10 <= audio && mp3.get(at) != 0; at += 10 + mp3.getInt(at + 4)) {
                final int key = id3Key(chunkId(mp3, at));
                if (key >= 0) {
                    // One encoding byte (ISO-8859-1), then the text.
                    final byte[] text = new byte[mp3.getInt(at + 4) - 1];
                    ((ByteBuffer) mp3.duplicate().position(at + 11)).get(text);
                    ShadowMediaMetadataRetriever.addMetadata(source, key,
                            new String(text, java.nio.charset.StandardCharsets.ISO_8859_1));
                }
            }
        }
        final long millis = (mp3.limit() - audio) * 8L / MediaHost.BITRATE;
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) millis, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(millis));
    }

    /** Length from the fmt and data chunks, tags from the LIST INFO chunk. */
    private static void registerWav(final DataSource source, final ByteBuffer wav) {
        if (wav.limit() < 12 || wav.getInt(0) != 0x46464952) { // "RIFF"
            return;
        }
        long byteRate = 0;
        long dataSize = 0;
        for (int at = 12; at + 8 <= wav.limit(); at += 8 + ((wav.getInt(at + 4) + 1) & ~1)) {
            final String id = chunkId(wav, at);
            if (id.equals("fmt ")) {
                byteRate = wav.getInt(at + 16) & 0xFFFFFFFFL;
            } else if (id.equals("data")) {
                dataSize = wav.getInt(at + 4) & 0xFFFFFFFFL;
            } else if (id.equals("LIST") && chunkId(wav, at + 8).equals("INFO")) {
                final int end = at + 8 + wav.getInt(at + 4);
                for (int tag = at + 12; tag + 8 <= end; tag += 8 + ((wav.getInt(tag + 4) + 1) & ~1)) {
                    final int key = infoKey(chunkId(wav, tag));
                    if (key >= 0) {
                        final byte[] text = new byte[wav.getInt(tag + 4)];
                        ((ByteBuffer) wav.duplicate().position(tag + 8)).get(text);
                        ShadowMediaMetadataRetriever.addMetadata(source, key,
                                new String(text, java.nio.charset.StandardCharsets.UTF_8).replace("\0", "").trim());
                    }
                }
            }
        }
        if (byteRate > 0) {
            final int millis = (int) (dataSize * 1000 / byteRate);
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(millis, 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(millis));
        }
    }

    private static String chunkId(final ByteBuffer wav, final int at) {
        final byte[] id = new byte[4];
        ((ByteBuffer) wav.duplicate().position(at)).get(id);
        return new String(id, java.nio.charset.StandardCharsets.US_ASCII);
    }

    private static int id3Key(final String id) {
        return infoKey(id.equals("TIT2") ? "INAM" : id.equals("TPE1") ? "IART" : id.equals("TALB") ? "IPRD"
                : id.equals("TYER") ? "ICRD" : id);
    }

    private static int infoKey(final String id) {
        switch (id) {
            case "INAM": return MediaMetadataRetriever.METADATA_KEY_TITLE;
            case "IART": return MediaMetadataRetriever.METADATA_KEY_ARTIST;
            case "IPRD": return MediaMetadataRetriever.METADATA_KEY_ALBUM;
            case "ICRD": return MediaMetadataRetriever.METADATA_KEY_YEAR;
            default: return -1;
        }
    }
}
