/*
 * Drives AudioService with start intents like those the screens send, and checks its state, the
 * local broadcasts it sends and its foreground notification. setUp starts the media host and
 * registers media lengths and tags with Device. It also registers both services so that
 * bindService calls for them reach their binders. send starts an intent and runs services until
 * none is left, so the state has settled before the asserts run. idleFor advances the main looper
 * so that playing tracks reach their end. Playlists are built from a screen's track arrays in the
 * app's resources.
 */
package com.dormeren.ansheedmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.dormeren.ansheedmp3.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

import stubs.MediaHost;

/** AudioService driven by the intents the screens send, heard through the broadcasts they match. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String D = "com.dormeren.ansheedmp3.";

    private List<Intent> heard;
    private Application app;
    private AudioService service;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        MediaHost.start();
        Device.registerMedia();
        app = RuntimeEnvironment.getApplication();
        heard = Device.hear(D + "broadcast.STATE_CHANGED", D + "broadcast.POSITION_CHANGED", D + "broadcast.TRACK_CHANGED",
                D + "broadcast.NOW_PLAYING_TEXT_CHANGED", D + "broadcast.ERROR");
        cache = Device.serve(AudioCacheService.class);
        service = Device.serve(AudioService.class);
    }

    @Test
    public void playsTrackTwoThenPausesMovesAndStops() {
        Playlist playlist = playlist("Audio478087");
        service.setPlaylist(playlist);
        service.playerType = 0;
        service.setActive(false);
        // The track is streamed from the host, and its duration comes from the media info
        // registered in setUp.
        send(service.getPlayAction(), 1);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(D + "extra.TRACK_INDEX", -1));
        Intent state = last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(D + "extra.STATE"));
        assertEquals(playlist.getUri(1), ((AudioItem) state.getParcelableExtra(D + "extra.CURRENT_ITEM")).uri);
        assertEquals(playlist.getUri(1), last("POSITION_CHANGED").getStringExtra(D + "extra.FILE"));
        assertEquals(playlist.getItem(1).title, service.getNowPlayingText());
        assertTrue(service.isStreaming() && service.getDuration() > 0);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(service.getPauseAction(), -1);
        assertEquals("Paused", last("STATE_CHANGED").getStringExtra(D + "extra.STATE"));
        send(service.getPlayAction(), 1);
        assertEquals(PlaybackState.Playing, service.getState());
        send(service.getNextAction(), -1);
        // Next from index 1 gives 2, and previous returns to 1; the playlist's current index
        // follows the service.
        assertEquals(2, service.trackIndex);
        assertEquals(PlaybackState.Playing, service.getState());
        send(service.getPreviousAction(), -1);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(D + "extra.TRACK_INDEX", -1));
        assertEquals(1, playlist.getCurrentIndex());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(D + "extra.STATE"));
        // Once stopped, the now-playing text falls back to the no_track string.
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void finishedTracksMoveOnAndTheLastStopsWithoutRepeat() {
        Playlist playlist = playlist("Podcast32476");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // Idling 100 ms past the track's length lets completion fire; the automatic trigger moves
        // on to index 1, and after the last track the service stops.
        idleFor(service.getDuration());
        assertEquals(1, service.trackIndex);
        assertEquals(PlaybackState.Playing, service.getState());
        idleFor(service.getDuration());
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void playRequestForAnotherPlaylistWaitsForItsManagerToLoadIt() throws Exception {
        Playlist playlist = playlist("Audio478087");
        // The playlist is saved to a file, and the play intent carries a pending intent asking the
        // manager to load it; the asserts below expect a loaded copy (not this object) to be
        // playing track 0.
        new Playlist.PlaylistLoader(playlist).write(app, "Audio478087_playlist.json");
        Intent play = new Intent(D + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(D + "extra.TRACK_INDEX", 0);
        play.putExtra(D + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(D + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
                Audio478087_PlaylistManager.createLoadIntent(app, "Audio478087_playlist.json"), 0));
        app.startService(play);
        Device.runServices();
        assertTrue(playlist.isSamePlaylist(service.getPlaylist()));
        assertNotSame(playlist, service.getPlaylist());
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(0, service.trackIndex);
        assertTrue(service.isPlayingFromCache() && service.getDuration() > 0);
    }

    @Test
    public void downloadedTrackPlaysFromTheFileTheCacheReports() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Playlist playlist = playlist("Audio478087");
        assertTrue(cache.downloadFile(playlist.getUri(1), false, false, null));
        Device.runServices();
        String path = cache.getFilePath(playlist.getUri(1));
        // Registers 1000 ms of media for the downloaded path so the player can open the local
        // file; isStreaming being false confirms the file was used.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        assertEquals(PlaybackState.Playing, service.getState());
        assertTrue(service.isPlayingFromCache() && !service.isStreaming());
    }

    @Test
    public void unplayableTrackIsReportedAndStops() {
        Playlist playlist = playlist("Audio478087");
        // A URI with no registered media info cannot be prepared, so playback ends Stopped with an
        // error broadcast.
        playlist.items.get(1).uri = MediaHost.BASE + "/missing.mp3";
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertNotNull(last("ERROR").getStringExtra(D + "extra.ERROR_MESSAGE"));
    }

    // A screen's playlist built from its track arrays, moving on by itself when a track ends
    private Playlist playlist(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = screen + "/playlist";
        expander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        int[] ids = new int[4];
        String[] kinds = {"files", "titles", "descriptions", "types"};
        // Looks up each array resource by the name screen + "_track_" + kind; getIdentifier
        // returns 0 for a missing name.
        for (int i = 0; i < 4; i++) {
            ids[i] = app.getResources().getIdentifier(screen + "_track_" + kinds[i], "array", app.getPackageName());
        }
        return expander.addTracks(app, ids[0], ids[1], ids[2], ids[3]).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, as for pause, next, previous and stop.
        if (index >= 0) {
            intent.putExtra(D + "extra.TRACK_INDEX", index);
        }
        app.startService(intent);
        Device.runServices();
    }

    private void idleFor(int millis) {
        // The extra 100 ms ensures the completion point is passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis + 100));
        Device.runServices();
    }

    private Intent last(String name) {
        // Searches from the end so that the latest broadcast of that name is returned;
        // AssertionError if none was heard.
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (heard.get(i).getAction().equals(D + "broadcast." + name)) {
                return heard.get(i);
            }
        }
        throw new AssertionError("no " + name);
    }
}
