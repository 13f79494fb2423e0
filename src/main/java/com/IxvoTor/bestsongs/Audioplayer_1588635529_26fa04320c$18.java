package com.IxvoTor.bestsongs;

final class Audioplayer_1588635529_26fa04320c$18 implements Runnable {
	final AudioplayerActivity op;
	final AudioItem item;
	Audioplayer_1588635529_26fa04320c$18(AudioplayerActivity audioplayer, AudioItem audioitem) {
		op = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run() {
		op.removeDialog(3);
		AudioplayerActivity.stopTrackLookup(op);
		AudioplayerActivity.resetTrackInfoDialog(op);
		// Fills only the title and location for dialog 2 and blanks the other fields, unlike the
		// loaded-info callback, which copies the artist, album and genre.
		op.infoTitle = item.title;
		op.infoArtist = "";
		op.infoAlbum = "";
		op.infoGenre = "";
		op.infoComment = "";
		op.infoPath = item.path;
		AudioplayerActivity.updateTrackInfoView(op);
		op.infoLoaded = true;
		op.showDialog(2);
	}
}
