package com.dormeren.ansheedmp3;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run (the action handed to AdLoader.showInterstitial).
 */
public final class StartActivityAction implements Runnable {

    private final Context context;
    private final Intent intent;

    public StartActivityAction(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
