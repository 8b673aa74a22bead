/*
 * Lists the screens named in the activity_000_screens array, titling each with its activity's
 * label from the manifest, and starts the tapped one by class name. The screens array is kept so
 * that a list position maps back to its class name.
 */
package com.dormeren.ansheedmp3;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start ("activity 000"): lists the playlist screens by their manifest labels and opens
 * the one tapped.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    private String[] screens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screens = getResources().getStringArray(R.array.activity_000_screens);
        PackageManager pm = getPackageManager();
        List<CharSequence> titles = new ArrayList<CharSequence>();
        for (String screen : screens) {
            try {
                titles.add(pm.getActivityInfo(new ComponentName(this, screen), 0).loadLabel(pm));
            } catch (PackageManager.NameNotFoundException e) {
                // A class name with no manifest entry shows as the raw name, so titles keeps one
                // entry per screen, in the same order.
                titles.add(screen);
            }
        }
        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes screens directly, which holds because titles was built one entry
        // per screen in the same order.
        startActivity(new Intent().setClassName(this, screens[position]));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.main_activity);
    }
}
