/*
 * Receives track lookup results for one AudioItem on behalf of an AudioplayerActivity: a result
 * goes to AudioplayerActivity.readTrackInfo with both, and an error with FILE_GONE or NOT_IN_CACHE
 * stores its query URI on the activity.
 */
package com.IxvoTor.bestsongs;

final class Audioplayer_1588636320_a0c8303155_TrackDownloadListener implements TrackListenerHost.TrackResultListener
{

    @Override
    public final void onTrackResult(TrackItem trackitem)
    {
        AudioplayerActivity.readTrackInfo(owner, item, trackitem);
    }

    @Override
    public final void onError(String queryUri, int code)
    {
        // Only FILE_GONE and NOT_IN_CACHE store the query URI. All other codes are ignored.
        if (code == TrackListenerHost.FILE_GONE || code == TrackListenerHost.NOT_IN_CACHE)
        {
            owner.failedQueryUri = queryUri;
            return;
        }
    }

    /**
     * Both are fixed at construction and passed unchanged to readTrackInfo.
     */
    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_1588636320_a0c8303155_TrackDownloadListener(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }
}
