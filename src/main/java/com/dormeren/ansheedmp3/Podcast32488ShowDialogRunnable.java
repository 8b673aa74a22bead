package com.dormeren.ansheedmp3;

final class Podcast32488ShowDialogRunnable implements Runnable {
    private final Podcast32488 outer;
    private final AudioItem item;

    Podcast32488ShowDialogRunnable(Podcast32488 podcast32488, AudioItem audioItem) {
        outer = podcast32488;
        item = audioItem;
    }

    /**
     * Fills only title and path and clears the other fields, so details from an earlier item are
     * not shown.
     */
    @Override
    final public void run() {
        // Close Getting track info dialog and show Podcast info
        outer.removeDialog(3);
        Podcast32488.access$4700(outer);
        Podcast32488.access$4900(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Podcast32488.access$4500(outer);
        outer.showInfo = true;
        outer.showDialog(2);
    }
}
