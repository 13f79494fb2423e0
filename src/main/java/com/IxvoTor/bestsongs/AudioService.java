package com.IxvoTor.bestsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the app's songs. PlaylistManager tells it which playlist is current.
 */
public class AudioService extends Service {

	private static Playlist playlist;

	static void notifyPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/** The expanded playlist replaces the one it was made from. */
	static void notifyPlaylistExpanded(Playlist old) {
		if (playlist == old) {
			playlist = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
