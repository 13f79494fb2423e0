package com.IxvoTor.bestsongs;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader keeps it in an app-private file, PlaylistExpander
 * builds a new one from the app's song arrays.
 */
public class Playlist {

	public final String id;
	public final String title;
	public String description;
	public String imageUrl;
	public String author;
	public String copyright;
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * The file holds the save time, then the playlist's fields, then the track count and each
	 * track's fields. open reads the time alone, so the age can be checked before the rest is read.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;
		private final Playlist playlist;
		private String filename;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return this.state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return this.state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return this.state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return this.state == LoaderState.FAILED;
		}

		private void setState(LoaderState state) {
			// a cancel from another thread is kept
			if (this.state != LoaderState.CANCELLED) {
				this.state = state;
			}
		}

		/** Throws FileNotFoundException when no such file was saved. */
		public void open(Context context, String filename) throws IOException {
			this.setState(LoaderState.RUNNING);
			this.filename = filename;
			DataInputStream in = new DataInputStream(context.openFileInput(filename));
			try {
				this.timestamp = in.readLong();
			} catch (IOException e) {
				this.setState(LoaderState.FAILED);
				throw e;
			} finally {
				in.close();
			}
		}

		/** Returns null when cancelled. */
		public Playlist readPlaylist(Context context) throws IOException {
			DataInputStream in = new DataInputStream(context.openFileInput(this.filename));
			try {
				in.readLong();
				Playlist result = new Playlist(in.readUTF(), in.readUTF());
				result.description = in.readUTF();
				result.imageUrl = in.readUTF();
				result.author = in.readUTF();
				result.copyright = in.readUTF();
				for (int count = in.readInt(); count > 0; count--) {
					if (this.isCancelled()) {
						return null;
					}
					result.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(),
							in.readUTF()));
				}
				this.setState(LoaderState.FINISHED);
				return result;
			} catch (IOException e) {
				this.setState(LoaderState.FAILED);
				throw e;
			} finally {
				in.close();
			}
		}

		/** Writes the playlist with the current time as its timestamp. */
		public void save(Context context, String filename) throws IOException {
			this.setState(LoaderState.RUNNING);
			DataOutputStream out = new DataOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE));
			try {
				this.timestamp = System.currentTimeMillis();
				out.writeLong(this.timestamp);
				writeAll(out, this.playlist.id, this.playlist.title, this.playlist.description,
						this.playlist.imageUrl, this.playlist.author, this.playlist.copyright);
				out.writeInt(this.playlist.tracks.size());
				for (AudioItem item : this.playlist.tracks) {
					writeAll(out, item.path, item.title, item.description, item.trackType);
				}
				this.setState(LoaderState.FINISHED);
			} catch (IOException e) {
				this.setState(LoaderState.FAILED);
				throw e;
			} finally {
				out.close();
			}
		}

		private static void writeAll(DataOutputStream out, String... values) throws IOException {
			for (String value : values) {
				out.writeUTF(value == null ? "" : value);
			}
		}
	}

	/** Builds a new playlist with the given id and title from parallel arrays of track fields. */
	public static class PlaylistExpander {

		public String description;
		public String imageUrl;
		public String author;
		public String copyright;
		private final Playlist playlist;
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(String id, String title) {
			this.playlist = new Playlist(id, title);
		}

		public boolean isPending() {
			return this.state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return this.state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return this.state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public void cancel() {
			this.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		/** Adds one track per file; stops adding once cancelled. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			if (this.isPending()) {
				this.state = PlaylistLoader.LoaderState.RUNNING;
			}
			for (int i = 0; (i < files.length) && !this.isCancelled(); i++) {
				this.playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
						trackTypes[i]));
			}
			return this;
		}

		public Playlist build() {
			this.playlist.description = this.description;
			this.playlist.imageUrl = this.imageUrl;
			this.playlist.author = this.author;
			this.playlist.copyright = this.copyright;
			if (!this.isCancelled()) {
				this.state = PlaylistLoader.LoaderState.FINISHED;
			}
			return this.playlist;
		}
	}
}
