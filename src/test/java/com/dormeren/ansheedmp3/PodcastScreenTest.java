/*
 * Runs the podcast screens' behaviour end to end on each of fourteen screens, opening each one
 * through the launcher list as a tap would. setUp starts MediaHost, marks external storage mounted
 * and hands AudioCacheService and AudioService to Device, from which the tests fetch them. The
 * helpers open, row, click and episode drive the views and drain service work after each step. The
 * tests cover feed expansion and the saved playlist, the player bar and row taps into the episode
 * screen. They also cover long-press menus by track state, downloads with the saved position, and
 * the options menu.
 */
package com.dormeren.ansheedmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.MediaHost;

/** The jobs of the podcast screens, each run on every screen as started from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The same fourteen screens that PlaylistManagerTest builds as a numeric range, written
        // out here.
        return Arrays.asList(new Object[][] {
                {"Podcast32476"},
                {"Podcast32477"},
                {"Podcast32478"},
                {"Podcast32482"},
                {"Podcast32483"},
                {"Podcast32484"},
                {"Podcast32485"},
                {"Podcast32486"},
                {"Podcast32487"},
                {"Podcast32488"},
                {"Podcast32489"},
                {"Podcast32479"},
                {"Podcast32480"},
                {"Podcast32481"},
        });
    }

    private final String screen;

    public PodcastScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        MediaHost.start();
        // External storage is reported as mounted for every test before any screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.registerMedia();
        Device.newProcess();
        Device.runTasksAtOnce();
        Device.serve(AudioCacheService.class);
        Device.serve(AudioService.class);
    }

    /** Taps the screen in the launcher and starts the intent that the tap starts. */
    private Activity open() {
        return open(screen);
    }

    /** The controller of the screen that open started last. */
    private static ActivityController<? extends Activity> opened;

    /** Taps the named screen in the launcher and starts the intent that the tap starts. */
    static Activity open(String screen) {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        // The row to tap is the position of the screen's fully qualified class name in the
        // launcher's activity_000_screens array.
        int index = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_screens))
                .indexOf("com.dormeren.ansheedmp3." + screen);
        // A null view is enough to run the list's item listener; the intent it starts is picked up
        // on the next line.
        list.performItemClick(null, index, index);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The class built comes from the started intent's component, so the activity the launcher
        // chose is the one opened; setup runs it through to resumed.
        opened = Robolectric.buildActivity(activityClass(intent), intent).setup();
        // Drains the service work started by opening, so the rows are filled before the caller
        // reads them.
        Device.runServices();
        return opened.get();
    }

    static PlaylistAdapter rows(Activity activity) {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    static View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The RecyclerView has no window in the test, so it is measured and laid out at 480 by 800
        // to create its view holders; without this, findViewHolderForAdapterPosition would return
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Each click is followed by draining service work, so the assertions see the services'
        // updated state.
        Device.runServices();
    }

    @Test
    public void open_expandsTheFeed_reopenLoadsTheSavedPlaylist_refreshExpandsAgain() throws Exception {
        Activity activity = open();
        // The first opening expands the feed into its two episode rows.
        assertEquals(2, rows(activity).getItemCount());
        assertEquals(screen + " episode 1", rows(activity).getItem(0).title);
        // The saved playlist is what a second opening within a day shows.
        File saved = activity.getFileStreamPath(screen + "_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Changing the title inside the saved JSON shows whether the next opening reads the file
        // or expands the feed again.
        Files.write(saved.toPath(), json.replace(screen + " episode 1", "Saved episode").getBytes(StandardCharsets.UTF_8));
        activity.finish();
        activity = open();
        // The edited title proves the second opening loaded the saved file.
        assertEquals("Saved episode", rows(activity).getItem(0).title);
        // Refresh expands the feed again, so the feed's own title replaces the edited one.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Device.runServices();
        assertEquals(screen + " episode 1", rows(activity).getItem(0).title);
    }

    @Test
    public void playerBar_selectsPlaysPausesMovesStopsAndRepeats() throws Exception {
        Activity activity = open();
        AudioService service = Device.service(AudioService.class);
        click(activity, R.id.next); // nothing plays yet: the next row becomes the current one
        // The activated row marks the current item.
        assertTrue(row(activity, 0).isActivated());
        click(activity, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(screen + " episode 1", service.getCurrentItem().title);
        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        // Left and come back to, the screen reloads its list and keeps the paused episode current.
        opened.pause().stop();
        opened.restart().start().resume();
        Device.runServices();
        assertTrue(row(activity, 0).isActivated());
        click(activity, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(screen + " episode 1", service.getCurrentItem().title);
        click(activity, R.id.next);
        // trackIndex follows next and previous: 0 to 1 and back to 0.
        assertEquals(1, service.trackIndex);
        assertTrue(row(activity, 1).isActivated());
        click(activity, R.id.prev);
        assertEquals(0, service.trackIndex);
        // Stop is a menu item rather than a player-bar button, so the menu click is followed by
        // its own drain.
        shadowOf(activity).clickMenuItem(R.id.stop);
        Device.runServices();
        assertTrue(service.isStopped());
        // Each tap on the repeat indicator moves on from the current mode, back round to OFF.
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void tapOnARow_opensTheEpisodeScreenWithThatEpisode() throws Exception {
        // Opens the episode screen for the second row, index 1.
        Activity episode = episode(open(), 1);
        assertEquals("com.dormeren.ansheedmp3." + screen + "_Episode", episode.getClass().getName());
        assertEquals(screen + " episode 2", text(episode, R.id.title_text));
        // Only part of the formatted date is checked, not its full layout.
        assertTrue(text(episode, R.id.date_text).contains("Nov"));
        // The three-second duration of the second episode is shown as minutes and seconds, 0:03.
        assertEquals("0:03", text(episode, R.id.time_total));
        assertEquals("Second stand-in episode of " + screen, text(episode, R.id.description_text));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The long-press menu of a row, as the row builds it; returns the group ids it offers. */
    private static List<Integer> longPress(View row, ContextMenuBuilder menu) {
        // Cleared first so that items from an earlier long press do not mix in.
        menu.clear();
        // createContextMenu fills the menu through the row's own listener, as a real long press
        // would.
        row.createContextMenu(menu);
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private static void select(Activity activity, ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Every item in the group is selected, not only the first one.
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        Device.runServices();
    }

    @Test
    public void longPress_offersWhatTheTrackStateAllows() throws Exception {
        Activity activity = open();
        AudioService service = Device.service(AudioService.class);
        AudioCacheService cache = Device.service(AudioCacheService.class);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Groups: 14 stream, 16 pause, 17 stop, 18 rewind, 19 delete.
        assertEquals(Arrays.asList(14), longPress(row(activity, 0), menu));
        select(activity, menu, 14);
        assertTrue(service.isPlaying() && service.isStreaming());
        // Advancing the main looper by half a second lets the posted playback updates run before
        // the next long press reads the state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(longPress(row(activity, 0), menu).containsAll(Arrays.asList(16, 17, 18)));
        select(activity, menu, 16);
        assertTrue(service.isPaused());
        String uri = service.getCurrentItem().uri;
        // A saved progress of 400 is set, so the rewind below must reset both the player position
        // and the saved progress to 0.
        cache.setProgress(uri, 400);
        longPress(row(activity, 0), menu);
        select(activity, menu, 18);
        assertEquals(0, service.getPosition());
        assertEquals(0, cache.getProgress(uri));
        longPress(row(activity, 0), menu);
        select(activity, menu, 17);
        assertTrue(service.isStopped());
        // A downloaded copy can be deleted.
        cache.download(rows(activity).getItem(1).uri, false);
        Device.runServices();
        // A cached copy adds delete, group 19, to the row's menu.
        assertTrue(longPress(row(activity, 1), menu).contains(19));
        select(activity, menu, 19);
        assertFalse(cache.isCached(rows(activity).getItem(1).uri));
    }

    /** Taps a row and starts the episode screen that the tap (through the interstitial) starts. */
    private static Activity episode(Activity activity, int position) {
        // The row's tap starts an intent; its component decides which class is built, as in open.
        row(activity, position).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity episode = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        Device.runServices();
        return episode;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void episodeScreen_playStreams_menuDownloadsAndDeletes() throws Exception {
        Activity list = open();
        AudioService service = Device.service(AudioService.class);
        AudioCacheService cache = Device.service(AudioCacheService.class);
        Activity episode = episode(list, 0);
        click(episode, R.id.play);
        assertTrue(service.isPlaying() && service.isStreaming());
        // The status while playing is kept so that after pause and play it can be checked to read
        // the same again.
        String playing = text(episode, R.id.status_text);
        click(episode, R.id.pause);
        click(episode, R.id.play);
        assertEquals(playing, text(episode, R.id.status_text));
        String uri = rows(list).getItem(0).uri;
        shadowOf(episode).clickMenuItem(R.id.download);
        Device.runServices();
        assertTrue(cache.isCached(uri));
        // The download menu item caches the episode, and the status text then reads "Downloaded".
        assertEquals("Downloaded", text(episode, R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.delete);
        Device.runServices();
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void episodeScreen_showsTheSavedPosition_keptWhenDownloadedWhileAnotherEpisodePlays() throws Exception {
        Activity list = open();
        AudioCacheService cache = Device.service(AudioCacheService.class);
        String uri = rows(list).getItem(1).uri;
        // The second episode gets a saved position of 2500. With nothing playing, next only
        // selects row 0, so play starts the first episode instead.
        cache.setProgress(uri, 2500);
        click(list, R.id.next);
        click(list, R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Activity episode = episode(list, 1);
        // The episode screen's seekbar shows the second episode's saved 2500.
        assertEquals(2500, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        shadowOf(episode).clickMenuItem(R.id.download);
        Device.runServices();
        assertTrue(cache.isCached(uri));
        // Downloading while the first episode plays leaves the second episode's saved position
        // unchanged.
        assertEquals(2500, cache.getProgress(uri));
    }

    @Test
    public void optionsMenu_preferencesAndUp() throws Exception {
        Activity activity = open();
        shadowOf(activity).clickMenuItem(R.id.preferences);
        // The preferences item starts PodcastPreferences, and the home item starts the launcher
        // activity.
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void episodeScreen_playInDownloadMode_downloadsThenPlaysFromTheCache() throws Exception {
        Activity list = open();
        AudioService service = Device.service(AudioService.class);
        // commit writes synchronously, so the episode screen opened next already reads DOWNLOAD as
        // its play mode.
        PreferenceManager.getDefaultSharedPreferences(list).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        Activity episode = episode(list, 1);
        // In download mode, play first caches the episode and then plays it from the cache, as the
        // three checks confirm.
        click(episode, R.id.play);
        String uri = rows(list).getItem(1).uri;
        assertTrue(Device.service(AudioCacheService.class).isCached(uri));
        assertEquals(uri, service.getCurrentItem().uri);
        assertTrue(service.isPlaying() && service.isPlayingFromCache());
    }
}
