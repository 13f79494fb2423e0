/*
 * Control starts in onCreate, which registers for playlist and cache broadcasts, starts and binds
 * AudioCacheService, and asks PlaylistManager to load the playlist file; every broadcast then
 * redraws the list. A click plays a song or downloads it, and a long click offers info, delete or
 * cancel. For track info, a TrackListenerHost lookup reports through TrackDownloadListener: a
 * found track has its tags read and handed to the main thread, while a missing file records
 * failedQueryUri, which onPostExecute turns into a dialog with title and path only. The info
 * fields are the state shared between those callbacks and dialog 2.
 */
package com.IxvoTor.bestsongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The song list. Gets the playlist from PlaylistManager (the saved one, or else a new one expanded
 * from the shipped song arrays and saved), keeps the songs in AudioCacheService and plays them
 * through AudioService. Dialog 2 shows a song's track info, dialog 3 the lookup's progress.
 */
public class AudioplayerActivity extends Activity {

	/**
	 * Private file the playlist is loaded from and, after expanding, saved to.
	 */
	private static final String PLAYLIST_FILE = "playlist";
	/**
	 * Cache file the service is switched to as soon as it connects.
	 */
	private static final String CACHE_FILE = "audio_cache";
	private static final String PLAYLIST_PREFIX = PlaylistManager.getActionPrefix();
	/**
	 * Prefix of the extra names carried by the EXPAND request.
	 */
	private static final String PLAYLIST_EXTRA = "com.IxvoTor.bestsongs.PlaylistManager.extra.";
	/**
	 * Prefix of the cache service's broadcasts; onCreate listens for four of them.
	 */
	private static final String CACHE_BROADCAST = "com.IxvoTor.bestsongs.AudioCache.broadcast.";

	/**
	 * Values dialog 2 shows; the lookup callbacks set all of them on the main thread before the
	 * dialog is shown.
	 */
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoGenre = "";
	String infoComment = "";
	String infoPath = "";
	boolean infoLoaded;
	/**
	 * Written on the lookup's thread by TrackDownloadListener.onError and read in onPostExecute on
	 * the main thread, hence volatile.
	 */
	volatile String failedQueryUri;

	/**
	 * Null until the service connects and again after it disconnects; while it is null, song cells
	 * show no cache state.
	 */
	AudioCacheService audioCache;
	/**
	 * Empty until a playlist broadcast arrives, so the list starts with no rows.
	 */
	private List<AudioItem> tracks = Collections.emptyList();
	private RecyclerView.Adapter<SongHolder> adapter;
	private TrackListenerHost trackLookup;
	private View infoView;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder to reach the service object itself.
			audioCache = ((ServiceBinder<AudioCacheService>) service).getService();
			// The service must point at this activity's cache file before any item is read from
			// it.
			audioCache.setCurrentFile(CACHE_FILE);
			// Redrawn so cells bound before the connection now show their cache state.
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCache = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// No saved playlist could be loaded: one is built from resources instead, and the rows
			// change only when its EXPANDED broadcast arrives.
			if ((PLAYLIST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			} else if (intent.getAction().startsWith(PLAYLIST_PREFIX)) {
				tracks = PlaylistManager.getCurrentPlaylist().tracks;
			}
			// Every received broadcast, cache status changes included, redraws all cells.
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.audioplayer);
		RecyclerView songs = this.findViewById(R.id.songs);
		// The column count comes from a resource, so it can differ by configuration.
		songs.setLayoutManager(new ColumnGridLayoutManager(this,
				this.getResources().getInteger(R.integer.song_columns)));
		this.adapter = new SongAdapter();
		songs.setAdapter(this.adapter);

