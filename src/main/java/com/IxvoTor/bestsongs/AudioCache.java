package com.IxvoTor.bestsongs;

/**
 * The app's song cache: each song's url maps to a CacheItem whose status changes are reported.
 */
public interface AudioCache
{
	interface StatusListener
	{
		void onStatusChanged(String url, CacheItem.Status status);
	}
}
