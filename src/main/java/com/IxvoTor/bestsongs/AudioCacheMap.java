package com.IxvoTor.bestsongs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: song url -> CacheItem, oldest first, holding at most the size it is made with.
 * The service uses it on the main thread while the loader, saver and updater read and write it on
 * theirs, so every access is synchronized.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onFileDeleted(String from, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	public volatile DeleteListener deleteListener;
	public volatile AudioCache.StatusListener statusListener;

	public AudioCacheMap(int maxSize, DeleteListener deleteListener)
	{
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/**
	 * Reads the cache file of that name from the app's private files. A missing file throws
	 * FileNotFoundException.
	 */
	public static AudioCacheMap read(Context context, String filename) throws IOException
	{
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		DataInputStream in = new DataInputStream(context.openFileInput(filename));
		try
		{
			for(int count = in.readInt(); count > 0; count--)
			{
				String url = in.readUTF();
				CacheItem item = new CacheItem();
				item.path = in.readUTF();
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.progress = in.readInt();
				item.saved = in.readBoolean();
				cache.put(url, item);
			}
		}
		catch(IllegalArgumentException ex)
		{
			throw new IOException(ex);
		}
		finally
		{
			in.close();
		}
		return cache;
	}

	public synchronized void write(Context context, String filename) throws IOException
	{
		DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
		try
		{
			out.writeInt(items.size());
			for(Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.path);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
				out.writeBoolean(item.saved);
			}
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * A new url that would pass the size first pushes out the oldest entry, whose saved file is
	 * deleted.
	 */
	private synchronized void put(String url, CacheItem item)
	{
		if(!items.containsKey(url))
		{
			Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
			while(items.size() >= maxSize && oldest.hasNext())
			{
				Map.Entry<String, CacheItem> entry = oldest.next();
				oldest.remove();
				String path = entry.getValue().path;
				if(entry.getValue().saved && path.length() > 0)
				{
					boolean deleted = new File(path).delete();
					DeleteListener listener = deleteListener;
					if(listener != null)
					{
						listener.onFileDeleted(entry.getKey(), path, deleted);
					}
				}
			}
		}
		items.put(url, item);
	}

	private synchronized CacheItem item(String url)
	{
		CacheItem item = items.get(url);
		if(item == null)
		{
			item = new CacheItem();
			put(url, item);
		}
		return item;
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	public boolean isSaved(String key)
	{
		return getItem(key).saved;
	}

	public String getPath(String key)
	{
		return getItem(key).path;
	}

	public CacheItem.Status getStatus(String url)
	{
		return getItem(url).status;
	}

	public synchronized void setPath(String url, String path)
	{
		item(url).path = path;
	}

	public synchronized void setSaved(String url, boolean saved)
	{
		item(url).saved = saved;
	}

	public synchronized void setProgress(String url, int progress)
	{
		item(url).progress = progress;
	}

	public synchronized void setProgress(String url, int progress, CacheItem.Status status)
	{
		setProgress(url, progress);
		setStatus(url, status);
	}

	/**
	 * Only a real change is reported to statusListener.
	 */
	public synchronized void setStatus(String url, CacheItem.Status status)
	{
		CacheItem item = item(url);
		if(item.status != status)
		{
			item.status = status;
			AudioCache.StatusListener listener = statusListener;
			if(listener != null)
			{
				listener.onStatusChanged(url, status);
			}
		}
	}

	/**
	 * Puts every item of other into this map, replacing one under the same url.
	 */
	public void merge(AudioCacheMap other)
	{
		LinkedHashMap<String, CacheItem> copy;
		synchronized(other)
		{
			copy = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized(this)
		{
			for(Map.Entry<String, CacheItem> entry : copy.entrySet())
			{
				put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * The songs' folder on external storage.
	 */
	public static String getDirectory()
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "bestsongs").getPath();
	}

	/**
	 * A path in the songs' folder named after the url's file name: where a download of the url
	 * goes.
	 */
	public static String createPath(String url)
	{
		return new File(getDirectory(), Uri.parse(url).getLastPathSegment()).getPath();
	}

	public String getName(String path)
	{
		return new File(path).getName();
	}
}
