package com.dormeren.ansheedmp3;

/**
 * Passes a finished download for one item back to its Podcast32482.
 */
final class Podcast32482DownloadListener implements StreamInfoTask.DownloadListener
{
	
	Podcast32482DownloadListener(Podcast32482 podcast32482, AudioItem anAudioItem)
	{
		podcast = podcast32482;
		item = anAudioItem;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		podcast.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int errorCode)
	{
		// Only codes -3 and -1 keep the url; other codes leave lastBadHtml as it was.
		if (errorCode == -3 || errorCode == -1)
		{
			podcast.lastBadHtml = url;
		}
	}
	
	final Podcast32482 podcast;
	final AudioItem item;
}
