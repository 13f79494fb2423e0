package com.IxvoTor.bestsongs;

/**
 * One cached song: where its download stands, whether its file is saved, and the file's path.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public Status status = Status.READY;
	public int progress;
	public boolean saved;
	public String path = "";

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
