package com.dormeren.ansheedmp3;

final class Podcast32477$17 implements Runnable {
    final Podcast32477 podcast;
    final AudioItem item;

    Podcast32477$17(Podcast32477 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.enableStopButton();
        // Unlike the callback, this refreshes the dialog before the fields are set.
        this.podcast.refreshTrackInfoDialog();
        this.podcast.infoTitle = this.item.title;
        this.podcast.infoArtist = "";
        this.podcast.infoAlbum = "";
        this.podcast.infoYear = "";
        this.podcast.infoShoutcast = "";
        this.podcast.infoDescription = this.item.description;
        this.podcast.processPositiveButton();
        this.podcast.trackInfoShowing = true;
        this.podcast.showDialog(2);
    }
}
