/*
 * Runnable that removes dialog 3 on outer and shows a long toast saying that track info could not
 * be obtained.
 */
package com.dormeren.ansheedmp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Podcast32489 outer;

	TrackInfoErrorRunnable(final Podcast32489 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
