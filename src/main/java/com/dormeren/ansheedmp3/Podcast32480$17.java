package com.dormeren.ansheedmp3;

/**
 * Used without fetched info: shows the item's own title and description with every other field
 * empty, then dialog 2.
 */
final class Podcast32480$17 implements Runnable
{
    final Podcast32480 podcast;
    final AudioItem item;

    Podcast32480$17(Podcast32480 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast32480.clearTrackInfo(podcast);
        Podcast32480.saveListPosition(podcast);
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.refreshTrackDisplay();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
