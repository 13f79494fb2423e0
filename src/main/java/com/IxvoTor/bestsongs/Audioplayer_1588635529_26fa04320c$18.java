package com.IxvoTor.bestsongs;

final class Audioplayer_1588635529_26fa04320c$18 implements Runnable {
	final Audioplayer_1588635529_26fa04320c op;
	final AudioItem item;
	Audioplayer_1588635529_26fa04320c$18(Audioplayer_1588635529_26fa04320c audioplayer, AudioItem audioitem) {
		op = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run() {
		op.removeDialog(3);
		Audioplayer_1588635529_26fa04320c.access$5300(op);
		Audioplayer_1588635529_26fa04320c.access$5500(op);
		// Fills only the title and location for dialog 2 and blanks the other fields, unlike the
		// loaded-info callback, which copies the artist, album and description.
		op.infoTitle = item.title;
		op.infoArtist = "";
		op.infoAlbum = "";
		op.infoDescription = "";
		op.infoComment = "";
		op.infoLocation = item.location;
		Audioplayer_1588635529_26fa04320c.access$5100(op);
		op.showingTrackInfo = true;
		op.showDialog(2);
	}
}
