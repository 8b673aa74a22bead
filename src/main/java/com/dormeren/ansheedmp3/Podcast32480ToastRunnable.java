/*
 * Closes dialog 3 on the podcast screen and shows a long toast saying track info could not be
 * fetched.
 */
package com.dormeren.ansheedmp3;

import android.widget.Toast;

final class Podcast32480ToastRunnable implements Runnable
{
  final Podcast32480 podcast;

  Podcast32480ToastRunnable(Podcast32480 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    Toast.makeText(podcast,
      R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
