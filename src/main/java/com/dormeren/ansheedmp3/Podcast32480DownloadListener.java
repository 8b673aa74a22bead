package com.dormeren.ansheedmp3;

/**
 * Download listener for one item; it hands the finished result to showTrackInfo for that item.
 */
final class Podcast32480DownloadListener implements StreamInfoTask.DownloadListener
{
    final Podcast32480 podcast;
    final AudioItem item;

    Podcast32480DownloadListener(Podcast32480 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        podcast.onTrackInfoReady(item, result);
    }

    @Override
    public final void onError(String lastBadHtml, int primaryHttpStatus)
    {
        // Only statuses -3 and -1 record lastBadHtml; any other status keeps the previous value.
        if ((primaryHttpStatus == -3) ||
            (primaryHttpStatus == -1))
        {
            podcast.lastBadHtml = lastBadHtml;
        }
    }
}
