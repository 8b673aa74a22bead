package com.dormeren.ansheedmp3;

final class Podcast32488ShowDialogRunnable implements Runnable {
    private final Podcast32488 outer;
    private final AudioItem item;

    Podcast32488ShowDialogRunnable(Podcast32488 podcast32488, AudioItem audioItem) {
        outer = podcast32488;
        item = audioItem;
    }

    /**
     * Fills only title and description and clears the other fields, so details from an earlier item are
     * not shown.
     */
    @Override
    final public void run() {
        // Close Getting track info dialog and show Podcast info
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
