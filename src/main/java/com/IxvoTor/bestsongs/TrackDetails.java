package com.IxvoTor.bestsongs;

/**
 * The tags read from a song's file.
 */
public class TrackDetails {

	public final String artist;
	public final String album;
	public final String genre;

	public TrackDetails(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
