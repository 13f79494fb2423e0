package com.IxvoTor.bestsongs;

/**
 * A song found in the audio cache: its url and its downloaded file.
 */
public class TrackItem {

	public final String url;
	public final String path;

	public TrackItem(String url, String path) {
		this.url = url;
		this.path = path;
	}
}
