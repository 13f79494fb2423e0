/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action. A
 * load goes through loadPlaylist and, on success, is stored in the static currentPlaylist before
 * the broadcast. An expansion builds a larger playlist from currentPlaylist plus string-array
 * resources. A save writes currentPlaylist, or an expanded one, to a file. Each status change goes
 * through setStatus, which also persists it in shared preferences so the static isLoading/isSaving
 * helpers can read it from other components. A cancel intent is caught in onStartCommand, before
 * the worker queue, and flags the running loader and expander.
 */
package com.IxvoTor.bestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist loading
 * and saving requests in a background thread. {@link Intent Intents} to
 * initiate load or save playlist operations can be sent to it via
 * {@link android.content.Context#startService}.
 */
public class Audioplayer_1588634579_ec09f3acc5_PlaylistManager extends IntentService {

	/**
	 * Request actions are private, so outside this class a load request is built with
	 * createLoadIntent, which sets the component explicitly.
	 */
	private static final String ACTION_PREFIX = "com.IxvoTor.bestsongs.Audioplayer_1588634579_ec09f3acc5.PlaylistManager";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL_LOADING = ACTION_PREFIX + ".action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app process get
	 * them.
	 */
	public static final String PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String ERROR_PROCESSING_PLAYLIST = ACTION_PREFIX + ".broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the actions, and both request intents and broadcast
	 * intents carry them.
	 */
	private static final String EXTRA_PREFIX = "com.IxvoTor.bestsongs.PlaylistManager";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	/**
	 * When a load intent lacks this extra, onHandleIntent uses one day; zero or a negative value
	 * turns off the staleness check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	/**
	 * Carries the PlaylistStatus name that was current when an error or not-loaded broadcast was
	 * sent.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

	/**
	 * Single preferences key under which setStatus writes the latest status and from which
	 * readStatus reads it.
	 */
	private static final String STATUS_KEY = "STATUS";

	private static final long DAY_IN_MILLISECONDS = 86400000L;

	private LocalBroadcastManager broadcastManager;
	private static Playlist currentPlaylist; // shared by all instances
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
	 * loader the worker thread last created; loadPlaylist and savePlaylist each replace it.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared in this class, so a later expand request on
	 * the same instance takes the CANCELLED_EXPANDING path.
	 */
	private volatile boolean cancelled;

	/**
	 * Load the playlist asynchronously in a service (IntentService worker
	 * thread)
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1588634579_ec09f3acc5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Ignore age/cache:
														// always load the
														// requested file
		return intent;
	}
	
	public Audioplayer_1588634579_ec09f3acc5_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audioplayer_1588634579_ec09f3acc5_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a running or pending loader is cancelled
		// by writing its state directly. The expander is cancelled whatever the status is.
		if (status != PlaylistStatus.SAVING) {
			if (null != store && (store.isRunning() || store.isPending())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECONDS);
				// Null and empty filenames both fail without creating a loader, and the status is
				// set first so the error broadcast carries ERROR_LOADING.
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMS);
					// Any of the three cancellation signals outranks the load result, so a load
					// cancelled from onStartCommand reports CANCELLED_LOADING rather than
					// PLAYLIST_NOT_LOADED.
					if (cancelled || (null != store && store.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null == loadedPlaylist) {
						// The status extra carries the reason loadPlaylist recorded, such as STALE
						// or NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						broadcastPlaylistLoaded(loadedPlaylist, filename);
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				expandPlaylist(intent);
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves the shared currentPlaylist; savePlaylist reports ERROR_SAVING when that
				// playlist or the filename is missing.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL_LOADING.equals(action)) {
				// Cancellation is performed in onStartCommand
			}
		}
	}

	/**
	 * Adds the tracks named by the intent's resource arrays to the current
	 * playlist; status is set as a side effect
	 */
	private void expandPlaylist(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);
		Playlist playlist = null;
		// Snapshot of the shared playlist; its id is kept in oldPlaylistId so that error
		// broadcasts name the playlist being expanded.
		Playlist loadedPlaylist = currentPlaylist;
		String oldPlaylistId;
		Resources resources;
		if (null == loadedPlaylist) {
			// Nothing to expand
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		oldPlaylistId = loadedPlaylist.id;

		// A missing extra yields id 0, for which getStringArray throws
		// Resources.NotFoundException.
		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Only an empty string is rejected here. With a null filename and the flag true, saveFile
		// is true and savePlaylist then broadcasts ERROR_SAVING.
		boolean saveFile = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		// A cancel that arrived earlier skips building altogether.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, loadedPlaylist.id);
			playlist = null;
		}
		else if (null != (resources = getResources())) {
			// Stored in the field before use so that onStartCommand or onDestroy can cancel it
			// while addTracks runs.
			expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
			if (null != expander) {
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);
				// The expander starts from the current playlist's metadata, and addTracks adds
				// the resource entries to it.
				expander.description = loadedPlaylist.description;
				expander.imageUrl = loadedPlaylist.imageUrl;
				expander.author = loadedPlaylist.author;
				expander.copyright = loadedPlaylist.copyright;
				playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			}
		}
		// Cancellation during addTracks outranks a built playlist, so a cancelled expansion is
		// never broadcast as EXPANDED.
		if (null != expander && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, oldPlaylistId);
		}
		else if (null != playlist) {
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is told first, and broadcastPlaylistExpanded replaces currentPlaylist,
			// so a later ACTION_SAVE_PLAYLIST saves the expanded version.
			AudioService.notifyPlaylistExpanded(playlist);
			broadcastPlaylistExpanded(playlist);
			if (saveFile) {
				savePlaylist(playlist, filename);
			}
		}
		else if (!cancelled) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, oldPlaylistId);
		}
	}

	/**
	 * Status is set as a side effect
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist savedPlaylist = null;
		PlaylistStatus updatedStatus = null;
		// Each load creates a new loader in the field, so a cancel reaches only the current one.
		if (null != (store = new Playlist.PlaylistLoader())) {
			try {
				// Read before open, so the age includes the time open takes.
				long currentTime = System.currentTimeMillis();
				store.open(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					long age = currentTime - store.timestamp;
					// With the one-day default, a file stamped 25 hours ago has an age of
					// 90,000,000 ms, which exceeds 86,400,000, so it is STALE. A timestamp in the
					// future gives a negative age and is also STALE. With a max age of 0 the file
					// is read whatever its age.
					if (0 < maxAgeMillisecs && (age < 0 || age > maxAgeMillisecs)) {
						// Outdated
						updatedStatus = PlaylistStatus.STALE;
					}
					else {
						savedPlaylist = store.readPlaylist(this);
						// FRESH is set as soon as readPlaylist returns, even if it returns null.
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (store.isFailed()) {
					updatedStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException ex) {
				// FileNotFoundException must stay ahead of its superclass IOException so that a
				// missing file gets NOT_FOUND.
				updatedStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ex) {
				updatedStatus = PlaylistStatus.ERROR_LOADING;
				ex.printStackTrace();
			}
		}
		// Status is overwritten only when a failure is recorded. A cancelled open leaves LOADING
		// in place.
		if (null != updatedStatus) {
			setStatus(updatedStatus);
		}
		return savedPlaylist;
	}

	/**
	 * Status is set as a side effect
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as ERROR_SAVING so that a null playlist or a null or empty filename falls
		// straight through to the error broadcast.
		PlaylistStatus updatedStatus = PlaylistStatus.ERROR_SAVING;
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			if (null != (store = new Playlist.PlaylistLoader(playlist))) {
				try {
					// The store field now wraps the playlist being saved; onDestroy leaves it
					// alone while the status is SAVING.
					store.save(this, filename);
					updatedStatus = PlaylistStatus.SAVED;
				}
				catch (IOException ex) {
					updatedStatus = PlaylistStatus.ERROR_SAVING;
					ex.printStackTrace();
				}
			}
		}
		// Written before broadcasting so that broadcastError carries the final status name.
		setStatus(updatedStatus);
		if (PlaylistStatus.SAVED == updatedStatus) {
			broadcastPlaylistSaved(filename);
		}
		else {
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory field used by the broadcasts and persists the same value for
	 * readStatus; every status change in this class goes through here.
	 */
	private void setStatus(PlaylistStatus updatedStatus) {
		status = updatedStatus;
		saveStatus(STATUS_KEY, updatedStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (null != playlist) {
			String playlistId = playlist.id;
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so receivers calling getCurrentPlaylist get the playlist
			// named in the broadcast. AudioService gets it here too.
			currentPlaylist = playlist;
			AudioService.notifyPlaylistLoaded(playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Filename and playlist id are optional extras: expansion errors pass only the id, while load
	 * and save errors pass only the filename.
	 */
	private void broadcastError(String extraFilename, String extraPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_PROCESSING_PLAYLIST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != extraFilename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, extraFilename);
		}
		if (null != extraPlaylistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, extraPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (null != expandedPlaylist) {
			String playlistId = expandedPlaylist.id;
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces currentPlaylist before sending, as the load broadcast does, but adds no
			// filename.
			currentPlaylist = expandedPlaylist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private static final String STATUS_PREFS_NAME = "com.IxvoTor.bestsongs.Audioplayer_1588634579_ec09f3acc5.PlaylistManager";

	private void saveStatus(String key, PlaylistStatus val) {
		// We need an Editor object to make preference changes.
		SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != statusPrefs) {
			// commit writes synchronously on the calling thread, here the worker thread.
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (null != editor) {
				// Set key to val
				editor.putString(key, val.name());
				// Commit the edits
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been saved; valueOf throws IllegalArgumentException if
	 * the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != statusPrefs && statusPrefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted value rather than asking an instance, so it answers without a running
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The trailing dot lets callers match any action or broadcast name above with startsWith.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	/**
	 * Lets other components choose the playlist that ACTION_SAVE_PLAYLIST saves and that expansion
	 * starts from.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1588634579_ec09f3acc5_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1588634579_ec09f3acc5_PlaylistManager.currentPlaylist;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 * 
	 * Note: this is called by the system every time a client explicitly
	 * starts the service, by calling startService() or startService(Intent).
	 * 
	 * If you implement this method, it is your responsibility to stop the
	 * service when its work is complete, by calling stopSelf() or
	 * stopService().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before IntentService queues the intent, so a cancel can
		// interrupt work already running on the worker thread. The intent is still passed to super
		// and later reaches the empty cancel branch.
		if (null != intent && ACTION_CANCEL_LOADING.equals(intent.getAction())) {
			// Cancel any running load or expansion and stop the service
			cancelled = true;
			if (null != store) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			// Stopping the service triggers onDestroy, which cancels the loader again unless a
			// save is in progress.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
