/*
 * Android service that owns the in-memory audio cache map, keeps it in step with a named cache
 * file and drives downloads into it, talking to worker services only through intents and
 * in-process broadcasts. Work starts from onStartCommand actions or from direct calls on the bound
 * instance: download hands a job to FileDownloader, saveCache and startLoader start
 * AudioCacheSaver and AudioCacheLoader, and loadAndMerge folds another file into the current map.
 * Replies arrive at four inner receivers, which are registered in onCreate and unregistered in
 * onDestroy. They update item status, pass downloads for another cache file on to
 * AudioCacheUpdater, and rebroadcast results under AudioCache actions. Maps are shared by file
 * name through a static registry, so a map can be found again by name and can outlive this
 * service. A foreground notification is held while started downloads lack a reply; when that count
 * reaches zero, the map is saved if any status changed after the last save.
 */
package com.IxvoTor.bestsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {

	/**
	 * Size handed to every AudioCacheMap this service creates, and exposed through
	 * getDefaultCacheSize.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * Static map from cache file name to its map, created on the first registerCache call; its
	 * entries survive onDestroy. ConcurrentHashMap rejects null keys and values, which is why
	 * registerCache turns a null map into a removal.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Counts started downloads whose DOWNLOADED, CANCELLED or ERROR reply, or whose updater reply,
	 * has not yet lowered it. It is clamped at zero, and reaching zero triggers saveIfChanged and
	 * removes the foreground notification.
	 */
	private int foregroundCount;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Name of the file audioCache belongs to, empty until setCurrentFile picks one; download
	 * replies compare their AUDIO_CACHE_FILENAME extra against it.
	 */
	private String currentCacheName = "";
	/**
	 * Name of the save in flight, empty when idle. startSaver skips a second save of the same
	 * name, and the saver receiver ignores replies for any other name.
	 */
	private String saverFilename;
	/**
	 * Name of the load in flight, empty when idle; startLoader drops a repeat request for it, and
	 * the CANCELLED and error handlers only act on replies for this name.
	 */
	private String loaderFilename;
	/**
	 * Name of a load to start once the running save replies; the saver receiver starts and clears
	 * it on SAVED, CANCELLED or ERROR.
	 */
	private String queuedCacheName = "";
	/**
	 * Both values are in milliseconds. lastChangeTime is stamped on every status change and after
	 * a load or merge, lastSaveTime comes from the SAVED reply, and the cache counts as changed
	 * while the first is larger.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * URLs with a download or updater job outstanding; set back to null when emptied and rebuilt
	 * by addPendingDownload.
	 */
	private Set<String> pendingDownloads;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * When non-null, called after each status broadcast with the same URL and status.
	 */
	private AudioCache.StatusListener externalListener;

	/**
	 * Given to every map this service owns; it turns the map's delete outcome into a DELETED
	 * broadcast, or into an ERROR broadcast with the unable_to_delete_file message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onFileDeleted(String from, String path, boolean deleted)
		{
			if(deleted)
			{
				broadcastDeleted(from, path);
			}
			else
			{
				broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Created at construction so the accessors have a map before onCreate. onCreate replaces it
	 * only when null or EMPTY, and onDestroy nulls it, after which each accessor returns its
	 * fallback value.
	 */
	private AudioCacheMap audioCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

	/**
	 * Status listener for the active map. Each change stamps lastChangeTime, so any status change
	 * makes hasChangedSinceSave true, and then goes out as a STATUS_CHANGE broadcast carrying the
	 * status name and URL.
	 */
	private AudioCache.StatusListener broadcastListener = new AudioCache.StatusListener()
	{
		@Override
		public final void onStatusChanged(String url, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.IxvoTor.bestsongs.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.IxvoTor.bestsongs.extra.STATUS", status.name());
			intent.putExtra("com.IxvoTor.bestsongs.extra.FILE", url);
			localBroadcastManager.sendBroadcast(intent);
			if(externalListener != null)
			{
				externalListener.onStatusChanged(url, status);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Wraps this instance, so bound clients call the public methods directly instead of
		// sending intents.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The low-importance channel uses the
		// "audio_cache" id that getNotificationBuilder uses, and has no badge, lights, vibration
		// or lock screen display.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// An existing map is kept, so items are never added to the shared EMPTY instance.
		if(audioCache == null || audioCache == AudioCacheMap.EMPTY)
		{
			audioCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
		}
		// Attaching the listener here also makes status changes of a map kept from before onCreate
		// go out as broadcasts.
		audioCache.statusListener = broadcastListener;
		// Each receiver is registered at most once, on the in-process LocalBroadcastManager, so
		// only broadcasts sent through that same manager reach it.
		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.IxvoTor.bestsongs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.IxvoTor.bestsongs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.IxvoTor.bestsongs.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.IxvoTor.bestsongs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.IxvoTor.bestsongs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		// Resetting saverFilename when the receiver is registered means no save counts as in
		// flight, so startSaver accepts the first name; the loader block does the same for
		// loaderFilename.
		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.IxvoTor.bestsongs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.IxvoTor.bestsongs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.IxvoTor.bestsongs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				saverFilename = "";
			}
		}
		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.IxvoTor.bestsongs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.IxvoTor.bestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.IxvoTor.bestsongs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.IxvoTor.bestsongs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loaderFilename = "";
			}
		}
		if(updaterReceiver == null)
		{
			// The updater reports on downloads being recorded into a cache file that is not the
			// current one.
			IntentFilter filter = new IntentFilter("com.IxvoTor.bestsongs.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.IxvoTor.bestsongs.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.IxvoTor.bestsongs.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so no receiver of this instance
		// handles that save's reply and lastSaveTime is not updated by it.
		if(downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saverFilename = "";
		}
		if(loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFilename = "";
		}
		if(updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The map may stay in the static registry after this service ends, so its listeners are
		// cleared to stop it calling back into this instance.
		if(audioCache != null)
		{
			audioCache.statusListener = null;
			audioCache.deleteListener = null;
		}
		audioCache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind rather than onBind when clients bind
		// again.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intent and action are read without a null check, so every start request must carry an
		// action.
		String action = intent.getAction();
		// START and SET_ITEM are accepted but do nothing beyond starting the service.
		if(action.equals("com.IxvoTor.bestsongs.AudioCache.action.START"))
		{
		}
		else if(action.equals("com.IxvoTor.bestsongs.AudioCache.action.SAVE_CACHE"))
		{
			// A missing or empty name falls back to the current file; if both are empty,
			// startSaver ignores the request.
			String cacheName = intent.getStringExtra("com.IxvoTor.bestsongs.extra.FILENAME");
			if((cacheName == null || cacheName.length() == 0) && (currentCacheName!= null && currentCacheName.length() > 0))
			{
				cacheName = currentCacheName;
			}
			// With ONLY_IF_CHANGED, the save is skipped unless a status change came after the last
			// completed save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.IxvoTor.bestsongs.extra.ONLY_IF_CHANGED", false);
			if(!onlyIfChanged || hasChangedSinceSave())
			{
				saveCache(cacheName);
			}
		}
		else if(action.equals("com.IxvoTor.bestsongs.AudioCache.action.LOAD_CACHE"))
		{
			// The same fallback applies here; startLoader then ignores an empty name and a name
			// that is already loading.
			String filename = intent.getStringExtra("com.IxvoTor.bestsongs.extra.FILENAME");
			if((filename == null || filename.length() == 0) && (currentCacheName != null && currentCacheName.length() > 0))
			{
				filename = currentCacheName;
			}
			startLoader(filename);
		}
		else if(action.equals("com.IxvoTor.bestsongs.AudioCache.action.SET_ITEM"))
		{
		}
		else if(action.equals("com.IxvoTor.bestsongs.AudioCache.action.DOWNLOAD"))
		{
			// The autoplay PendingIntent travels with the download job and is sent from the
			// DOWNLOADED reply or from the updater's SAVED reply.
			String url = intent.getStringExtra("com.IxvoTor.bestsongs.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.IxvoTor.bestsongs.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.IxvoTor.bestsongs.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.IxvoTor.bestsongs.extra.AUTOPLAY_INTENT");
			download(url, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.IxvoTor.bestsongs.AudioCache.action.DELETE"))
		{
			String url = intent.getStringExtra("com.IxvoTor.bestsongs.extra.FROM_URI");
			deleteItem(url);
		}
		// Not sticky: after being killed, the service is not restarted just to receive a null
		// intent.
		return START_NOT_STICKY;
	}

	/**
	 * Switches the active file; filename must be non-null, and an empty name is ignored. With no
	 * map (after onDestroy) the switch starts fresh. Before any file was chosen, the items
	 * gathered so far are carried into the new file. Otherwise the current map is registered and
	 * saved under its own name first, and the switch then uses the registered map for the new name
	 * or an empty one.
	 */
	public void setCurrentFile(String filename)
	{
		if(filename.length() > 0)
		{
			if(audioCache == null)
			{
				switchCache(filename, false);
			}
			else
			{
				if(filename.equals(currentCacheName))
				{
					return;
				}
				if(currentCacheName == null || currentCacheName.length() <= 0)
				{
					switchCache(filename, true);
				}
				else
				{
					// startSaver registers the map only when it actually starts a save, so this
					// call keeps the outgoing map registered even when a save of that name is
					// already running.
					registerCache(currentCacheName, audioCache);
					saveCache(currentCacheName);
					switchCache(filename, false);
				}
			}
		}
	}

	/**
	 * Set membership; false while the set is null, which is how it is stored when empty.
	 */
	boolean isPending(String url)
	{
		return pendingDownloads != null && url != null && pendingDownloads.contains(url);
	}

	public String getCacheDirectory()
	{
		// Empty string when no map is active.
		String cacheDir = "";
		if(audioCache != null)
		{
			cacheDir = audioCache.getDirectory();
		}
		return cacheDir;
	}

	/**
	 * Folds another cache file into the current map. The loader is started with MERGE_AND_DELETE,
	 * and its LOADED reply merges the map, deletes the file and marks it not found. A name already
	 * marked not found in the "AudioCacheService" preferences, or equal to the current file, is
	 * skipped.
	 */
	public void loadAndMerge(String filename)
	{
		if(filename.length() > 0)
		{
			boolean notFound = false;
			if(filename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if(prefs != null)
				{
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if(!notFound && !filename.equals(currentCacheName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.IxvoTor.bestsongs.extra.FILENAME", filename);
				intent.putExtra("com.IxvoTor.bestsongs.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Falls back to CacheItem.empty() when no map is active.
	 */
	public CacheItem getItem(String key)
	{
		if(audioCache != null)
		{
			return audioCache.getItem(key);
		}
		return CacheItem.empty();
	}

	public boolean hasItem(String key)
	{
		if(audioCache != null)
		{
			return audioCache.contains(key);
		}
		return false;
	}

	public boolean isItemSaved(String key)
	{
		if(audioCache != null)
		{
			return audioCache.isSaved(key);
		}
		return false;
	}

	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	public boolean downloadItem(String url)
	{
		return download(url, false, false, null);
	}

	public void setItemProgress(String url, int progress)
	{
		if(audioCache != null)
		{
			audioCache.setProgress(url, progress);
		}
	}

	public void setItemProgressStatus(String url, int progress, CacheItem.Status status)
	{
		if(audioCache != null)
		{
			audioCache.setProgress(url, progress, status);
		}
	}

	public void setItemStatus(String url, CacheItem.Status status)
	{
		if(audioCache != null)
		{
			audioCache.setStatus(url, status);
		}
	}

	public void setItemSaved(String url, boolean saved)
	{
		if(audioCache != null)
		{
			audioCache.setSaved(url, saved);
		}
	}

	// get path associated with key
	public String getItemPath(String key)
	{
		if(audioCache != null)
		{
			return audioCache.getPath(key);
		}
		return "";
	}

	public String getItemName(String path)
	{
		if(audioCache != null)
		{
			return audioCache.getName(path);
		}
		return "";
	}

	/**
	 * Only items that are QUEUED or DOWNLOADING get a CANCEL job sent to FileDownloader. The
	 * pending entry and foreground count are released later by the CANCELLED reply handler, not
	 * here.
	 */
	public void cancelDownload(String url)
	{
		if(audioCache != null)
		{
			if(url != null && url.length() > 0)
			{
				CacheItem.Status status = audioCache.getStatus(url);
				if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
				{
					Intent intent = new Intent("com.IxvoTor.bestsongs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.IxvoTor.bestsongs.extra.FROM_URI", url);
					intent.putExtra("com.IxvoTor.bestsongs.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.IxvoTor.bestsongs.extra.AUDIO_CACHE_FILENAME", currentCacheName);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns true when the request is accepted: a map is active, storage is writable and the item
	 * is marked saved. It returns true even when the stored path is empty and nothing changes. If
	 * the file is already gone, the item is reset to unsaved and READY at once, without a
	 * broadcast.
	 */
	public boolean deleteItem(final String url)
	{
		if(audioCache != null && url != null && url.length() > 0
			&& StorageUtils.isWritable() && audioCache.isSaved(url))
		{
			final String path = audioCache.getPath(url);
			if(path != null && path.length() > 0)
			{
				File f = new File(path);
				if(f.exists())
				{
					// State changes wait for the callback, so a failed delete leaves the item
					// marked saved and only sends an error.
					FileDeleter remover =
					new FileDeleter(new FileDeleter.Callback()
					{
						@Override
						public void onResult(boolean deleted)
						{
							if(deleted)
							{
								audioCache.setSaved(url, false);
								audioCache.setStatus(url, CacheItem.Status.READY);
								broadcastDeleted(url, path);
							}
							else
							{
								broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					remover.execute(path);
				}
				else
				{
					audioCache.setSaved(url, false);
					audioCache.setStatus(url, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns true when the URL is already pending, is saved with its file present, or a job was
	 * started. Returns false for an empty URL, no map, or unwritable storage. A saved item whose
	 * file has vanished falls through and is downloaded again.
	 */
	public boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if(isPending(from))
		{
			return true;
		}
		if(audioCache != null && from != null && from.length() > 0)
		{
			if(!overwrite && audioCache.isSaved(from))
			{
				// report the current file path
				String to = audioCache.getPath(from);
				if(new File(to).exists())
				{
					// the item has been saved, so reset the status to READY
					audioCache.setStatus(from, CacheItem.Status.READY);
					broadcastAlreadyInCache(from, to);
					return true;
				}
			}
			// we haven't got it already
			if(!StorageUtils.isWritable())
			{
				return false;
			}
			else
			{
				// QUEUED is set before the job starts, which also lets cancelDownload act on the
				// item.
				audioCache.setStatus(from, CacheItem.Status.QUEUED);
				// ensure cache directory exists
				File d = new File(audioCache.getDirectory());
				d.mkdirs();
				// The target path is stored on the item before the job starts, so getItemPath and
				// the downloader's TO_PATH agree.
				String path = audioCache.createPath(from);
				audioCache.setPath(from, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.IxvoTor.bestsongs.extra.FROM_URI", from);
				intent.putExtra("com.IxvoTor.bestsongs.extra.TO_PATH", audioCache.getPath(from));
				intent.putExtra("com.IxvoTor.bestsongs.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.IxvoTor.bestsongs.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.IxvoTor.bestsongs.extra.AUDIO_CACHE_FILENAME", currentCacheName);
				intent.putExtra("com.IxvoTor.bestsongs.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null)
				{
					intent.putExtra("com.IxvoTor.bestsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader is never told to overwrite; the overwrite argument only decides,
				// above, whether an existing saved file ends the call early.
				intent.putExtra("com.IxvoTor.bestsongs.extra.OVERWRITE", false);
				// text/html replies are listed as unacceptable for the downloader.
				ArrayList<String> badMimeTypes = new ArrayList<String>();
				badMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.IxvoTor.bestsongs.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
				// Only a download that is started counts, since only its reply lowers the count.
				Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
				// Each started job raises foregroundCount once and adds the URL to
				// pendingDownloads; the matching reply handler undoes both.
				startForegroundNotification(notification);
				startService(intent);
				addPendingDownload(from);
			}
			return true;
		}
		return false;
	}

	/**
	 * loaderFilename is set before the loader starts, so a repeat request during the load is
	 * dropped. A queued load of the same name is cleared, since it is now running.
	 */
	void startLoader(String filename)
	{
		if(filename != null && filename.length() > 0 && !filename.equals(loaderFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.IxvoTor.bestsongs.extra.FILENAME", filename);
			loaderFilename = filename;
			startService(intent);
			if(filename.equals(queuedCacheName))
			{
				queuedCacheName = "";
			}
		}
	}

	/**
	 * The intent carries only the name and a start timestamp, so the map is registered under that
	 * name first; the SAVED handler reads a TIMESTAMP extra back as lastSaveTime. A different name
	 * overwrites saverFilename, so replies for the earlier save are then ignored.
	 */
	private void startSaver(String filename, AudioCacheMap cache)
	{
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(saverFilename))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			intent.putExtra("com.IxvoTor.bestsongs.extra.FILENAME", filename);
			intent.putExtra("com.IxvoTor.bestsongs.extra.TIMESTAMP", System.currentTimeMillis());
			saverFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Makes the named cache active. If no map is registered under the name, a placeholder is
	 * registered and the loader is started: with allowSwap the current map, so its items are kept,
	 * else an empty map. The loader's LOADED reply then calls this again with allowSwap true.
	 * currentCacheName is set last, after audioCache already points at the new map.
	 */
	private void switchCache(String filename, boolean allowSwap)
	{
		AudioCacheMap cache = getCache(filename);
		if(cache == null)
		{
			// Without allowSwap the new entry is an empty map. With allowSwap the current map
			// object is registered under the new name as well, so one map may sit under two names
			// until it is replaced.
			if(!allowSwap || audioCache == null)
			{
				audioCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
			}
			audioCache.statusListener = broadcastListener;
			registerCache(filename, audioCache);
			startLoader(filename);
		}
		else
		{
			// A registered map may carry no listeners or stale ones, so this service's listeners
			// are attached before it becomes active.
			cache.deleteListener = deleteListener;
			cache.statusListener = broadcastListener;
			if(allowSwap && audioCache != null && cache != audioCache)
			{
				// The current items go into the registered map, and the registered map then
				// becomes active.
				cache.merge(audioCache);
			}
			audioCache = cache;
		}
		currentCacheName = filename;
	}

	/**
	 * Saves the active map under filename, which may differ from currentCacheName.
	 */
	private void saveCache(String filename)
	{
		startSaver(filename, audioCache);
	}

	private void saveIfChanged()
	{
		if(hasChangedSinceSave())
		{
			startSaver(currentCacheName, audioCache);
		}
	}

	/**
	 * Records in the private "AudioCacheService" preferences that the file is not to be loaded for
	 * merging again; loadAndMerge reads the same notfound_ key. apply() writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.IxvoTor.bestsongs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.IxvoTor.bestsongs.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when there is no message
	 * to pass on.
	 */
	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.IxvoTor.bestsongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.IxvoTor.bestsongs.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.IxvoTor.bestsongs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.IxvoTor.bestsongs.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String file, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.IxvoTor.bestsongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.IxvoTor.bestsongs.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.IxvoTor.bestsongs.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String from, String to)
	{
		Intent intent = new Intent();
		intent.setAction("com.IxvoTor.bestsongs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.IxvoTor.bestsongs.extra.FROM_URI", from);
		intent.putExtra("com.IxvoTor.bestsongs.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastAlreadyInCache(String from, String to)
	{
		Intent intent = new Intent();
		intent.setAction("com.IxvoTor.bestsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.IxvoTor.bestsongs.extra.FROM_URI", from);
		intent.putExtra("com.IxvoTor.bestsongs.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String from, String to)
	{
		Intent intent = new Intent();
		intent.setAction("com.IxvoTor.bestsongs.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.IxvoTor.bestsongs.extra.FROM_URI", from);
		intent.putExtra("com.IxvoTor.bestsongs.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent by deleteItem's callback and by the map's delete listener, with the URL and the deleted
	 * path.
	 */
	void broadcastDeleted(String from, String to)
	{
		Intent intent = new Intent();
		intent.setAction("com.IxvoTor.bestsongs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.IxvoTor.bestsongs.extra.FROM_URI", from);
		intent.putExtra("com.IxvoTor.bestsongs.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Example: a change stamped 1500 with the last save stamped 1000 gives true; after a save
	 * stamped 2000 it gives false until the next change.
	 */
	private boolean hasChangedSinceSave()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Handles FileDownloader replies. A reply is applied to the active map when its
	 * AUDIO_CACHE_FILENAME is the current file or its URL is already in the map; otherwise it is
	 * ignored, except that a DOWNLOADED reply for another file goes to AudioCacheUpdater.
	 * DOWNLOADED, CANCELLED and ERROR release the pending entry and one foreground count;
	 * DOWNLOADING and PROGRESS do not.
	 */
	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.IxvoTor.bestsongs.extra.AUDIO_CACHE_FILENAME");
			boolean currentCache = false;
			if(filename != null && filename.equals(currentCacheName))
			{
				currentCache = true;
			}
			if("com.IxvoTor.bestsongs.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String url = intent.getStringExtra("com.IxvoTor.bestsongs.extra.FROM_URI");
				// Re-adding an already pending URL changes nothing, since the set holds each URL
				// once.
				if(url != null && url.length() > 0 && (currentCache || audioCache.contains(url)))
				{
					String to = intent.getStringExtra("com.IxvoTor.bestsongs.extra.TO_PATH");
					audioCache.setStatus(url, CacheItem.Status.DOWNLOADING);
					addPendingDownload(url);
					broadcastDownloading(url, to);
				}
			}
			if("com.IxvoTor.bestsongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String url = intent.getStringExtra("com.IxvoTor.bestsongs.extra.FROM_URI");
				if(url != null && url.length() > 0 && (currentCache || audioCache.contains(url)))
				{
					String path = intent.getStringExtra("com.IxvoTor.bestsongs.extra.TO_PATH");
					audioCache.setSaved(url, true);
					audioCache.setStatus(url, CacheItem.Status.DOWNLOADED);
					boolean removePending = false;
					// A cancelled PendingIntent is ignored, so the download still completes
					// normally.
					boolean autoplay = intent.getBooleanExtra("com.IxvoTor.bestsongs.extra.AUTOPLAY", false);
					if(autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.IxvoTor.bestsongs.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException ex) {}
						}
					}
					// The count is lowered when the reply is for the current file or the URL was
					// pending; a reply for another file whose URL was not pending leaves the count
					// alone.
					if(currentCache || isPending(url))
					{
						removePending = true;
					}
					// An emptied set is nulled, matching how isPending and addPendingDownload
					// expect an empty set to be stored.
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(url);
						if(pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(url, path);
					if(removePending)
					{
						foregroundCount--;
						// Example: with two downloads running, the count goes from 2 to 1 and the
						// notification stays. The next reply takes it to 0, saves if anything
						// changed and removes the notification. The clamp stops extra replies from
						// pushing the count negative.
						if(foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// a download for another cache file is recorded there by the updater
				if(!currentCache)
				{
					// All of the downloader's extras, the autoplay ones included, are copied
					// before the file, key and path are set. If the URL was also in the active
					// map, its pending entry was already removed above, so the updater's reply
					// will not lower the count a second time.
					String path = intent.getStringExtra("com.IxvoTor.bestsongs.extra.TO_PATH");
					if(filename != null && ! filename.isEmpty()
						&& url != null && ! url.isEmpty()
						&& path != null && ! path.isEmpty())
					{
						Intent updateIntent = new Intent("com.IxvoTor.bestsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
							getApplicationContext(), AudioCacheUpdater.class);
						if(intent != null)
						{
							updateIntent.putExtras(intent.getExtras());
						}
						updateIntent.putExtra("com.IxvoTor.bestsongs.extra.AUDIO_CACHE_FILENAME", filename);
						updateIntent.putExtra("com.IxvoTor.bestsongs.extra.KEY", url);
						updateIntent.putExtra("com.IxvoTor.bestsongs.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}
			}
			if("com.IxvoTor.bestsongs.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String url = intent.getStringExtra("com.IxvoTor.bestsongs.extra.FROM_URI");
				if(url != null && url.length() > 0 && (currentCache || audioCache.contains(url)))
				{
					// Byte counts are cast to int for the progress bar, so values above 2147483647
					// wrap. Only the file name is shown: "/a/b/song.mp3" gives "song.mp3", and a
					// backslash is tried when there is no forward slash.
					long progress = intent.getLongExtra("com.IxvoTor.bestsongs.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.IxvoTor.bestsongs.extra.TOTAL_BYTES", 0);
					String name = intent.getStringExtra("com.IxvoTor.bestsongs.extra.TO_PATH");
					if(name == null)
					{
						name = "";
					}
					else
					{
						int slashPos = name.lastIndexOf('/');
						if(slashPos < 0)
						{
							slashPos = name.lastIndexOf('\\');
						}
						if(slashPos >= 0)
						{
							name = name.substring(slashPos + 1);
						}
					}
					NotificationCompat.Builder builder = getNotificationBuilder();
					Notification notification = builder.setProgress((int)total, (int)progress, false)
						.setContentText(name)
						.build();
					// Uses the same id as startForeground, so this replaces the foreground
					// notification's content; the shared builder keeps this progress for later
					// builds.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			// CANCELLED and ERROR release the pending entry and the count as DOWNLOADED does, but
			// leave the saved flag unchanged.
			if("com.IxvoTor.bestsongs.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from = intent.getStringExtra("com.IxvoTor.bestsongs.extra.FROM_URI");
				if(from != null && from.length() > 0 && (currentCache || audioCache.contains(from)))
				{
					audioCache.setStatus(from, CacheItem.Status.CANCELLED);
					boolean removePending = false;
					if(currentCache || isPending(from))
					{
						removePending = true;
					}
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(from);
						if(pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					if(removePending)
					{
						foregroundCount--;
						if(foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if("com.IxvoTor.bestsongs.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("com.IxvoTor.bestsongs.extra.FROM_URI");
				if(from != null && from.length() > 0 && (currentCache || audioCache.contains(from)))
				{
					audioCache.setStatus(from, CacheItem.Status.ERROR);
					String errMsg = intent.getStringExtra("com.IxvoTor.bestsongs.extra.ERROR_MESSAGE");
					// A message from the downloader is passed on with the URL; without one, the
					// generic error goes out with an empty FILE.
					if(errMsg != null && errMsg.length() > 0)
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.IxvoTor.bestsongs.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.IxvoTor.bestsongs.extra.ERROR_MESSAGE", errMsg);
						errorIntent.putExtra("com.IxvoTor.bestsongs.extra.FILE", from);
						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else
					{
						broadcastError();
					}
					boolean removePending = false;
					if(currentCache || isPending(from))
					{
						removePending = true;
					}
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(from);
						if(pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					if(removePending)
					{
						foregroundCount--;
						if(foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads recorded into a file that is not current. It
	 * touches no map. SAVED sends autoplay, always rebroadcasts DOWNLOADED, and releases the
	 * pending entry and count only for a key still pending. CANCELLED and ERROR send no broadcast
	 * and only release a pending key.
	 */
	public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.IxvoTor.bestsongs.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.IxvoTor.bestsongs.extra.KEY");
				if(key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.IxvoTor.bestsongs.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.IxvoTor.bestsongs.extra.AUTOPLAY", false);
					if(autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.IxvoTor.bestsongs.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException ex) {}
						}
					}
					boolean removePending = false;
					// A URL that is also in the active map was already released by the DOWNLOADED
					// handler, so this reply does not lower the count twice.
					if(isPending(key))
					{
						removePending = true;
					}
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(key, path);
					if(removePending)
					{
						foregroundCount--;
						if(foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if("com.IxvoTor.bestsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.IxvoTor.bestsongs.extra.KEY");
				if(key != null && key.length() > 0 && isPending(key))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if(foregroundCount <= 0)
					{
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			if("com.IxvoTor.bestsongs.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.IxvoTor.bestsongs.extra.KEY");
				if(key != null && key.length() > 0 && isPending(key))
				{
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if(foregroundCount <= 0)
					{
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader replies in two modes. A plain load is applied only when it is for
	 * the current file, through switchCache with allowSwap. A MERGE_AND_DELETE load, started by
	 * loadAndMerge, folds the loaded map into the active one and then deletes and forgets the
	 * file. Merge failures are never broadcast.
	 */
	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.IxvoTor.bestsongs.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.IxvoTor.bestsongs.extra.FILENAME");
				if(filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.IxvoTor.bestsongs.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete)
					{
						boolean replaceMergeTarget = false;
						if(filename != null && filename.length() > 0 && !filename.equals(currentCacheName))
						{
							// The loaded map is looked up in the registry by its own file name; if
							// none is registered, nothing is merged and no LOADED is sent.
							AudioCacheMap loadedCache = getCache(filename);
							if(loadedCache != null)
							{
								// merge the loaded cache with the current one, then delete its file
								loadedCache.deleteListener = deleteListener;
								loadedCache.statusListener = broadcastListener;
								// The loaded map absorbs the current items and then replaces the
								// active map. It is registered under currentCacheName, so the
								// merged result is saved to the current file rather than to the
								// merged one.
								if(loadedCache != audioCache && audioCache != null)
								{
									loadedCache.merge(audioCache);
								}
								audioCache = loadedCache;
								replaceMergeTarget = true;
								registerCache(currentCacheName, audioCache);
								// The merged file is in app-private storage and the deletion
								// result is ignored; the not-found mark and the registry removal
								// keep it from being merged again.
								File cacheFile = getFileStreamPath(filename);
								final String cacheFilePath = cacheFile.getAbsolutePath();
								if(cacheFile.exists())
								{
									FileDeleter deleter =
										new FileDeleter(new FileDeleter.Callback()
									{
										@Override
										public void onResult(boolean deleted) {}
									});
									deleter.execute(cacheFilePath);
								}
								markNotFound(AudioCacheService.this, filename);
								if(filename != null && filename.length() > 0 && cacheRegistry != null)
								{
									cacheRegistry.remove(filename);
								}
							}
						}
						if(replaceMergeTarget)
						{
							// Stamping a change makes the next saveIfChanged write the merged map.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else
					{
						// A load for a file that is no longer current is dropped.
						if(filename.equals(currentCacheName))
						{
							// If the registry now holds a map other than the active one, the
							// active map's items are merged into it and it becomes active; if it
							// holds the same map, nothing is merged.
							switchCache(filename, true);
							if(filename.equals(queuedCacheName))
							{
								queuedCacheName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							// Clearing loaderFilename lets the same file be loaded again later.
							loaderFilename = "";
						}
					}
				}
			}
			if("com.IxvoTor.bestsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.IxvoTor.bestsongs.extra.FILENAME");
				if(filename != null && filename.equals(loaderFilename))
				{
					broadcastCancelled(filename);
					loaderFilename = "";
				}
			}
			// In merge mode a missing file is marked, so loadAndMerge stops asking for it. For a
			// plain load, the generic error goes out only if that load is still the one in flight.
			if("com.IxvoTor.bestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.IxvoTor.bestsongs.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.IxvoTor.bestsongs.extra.MERGE_AND_DELETE", false);
				if(mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if(filename != null && filename.equals(loaderFilename))
					{
						broadcastError();
						loaderFilename = "";
					}
				}
			}
			// Errors in merge mode are dropped without a broadcast and the file is not marked, so
			// a later loadAndMerge may try it again.
			if("com.IxvoTor.bestsongs.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.IxvoTor.bestsongs.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.IxvoTor.bestsongs.extra.MERGE_AND_DELETE", false);
				if(!mergeAndDelete)
				{
					if(filename != null && filename.equals(loaderFilename))
					{
						broadcastError();
						loaderFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Only replies for the save in flight (saverFilename) are acted on. Every outcome frees the
	 * saver slot and starts any loader queued behind it. Only SAVED advances lastSaveTime, to the
	 * time the save was started, so after a cancel or error, or a change while the save ran, the
	 * cache still counts as changed.
	 */
	public class AudioCacheSaverReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.IxvoTor.bestsongs.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.IxvoTor.bestsongs.extra.FILENAME");
				if(filename != null && filename.equals(saverFilename))
				{
					// Falls back to 0 when the reply has no timestamp, so any recorded change
					// still counts as unsaved. Example: a save started at 1000 and a change at
					// 1500 while it ran leave 1500 > 1000.
					lastSaveTime = intent.getLongExtra("com.IxvoTor.bestsongs.extra.TIMESTAMP", 0);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.IxvoTor.bestsongs.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.IxvoTor.bestsongs.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedIntent);
					saverFilename = "";
					// Any load queued behind the save starts once the save slot is free, and the
					// queue is then cleared.
					if(queuedCacheName != null && queuedCacheName.length() > 0)
					{
						startLoader(queuedCacheName);
						queuedCacheName = "";
					}
				}
			}
			if("com.IxvoTor.bestsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.IxvoTor.bestsongs.extra.FILENAME");
				if(filename != null && filename.equals(saverFilename))
				{
					broadcastCancelled(filename);
					saverFilename = "";
					if(queuedCacheName != null && queuedCacheName.length() > 0)
					{
						startLoader(queuedCacheName);
						queuedCacheName = "";
					}
				}
			}
			if("com.IxvoTor.bestsongs.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.IxvoTor.bestsongs.extra.FILENAME");
				if(filename != null && filename.equals(saverFilename))
				{
					broadcastError();
					saverFilename = "";
					if(queuedCacheName != null && queuedCacheName.length() > 0)
					{
						startLoader(queuedCacheName);
						queuedCacheName = "";
					}
				}
			}
		}
	}

	static int getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * The count is raised before startForeground. Each call must be matched by one decrement in a
	 * reply handler, or the notification stays up.
	 */
	private void startForegroundNotification(Notification notification)
	{
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Shared by name across the process: a null map removes the entry, and a null or empty name
	 * does nothing. The registry is created here on first use, which is why getCache must handle a
	 * null registry.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if(filename != null && filename.length() > 0)
		{
			if(cacheRegistry == null)
			{
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if(cacheRegistry != null)
			{
				if(cache != null)
				{
					cacheRegistry.put(filename, cache);
				}
				else
				{
					cacheRegistry.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, when no registry exists yet, or when the name has no entry;
	 * switchCache reads null as a file that must still be loaded.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		AudioCacheMap cache = null;
		if(filename != null && filename.length() > 0)
		{
			if(cacheRegistry != null)
			{
				cache = cacheRegistry.get(filename);
			}
		}
		return cache;
	}

	/**
	 * Built once and reused, so settings applied by callers, such as progress and content text,
	 * carry over to later notifications; the "audio_cache" channel id matches the channel created
	 * in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
			notificationBuilder = builder;
		}
		return notificationBuilder;
	}

	/**
	 * Recreates the set after a handler nulled it on emptying; the set keeps each URL once.
	 */
	private void addPendingDownload(String url)
	{
		if(pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(url);
	}
}
