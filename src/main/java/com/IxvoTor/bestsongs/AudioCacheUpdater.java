package com.IxvoTor.bestsongs;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, for a
 * download that ended after the app switched to another cache file, and saves that file.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(!"com.IxvoTor.bestsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		String filename = intent.getStringExtra("com.IxvoTor.bestsongs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.IxvoTor.bestsongs.extra.KEY");
		try
		{
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if(cache == null)
			{
				try
				{
					cache = AudioCacheMap.read(this, filename);
				}
				catch(FileNotFoundException ex)
				{
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
				AudioCacheService.registerCache(filename, cache);
			}
			cache.setPath(key, intent.getStringExtra("com.IxvoTor.bestsongs.extra.PATH"));
			cache.setSaved(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			save(cache, filename, intent);
		}
		catch(IOException ex)
		{
			broadcast("ERROR", intent);
		}
	}
}
