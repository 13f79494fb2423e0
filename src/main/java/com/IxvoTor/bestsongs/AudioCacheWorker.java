package com.IxvoTor.bestsongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * What FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater share, the workers
 * that AudioCacheService starts. Each answers a request with a broadcast named after the worker
 * that carries the request's extras back. A loader, saver or updater destroyed while it works
 * answers CANCELLED; FileDownloader is cancelled per url, by its CANCEL action.
 */
abstract class AudioCacheWorker extends IntentService
{
	static final String EXTRA_FILENAME = "com.IxvoTor.bestsongs.extra.FILENAME";

	private final String name;
	private final boolean foreground;
	volatile boolean cancelled;

	/**
	 * A worker started with startForegroundService must enter the foreground at once.
	 */
	AudioCacheWorker(String name, boolean foreground)
	{
		super(name);
		this.name = name;
		this.foreground = foreground;
	}

	void broadcast(String result, Intent request)
	{
		Intent intent = new Intent("com.IxvoTor.bestsongs." + name + ".broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Writes the cache file and answers SAVED, or CANCELLED without writing.
	 */
	void save(AudioCacheMap cache, String filename, Intent request) throws IOException
	{
		if(cancelled)
		{
			broadcast("CANCELLED", request);
		}
		else
		{
			cache.write(this, filename);
			broadcast("SAVED", request);
		}
	}

	/**
	 * The channel is the one AudioCacheService creates.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		if(!foreground)
		{
			return;
		}
		Notification notification = new NotificationCompat.Builder(this, "audio_cache")
			.setContentTitle(getString(R.string.status_saving))
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.build();
		startForeground(R.id.audio_cache_file_notification, notification);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
