/*
 * Copies the tags read for one AudioItem into Podcast32486's track-info fields and opens dialog 2.
 * It first closes dialog 3 and clears trackInfoTask and trackInfoItem. The title and description
 * come from the item, and shoutcast is blank.
 */
package com.dormeren.ansheedmp3;

final class Podcast32486TrackInfoCallback implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        // The item's title wins over any title in the tags.
        owner.trackInfoTitle = item.title;
        // A null track means the tags could not be read, so the fields become empty strings.
        if(track != null)
        {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Podcast32486TrackInfoCallback(Podcast32486 podcast32486, AudioItem audioitem)
    {
        owner = podcast32486;
        item = audioitem;
    }

    final Podcast32486 owner;
    final AudioItem item;

}
