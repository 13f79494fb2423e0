/*
 * Exercises AudioCacheService against a local SongServer, with broadcasts collected by the host
 * and read back by action and extra. Each test starts a download, save, load or delete and calls
 * host.run() before checking. It then inspects the cache item, the file on disk, the broadcasts
 * and whether the service is still in the foreground. Cache files are switched with
 * setCurrentFile. Where the next step has only the file on disk to go on, registerCache(name,
 * null) is called first.
 */
package com.IxvoTor.bestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String BROADCAST = "com.IxvoTor.bestsongs.AudioCache.broadcast.";
	private static final String EXTRA = "com.IxvoTor.bestsongs.extra.";

	private AndroidHost host;
	private SongServer server;
	private AudioCacheService cache;
	private List<Intent> received;

	@Before
	public void start() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new AndroidHost();
		// Port 0 lets the system pick a free port, and url() reads back the one bound.
		server = new SongServer(0);
		received = host.listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
			BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "LOADED", BROADCAST + "SAVED");
		cache = host.bind(AudioCacheService.class);
	}

	@After
	public void stop()
	{
		server.stop();
	}

	/**
	 * Returns the named string extra of every collected broadcast with the given action, in
	 * arrival order; a broadcast without that extra contributes null.
	 */
	private List<String> received(String action, String extra)
	{
		List<String> values = new ArrayList<String>();
		for(Intent intent : received)
		{
			if(intent.getAction().equals(BROADCAST + action))
			{
				values.add(intent.getStringExtra(EXTRA + extra));
			}
		}
		return values;
	}

	private List<String> statuses()
	{
		return received("STATUS_CHANGE", "STATUS");
	}

	/**
	 * Starts a plain download with no autoplay intent and requires the service to accept it. It
	 * runs the host so the download has ended when the url is returned.
	 */
	private String download(String name) throws Exception
	{
		String url = server.url(name);
		assertTrue(cache.download(url, false, false, null));
		host.run();
		return url;
	}

	private boolean foreground()
	{
		return !shadowOf(cache).isForegroundStopped();
	}

	@Test
	public void downloadsASongIntoTheCacheAndPlaysItWhenSaved() throws Exception
	{
		cache.setCurrentFile("songs.cache");
		final List<Intent> autoplayed = new ArrayList<Intent>();
		host.app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				autoplayed.add(intent);
			}
		}, new IntentFilter("test.PLAY"));
		// The pending intent is a broadcast to the receiver above, so autoplayed counts how often
		// the service fired it.
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		String url = server.url("evening_song.wav");

		// The third argument true, with the pending intent, asks for playback once the song is
		// saved; autoplayed shows the intent was sent exactly once.
		assertTrue(cache.download(url, false, true, play));
		host.run();

		File file = new File(cache.getItemPath(url));
		// The file takes the last segment of the url as its name inside the cache directory, and
		// its length matches the source in songs/.
		assertEquals(new File(cache.getCacheDirectory(), "evening_song.wav"), file);
		assertEquals(new File("songs/evening_song.wav").length(), file.length());
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses().toString());
		assertEquals(file.getPath(), received("DOWNLOADED", "TO_PATH").get(0));
		assertEquals(1, autoplayed.size());
		assertTrue(cache.isItemSaved(url));

		// Asking again for a saved url is answered with ALREADY_IN_CACHE carrying the same path,
		// not with a second download.
		assertTrue(cache.download(url, false, true, play));
		host.run();
		assertEquals(file.getPath(), received("ALREADY_IN_CACHE", "TO_PATH").get(0));
	}

	@Test
	public void aCancelledDownloadLeavesNoFile() throws Exception
	{
		// A slow server keeps the download in flight, so the cancel lands before the file is
		// complete.
		server.slow = true;
		String url = server.url("morning_song.wav");
		cache.download(url, false, false, null);

		cache.cancelDownload(url);
		host.run();

		assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
		assertFalse(new File(cache.getItemPath(url)).exists());
		assertFalse(foreground());
	}

	@Test
	public void aWebPageIsNoSong() throws Exception
	{
		String url = download("page.html");

		// SongServer sends page.html as text/html. The error message names that content type,
		// while FILE carries the url.
		assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
		assertFalse(cache.isItemSaved(url));
		assertTrue(received("ERROR", "ERROR_MESSAGE").get(0).contains("text/html"));
		assertEquals(url, received("ERROR", "FILE").get(0));
	}

	@Test
	public void deletesADownloadedSong() throws Exception
	{
		String url = download("night_song.wav");
		String path = cache.getItemPath(url);

		// True means there was a file to delete. Afterwards the item stays known but unsaved with
		// status READY, so a second call returns false.
		assertTrue(cache.deleteItem(url));
		host.run();

		assertFalse(new File(path).exists());
		assertEquals(path, received("DELETED", "TO_PATH").get(0));
		assertFalse(cache.isItemSaved(url));
		assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
		// nothing is left to delete
		assertFalse(cache.deleteItem(url));
	}

	@Test
	public void savedItemsComeBackWhenTheCacheIsLoaded() throws Exception
	{
		cache.setCurrentFile("saved.cache");
		host.run();
		String url = download("morning_song.wav");
		// SAVE_CACHE goes through onStartCommand, and the SAVED broadcast names the file written.
		cache.onStartCommand(
			new Intent("com.IxvoTor.bestsongs.AudioCache.action.SAVE_CACHE"), 0, 0);
		host.run();
		assertTrue(received("SAVED", "FILENAME").contains("saved.cache"));

		// a new process knows only the file
		AudioCacheService.registerCache("saved.cache", null);
		// Switching to a different file shows that items are held per cache file.
		cache.setCurrentFile("other.cache");
		host.run();
		assertFalse(cache.hasItem(url));
		AudioCacheService.registerCache("saved.cache", null);
		// With the registration cleared, switching back must read saved.cache from disk, which
		// restores the saved flag and the DOWNLOADED status.
		cache.setCurrentFile("saved.cache");
		host.run();

		assertTrue(received("LOADED", "FILENAME").contains("saved.cache"));
		assertTrue(cache.isItemSaved(url));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);

		AudioCacheService.registerCache("saved.cache", null);
		cache.onStartCommand(
			new Intent("com.IxvoTor.bestsongs.AudioCache.action.LOAD_CACHE"), 0, 0);
		host.run();
		assertNotNull(AudioCacheService.getCache("saved.cache"));
		assertTrue(cache.isItemSaved(url));
	}

	@Test
	public void theFirstFileNameKeepsWhatTheCacheHeld() throws Exception
	{
		// The download happens before any file name is set, and the item survives when the first
		// name is given.
		String url = download("morning_song.wav");

		cache.setCurrentFile("first.cache");
		host.run();

		assertTrue(cache.isItemSaved(url));
	}

	@Test
	public void aChangeWhileTheCacheIsSavedIsSavedLater() throws Exception
	{
		cache.setCurrentFile("change.cache");
		host.run();
		String url = download("morning_song.wav");
		cache.onStartCommand(new Intent("com.IxvoTor.bestsongs.AudioCache.action.SAVE_CACHE"), 0, 0);
		// SAVE_CACHE hands the write to AudioCacheSaver, which is taken from the started services
		// and run directly on the test thread.
		Intent save = shadowOf(host.app).getNextStartedService();
		Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		Thread.sleep(5);
		// the file is written, its SAVED reply not yet handled
		cache.setItemStatus(url, CacheItem.Status.READY);
		host.run();

		// ONLY_IF_CHANGED must still write here, because the READY change came after the earlier
		// save; the file read back shows READY.
		cache.onStartCommand(new Intent("com.IxvoTor.bestsongs.AudioCache.action.SAVE_CACHE")
			.putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 0);
		host.run();

		assertEquals(CacheItem.Status.READY, AudioCacheMap.read(host.app, "change.cache").getStatus(url));
	}

	@Test
	public void loadAndMergeFoldsAnotherCacheFileIn() throws Exception
	{
		cache.setCurrentFile("old.cache");
		String oldUrl = download("morning_song.wav");
		cache.setCurrentFile("new.cache");
		String newUrl = download("night_song.wav");
		host.run();
		assertTrue(host.app.getFileStreamPath("old.cache").exists());
		AudioCacheService.registerCache("old.cache", null);

		// Merging brings old.cache's items into the current cache and then deletes old.cache.
		cache.loadAndMerge("old.cache");
		host.run();

		assertTrue(cache.isItemSaved(oldUrl));
		assertTrue(cache.isItemSaved(newUrl));
		assertFalse(host.app.getFileStreamPath("old.cache").exists());
		// a merged file is not asked for again
		cache.loadAndMerge("old.cache");
		assertTrue(shadowOf(host.app).getNextStartedService() == null);
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception
	{
		cache.setCurrentFile("first.cache");
		String url = server.url("evening_song.wav");
		cache.download(url, false, false, null);
		// The switch happens while the download is still running. Its result goes to the file it
		// was started under, not to the current one.
		cache.setCurrentFile("second.cache");

		host.run();

		assertFalse(cache.hasItem(url));
		assertEquals(url, received("DOWNLOADED", "FROM_URI").get(0));
		AudioCacheMap first = AudioCacheMap.read(host.app, "first.cache");
		assertTrue(first.isSaved(url));
		assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(url));
		assertFalse(foreground());
	}

	@Test
	public void foregroundLastsUntilTheLastDownloadEnds() throws Exception
	{
		cache.setCurrentFile("count.cache");
		host.run();
		String done = download("morning_song.wav");
		assertFalse(foreground());
		// an answer from the cache starts no download
		cache.download(done, false, false, null);
		assertFalse(foreground());

		// Two downloads at once put the service in the foreground, and it leaves only after both
		// have ended.
		cache.download(server.url("evening_song.wav"), false, false, null);
		cache.download(server.url("night_song.wav"), false, false, null);
		assertTrue(foreground());
		host.run();

		assertFalse(foreground());
		// the last download to end saves the cache
		AudioCacheMap saved = AudioCacheMap.read(host.app, "count.cache");
		assertTrue(saved.isSaved(server.url("evening_song.wav")));
		assertTrue(saved.isSaved(server.url("night_song.wav")));
	}
}
