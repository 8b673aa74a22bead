/*
 * Drives each screen's PlaylistManager service through its intent actions, as a screen sends them,
 * and checks the broadcasts it answers with. One instance runs per screen: the Audio screen and
 * fourteen Podcast screens. Actions and broadcasts carry the screen name in their prefix, while
 * extras share one prefix. The main test sends LOAD with nothing saved, EXPAND with saving, LOAD
 * again, then CANCEL and EXPAND. Each step relies on the file and the static playlist left by the
 * step before. The manager is loaded by name, so its static playlist getter and setter are found
 * by reflection.
 */
package com.dormeren.ansheedmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import stubs.MediaHost;

/** LOAD, EXPAND, SAVE and CANCEL through each screen's playlist manager, as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys use this one prefix for every screen, unlike actions and broadcasts, which
     * include the screen name.
     */
    private static final String EXTRA = "com.dormeren.ansheedmp3.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        screens.add(new Object[] {"Audio478087"});
        // Adds Podcast32476 through Podcast32489 inclusive, 32489 - 32476 + 1 = 14 screens, after
        // the single Audio screen.
        for (int screen = 32476; screen <= 32489; screen++) {
            screens.add(new Object[] {"Podcast" + screen});
        }
        return screens;
    }

    private final String screen;
    private final String prefix;
    private final Class<? extends Service> manager;
    private List<Intent> heard;
    private Application app;

    public PlaylistManagerTest(String screen) throws ClassNotFoundException {
        this.screen = screen;
        // For Podcast32476 this gives "com.dormeren.ansheedmp3.Podcast32476.PlaylistManager.", so
        // LOAD becomes that prefix plus "action.LOAD".
        this.prefix = "com.dormeren.ansheedmp3." + screen + ".PlaylistManager.";
        // The manager class joins screen and "_PlaylistManager" with an underscore; asSubclass
        // fails at construction if that class is not a Service.
        this.manager = Class.forName("com.dormeren.ansheedmp3." + screen + "_PlaylistManager").asSubclass(Service.class);
    }

    @Before
    public void setUp() throws Exception {
        MediaHost.start();
        app = RuntimeEnvironment.getApplication();
        // The returned list collects broadcasts with these five actions; run clears it before each
        // command so only that command's answers are searched.
        heard = Device.hear(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @Test
    public void loadsExpandsSavesReloadsAndCancels() throws Exception {
        String file = screen + "_playlist.json";
        // The same LOAD intent is sent again after saving; this first time no file exists yet, so
        // the answer is NOT_FOUND.
        Intent load = command("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        Intent answer = run(load, "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));

        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
        base.id = screen + "/playlist";
        base.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        base.detailActivityClassName = "com.dormeren.ansheedmp3." + screen + "_Episode";
        // Hands the manager a base playlist with no tracks through its static setter (returns
        // void, takes one Playlist); the expanded result must keep the base's id, owner class and
        // trigger, as asserted below.
        staticMethod(void.class, Playlist.class).invoke(null, base.build());
        answer = run(expand().putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true),
                "PLAYLIST_EXPANDED");
        assertEquals(base.id, answer.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // SAVE_AFTER_EXPANDING makes the manager write the file that the second LOAD reads.
        assertTrue(app.getFileStreamPath(file).isFile());
        Playlist expanded = (Playlist) staticMethod(Playlist.class).invoke(null);
        // The Audio screen's arrays give three items, and each podcast screen's feed gives two
        // episodes.
        assertEquals(screen.startsWith("Audio") ? 3 : 2, expanded.size());
        assertEquals(base.detailActivityClassName, expanded.ownerClassName);
        assertEquals(Playlist.PlaylistTrigger.AUTOMATIC, expanded.trigger);

        // Now the file written by the expansion exists, so the same intent ends in PLAYLIST_LOADED
        // with the base id.
        answer = run(load, "PLAYLIST_LOADED");
        assertEquals(base.id, answer.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = (Playlist) staticMethod(Playlist.class).invoke(null);
        assertEquals(PlaylistTest.uris(expanded), PlaylistTest.uris(loaded));
        assertEquals(expanded.ownerClassName, loaded.ownerClassName);

        // CANCEL reaches onStartCommand at once; the expansion it stops ends in one CANCELLED error.
        Service service = Device.service(manager);
        // CANCEL goes straight to onStartCommand, not through the queue, so it takes effect before
        // the following EXPAND is handled.
        service.onStartCommand(command("CANCEL"), 0, 1);
        // Cleared so that only broadcasts from the cancelled expansion are counted.
        heard.clear();
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // onHandleIntent is invoked by reflection on the same service instance, so that instance's
        // cancelled state applies to this EXPAND.
        handle.invoke(service, expand());
        Device.runServices();
        // Exactly one broadcast, the CANCELLED_EXPANDING error, so no PLAYLIST_EXPANDED is sent
        // after a cancel.
        assertEquals(1, heard.size());
        assertEquals(prefix + "broadcast.ERROR", heard.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", heard.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aSavedPlaylistThatCannotBeReadEndsInErrorLoading() throws Exception {
        String file = screen + "_playlist.json";
        try (OutputStream out = app.openFileOutput(file, 0)) {
            // A lone '{' is not valid JSON, so loading it fails with ERROR_LOADING rather than
            // NOT_FOUND.
            out.write('{');
        }
        Intent answer = run(command("LOAD").putExtra(EXTRA + "FILENAME", file), "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", answer.getStringExtra(EXTRA + "STATUS"));
    }

    private Intent command(String action) {
        // Explicit intent: the action is built from the screen prefix, there is no data URI, and
        // the component is the manager class.
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    private Intent expand() {
        Intent intent = command("EXPAND");
        for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // For "TRACK_TYPES", lowercasing gives "track_types" and removing "track_" leaves
            // "types", so every kind maps to a name such as Podcast32476_track_types, like
            // Podcast32476_track_files for "FILES".
            String array = screen + "_track_" + kind.toLowerCase().replace("track_", "");
            // getIdentifier returns 0 when no array resource has that name.
            intent.putExtra(EXTRA + kind + "_RES_ID", app.getResources().getIdentifier(array, "array", app.getPackageName()));
        }
        return intent;
    }

    // Starts the intent as a screen does, runs it, and returns the broadcast named answer
    private Intent run(Intent intent, String answer) {
        heard.clear();
        app.startService(intent);
        // Runs the pending service work so the answers are already in heard when it is searched.
        Device.runServices();
        for (Intent broadcast : heard) {
            if (broadcast.getAction().equals(prefix + "broadcast." + answer)) {
                return broadcast;
            }
        }
        // When nothing matches, the message lists every broadcast heard, showing which answer came
        // instead.
        throw new AssertionError("no " + answer + " among " + heard);
    }

    // The manager's one static playlist getter (no parameters) or setter (a Playlist)
    private Method staticMethod(Class<?> returns, Class<?>... parameters) {
        Method found = null;
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && java.util.Arrays.equals(method.getParameterTypes(), parameters)) {
                // A second match fails the test, so the lookup never silently picks one of two
                // candidates.
                assertFalse(method + " and " + found, found != null);
                found = method;
            }
        }
        assertNotNull(found);
        found.setAccessible(true);
        return found;
    }
}
