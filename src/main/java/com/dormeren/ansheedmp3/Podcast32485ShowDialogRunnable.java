/*
 * Fallback display for one captured item on Podcast32485: the pending lookup is cleared, the
 * shared track info fields are overwritten and dialog 3 is replaced by dialog 2.
 */
package com.dormeren.ansheedmp3;

/**
 * Shows only the item's title and description, with the other fields blank.
 */
final class Podcast32485ShowDialogRunnable implements Runnable {
    final Podcast32485 outer;
    final AudioItem audioItem;
    Podcast32485ShowDialogRunnable(Podcast32485 podcast, AudioItem audioItem) {
        outer = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.trackInfoScrollY = 0;
        // showingTrackInfo is set only after every field is filled, just before dialog 2 opens.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
