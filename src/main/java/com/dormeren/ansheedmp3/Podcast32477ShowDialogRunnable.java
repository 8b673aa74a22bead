/*
 * Opens dialog 2 for one item using only its own title and description, after clearing the pending
 * lookup and blanking the other track fields.
 */
package com.dormeren.ansheedmp3;

final class Podcast32477ShowDialogRunnable implements Runnable {
    final Podcast32477 podcast;
    final AudioItem item;

    Podcast32477ShowDialogRunnable(Podcast32477 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // The pending task and item are dropped before the dialog opens, in the same way as the
        // track info callback.
        this.podcast.trackInfoTask = null; this.podcast.pendingItem = null;
        this.podcast.infoTitle = this.item.title;
        this.podcast.infoArtist = "";
        this.podcast.infoAlbum = "";
        this.podcast.infoYear = "";
        this.podcast.infoShoutcast = "";
        this.podcast.infoDescription = this.item.description;
        this.podcast.infoScrollY = 0;
        this.podcast.trackInfoShowing = true;
        this.podcast.showDialog(2);
    }
}
