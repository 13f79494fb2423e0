package com.IxvoTor.bestsongs;

final class Audioplayer_1588619563_9c506c6400$16
        implements TrackListenerHost.TrackResultListener {

    private final AudioItem item;

    private final AudioplayerActivity activity;

    Audioplayer_1588619563_9c506c6400$16(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackResult(TrackItem i) {
        AudioplayerActivity.readTrackInfo(activity, item, i);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 record the message. Any other error leaves failedQueryUri
        // unchanged.
        if (errorCode == -3 || errorCode == -1)
            activity.failedQueryUri = message;
    }
}
