/*
 * Ends a track-info lookup by opening the podcast's info dialog. It clears trackInfoTask and
 * trackInfoItem, then takes the title and description from the item and the artist, album and year
 * from the result.
 */
package com.dormeren.ansheedmp3;

final class Podcast32480TrackInfoCallback implements TrackInfoListener
{
    final Podcast32480 podcast;
    final AudioItem item;

    Podcast32480TrackInfoCallback(Podcast32480 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        // A null result leaves those three fields empty rather than holding values from an earlier
        // track.
        if (info != null)
        {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        }
        else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
