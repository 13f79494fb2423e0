package com.IxvoTor.bestsongs;

final class Audioplayer_1588619563_9c506c6400$16
        implements TrackLookup.Listener {

    private final AudioItem item;

    private final Audioplayer_1588619563_9c506c6400 activity;

    Audioplayer_1588619563_9c506c6400$16(Audioplayer_1588619563_9c506c6400 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackFound(TrackItem i) {
        Audioplayer_1588619563_9c506c6400.handleTrackFound(activity, item, i);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 record the message. Any other error leaves lastErrorMessage
        // unchanged.
        if (errorCode == -3 || errorCode == -1)
            activity.lastErrorMessage = message;
    }
}
