package com.IxvoTor.bestsongs;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {

	final AudioplayerActivity activity;

	AudioplayerActivity$19(AudioplayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Dialog 3 is closed before the toast shows.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
