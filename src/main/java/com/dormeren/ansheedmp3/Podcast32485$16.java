package com.dormeren.ansheedmp3;

/**
 * Fills the track-info fields from the received info and then shows dialog 2.
 */
final class Podcast32485$16 implements TrackInfoCallback {
    final Podcast32485 outer;
    final AudioItem audioItem;
    Podcast32485$16(Podcast32485 podcast, AudioItem audioItem) {
        outer = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Podcast32485.resetTrackInfo(outer);
        outer.trackInfoTitle = audioItem.title;
        // With no info, artist, album and year are set to empty strings.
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

        // Bound only after every field is assigned, so the view never shows a mix of old and new
        // values.
        Podcast32485.bindTrackInfo(outer);

        // Set before updateTrackInfoView so the update sees the flag as true.
        outer.showingTrackInfo = true;
        Podcast32485.updateTrackInfoView(outer);
        outer.showDialog(2);
    }
}
