package com.IxvoTor.bestsongs;

final class AudioplayerActivity$18 implements Runnable {

	final AudioItem audioItem;
	final AudioplayerActivity activity;

	AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		AudioplayerActivity.stopTrackLookup(this.activity);
		AudioplayerActivity.resetTrackInfoDialog(this.activity);
		this.activity.infoTitle = this.audioItem.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoPath = this.audioItem.path;
		AudioplayerActivity.updateTrackInfoView(this.activity);
		this.activity.infoLoaded = true;
		this.activity.showDialog(2);
	}
}
