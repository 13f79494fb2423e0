/*
 * Keeps at most one MediaPlayer at a time. Each PLAY request releases the current player, then
 * prepares a new one synchronously and starts it. That player is released again when the song
 * ends, when preparing or starting fails, or when the service is destroyed.
 */
package com.IxvoTor.bestsongs;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the app's songs: ACTION_PLAY plays the local file EXTRA_PATH, replacing what plays.
 * PlaylistManager tells it which playlist is current.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {

	static final String ACTION_PLAY = "com.IxvoTor.bestsongs.AudioService.action.PLAY";
	static final String EXTRA_PATH = "com.IxvoTor.bestsongs.extra.PATH";

	private static Playlist playlist;
	MediaPlayer player;

	static void notifyPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/** The expanded playlist replaces the one it was made from. */
	static void notifyPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_PLAY.equals(intent.getAction())) {
			// Releasing first means a new request always cuts off the song that was playing.
			this.stopPlaying();
			this.player = new MediaPlayer();
			this.player.setOnCompletionListener(this);
			try {
				this.player.setDataSource(intent.getStringExtra(EXTRA_PATH));
				this.player.prepare();
				this.player.start();
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				// A file that cannot be opened or played leaves no player behind.
				this.stopPlaying();
			}
		}
		// After killing the service, the system does not recreate it with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		this.stopPlaying();
	}

	private void stopPlaying() {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
	}

	@Override
	public void onDestroy() {
		this.stopPlaying();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
