package com.IxvoTor.bestsongs;

final class Audioplayer_1588635529_26fa04320c$16 implements TrackListenerHost.TrackResultListener {
	final AudioplayerActivity op;
	final AudioItem item;
	Audioplayer_1588635529_26fa04320c$16(AudioplayerActivity audioplayer, AudioItem audioitem) {
		op = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackResult(TrackItem result) {
		AudioplayerActivity.readTrackInfo(op, item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only FILE_GONE and NOT_IN_CACHE record the message. Any other code leaves failedQueryUri
		// unchanged.
		if (code == TrackListenerHost.FILE_GONE || code == TrackListenerHost.NOT_IN_CACHE)
			op.failedQueryUri = message;
	}
}
