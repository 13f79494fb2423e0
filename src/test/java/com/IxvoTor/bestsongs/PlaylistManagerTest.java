/*
 * Runs PlaylistManager as an IntentService for each request and checks the last broadcast it
 * sends. It also checks the current playlist, AudioService's copy and the status read back with
 * readStatus. Requests are explicit intents named by action under the manager's prefix, and each
 * carries the playlist file name. saveTwoTracks writes a known file and clears the held playlist,
 * so a later load has to read the file. The cases cover loading, expanding from the song arrays,
 * saving, a missing, stale or damaged file, and a cancel.
 */
package com.IxvoTor.bestsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String PREFIX = PlaylistManager.getActionPrefix();
	private static final String FILE = "playlist.dat";

	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> received;

	@Before
	public void listen() throws Exception {
		received = new AndroidHost().listen(PREFIX + "broadcast.PLAYLIST_LOADED",
				PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
				PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
	}

	private Intent run(Intent intent) {
		// handleIntent runs the request on the test thread, and idling the main looper delivers
		// the broadcasts, so the last entry in received is the reply.
		Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return received.get(received.size() - 1);
	}

	private Intent request(String action) {
		return new Intent(PREFIX + "action." + action, null, app, PlaylistManager.class)
				.putExtra(PlaylistManager.EXTRA_FILENAME, FILE);
	}

	private static String action(Intent broadcast) {
		// Drops the prefix, so a reply reads, for example, "broadcast.PLAYLIST_SAVED".
		return broadcast.getAction().substring(PREFIX.length());
	}

	private static String status(Intent broadcast) {
		return broadcast.getStringExtra(PlaylistManager.EXTRA_STATUS);
	}

	private Intent expand(boolean save) {
		// The four array resource ids supply paths, titles, descriptions and track types. The flag
		// decides whether the expanded playlist is also written to FILE.
		return request("EXPAND")
				.putExtra("com.IxvoTor.bestsongs.PlaylistManager.extra.FILES_RES_ID", R.array.song_files)
				.putExtra("com.IxvoTor.bestsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.song_titles)
				.putExtra("com.IxvoTor.bestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.song_descriptions)
				.putExtra("com.IxvoTor.bestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.song_track_types)
				.putExtra("com.IxvoTor.bestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", save);
	}

	/** What PlaylistManager told AudioService. */
	private static Playlist audioServicePlaylist() throws ReflectiveOperationException {
		// AudioService keeps the playlist in a private static field, read here with a null
		// receiver, so a test can check that both services hold the same object.
		Field playlist = AudioService.class.getDeclaredField("playlist");
		playlist.setAccessible(true);
		return (Playlist) playlist.get(null);
	}

	private void saveTwoTracks() {
		Playlist playlist = new Playlist("saved", "Saved");
		playlist.tracks.add(new AudioItem("http://localhost:8080/a.wav", "A", "first", "audio/wav"));
		playlist.tracks.add(new AudioItem("http://localhost:8080/b.wav", "B", "second", "audio/wav"));
		PlaylistManager.setCurrentPlaylist(playlist);
		assertEquals("broadcast.PLAYLIST_SAVED", action(run(request("SAVE"))));
		// Clearing the held playlist leaves only the file for the load that follows.
		PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void loadsASavedPlaylist() throws Exception {
		saveTwoTracks();

		Intent loaded = run(PlaylistManager.createLoadIntent(app, FILE));

		assertEquals("broadcast.PLAYLIST_LOADED", action(loaded));
		assertEquals("saved", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
		Playlist playlist = PlaylistManager.getCurrentPlaylist();
		assertEquals(2, playlist.tracks.size());
		assertEquals("B", playlist.tracks.get(1).title);
		assertEquals("http://localhost:8080/b.wav", playlist.tracks.get(1).path);
		// The loaded playlist was handed to AudioService as the same instance.
		assertSame(playlist, audioServicePlaylist());
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
	}

	@Test
	public void expandsTheCurrentPlaylistFromTheSongArraysAndSavesIt() throws Exception {
		Playlist empty = new Playlist("best", "Best");
		empty.description = "mine";
		PlaylistManager.setCurrentPlaylist(empty);

		Intent expanded = run(expand(true));

		assertEquals("broadcast.PLAYLIST_SAVED", action(expanded));
		// Expanding with save set sends PLAYLIST_EXPANDED first and PLAYLIST_SAVED last, and keeps
		// the playlist's existing description.
		assertEquals("broadcast.PLAYLIST_EXPANDED", action(received.get(0)));
		Playlist playlist = PlaylistManager.getCurrentPlaylist();
		assertEquals("mine", playlist.description);
		assertSame(playlist, audioServicePlaylist());
		List<String> paths = new ArrayList<String>();
		for (AudioItem item : playlist.tracks) {
			paths.add(item.path);
		}
		// Track paths follow R.array.song_files in order.
		assertArrayEquals(app.getResources().getStringArray(R.array.song_files), paths.toArray());
		PlaylistManager.setCurrentPlaylist(null);
		// Reloading the file after clearing the playlist proves the three expanded tracks were
		// saved.
		run(PlaylistManager.createLoadIntent(app, FILE));
		assertEquals(3, PlaylistManager.getCurrentPlaylist().tracks.size());
	}

	@Test
	public void expandsWithoutSavingUnlessAskedAndFailsWithoutAPlaylist() {
		// With no current playlist, expanding fails with ERROR_EXPANDING.
		assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), status(run(expand(false))));

		PlaylistManager.setCurrentPlaylist(new Playlist("best", "Best"));
		assertEquals("broadcast.PLAYLIST_EXPANDED", action(run(expand(false))));
		assertEquals(PlaylistStatus.EXPANDED, PlaylistManager.readStatus(app));
		// With save off, no file is written even though the status reads EXPANDED.
		assertTrue(!app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void savesOnRequestAndReportsAMissingPlaylist() {
		saveTwoTracks();
		assertTrue(app.getFileStreamPath(FILE).exists());

		// saveTwoTracks cleared the playlist, so this SAVE finds none and reports ERROR_SAVING
		// even though the file exists.
		Intent error = run(request("SAVE"));

		assertEquals("broadcast.ERROR", action(error));
		assertEquals(PlaylistStatus.ERROR_SAVING.name(), status(error));
	}

	@Test
	public void reportsAMissingFile() {
		Intent notLoaded = run(PlaylistManager.createLoadIntent(app, FILE));

		assertEquals("broadcast.PLAYLIST_NOT_LOADED", action(notLoaded));
		assertEquals(PlaylistStatus.NOT_FOUND.name(), status(notLoaded));
		assertNull(PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void reportsAPlaylistOlderThanTheMaximumAgeAsStale() throws Exception {
		saveTwoTracks();
		// Sleeping 20 ms makes the file older than the 10 ms limit, at least 20 against 10, so the
		// load reports STALE.
		Thread.sleep(20);

		Intent notLoaded = run(request("LOAD").putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
		assertEquals("broadcast.PLAYLIST_NOT_LOADED", action(notLoaded));
		assertEquals(PlaylistStatus.STALE.name(), status(notLoaded));

		// a maximum age of 0 takes a playlist of any age
		run(request("LOAD").putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L));
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
	}

	@Test
	public void reportsADamagedFile() throws Exception {
		saveTwoTracks();
		// the last track is cut short
		byte[] whole = Files.readAllBytes(app.getFileStreamPath(FILE).toPath());
		FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
		// Cutting three bytes off the end leaves a file that the load reports as ERROR_LOADING.
		out.write(whole, 0, whole.length - 3);
		out.close();

		Intent notLoaded = run(PlaylistManager.createLoadIntent(app, FILE));

		assertEquals("broadcast.PLAYLIST_NOT_LOADED", action(notLoaded));
		assertEquals(PlaylistStatus.ERROR_LOADING.name(), status(notLoaded));
	}

	@Test
	public void aCancelTurnsTheLoadIntoCancelledLoading() throws Exception {
		saveTwoTracks();
		Intent load = PlaylistManager.createLoadIntent(app, FILE);
		IntentServiceController<PlaylistManager> controller =
				Robolectric.buildIntentService(PlaylistManager.class, load).create();
		// The CANCEL request reaches onStartCommand before the queued load is handled. The load
		// therefore ends as CANCELLED_LOADING and leaves both playlists null.
		controller.get().onStartCommand(request("CANCEL"), 0, 1);

		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		Intent error = received.get(received.size() - 1);
		assertEquals("broadcast.ERROR", action(error));
		assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), status(error));
		assertNull(PlaylistManager.getCurrentPlaylist());
		assertNull(audioServicePlaylist());
	}
}
