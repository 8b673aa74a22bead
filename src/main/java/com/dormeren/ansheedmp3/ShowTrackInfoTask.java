/*
 * Fills the podcast's track info fields from an item's title and description alone, blanking
 * artist, album, year and shoutcast. It then replaces dialog 3 with dialog 2 and clears the
 * pending info request.
 */
package com.dormeren.ansheedmp3;

final class ShowTrackInfoTask implements Runnable {
    final Podcast32479 podcast;
    final AudioItem item;

    ShowTrackInfoTask(Podcast32479 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.infoTask = null;
        podcast.pendingItem = null;
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
