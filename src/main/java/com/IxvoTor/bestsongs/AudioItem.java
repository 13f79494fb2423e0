package com.IxvoTor.bestsongs;

/**
 * One track of a playlist. path is the song file's URL, which is also its key in the audio cache.
 */
public class AudioItem {

	public final String path;
	public final String title;
	public final String description;
	public final String trackType;

	public AudioItem(String path, String title, String description, String trackType) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
