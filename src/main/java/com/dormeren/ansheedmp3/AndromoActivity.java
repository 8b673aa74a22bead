package com.dormeren.ansheedmp3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

/**
 * Base of every screen: sets the subclass's content view, makes the layout's toolbar the action
 * bar and leads Up to the parent screen (detail screens just close).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go Up to: the first class of
     * getParentClassNamesArray() that exists and is not the screen itself.
     */
    public static class ActivityHelper {

        public ActivityHelper() {
        }

        /** The style ("material" in every screen) does not change the answer. */
        public boolean isReachable(AndromoActivity activity, String style) {
            return getParentClassName(activity) != null;
        }

        static String getParentClassName(AndromoActivity activity) {
            String[] names;
            try {
                names = activity.getParentClassNamesArray();
            } catch (android.content.res.Resources.NotFoundException e) {
                return null;
            }
            for (int i = 0; names != null && i < names.length; i++) {
                if (names[i].equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    Class.forName(names[i]);
                    return names[i];
                } catch (ClassNotFoundException e) {
                    // Not in this build; try the next one.
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    /**
     * Runs after the subclass's onCreate, once its stubs are inflated. No swatch is extracted
     * here, so the colours are -1: the theme's.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    /** Up: a detail screen closes; any other screen goes back to its parent. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                String parent = ActivityHelper.getParentClassName(this);
                if (parent == null) {
                    return super.onOptionsItemSelected(item);
                }
                Intent intent = new Intent().setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sets the screen's title, shown in the toolbar. */
    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The list screens' player bar: the controls stub inflated, its buttons sent to the listener. */
    protected void inflatePlayerBar(View.OnClickListener listener) {
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.music_controls);
        controls.inflate();
        for (int button : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(button).setOnClickListener(listener);
        }
    }

    /** The screens inflate their menu and return this; no items are shared between screens. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Calls the subclass's setContentView(int) with its layout. */
    protected abstract void setContentView();

    /** The class names of the screens Up may lead to. */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** False: the window keeps the theme's colours. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** The toolbar colour and its text colour, -1 each for the theme's. */
    protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
    }

    /** A later chance to load the screen's ads; AdLoader loads none. */
    public void onDelayedAdLoad() {
    }
}
