/*
 * Forwards a cache lookup's outcome for one AudioItem. A found track goes to
 * AudioplayerActivity.readTrackInfo, and a FILE_GONE or NOT_IN_CACHE error sets failedQueryUri.
 */
package com.IxvoTor.bestsongs;

final class Audioplayer_1588635529_26fa04320c_TrackDownloadListener implements TrackListenerHost.TrackResultListener {
	final AudioplayerActivity activity;
	final AudioItem item;
	Audioplayer_1588635529_26fa04320c_TrackDownloadListener(AudioplayerActivity audioplayer, AudioItem audioitem) {
		activity = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackResult(TrackItem result) {
		// Passes the captured item together with the result.
		AudioplayerActivity.readTrackInfo(activity, item, result);
	}

	@Override
	public final void onError(String queryUri, int code) {
		// Only FILE_GONE and NOT_IN_CACHE record the query URI. Any other code leaves
		// failedQueryUri unchanged.
		if (code == TrackListenerHost.FILE_GONE || code == TrackListenerHost.NOT_IN_CACHE)
			activity.failedQueryUri = queryUri;
	}
}
