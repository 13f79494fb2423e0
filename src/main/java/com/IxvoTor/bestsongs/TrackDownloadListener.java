package com.IxvoTor.bestsongs;

final class TrackDownloadListener implements TrackFetcher.TrackResultListener {
    final Audioplayer_1588634579_ec09f3acc5 outer;
    final AudioItem item;

    TrackDownloadListener(Audioplayer_1588634579_ec09f3acc5 activity,
            AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackItem trackItem) {
        Audioplayer_1588634579_ec09f3acc5.access$3300(this.outer, this.item,
                trackItem);
    }

    @Override
    public final void onError(String target, int code) {
        // Only codes -3 and -1 record the target in lastFailedTarget; any other error code is
        // ignored.
        if ((code == -3) || (code == -1))
            this.outer.lastFailedTarget = target;
    }

}
