package com.IxvoTor.bestsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Looks a song's url up in the audio cache off the main thread and tells its listener the
 * TrackItem found, or an error: NOT_IN_CACHE when the song is not downloaded, FILE_GONE when its
 * file no longer exists. A cancelled lookup tells nothing.
 */
public class TrackListenerHost extends AsyncTask<String, Void, Void> {

	public interface TrackResultListener {

		void onTrackResult(TrackItem result);

		void onError(String queryUri, int code);
	}

	public static final int NOT_IN_CACHE = -1;
	public static final int FILE_GONE = -3;

	private final AudioCacheService cache;
	private final TrackResultListener listener;

	public TrackListenerHost(AudioCacheService cache, TrackResultListener listener) {
		this.cache = cache;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... urls) {
		String url = urls[0];
		String path = this.cache.isItemSaved(url) ? this.cache.getItemPath(url) : null;
		if (this.isCancelled()) {
			return null;
		} else if (path == null) {
			this.listener.onError(url, NOT_IN_CACHE);
		} else if (!new File(path).exists()) {
			this.listener.onError(url, FILE_GONE);
		} else {
			this.listener.onTrackResult(new TrackItem(url, path));
		}
		return null;
	}
}
