package com.IxvoTor.bestsongs;

final class AudioplayerActivity$17 implements TrackInfoCallback {

	final AudioItem audioItem;
	final AudioplayerActivity activity;

	AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails details) {
		this.activity.removeDialog(3);
		AudioplayerActivity.stopTrackLookup(this.activity);
		this.activity.infoTitle = this.audioItem.title;
		if (details != null) {
			this.activity.infoArtist = details.artist;
			this.activity.infoAlbum = details.album;
			this.activity.infoGenre = details.genre;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		this.activity.infoComment = "";
		this.activity.infoPath = this.audioItem.path;
		AudioplayerActivity.updateTrackInfoView(this.activity);
		this.activity.infoLoaded = true;
		AudioplayerActivity.resetTrackInfoDialog(this.activity);
		this.activity.showDialog(2);
	}
}
