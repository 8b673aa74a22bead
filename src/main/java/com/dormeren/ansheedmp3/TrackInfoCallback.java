/*
 * Fills the podcast's track info fields from an item and the received track info, clears the
 * pending request, removes dialog 3 and shows dialog 2.
 */
package com.dormeren.ansheedmp3;

final class TrackInfoCallback implements TrackInfoListener {
    final Podcast32479 podcast;
    final AudioItem item;

    TrackInfoCallback(Podcast32479 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        podcast.removeDialog(3);
        podcast.infoTask = null;
        podcast.pendingItem = null;
        podcast.trackTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year left blank, as
        // ShowTrackInfoTask does.
        if (trackinfo != null) {
            podcast.trackArtist = trackinfo.artist;
            podcast.trackAlbum = trackinfo.album;
            podcast.trackYear = trackinfo.year;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
