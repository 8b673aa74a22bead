/*
 * Round-trips a playlist through PlaylistLoader: write stores it in an app-private file, then open
 * reads it back and sets timestamp and state. readPlaylist then returns the items, and the tests
 * call it only after open. A loader that is cancelled during open gives no playlist, and a file
 * that is not JSON makes open report failure.
 */
package com.dormeren.ansheedmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;

/** Job 3: a playlist saved and loaded through PlaylistLoader keeps id, owner, items and timestamp. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedPlaylistLoadsAgain() throws Exception {
        Playlist playlist = PlaylistTest.audioPlaylist();
        // before and after bracket the write, so the timestamp the loader reads back must fall
        // between them.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).write(context, "Audio478087_playlist.json");
        long after = System.currentTimeMillis();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open sets timestamp and state; the test checks that neither failed nor cancelled before
        // asking for the playlist.
        loader.open(context, "Audio478087_playlist.json");
        assertFalse(loader.hasFailed() || loader.isCancelled());
        assertTrue(loader.timestamp >= before && loader.timestamp <= after);
        Playlist loaded = loader.readPlaylist(context);
        // uris compares URIs in order, so both contents and item order must survive.
        assertEquals(PlaylistTest.uris(playlist), PlaylistTest.uris(loaded));
        // The owner class, owner name, folder and trigger survive the round trip as well as the
        // items.
        assertEquals("com.dormeren.ansheedmp3.Audio478087", loaded.ownerClassName);
        assertEquals("Audio478087", loaded.ownerName);
        assertEquals("Audio478087", loaded.folder);
        assertEquals(Playlist.PlaylistTrigger.AUTOMATIC, loaded.trigger);
        // Type and title are compared per index because uris checks only URIs.
        for (int i = 0; i < playlist.size(); i++) {
            assertEquals(playlist.getItem(i).type, loaded.getItem(i).type);
            assertEquals(playlist.getItem(i).title, loaded.getItem(i).title);
        }
    }

    @Test
    public void cancelledLoadStopsAndBadContentFails() throws Exception {
        new Playlist.PlaylistLoader(PlaylistTest.audioPlaylist()).write(context, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Setting state to CANCELLED before open makes open stop without loading, and readPlaylist
        // then throws IOException.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.open(context, "p.json");
        assertTrue(loader.isCancelled());
        try {
            loader.readPlaylist(context);
            fail("A cancelled load has no playlist");
        } catch (IOException expected) {
        }
        // Overwrites the saved file with malformed JSON through the same private file store, so
        // the next open fails rather than cancels.
        try (OutputStream out = context.openFileOutput("p.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        loader = new Playlist.PlaylistLoader();
        loader.open(context, "p.json");
        assertTrue(loader.hasFailed());
    }
}
