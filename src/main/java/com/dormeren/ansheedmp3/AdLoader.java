package com.dormeren.ansheedmp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: there is none here. A banner loads nothing and hides its
 * container; an interstitial shows nothing and runs its action at once.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** The container may be null (a layout without an ad slot). */
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Runs the action (e.g. opening an episode screen) once, as after a closed interstitial. */
    public static void showInterstitial(Activity activity, Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    /** No interstitial is pending, so there is nothing to reset. */
    public static void onActivityRestart() {
    }
}
