package com.IxvoTor.bestsongs;

import android.widget.Toast;

// closes the progress dialog and reports that the track info could not be fetched

final class Audioplayer_1588636320_a0c8303155_TrackInfoFailureNotifier
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first, as in the other track info callbacks.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final AudioplayerActivity owner;

    Audioplayer_1588636320_a0c8303155_TrackInfoFailureNotifier(AudioplayerActivity audioplayer)
    {
        owner = audioplayer;
    }
}
