/*
 * Runs on the IntentService worker thread and answers each request with exactly one broadcast:
 * LOADED after handing the map to AudioCacheService, or CANCELLED, FILE_NOT_FOUND or ERROR.
 */
package com.IxvoTor.bestsongs;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers the map under that name for AudioCacheService.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		try
		{
			AudioCacheMap cache = AudioCacheMap.read(this, filename);
			// onDestroy sets cancelled, so a map read after the service was destroyed is dropped
			// rather than registered.
			if(cancelled)
			{
				broadcast("CANCELLED", intent);
			}
			else
			{
				AudioCacheService.registerCache(filename, cache);
				broadcast("LOADED", intent);
			}
		}
		catch(FileNotFoundException ex)
		{
			// FileNotFoundException is a subclass of IOException, so this catch must stay ahead of
			// the next one to be reached.
			broadcast("FILE_NOT_FOUND", intent);
		}
		catch(IOException ex)
		{
			broadcast("ERROR", intent);
		}
	}
}
