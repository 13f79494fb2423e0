package com.IxvoTor.bestsongs;

final class Audioplayer_1588635529_26fa04320c_TrackInfoUpdater implements Runnable {
	final AudioplayerActivity activity;
	final AudioItem item;
	Audioplayer_1588635529_26fa04320c_TrackInfoUpdater(AudioplayerActivity audioplayer, AudioItem audioitem) {
		activity = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		AudioplayerActivity.stopTrackLookup(activity);
		AudioplayerActivity.resetTrackInfoDialog(activity);
		// Fills only the title and location for dialog 2 and blanks the other fields, unlike the
		// loaded-info callback, which copies the artist, album and genre.
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoPath = item.path;
		AudioplayerActivity.updateTrackInfoView(activity);
		activity.infoLoaded = true;
		activity.showDialog(2);
	}
}
