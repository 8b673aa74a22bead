package com.dormeren.ansheedmp3;

import android.widget.Toast;

final class Podcast32486ToastRunnable implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast32486ToastRunnable(Podcast32486 podcast32486)
    {
        owner = podcast32486;
    }

    final Podcast32486 owner;

}
