/*
 * A Runnable that removes the activity's dialog 3 and then shows a long toast saying the track
 * info could not be fetched.
 */
package com.IxvoTor.bestsongs;

import android.widget.Toast;

final class Audioplayer_1588619563_9c506c6400_TrackInfoFailureNotifier
        implements Runnable {

    private final AudioplayerActivity activity;

    Audioplayer_1588619563_9c506c6400_TrackInfoFailureNotifier(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
