package com.IxvoTor.bestsongs;

final class Audioplayer_1588635529_26fa04320c$17 implements TrackInfoCallback {
	final Audioplayer_1588635529_26fa04320c op;
	final AudioItem item;
	Audioplayer_1588635529_26fa04320c$17(Audioplayer_1588635529_26fa04320c audioplayer, AudioItem audioitem) {
		op = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackDetails details) {
		op.removeDialog(3);
		Audioplayer_1588635529_26fa04320c.access$5300(op);
		op.infoTitle = item.title;
		// Every info field is overwritten, with blanks when details is null, so nothing from a
		// previously shown track carries into dialog 2.
		if (details != null) {
			op.infoArtist = details.artist;
			op.infoAlbum = details.album;
			op.infoDescription = details.description;
		} else {
			op.infoArtist = "";
			op.infoAlbum = "";
			op.infoDescription = "";
		}
		// The comment field is always cleared, whether or not details arrived.
		op.infoComment = "";
		op.infoLocation = item.location;
		Audioplayer_1588635529_26fa04320c.access$5100(op);
		op.showingTrackInfo = true;
		Audioplayer_1588635529_26fa04320c.access$5500(op);
		op.showDialog(2);
	}
}
