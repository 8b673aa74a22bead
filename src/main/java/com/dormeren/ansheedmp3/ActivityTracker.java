package com.dormeren.ansheedmp3;

import android.app.Activity;

/**
 * Stand-in for the analytics network: there is none here, so screen stops are not reported.
 */
public final class ActivityTracker {

    private ActivityTracker() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
