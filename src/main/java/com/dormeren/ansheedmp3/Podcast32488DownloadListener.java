package com.dormeren.ansheedmp3;

final class Podcast32488DownloadListener implements StreamInfoTask.DownloadListener {
    private final Podcast32488 outer;
    private final AudioItem item;

    Podcast32488DownloadListener(Podcast32488 podcast32488, AudioItem audioItem) {
        outer = podcast32488;
        item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        outer.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only status codes -3 and -1 update the remembered bad statistics page. All other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = url;
        }
    }
}
