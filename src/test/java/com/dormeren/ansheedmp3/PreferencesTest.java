/*
 * Drives the preferences screen as a user would: it opens PodcastPreferences and checks that the
 * default play mode starts on Stream. It then picks the second entry from the list's dialog and
 * checks that both the summary and getDefaultPlayMode report Download.
 */
package com.dormeren.ansheedmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 2 (Preferences): the default play mode is chosen in PodcastPreferences and read back. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void choosingThePlayModeShowsItAndStoresIt() {
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        assertEquals("Preferences", activity.getSupportActionBar().getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The summary shows the chosen entry's label, so it also checks the stored default.
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // Tap the preference and pick the second entry in its dialog.
        mode.performClick();
        // Runs the posted work so the list dialog is shown before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        // Lets the click's change reach the preference and its storage before they are read back.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Download", mode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
