/*
 * Runnable that removes dialog 3 from the audio player activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.IxvoTor.bestsongs;

import android.widget.Toast;

final class Audioplayer_1588635529_26fa04320c_TrackInfoFailureNotifier implements Runnable {
	final AudioplayerActivity activity;
	Audioplayer_1588635529_26fa04320c_TrackInfoFailureNotifier(AudioplayerActivity audioplayer) {
		activity = audioplayer;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
