/*
 * Shows the podcast preferences from XML and keeps each list preference's summary equal to the
 * label of its chosen entry. The play mode summary is set on resume, and later changes update
 * summaries through a listener that is registered only between onResume and onPause.
 */
package com.dormeren.ansheedmp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    /* Builds the preference screen, attaches it to the manager and looks up the play mode preference. */
    @Override
    public void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // The cast requires the XML to define DEFAULT_PLAY_MODE as a ListPreference, the key
        // getDefaultPlayMode reads.
        this.playModePreference =
                (ListPreference) /* @NonNull */ findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(sharedPref != null) {
            // After this, summaries stop updating until the next resume.
            sharedPref.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on each resume, so a value changed while paused still shows.
        this.playModePreference.setSummary(
                playModePreference.getEntry().toString());

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(sharedPref != null) {
            sharedPref.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final Preference preference = findPreference(key);
        // Only list preferences get their summary replaced with the chosen entry's label; other
        // keys are ignored.
        if(preference instanceof ListPreference) {
            preference.setSummary(
                    /* @NonNull */ ((ListPreference) preference).getEntry());
        }
    }
}
