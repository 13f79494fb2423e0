package com.IxvoTor.bestsongs;

final class AudioplayerActivity$16 implements TrackListenerHost.TrackResultListener {

	final AudioItem audioItem;
	final AudioplayerActivity activity;

	AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.audioItem = item;
	}

	@Override
	public final void onTrackResult(TrackItem result) {
		AudioplayerActivity.readTrackInfo(this.activity, this.audioItem, result);
	}

	@Override
	public final void onError(String queryUri, int error) {
		// Only FILE_GONE and NOT_IN_CACHE record the failing query URI; other errors are ignored
		// here.
		if ((error == TrackListenerHost.FILE_GONE) || (error == TrackListenerHost.NOT_IN_CACHE)) {
			this.activity.failedQueryUri = queryUri;
		}
	}
}
