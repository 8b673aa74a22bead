package com.dormeren.ansheedmp3;

final class Podcast32488DownloadListener implements StreamInfoTask.DownloadListener {
    private final Podcast32488 outer;
    private final AudioItem item;

    Podcast32488DownloadListener(Podcast32488 podcast32488, AudioItem audioItem) {
        outer = podcast32488;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        Podcast32488.access$2700(outer, item, downloadResult);
    }

    @Override
    public final void onStatus(String text, int i) {
        // Only status codes -3 and -1 update the displayed status text. All other codes are
        // ignored.
        if (i == -3 || i == -1) {
            outer.statusText = text;
        }
    }
}
