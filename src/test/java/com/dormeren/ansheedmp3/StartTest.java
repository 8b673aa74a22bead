package com.dormeren.ansheedmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1 (Start): the launcher lists the 15 playlist screens by title and opens the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherListsTheScreensAndOpensTheOneTapped() throws Exception {
        MainActivity activity = (MainActivity) Robolectric.buildActivity(RunApp.launcherClass()).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.screen_list);
        String[] screens = activity.getResources().getStringArray(R.array.activity_000_screens);
        assertEquals(15, list.getCount());
        for (int i = 0; i < screens.length; i++) {
            String name = screens[i].substring(screens[i].lastIndexOf('.') + 1);
            int title = activity.getResources().getIdentifier(name + "_activity_title", "string", activity.getPackageName());
            assertEquals(activity.getString(title), list.getItemAtPosition(i).toString());
        }
        // The launcher is its own parent: no Up arrow.
        assertFalse(new AndromoActivity.ActivityHelper().isReachable(activity, "material"));
        // The app's URLs are http ones, which a phone refuses from targetSdkVersion 28 unless allowed.
        assertTrue((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);

        list.performItemClick(null, 14, 14);
        assertEquals("com.dormeren.ansheedmp3.Audio478087",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
