/*
 * No-lookup path for one item on Podcast32486: it drops the pending task and item, overwrites the
 * shared track info fields and then opens dialog 2 in place of dialog 3.
 */
package com.dormeren.ansheedmp3;

/**
 * Shows dialog 2 using only the item's title and description, with all looked-up fields blank.
 */
final class Podcast32486ShowDialogRunnable implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scrolling starts from the top for each item shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Podcast32486ShowDialogRunnable(Podcast32486 podcast32486, AudioItem audioitem)
    {
        owner = podcast32486;
        item = audioitem;
    }

    final Podcast32486 owner;
    final AudioItem item;

}
