/*
 * TrackInfoListener for one item: it removes dialog 3, clears outer's pending task and item,
 * copies the item's title and description plus the received artist, album and year into outer, and
 * then shows dialog 2.
 */
package com.dormeren.ansheedmp3;

final class TrackInfoReceiver implements TrackInfoListener {
	private final Podcast32489 outer;
	private final AudioItem item;

	TrackInfoReceiver(final Podcast32489 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);

		outer.pendingTask = null;
		outer.pendingItem = null;

		outer.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// The scroll position is reset so each new display starts at the top.
		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
}
