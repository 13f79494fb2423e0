/*
 * Receives a track lookup result for one AudioItem: a TrackItem is passed with that item to
 * AudioplayerActivity.readTrackInfo, while a FILE_GONE or NOT_IN_CACHE error stores the target in
 * the activity's failedQueryUri.
 */
package com.IxvoTor.bestsongs;

final class TrackDownloadListener implements TrackListenerHost.TrackResultListener {
    final AudioplayerActivity outer;
    final AudioItem item;

    TrackDownloadListener(AudioplayerActivity activity,
            AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackResult(TrackItem trackItem) {
        AudioplayerActivity.readTrackInfo(this.outer, this.item,
                trackItem);
    }

    @Override
    public final void onError(String target, int code) {
        // Only FILE_GONE and NOT_IN_CACHE record the target in failedQueryUri; any other error
        // code is ignored.
        if ((code == TrackListenerHost.FILE_GONE)
                || (code == TrackListenerHost.NOT_IN_CACHE))
            this.outer.failedQueryUri = target;
    }

}
