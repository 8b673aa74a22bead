/*
 * Turns a finished track-info lookup into the podcast's info dialog. It closes dialog 3, clears
 * the pending task and item, takes the title and description from the item and the artist, album
 * and year from the result, and then shows dialog 2.
 */
package com.dormeren.ansheedmp3;

final class Podcast32477TrackInfoCallback implements TrackInfoListener {
    final Podcast32477 podcast;
    final AudioItem item;

    Podcast32477TrackInfoCallback(Podcast32477 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTask = null; this.podcast.pendingItem = null;
        this.podcast.infoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (info != null) {
            this.podcast.infoArtist = info.artist;
            this.podcast.infoAlbum = info.album;
            this.podcast.infoYear = info.year;
        } else {
            this.podcast.infoArtist = "";
            this.podcast.infoAlbum = "";
            this.podcast.infoYear = "";
        }
        this.podcast.infoShoutcast = "";
        this.podcast.infoDescription = this.item.description;
        this.podcast.infoScrollY = 0;
        this.podcast.trackInfoShowing = true;
        this.podcast.showDialog(2);
    }
}
