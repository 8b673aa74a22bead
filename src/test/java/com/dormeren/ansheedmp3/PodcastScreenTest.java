package com.dormeren.ansheedmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import stubs.MediaHost;

/** The jobs of a podcast screen, run on each screen as the launcher opens it (GUIDE decision 12). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreenTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Podcast32476"},
                {"Podcast32477"},
                {"Podcast32478"},
        });
    }

    private final String screen;

    public PodcastScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void startDevice() throws Exception {
        MediaHost.start();
        Device.registerMedia();
        Device.serve(AudioService.class);
        Device.serve(AudioCacheService.class);
    }

    /** Taps the screen in the launcher and starts the intent that the tap starts. */
    private Activity open() throws Exception {
        Activity launcher = Robolectric.buildActivity(RunApp.launcherClass()).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_screens))
                .indexOf("com.dormeren.ansheedmp3." + screen);
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        Device.runServices();
        return activity;
    }

    /** The text of row i, laid out as the screen shows it. */
    private static String row(Activity activity, int i) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        View row = recycler.findViewHolderForAdapterPosition(i).itemView;
        return ((TextView) row.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void opensExpandsTheFeedLoadsTheSavedCopyAndRefreshes() throws Exception {
        Activity activity = open();
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(screen + " episode 1", row(activity, 0));
        assertEquals(screen + " episode 2", row(activity, 1));

        // Within a day the saved copy is loaded, not the feed: mark the copy to tell them apart.
        File saved = RuntimeEnvironment.getApplication().getFileStreamPath(screen + "_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace(screen + " episode 2", "Saved episode").getBytes(StandardCharsets.UTF_8));
        Activity again = open();
        assertEquals("Saved episode", row(again, 1));

        assertTrue(again.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        Device.runServices();
        assertEquals(screen + " episode 2", row(again, 1));
    }

    @Test
    public void tapOnARowOpensTheEpisodeScreen() throws Exception {
        Activity activity = open();
        row(activity, 1);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.dormeren.ansheedmp3." + screen + "_Episode", intent.getComponent().getClassName());
        Activity episode = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        Device.runServices();
        assertEquals(screen + " episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Second stand-in episode of " + screen,
                ((TextView) episode.findViewById(R.id.description_text)).getText().toString());
    }
}
