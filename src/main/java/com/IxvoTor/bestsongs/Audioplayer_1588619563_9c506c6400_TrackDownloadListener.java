/*
 * Handles the result of a cache lookup for one AudioItem. A found track is handed, with the item
 * and its activity, to AudioplayerActivity.readTrackInfo. A FILE_GONE or NOT_IN_CACHE error stores
 * the query URI on the activity.
 */
package com.IxvoTor.bestsongs;

final class Audioplayer_1588619563_9c506c6400_TrackDownloadListener
        implements TrackListenerHost.TrackResultListener {

    private final AudioItem item;

    private final AudioplayerActivity activity;

    Audioplayer_1588619563_9c506c6400_TrackDownloadListener(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackResult(TrackItem track) {
        // The item captured at construction travels with the track, since TrackItem holds only a
        // url and a path.
        AudioplayerActivity.readTrackInfo(activity, item, track);
    }

    @Override
    public final void onError(String queryUri, int errorCode) {
        // Only FILE_GONE and NOT_IN_CACHE record the query URI. Any other error leaves
        // failedQueryUri unchanged.
        if (errorCode == TrackListenerHost.FILE_GONE
                || errorCode == TrackListenerHost.NOT_IN_CACHE)
            activity.failedQueryUri = queryUri;
    }
}
