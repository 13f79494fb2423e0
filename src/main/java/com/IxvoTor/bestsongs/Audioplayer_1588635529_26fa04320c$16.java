package com.IxvoTor.bestsongs;

final class Audioplayer_1588635529_26fa04320c$16 implements TrackListenerHost.TrackResultListener {
	final Audioplayer_1588635529_26fa04320c op;
	final AudioItem item;
	Audioplayer_1588635529_26fa04320c$16(Audioplayer_1588635529_26fa04320c audioplayer, AudioItem audioitem) {
		op = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackResult(TrackItem result) {
		Audioplayer_1588635529_26fa04320c.access$3300(op, item, result);
	}

	@Override
	public final void onTrackError(String message, int code) {
		// Only codes -3 and -1 record the message. Any other code leaves trackErrorMessage
		// unchanged.
		if (code == -3 || code == -1)
			op.trackErrorMessage = message;
	}
}
