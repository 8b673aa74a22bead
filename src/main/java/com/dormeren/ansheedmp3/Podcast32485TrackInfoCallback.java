/*
 * Receives the tags read for one AudioItem and fills Podcast32485's track-info fields, then opens
 * dialog 2. First it closes dialog 3 and clears trackInfoTask and pendingTrackItem. The title and
 * description come from the item and the other fields from the tags.
 */
package com.dormeren.ansheedmp3;

final class Podcast32485TrackInfoCallback implements TrackInfoListener {
    final Podcast32485 outer;
    final AudioItem audioItem;
    Podcast32485TrackInfoCallback(Podcast32485 podcast, AudioItem audioItem) {
        outer = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        // TrackInfo.title is ignored, and the item's title is shown instead.
        outer.trackInfoTitle = audioItem.title;
        // A null TrackInfo means the tags could not be read, so the fields get "" instead of null.
        if (null != trackInfo) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;

        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
