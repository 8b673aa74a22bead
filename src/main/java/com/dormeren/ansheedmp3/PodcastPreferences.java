/*
 * Shows the podcast preference screen in its own activity with an up button, and gives other code
 * the saved default play mode.
 */
package com.dormeren.ansheedmp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Activity that shows the podcast preferences.
 */
public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads DEFAULT_PLAY_MODE from the default preferences, the store PodcastPreferencesFragment
     * edits, falling back to STREAM when unset; a stored string that is not a PlayerType name
     * makes valueOf throw IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType result = PlayerType.STREAM;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if(sharedPref != null) {
            String defaultResult = result.name();
            String modeName = sharedPref.getString(
                    "DEFAULT_PLAY_MODE", defaultResult);
            result = PlayerType.valueOf(modeName);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        /* Display the preference fragment. */
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();

        // The toolbar is optional in the layout, and the action bar setup below is skipped when
        // there is no bar.
        this.toolbar = findViewById(R.id.toolbar);
        if(this.toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {  
        int id = item.getItemId();
        // The up button closes this activity rather than opening a parent.
        if(id == android.R.id.home) {
            finish(); 
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // ActivityTracker is told after the base onStop has run.
        ActivityTracker.onActivityStopped(this);
    }
}
