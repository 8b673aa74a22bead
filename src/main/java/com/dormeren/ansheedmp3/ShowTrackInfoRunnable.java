/*
 * Runnable for one item that removes dialog 3 on outer, clears its pending task and item, fills
 * the track-info fields from the item's title and description with the other fields blank, and
 * then shows dialog 2.
 */
package com.dormeren.ansheedmp3;

final class ShowTrackInfoRunnable implements Runnable {
	private final AudioItem item;
	private final Podcast32489 outer;

	ShowTrackInfoRunnable(final Podcast32489 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		outer.pendingTask = null;
		outer.pendingItem = null;

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// Each new display starts at the top.
		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
