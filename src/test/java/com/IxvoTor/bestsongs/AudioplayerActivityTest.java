/*
 * Drives AudioplayerActivity through the screen: taps and long presses on the song grid, choices
 * in the long-press menu, and the dialogs and toasts that follow. Songs come from
 * R.array.song_files and are fetched through a bound AudioCacheService. Playback is checked on
 * AudioService's player. Interactions are followed by host.run() before the row state, the cached
 * file or the player is checked.
 */
package com.IxvoTor.bestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest
{
	private AndroidHost host;
	private SongServer server;
	private ActivityController<AudioplayerActivity> controller;
	private AudioplayerActivity activity;
	private AudioCacheService cache;

	@Before
	public void start() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the shipped songs' server
		server = new SongServer(8080);
		host = new AndroidHost();
		cache = host.bind(AudioCacheService.class);
		startActivity();
	}

	@After
	public void stop()
	{
		server.stop();
	}

	private void startActivity() throws Exception
	{
		// setup() takes the activity through creation to a resumed, visible state, and host.run()
		// follows before any check.
		controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
		activity = controller.get();
		host.run();
	}

	private RecyclerView songs()
	{
		return (RecyclerView) activity.findViewById(R.id.songs);
	}

	private String state(int song)
	{
		// A row reads "title | description | state", so the third field is the download state,
		// such as "Not downloaded".
		return StartApp.screen(activity).get(song).split(" \\| ")[2];
	}

	private String url(int song)
	{
		return activity.getResources().getStringArray(R.array.song_files)[song];
	}

	private void tap(int song) throws Exception
	{
		songs().getChildAt(song).performClick();
		host.run();
	}

	/**
	 * Long-presses the song and picks a choice, when it is offered; returns the choices.
	 */
	private String choose(int song, int choice) throws Exception
	{
		songs().getChildAt(song).performLongClick();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		String labels = Arrays.toString(menu.getItems());
		// A label not in the menu gives -1; the labels string still lets a test check what was
		// offered.
		int index = Arrays.asList(menu.getItems()).indexOf(activity.getString(choice));
		if(index >= 0)
		{
			menu.clickOnItem(index);
			host.run();
		}
		return labels;
	}

	private String info(int id)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Reading a field requires the latest dialog to be open, so a closed dialog fails here.
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheShippedSongsThenLoadsTheSavedPlaylist() throws Exception
	{
		assertEquals(Arrays.asList("Morning Song | A second of quiet to start the day | Not downloaded",
			"Evening Song | A second of quiet after work | Not downloaded",
			"Night Song | A second of quiet to sleep on | Not downloaded"), StartApp.screen(activity));
		// The first start writes the shipped songs to the playlist file and reports SAVED.
		assertTrue(activity.getFileStreamPath("playlist").exists());
		assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(activity));
		// in portrait the columns are left as given
		assertEquals(2, ((GridLayoutManager) songs().getLayoutManager()).getSpanCount());

		controller.destroy();
		// Clearing the held playlist makes the restart read the file, which then reports FRESH.
		PlaylistManager.setCurrentPlaylist(null);
		startActivity();

		assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(activity));
		assertEquals(3, StartApp.screen(activity).size());
	}

	@Test
	public void aTapDownloadsASongAndPlaysIt() throws Exception
	{
		// A click without host.run() shows the row in its Queued state before the download runs.
		songs().getChildAt(0).performClick();
		assertEquals("Queued", state(0));
		host.run();

		assertEquals("Downloaded", state(0));
		AudioService audio = host.service(AudioService.class);
		assertTrue(audio.player.isPlaying());
		assertEquals(DataSource.toDataSource(cache.getItemPath(url(0))), shadowOf(audio.player).getDataSource());
		assertTrue(new File(cache.getItemPath(url(0))).exists());
	}

	@Test
	public void aTapOnADownloadedSongPlaysIt() throws Exception
	{
		tap(0);
		// With the server stopped, the second tap can only be served from the cache, and it plays
		// on a new MediaPlayer.
		server.stop();
		android.media.MediaPlayer first = host.service(AudioService.class).player;

		tap(0);

		AudioService audio = host.service(AudioService.class);
		assertNotSame(first, audio.player);
		assertTrue(audio.player.isPlaying());
		assertEquals(DataSource.toDataSource(cache.getItemPath(url(0))), shadowOf(audio.player).getDataSource());
	}

	@Test
	public void trackInfoShowsTheTags() throws Exception
	{
		tap(0);
		String path = cache.getItemPath(url(0));
		// The shadow retriever returns these tags only for this exact path, so the dialog must
		// read the cached file.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Quiet Ones");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Silence");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");

		choose(0, R.string.track_info);

		assertEquals("Title: Morning Song", info(R.id.info_title));
		assertEquals("Artist: The Quiet Ones", info(R.id.info_artist));
		assertEquals("Album: Silence", info(R.id.info_album));
		assertEquals("Genre: Ambient", info(R.id.info_genre));
		assertEquals("Location: " + url(0), info(R.id.info_path));
	}

	@Test
	public void trackInfoWithoutAFileShowsTitleAndLocationOnly() throws Exception
	{
		// not in the cache: only the track info is offered
		assertEquals("[Track info]", choose(1, R.string.track_info));
		assertEquals("Title: Evening Song", info(R.id.info_title));
		// A song that is not cached shows empty tag fields, but still shows its title and its url
		// as the location.
		assertEquals("Artist: ", info(R.id.info_artist));
		assertEquals("Location: " + url(1), info(R.id.info_path));

		// in the cache, but its file is gone
		tap(2);
		// Deleting the file under a cached item gives the same empty tags rather than an error.
		new File(cache.getItemPath(url(2))).delete();
		choose(2, R.string.track_info);
		assertEquals("Title: Night Song", info(R.id.info_title));
		assertEquals("Genre: ", info(R.id.info_genre));
	}

	@Test
	public void aTrackThatCannotBeReadGivesAToast() throws Exception
	{
		tap(0);
		// The retriever throws for this data source, which the activity turns into the toast
		// checked below.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache.getItemPath(url(0))),
			new IllegalArgumentException("not a song"));

		choose(0, R.string.track_info);

		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// the progress dialog is gone
		assertNull(shadowOf(activity).getDialogById(3));
	}

	@Test
	public void aLongPressDeletesASongOrCancelsItsDownload() throws Exception
	{
		tap(0);
		String path = cache.getItemPath(url(0));

		// A downloaded song offers both choices. Deleting removes the file, and the row goes back
		// to Not downloaded.
		assertEquals("[Track info, Delete from cache]", choose(0, R.string.delete_from_cache));

		assertFalse(new File(path).exists());
		assertEquals("Not downloaded", state(0));

		server.slow = true;
		songs().getChildAt(1).performClick();
		// Only the main looper is idled, not host.run(). With the slow server the download is
		// therefore still running when the menu opens and offers Cancel download.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("[Track info, Cancel download]", choose(1, R.string.cancel_download));

		assertEquals("Download cancelled", state(1));
		assertFalse(new File(cache.getItemPath(url(1))).exists());
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeTheGridWidens()
	{
		GridLayoutManager grid = (GridLayoutManager) songs().getLayoutManager();
		int columns = grid.getSpanCount();
		// Landscape gives more than the two portrait columns.
		assertTrue(columns > 2);

		// the grid leaves the window and comes back
		RecyclerView songs = songs();
		ViewGroup parent = (ViewGroup) songs.getParent();
		// Detaching and re-attaching the grid must leave the span count unchanged.
		parent.removeView(songs);
		parent.addView(songs);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(columns, grid.getSpanCount());
	}
}
