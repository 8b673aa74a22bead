package com.dormeren.ansheedmp3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric (run: mvn -q test -Dtest=RunApp): resolves the
 * MAIN/LAUNCHER activity from the manifest, starts it (with the stand-in media host up) and prints
 * its title and list entries.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /** The manifest's MAIN/LAUNCHER activity. */
    @SuppressWarnings("unchecked")
    static Class<? extends Activity> launcherClass() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        return (Class<? extends Activity>) Class.forName(info.activityInfo.name);
    }

    @Test
    public void run() throws Exception {
        stubs.MediaHost.start();
        Activity activity = Robolectric.buildActivity(launcherClass()).setup().get();
        System.out.println(activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
