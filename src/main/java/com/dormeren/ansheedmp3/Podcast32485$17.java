package com.dormeren.ansheedmp3;

/**
 * Shows only the item's title and description, with the other fields blank.
 */
final class Podcast32485$17 implements Runnable {
    final Podcast32485 outer;
    final AudioItem audioItem;
    Podcast32485$17(Podcast32485 podcast, AudioItem audioItem) {
        outer = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Podcast32485.resetTrackInfo(outer);
        // Unlike the info callback, this update runs before the fields are filled and before
        // showingTrackInfo is set.
        Podcast32485.updateTrackInfoView(outer);
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Podcast32485.bindTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