		// The receiver is registered before any service is started, so no answer can arrive
		// unheard.
		IntentFilter filter = new IntentFilter();
		for (String playlistResult : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
				"PLAYLIST_EXPANDED"}) {
			filter.addAction(PLAYLIST_PREFIX + "broadcast." + playlistResult);
		}
		for (String cacheResult : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED",
				"LOADED"}) {
			filter.addAction(CACHE_BROADCAST + cacheResult);
		}
		// Broadcasts carrying CATEGORY_DEFAULT match only because the filter lists that category
		// too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, filter);

		// Started as well as bound, so the cache service keeps running after this activity
		// unbinds.
		this.startService(new Intent("com.IxvoTor.bestsongs.AudioCache.action.START", null, this,
				AudioCacheService.class));
		this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection,
				Context.BIND_AUTO_CREATE);
		// The answer comes back through the receiver registered above.
		this.startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// Any running lookup is cancelled before the receiver and the service binding are dropped.
		stopTrackLookup(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
		this.unbindService(this.cacheConnection);
		super.onDestroy();
	}

	/**
	 * No playlist was saved, or it could not be read: a new one is made from the app's playlist
	 * strings, expanded from the shipped song arrays and saved.
	 */
	private void expandPlaylist() {
		Playlist playlist = new Playlist(this.getString(R.string.playlist_id),
				this.getString(R.string.playlist_title));
		playlist.description = this.getString(R.string.playlist_description);
		PlaylistManager.setCurrentPlaylist(playlist);
		// The four array ids give the songs' files, titles, descriptions and track types;
		// SAVE_AFTER_EXPANDING has the result written to PLAYLIST_FILE.
		this.startService(new Intent(PLAYLIST_PREFIX + "action.EXPAND", null, this,
				PlaylistManager.class)
				.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.song_files)
				.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.song_titles)
				.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.song_descriptions)
				.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.song_track_types)
				.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
				.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	/**
	 * A song in the cache plays; any other is downloaded and played once it is saved.
	 */
	void onSongClick(int position) {
		AudioItem item = this.tracks.get(position);
		String path = this.audioCache.getItemPath(item.path);
		Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
		// Being marked saved is not enough: if the file is gone from storage, the song is
		// downloaded again.
		if (this.audioCache.isItemSaved(item.path) && new File(path).exists()) {
			this.startService(play.putExtra(AudioService.EXTRA_PATH, path));
		} else {
			// The play request points where the download will be written, so it can be sent once
			// the file is saved.
			play.putExtra(AudioService.EXTRA_PATH, AudioCacheMap.createPath(item.path));
			// position is the request code, so each row has its own pending intent, and
			// FLAG_UPDATE_CURRENT only refreshes the extras of that row's earlier one.
			this.audioCache.download(item.path, false, true, PendingIntent.getService(this,
					position, play, PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}

	/**
	 * Offers the song's track info, and deleting it or cancelling its download where that applies.
	 */
	void onSongLongClick(int position) {
		final AudioItem item = this.tracks.get(position);
		CacheItem.Status status = this.audioCache.getItem(item.path).status;
		// Choices are kept as string ids in display order, so the tapped index maps back to its
		// action.
		final List<Integer> choices = new ArrayList<Integer>();
		choices.add(R.string.track_info);
		if (this.audioCache.isItemSaved(item.path)) {
			choices.add(R.string.delete_from_cache);
		}
		// Cancelling is offered only while a download is queued or running.
		if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
			choices.add(R.string.cancel_download);
		}
		CharSequence[] labels = new CharSequence[choices.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = this.getString(choices.get(i));
		}
		new AlertDialog.Builder(this).setTitle(item.title)
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int choice = choices.get(which);
						if (choice == R.string.track_info) {
							requestTrackInfo(item);
						} else if (choice == R.string.delete_from_cache) {
							audioCache.deleteItem(item.path);
						} else {
							// Any choice other than info or delete can only be cancel_download.
							audioCache.cancelDownload(item.path);
						}
					}
				}).show();
	}

	/**
	 * Shows dialog 3 while the song is looked up in the cache; a lookup that finds nothing shows
	 * the song's title and location alone.
	 */
	private void requestTrackInfo(final AudioItem item) {
		// Only one lookup runs at a time; the previous one is cancelled first.
		stopTrackLookup(this);
		this.showDialog(3);
		// Cleared so a failure left by an earlier lookup of the same song cannot trigger the
		// fallback for this one.
		this.failedQueryUri = null;
		this.trackLookup = new TrackListenerHost(this.audioCache,
				new TrackDownloadListener(this, item)) {
			@Override
			protected void onPostExecute(Void result) {
				// onError recorded this song's URI, so dialog 2 is shown with only the title and
				// path.
				if (item.path.equals(failedQueryUri)) {
					new TrackInfoUpdater(AudioplayerActivity.this, item).run();
				}
			}
		};
		this.trackLookup.execute(item.path);
	}

	/**
	 * Handles the found track on the lookup's thread: reads its tags and shows them on the main
	 * thread, or says the track could not be read.
	 */
	static void readTrackInfo(final AudioplayerActivity activity, final AudioItem item,
			TrackItem track) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// setDataSource throws IllegalArgumentException, a RuntimeException, for a path it
			// cannot open, which leads to the failure toast.
			retriever.setDataSource(track.path);
			// extractMetadata gives null for a missing tag; updateTrackInfoView shows null as an
			// empty string.
			final TrackDetails details = new TrackDetails(
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
			// Dialogs and the info fields are only touched on the main thread, so the result is
			// posted there.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new TrackInfoResultHandler(activity, item).onTrackInfo(details);
				}
			});
		} catch (RuntimeException e) {
			activity.runOnUiThread(new TrackInfoFailureNotifier(activity));
		} finally {
			try {
				// Released on every path, success or failure.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Stops the track info lookup. */
	static void stopTrackLookup(AudioplayerActivity activity) {
		if (activity.trackLookup != null) {
			// Clearing the field makes repeated calls harmless and lets the next lookup start
			// fresh.
			activity.trackLookup.cancel(false);
			activity.trackLookup = null;
		}
	}

	/** Puts the track info into dialog 2. */
	static void updateTrackInfoView(AudioplayerActivity activity) {
		// infoView is null until dialog 2 has been created once, so nothing is drawn then;
		// onCreateDialog calls this again right after inflating.
		View view = activity.infoView;
		if (view != null) {
			String[] values = {activity.infoTitle, activity.infoArtist, activity.infoAlbum,
					activity.infoGenre, activity.infoComment, activity.infoPath};
			int[] ids = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre,
					R.id.info_comment, R.id.info_path};
			int[] formats = {R.string.info_title, R.string.info_artist, R.string.info_album,
					R.string.info_genre, R.string.info_comment, R.string.info_path};
			// The three arrays are parallel: values[i] is formatted with formats[i] into view
			// ids[i]. For example, a null album puts the album format with an empty argument into
			// info_album.
			for (int i = 0; i < ids.length; i++) {
				((TextView) view.findViewById(ids[i])).setText(activity.getString(formats[i],
						values[i] == null ? "" : values[i]));
			}
		}
	}

	/** Dialog 2 is made anew, with the new values. */
	static void resetTrackInfoDialog(AudioplayerActivity activity) {
		// showDialog reuses a dialog it already created, so removing it makes the next
		// showDialog(2) build it again through onCreateDialog.
		activity.removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// Kept in infoView so updateTrackInfoView can fill it now and on later calls.
			this.infoView = this.getLayoutInflater().inflate(R.layout.track_info, null);
			updateTrackInfoView(this);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info)
					.setView(this.infoView)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		} else if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(this.getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog also stops the lookup, so no result later opens
			// dialog 2.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					stopTrackLookup(AudioplayerActivity.this);
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Receives the lookup's outcome: either a found track or an error code with the URI that was
	 * queried.
	 */
	static final class TrackDownloadListener implements TrackListenerHost.TrackResultListener {

		final AudioItem audioItem;
		final AudioplayerActivity activity;

		TrackDownloadListener(AudioplayerActivity activity, AudioItem item) {
			this.activity = activity;
			this.audioItem = item;
		}

		@Override
		public final void onTrackResult(TrackItem result) {
			// Called from the lookup's thread; readTrackInfo itself moves the UI work to the main
			// thread.
			AudioplayerActivity.readTrackInfo(this.activity, this.audioItem, result);
		}

		@Override
		public final void onError(String queryUri, int error) {
			// Only FILE_GONE and NOT_IN_CACHE record the failing query URI; other errors are
			// ignored here.
			if ((error == TrackListenerHost.FILE_GONE)
					|| (error == TrackListenerHost.NOT_IN_CACHE)) {
				// Set from the lookup's thread; the field is volatile, so onPostExecute on the
				// main thread sees it.
				this.activity.failedQueryUri = queryUri;
			}
		}
	}

	/**
	 * Fills dialog 2 from the tags read on the lookup's thread; null details leave artist, album
	 * and genre empty.
	 */
	static final class TrackInfoResultHandler implements TrackInfoCallback {

		final AudioItem audioItem;
		final AudioplayerActivity activity;

		TrackInfoResultHandler(AudioplayerActivity activity, AudioItem item) {
			this.activity = activity;
			this.audioItem = item;
		}

		@Override
		public final void onTrackInfo(TrackDetails details) {
			// Dialog 3 closes and the lookup ends before dialog 2 opens.
			this.activity.removeDialog(3);
			AudioplayerActivity.stopTrackLookup(this.activity);
			this.activity.infoTitle = this.audioItem.title;
			if (details != null) {
				this.activity.infoArtist = details.artist;
				this.activity.infoAlbum = details.album;
				this.activity.infoGenre = details.genre;
			} else {
				this.activity.infoArtist = "";
				this.activity.infoAlbum = "";
				this.activity.infoGenre = "";
			}
			// Comment and path are set the same way for every song: empty, and the song's URL.
			this.activity.infoComment = "";
			this.activity.infoPath = this.audioItem.path;
			AudioplayerActivity.updateTrackInfoView(this.activity);
			this.activity.infoLoaded = true;
			// Dialog 2 is removed after the fields are set, so showDialog(2) builds a fresh dialog
			// from them.
			AudioplayerActivity.resetTrackInfoDialog(this.activity);
			this.activity.showDialog(2);
		}
	}

	/**
	 * Fallback for a failed lookup: it ends in the same state as TrackInfoResultHandler with null
	 * details. Its dialog 2 is removed before the fields are set, which gives the same result
	 * because the dialog reads them only when it is created.
	 */
	static final class TrackInfoUpdater implements Runnable {

		final AudioItem audioItem;
		final AudioplayerActivity activity;

		TrackInfoUpdater(AudioplayerActivity activity, AudioItem item) {
			this.activity = activity;
			this.audioItem = item;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			AudioplayerActivity.stopTrackLookup(this.activity);
			AudioplayerActivity.resetTrackInfoDialog(this.activity);
			this.activity.infoTitle = this.audioItem.title;
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
			this.activity.infoComment = "";
			this.activity.infoPath = this.audioItem.path;
			AudioplayerActivity.updateTrackInfoView(this.activity);
			this.activity.infoLoaded = true;
			this.activity.showDialog(2);
		}
	}

	static final class TrackInfoFailureNotifier implements Runnable {

		final AudioplayerActivity activity;

		TrackInfoFailureNotifier(AudioplayerActivity activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			// Dialog 3 is closed before the toast shows.
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Clicks go to the activity with the holder's current adapter position.
	 */
	class SongHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener {

		final TextView title;
		final TextView description;
		final TextView state;

		SongHolder(View cell) {
			super(cell);
			this.title = cell.findViewById(R.id.song_title);
			this.description = cell.findViewById(R.id.song_description);
			this.state = cell.findViewById(R.id.song_state);
			cell.setOnClickListener(this);
			cell.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			onSongClick(this.getAdapterPosition());
		}

		@Override
		public boolean onLongClick(View view) {
			onSongLongClick(this.getAdapterPosition());
			// Returning true consumes the long click, so a plain click is not also fired.
			return true;
		}
	}

	/**
	 * One cell per song: its title, description and cache state.
	 */
	class SongAdapter extends RecyclerView.Adapter<SongHolder> {

		@Override
		public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new SongHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.song_cell, parent, false));
		}

		@Override
		public void onBindViewHolder(SongHolder holder, int position) {
			AudioItem item = tracks.get(position);
			holder.title.setText(item.title);
			holder.description.setText(item.description);
			if (audioCache != null) {
				CacheItem cached = audioCache.getItem(item.path);
				// A saved song shows as DOWNLOADED whatever status it has recorded. The label is
				// the cache_states entry at the status's ordinal, so that array needs one label
				// per Status, in declaration order.
				CacheItem.Status state = cached.saved ? CacheItem.Status.DOWNLOADED : cached.status;
				holder.state.setText(getResources().getStringArray(R.array.cache_states)[state.ordinal()]);
			}
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}
}
