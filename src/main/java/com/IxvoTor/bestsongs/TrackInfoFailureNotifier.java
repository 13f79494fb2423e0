package com.IxvoTor.bestsongs;

import android.widget.Toast;

final class TrackInfoFailureNotifier implements Runnable {
    final AudioplayerActivity audioplayer_1588634579_ec09f3acc5;

    TrackInfoFailureNotifier(AudioplayerActivity activity) {
        this.audioplayer_1588634579_ec09f3acc5 = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed here as well, as on the success paths, before the failure is shown.
        this.audioplayer_1588634579_ec09f3acc5.removeDialog(3);
        Toast.makeText(
                this.audioplayer_1588634579_ec09f3acc5,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
