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
		// Only codes -3 and -1 record the message. Any other code leaves failedQueryUri
		// unchanged.
		if (code == -3 || code == -1)
			op.failedQueryUri = message;
	}
}
