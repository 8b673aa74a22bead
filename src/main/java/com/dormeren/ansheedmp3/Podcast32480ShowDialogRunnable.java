/*
 * Shows the podcast's track-info dialog with no looked-up data. It closes dialog 3, clears the
 * pending task and item, and fills the dialog from the item's title and description only.
 */
package com.dormeren.ansheedmp3;

final class Podcast32480ShowDialogRunnable implements Runnable
{
    final Podcast32480 podcast;
    final AudioItem item;

    Podcast32480ShowDialogRunnable(Podcast32480 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Resetting the scroll makes the dialog open at its top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
