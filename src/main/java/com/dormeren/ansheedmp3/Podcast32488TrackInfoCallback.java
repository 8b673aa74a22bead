package com.dormeren.ansheedmp3;

final class Podcast32488TrackInfoCallback implements TrackInfoCallback {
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
        Podcast32488.access$4700(outer);
        outer.infoTitle = item.title;
        // A null trackInfo clears artist, album and genre, so values from a previously shown item
        // never carry over.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment field is always cleared, even when track info was found.
        outer.infoComment = "";
        outer.infoPath = item.path;
        Podcast32488.access$4500(outer);
        outer.showInfo = true;
        Podcast32488.access$4900(outer);
        outer.showDialog(2);
    }
}
