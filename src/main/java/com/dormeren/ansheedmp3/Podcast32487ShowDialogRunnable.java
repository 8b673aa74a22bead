/*
 * Opens Podcast32487's track-info dialog 2 for one AudioItem when there are no tags to show. It
 * closes dialog 3 and clears pendingTask and pendingItem. The title and description come from the
 * item, while artist, album, year and shoutcast are left blank.
 */
package com.dormeren.ansheedmp3;

final class Podcast32487ShowDialogRunnable implements Runnable {
    final Podcast32487 podcast;
    final AudioItem item;
    
    Podcast32487ShowDialogRunnable(final Podcast32487 podcast, final AudioItem audioItem) {
        super();
        this.podcast = podcast;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.pendingTask = null;
        this.podcast.pendingItem = null;
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        // This runs last, after every trackInfo field holds this item's values.
        this.podcast.showDialog(2);
    }
}
