package com.IxvoTor.bestsongs;

final class Audioplayer_1588635529_26fa04320c$17 implements TrackInfoCallback {
	final AudioplayerActivity op;
	final AudioItem item;
	Audioplayer_1588635529_26fa04320c$17(AudioplayerActivity audioplayer, AudioItem audioitem) {
		op = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackDetails details) {
		op.removeDialog(3);
		AudioplayerActivity.stopTrackLookup(op);
		op.infoTitle = item.title;
		// Every info field is overwritten, with blanks when details is null, so nothing from a
		// previously shown track carries into dialog 2.
		if (details != null) {
			op.infoArtist = details.artist;
			op.infoAlbum = details.album;
			op.infoGenre = details.genre;
		} else {
			op.infoArtist = "";
			op.infoAlbum = "";
			op.infoGenre = "";
		}
		// The comment field is always cleared, whether or not details arrived.
		op.infoComment = "";
		op.infoPath = item.path;
		AudioplayerActivity.updateTrackInfoView(op);
		op.infoLoaded = true;
		AudioplayerActivity.resetTrackInfoDialog(op);
		op.showDialog(2);
	}
}
