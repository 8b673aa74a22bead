/*
 * Receives the tags read for one AudioItem and fills Podcast32487's trackInfo fields, then opens
 * dialog 2. It first closes dialog 3 and clears pendingTask and pendingItem. Artist, album and
 * year come from the tags, while the title and description come from the item.
 */
package com.dormeren.ansheedmp3;

final class Podcast32487TrackInfoCallback implements TrackInfoListener {
    final Podcast32487 podcast;
    final AudioItem item;
    
    Podcast32487TrackInfoCallback(final Podcast32487 podcast, final AudioItem audioItem) {
        super();
        this.podcast = podcast;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.podcast.removeDialog(3);
        this.podcast.pendingTask = null;
        this.podcast.pendingItem = null;
        // The item's title is used even when info carries a title of its own.
        this.podcast.trackInfoTitle = this.item.title;
        // A null info means the tags could not be read, so the fields become "" rather than null.
        if (info != null) {
            this.podcast.trackInfoArtist = info.artist;
            this.podcast.trackInfoAlbum = info.album;
            this.podcast.trackInfoYear = info.year;
        }
        else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
