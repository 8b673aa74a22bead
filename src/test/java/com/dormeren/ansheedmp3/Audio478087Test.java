/*
 * Drives the Audio478087 screen under Robolectric against a local media host. setUp starts
 * MediaHost, a new device process and the two services, and marks storage as mounted. Each test
 * then opens the screen and acts through rows, context menus, the options menu and player-bar
 * buttons. It checks the resulting AudioService and AudioCacheService state, dialogs, toasts or
 * started intents. Service work queued by a tap runs only when Device.runServices is called, and
 * background lookups and deletions are waited for before the main looper is idled.
 */
package com.dormeren.ansheedmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dormeren.ansheedmp3.PodcastScreenTest.click;
import static com.dormeren.ansheedmp3.PodcastScreenTest.row;
import static com.dormeren.ansheedmp3.PodcastScreenTest.rows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.MediaHost;

/** The jobs of the music screen Audio478087, started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio478087Test {

    /**
     * URL of the remote track on the media host, compared against row uris, cache entries and
     * shared text.
     */
    private static final String TRACK2 = MediaHost.BASE + "/Audio478087/track2.mp3";

    @Before
    public void setUp() throws Exception {
        MediaHost.start();
        Device.newProcess();
        Device.registerMedia();
        Device.serve(AudioCacheService.class); // first: AudioService binds it when it is created
        Device.serve(AudioService.class);
        // Storage is reported as mounted, so the download and ringtone steps that check external
        // storage can go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static Audio478087 open() {
        // Casts the screen opened by the shared helper so that tests can reach its trackInfoTask
        // field.
        return (Audio478087) PodcastScreenTest.open("Audio478087");
    }

    private static void menu(Activity activity, int id) {
        // Queued services are run after each options-menu click, so the next assertion sees its
        // effect on AudioService.
        shadowOf(activity).clickMenuItem(id);
        Device.runServices();
    }

    /** Long-presses a row; returns the groups of its menu. */
    private static List<Integer> longPress(Activity activity, int position, ContextMenuBuilder menu) {
        // The builder is cleared first, so a reused menu holds only this row's entries.
        menu.clear();
        row(activity, position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            // Groups are collected in menu order, so an index into the list is also an index into
            // the menu.
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Long-presses a row and picks the menu entry of a group. */
    private static void pick(Activity activity, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // indexOf gives -1 when the row's menu lacks the group, and getItem(-1) then fails the
        // test.
        int at = longPress(activity, position, menu).indexOf(group);
        activity.onContextItemSelected(menu.getItem(at));
    }

    /** Waits for the pending track-info lookup and returns a text of the dialog that shows its result. */
    private static String lookup(Audio478087 activity, int id) throws Exception {
        // Waits up to 20 seconds for the background work; a null task means no lookup was started.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.get(20, TimeUnit.SECONDS);
        }
        // get returns once the background work is done, but the result and its dialog arrive only
        // when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
        // Robolectric prepares a managed dialog only when it creates it.
        activity.removeDialog(2);
        return text;
    }

    @Test
    public void open_buildsThePlaylistFromItsArrays() {
        Audio478087 activity = open();
        assertEquals(3, rows(activity).getItemCount());
        // The playlist mixes three item kinds: an asset named by a bare file name, a remote track
        // and a live stream.
        assertEquals(Arrays.asList("track1.wav", TRACK2, MediaHost.BASE + "/stream"), Arrays.asList(
                rows(activity).getItem(0).uri, rows(activity).getItem(1).uri, rows(activity).getItem(2).uri));
        assertTrue(rows(activity).getItem(0).isAsset() && rows(activity).getItem(2).isLiveStream());
        assertEquals("Track 2", ((TextView) row(activity, 1).findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void tapOnARow_playsIt_playerBarPausesStopsSkips_timeFollows() {
        Audio478087 activity = open();
        AudioService service = Device.service(AudioService.class);
        // A tap hands the item to AudioService, and runServices makes it start playing before the
        // checks.
        row(activity, 1).performClick();
        Device.runServices();
        assertTrue(service.isPlaying());
        assertEquals("Track 2", service.getCurrentItem().title);
        // Moving the main looper on by 2.1 seconds lets the progress updates show 0:02 and move
        // the seek bar past 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        click(activity, R.id.play);
        assertTrue(service.isPlaying());
        // From track 2, next reaches the live stream at index 2, and prev returns to track 2.
        click(activity, R.id.next);
        assertEquals("Live stream", service.getCurrentItem().title);
        click(activity, R.id.prev);
        assertEquals("Track 2", service.getCurrentItem().title);
        menu(activity, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeat_switchedByIndicatorsAndMenu_followedByMoves_keptOnReopen() {
        Audio478087 activity = open();
        AudioService service = Device.service(AudioService.class);
        // Each tap on the repeat indicator moves the mode on: first to one track, then to all
        // tracks.
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        row(activity, 2).performClick();
        Device.runServices();
        click(activity, R.id.next); // the last track wraps round to the first
        assertEquals("Track 1", service.getCurrentItem().title);
        menu(activity, R.id.repeat_mode_single);
        // Idling past the track's length plus half a second runs it to its end, where
        // repeat-single starts it again, so the position falls back below the length.
        int length = service.getDuration();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(length + 500));
        Device.runServices();
        assertEquals("Track 1", service.getCurrentItem().title); // the end of the track replays it
        assertTrue(service.isPlaying() && service.getPosition() < length);
        menu(activity, R.id.repeat_mode_off);
        menu(activity, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The shuffle indicator toggles: one tap goes back to sequential and the next to shuffle
        // again, which is the state checked on reopen.
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        click(activity, R.id.indicator_shuffle);
        menu(activity, R.id.repeat_mode_all);
        // After finish, open creates a new activity; its private playlist field, read by
        // reflection, carries the last repeat and shuffle modes chosen.
        activity.finish();
        Playlist reopened = ReflectionHelpers.getField(open(), "playlist");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, reopened.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, reopened.shuffleMode);
    }

    @Test
    public void trackInfo_streamStatistics_assetTags_badStatisticsPageToldOnce() throws Exception {
        Audio478087 activity = open();
        pick(activity, 2, 6);
        // The first lookup on the live stream fills shoutcast_text, which starts with the online
        // status and ends with the media host's bitrate.
        String statistics = lookup(activity, R.id.shoutcast_text);
        assertTrue(statistics.startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(statistics.endsWith(activity.getString(R.string.metadata_bitrate, MediaHost.BITRATE)));
        pick(activity, 2, 6);
        assertTrue(lookup(activity, R.id.title_text).endsWith("Stand-in stream"));
        // Row 0 is the asset, so this lookup reads its tags into the artist text.
        pick(activity, 0, 6);
        assertEquals("Stand-in artist", lookup(activity, R.id.artist_text));
        // A stream whose /7.html is an ordinary page.
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every path answers 200 with a nine-byte body that has no commas, so parse finds fewer
        // than seven fields and the task reports error -3.
        other.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 9);
            exchange.getResponseBody().write("It works!".getBytes());
            exchange.close();
        });
        other.start();
        // The live row is pointed at the new server by rewriting its uri in place.
        rows(activity).getItem(2).uri = "http://localhost:" + other.getAddress().getPort() + "/stream";
        pick(activity, 2, 6);
        // With no statistics, the dialog falls back to the item's own title, and a toast names the
        // stream.
        assertEquals("Live stream", lookup(activity, R.id.title_text));
        assertEquals(activity.getString(R.string.track_stream_info_error_http, "Live stream"),
                ShadowToast.getTextOfLatestToast());
        // A second pick on the same failing stream starts no task, so the toast above is not
        // repeated.
        pick(activity, 2, 6);
        assertNull(activity.trackInfoTask); // not asked again
        other.stop(0);
    }

    private static void writeSettings(Activity activity, int mode) {
        // Sets the write-settings app-op to the given mode for this app's uid and package.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void setAsSound_afterThePermissionSteps_refusedOnTheLiveStream() {
        Audio478087 activity = open();
        // With write-settings refused, the first sound request shows a dialog; its positive button
        // starts a settings screen for a result, aimed at this package.
        writeSettings(activity, AppOpsManager.MODE_ERRORED);
        pick(activity, 0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // Coming back from settings with the op now allowed leads to a permission request with
        // code 1.
        writeSettings(activity, AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting storage and delivering the permission result by hand lets the waiting request
        // go on; runServices then processes its queued work.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Device.runServices();
        pick(activity, 0, 2);
        Device.runServices();
        pick(activity, 0, 3);
        Device.runServices();
        // After the three picks on the asset row, each of the three default sound types has a URI.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
        }
        // The same request on the live stream is refused with a toast that names the ringtone.
        pick(activity, 2, 1);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void share_fromTheRowAndTheOptionsMenu() {
        Audio478087 activity = open();
        // Sharing from a row sends plain text that contains the track title.
        pick(activity, 1, 4);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Track 2"));
        row(activity, 1).performClick();
        Device.runServices();
        menu(activity, R.id.share);
        // After row 1 has played, the options-menu share text is exactly the listening-to message,
        // a space and the track URL.
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, "Track 2") + " " + TRACK2,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void download_cancel_delete_downloadAndPlay_throughTheCacheService() throws Exception {
        Audio478087 activity = open();
        AudioCacheService cache = Device.service(AudioCacheService.class);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The first three groups of a remote track's menu are checked in order.
        assertEquals(Arrays.asList(6, 11, 12), longPress(activity, 1, menu).subList(0, 3));
        assertFalse(longPress(activity, 2, menu).contains(12)); // no download of the live stream
        pick(activity, 1, 12);
        // On a device the cancel reaches the downloader while its download waits in the queue.
        Intent queued = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The start intent captured above is held back until after the cancel; delivered late, it
        // must leave the file uncached.
        pick(activity, 1, 13);
        Device.runServices();
        activity.startService(queued);
        Device.runServices();
        assertFalse(cache.isCached(TRACK2));
        // A download with no cancel does cache the file.
        pick(activity, 1, 12);
        Device.runServices();
        assertTrue(cache.isCached(TRACK2));
        // The device plays the downloaded file (its place is the same after a new download).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(TRACK2)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        pick(activity, 1, 19);
        // Polls up to 500 times at 10 ms each, idling the main looper every round so the task's
        // completion is delivered.
        for (int i = 0; i < 500 && cache.isCached(TRACK2); i++) { // the file is deleted by a task
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(cache.isCached(TRACK2));
        // This pick downloads and plays: once services run, the file is cached again and
        // AudioService plays it from the cache.
        pick(activity, 1, 11);
        Device.runServices();
        AudioService service = Device.service(AudioService.class);
        assertTrue(cache.isCached(TRACK2));
        assertTrue(service.isPlaying() && service.isPlayingFromCache());
        assertEquals("Track 2", service.getCurrentItem().title);
    }
}
