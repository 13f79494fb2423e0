/*
 * Receives a track-info lookup result for one AudioItem, stops the lookup, removes dialog 3, fills
 * the activity's info fields and then shows dialog 2. Title and path come from the item and
 * artist, album and genre from the details. A null result leaves those three fields empty and
 * still opens the dialog.
 */
package com.IxvoTor.bestsongs;

final class Audioplayer_1588635529_26fa04320c_TrackInfoResultHandler implements TrackInfoCallback {
	final AudioplayerActivity activity;
	final AudioItem item;
	Audioplayer_1588635529_26fa04320c_TrackInfoResultHandler(AudioplayerActivity audioplayer, AudioItem audioitem) {
		activity = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackDetails details) {
		activity.removeDialog(3);
		AudioplayerActivity.stopTrackLookup(activity);
		activity.infoTitle = item.title;
		if (details != null) {
			activity.infoArtist = details.artist;
			activity.infoAlbum = details.album;
			activity.infoGenre = details.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoPath = item.path;
		AudioplayerActivity.updateTrackInfoView(activity);
		activity.infoLoaded = true;
		AudioplayerActivity.resetTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
