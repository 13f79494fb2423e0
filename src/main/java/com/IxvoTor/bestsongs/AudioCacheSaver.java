package com.IxvoTor.bestsongs;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the cache file of that name.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver", true);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		try
		{
			if(cache == null)
			{
				broadcast("ERROR", intent);
			}
			else
			{
				save(cache, filename, intent);
			}
		}
		catch(IOException ex)
		{
			broadcast("ERROR", intent);
		}
	}
}
