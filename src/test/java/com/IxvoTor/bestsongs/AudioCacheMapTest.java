/*
 * Checks AudioCacheMap with room for two urls. Adding a third saved url drops the oldest entry and
 * deletes its file through the listener. A merge lets the other map's item win for a url both maps
 * hold.
 */
package com.IxvoTor.bestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<String> deleted = new ArrayList<String>();

	private final AudioCacheMap cache = new AudioCacheMap(2, new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onFileDeleted(String from, String path, boolean wasDeleted)
		{
			// Each entry reads "url filename wasDeleted", so evicting url a, whose temp file is
			// also named a, gives "a a true".
			deleted.add(from + " " + new File(path).getName() + " " + wasDeleted);
		}
	});

	private void save(AudioCacheMap map, String url) throws Exception
	{
		// Gives the url its own temp file, named after the url, before marking it saved, so
		// eviction has a real file to delete.
		map.setPath(url, folder.newFile(url).getPath());
		map.setSaved(url, true);
	}

	@Test
	public void aNewUrlPastTheSizePushesOutTheOldestAndItsFile() throws Exception
	{
		save(cache, "a");
		save(cache, "b");
		File oldest = new File(cache.getPath("a"));
		// a change to a known url pushes out nothing
		cache.setStatus("a", CacheItem.Status.DOWNLOADED);

		// Url a is dropped even though it was changed after b, so eviction follows the order in
		// which urls were first added.
		save(cache, "c");

		assertEquals("[a a true]", deleted.toString());
		assertFalse(oldest.exists());
		assertFalse(cache.contains("a"));
		assertTrue(cache.contains("b") && cache.contains("c"));
	}

	@Test
	public void mergeReplacesItemsUnderTheSameUrl() throws Exception
	{
		cache.setStatus("a", CacheItem.Status.ERROR);
		AudioCacheMap other = new AudioCacheMap(2, null);
		save(other, "a");

		cache.merge(other);

		// The other map's item never had a status set, so READY shows that its whole item replaced
		// the ERROR one.
		assertTrue(cache.isSaved("a"));
		assertEquals(CacheItem.Status.READY, cache.getStatus("a"));
	}
}
