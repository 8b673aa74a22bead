package com.dormeren.ansheedmp3;

final class Podcast32488TrackInfoCallback implements TrackInfoListener {
    private final Podcast32488 outer;
    private final AudioItem item;

    Podcast32488TrackInfoCallback(Podcast32488 podcast32488, AudioItem audioItem) {
        outer = podcast32488;
        item = audioItem;
    }

    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
        // Close Getting track info dialog and show Podcast info
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null trackInfo clears artist, album and year, so values from a previously shown item
        // never carry over.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The comment field is always cleared, even when track info was found.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
