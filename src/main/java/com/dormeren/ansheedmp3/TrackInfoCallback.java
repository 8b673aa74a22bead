package com.dormeren.ansheedmp3;

final class TrackInfoCallback implements TrackInfoListener {
    final Podcast32479 podcast;
    final AudioItem item;

    TrackInfoCallback(Podcast32479 podcast1, AudioItem audioitem) {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void onMetadataReady(TrackInfo trackinfo) {
        podcast.removeDialog(3);
        Podcast32479.access$4700(podcast);
        podcast.trackTitle = item.title;
        // Without metadata, the fields are set to empty strings so values from the previously
        // shown track do not remain.
        if (trackinfo != null) {
            podcast.trackArtist = trackinfo.artist;
            podcast.trackAlbum = trackinfo.album;
            podcast.trackYear = trackinfo.year;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        // Always cleared, because this path never has a value for it.
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        Podcast32479.access$4500(podcast);
        // Set before showDialog(2) opens the dialog.
        podcast.showingTrackInfo = true;
        Podcast32479.access$4900(podcast);
        podcast.showDialog(2);
    }
}
