/*
 * Builds the Audio478087 screen's playlist from its resource arrays and checks item types, index
 * bounds, navigation and identity. next and previous depend on repeatMode, shuffleMode and
 * trigger. The navigation test changes these in place on one playlist, so each assertion starts
 * from the index left by the one before. audioPlaylist and uris are also used by the loader and
 * manager tests.
 */
package com.dormeren.ansheedmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import com.dormeren.ansheedmp3.Playlist.AdvanceMode;
import com.dormeren.ansheedmp3.Playlist.RepeatMode;

/** Job 1: a playlist built from a screen's arrays has its typed items; next/previous obey the modes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** Built as Audio478087 builds it. */
    static Playlist audioPlaylist() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio478087/playlist_0";
        expander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        expander.detailActivityClassName = "com.dormeren.ansheedmp3.Audio478087";
        // The expander reads the four arrays by index and build turns each entry into a typed
        // item.
        return expander.addTracks(context, R.array.Audio478087_track_files, R.array.Audio478087_track_titles,
                R.array.Audio478087_track_descriptions, R.array.Audio478087_track_types).build();
    }

    @Test
    public void screenArraysBuildTypedItems() {
        Context context = RuntimeEnvironment.getApplication();
        // isExpandable reads the types and files arrays; the Audio arrays give false and the
        // podcast ones true.
        assertFalse(Playlist.isExpandable(context, R.array.Audio478087_track_types, R.array.Audio478087_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Podcast32476_track_types, R.array.Podcast32476_track_files));
        Playlist playlist = audioPlaylist();
        assertEquals(3, playlist.size());
        assertEquals("Audio478087", playlist.folder);
        // Item 0 is an asset, item 1 a remote file, and item 2 a remote live stream.
        assertTrue(playlist.getItem(0).isAsset() && !playlist.getItem(0).isRemote());
        assertTrue(playlist.getItem(1).isRemote() && !playlist.getItem(1).isLiveStream());
        assertTrue(playlist.getItem(2).isRemote() && playlist.getItem(2).type.isLiveStream());
        // A new playlist has no current item, so its index is -1. Index 3 is one past the last
        // item, so getItem gives null and setCurrentIndex refuses it.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getItem(3));
        assertFalse(playlist.setCurrentIndex(3));
    }

    @Test
    public void nextAndPreviousObeyRepeatModeAndTrigger() {
        Playlist playlist = audioPlaylist();
        // From -1 a manual next goes to 0, and previous from 0 wraps round to the last index, 2.
        playlist.next(AdvanceMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        // At the end a finished track stops the list, unless all tracks repeat.
        assertFalse(playlist.next(AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, an automatic next at index 2 wraps to 0 and returns true.
        assertTrue(playlist.next(AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        // One track repeats itself; the user still moves on.
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // With ONE_TRACK, an automatic next returns true but leaves the index at 0.
        assertTrue(playlist.next(AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        // A manual next ignores ONE_TRACK and moves from 0 to 1.
        playlist.next(AdvanceMode.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        // A manually triggered list never moves on by itself.
        playlist.trigger = Playlist.PlaylistTrigger.MANUAL;
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // With a manual trigger an automatic next returns false and leaves the index at 1, even
        // under ALL_TRACKS.
        assertFalse(playlist.next(AdvanceMode.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist playlist = audioPlaylist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle fills shuffleOrder; starting from -1, three manual next calls must visit exactly
        // those indexes in that order.
        playlist.shuffle();
        List<Integer> played = new ArrayList<Integer>();
        for (int i = 0; i < 3; i++) {
            playlist.next(AdvanceMode.MANUAL);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(playlist.shuffleOrder, played);
    }

    @Test
    public void samePlaylistByIdEqualOnlyToItself() {
        Playlist playlist = audioPlaylist();
        Playlist other = audioPlaylist();
        assertFalse(playlist.isSamePlaylist(null));
        // Two playlists built the same way count as the same playlist, yet isEqualTo tells the two
        // instances apart.
        assertTrue(playlist.isSamePlaylist(other));
        assertFalse(playlist.isEqualTo(other));
    }

    /**
     * Collects getUri for each index in order, so comparing two lists checks both contents and
     * order.
     */
    static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }
}
