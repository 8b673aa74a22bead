/*
 * Passes a stream-info download back to the podcast: a finished result goes to showTrackInfo
 * together with the item this listener was made for.
 */
package com.dormeren.ansheedmp3;

final class Podcast32478DownloadListener implements StreamInfoTask.DownloadListener {


    Podcast32478DownloadListener(Podcast32478 podcast, AudioItem item)
    {
        super();
        this.podcast = podcast;
        this.item = item;
    }

	@Override
	public final void onDownloadComplete(DownloadResult result) {
        podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
        // keep the text only for these two error codes
        if (errorCode == -3 ||
        	errorCode == -1) {
      	  // Any other error code keeps the earlier lastBadHtml value.
      	  podcast.lastBadHtml = url;
        }
	}

    final Podcast32478 podcast;
    final AudioItem item;
}
