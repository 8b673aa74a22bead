/*
 * Failure path for a Podcast32486 track lookup: removes dialog 3 and shows a long
 * unable_to_get_track_info toast, with the owner as Context.
 */
package com.dormeren.ansheedmp3;

import android.widget.Toast;

final class Podcast32486ToastRunnable implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast32486ToastRunnable(Podcast32486 podcast32486)
    {
        owner = podcast32486;
    }

    final Podcast32486 owner;

}
