package com.dormeren.ansheedmp3;

/**
 * Fills the track fields for one item from fetched info, replacing dialog 3 with dialog 2.
 */
final class Podcast32480$16 implements TrackInfoCallback
{
    final Podcast32480 podcast;
    final AudioItem item;

    Podcast32480$16(Podcast32480 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        podcast.removeDialog(3);
        Podcast32480.clearTrackInfo(podcast);
        podcast.trackTitle = item.title;
        // With no info, artist, album and year are set to empty strings while the title and
        // description still come from the item.
        if (info != null)
        {
            podcast.trackArtist = info.artist;
            podcast.trackAlbum = info.album;
            podcast.trackYear = info.year;
        }
        else
        {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.refreshTrackDisplay();
        podcast.showingTrackInfo = true;
        Podcast32480.saveListPosition(podcast);
        podcast.showDialog(2);
    }
}
