/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.IxvoTor.bestsongs;

import android.widget.Toast;

final class TrackInfoFailureNotifier implements Runnable {
    final AudioplayerActivity outer;

    TrackInfoFailureNotifier(AudioplayerActivity activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(
                this.outer,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
