/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Each step stores its progress as a PlaylistStatus in a volatile field
 * and in private shared preferences, so the static getStatus helpers can poll it. Loading opens a
 * Playlist.PlaylistLoader, checks the file's age against a limit, then reads the playlist.
 * Expansion builds a new playlist from the last playlist plus string-array resources, and saving
 * writes the last playlist through a loader. The static last-playlist slot is shared: a load or
 * expansion fills it, and expansion and save read it, so they need an earlier load or
 * setLastPlaylist.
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

public class Audioplayer_1588622042_34ea9f866d_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name below is built from this prefix, and getActionPrefix hands
	 * it out.
	 */
	private static String INTENT_ACTION_PREFIX =
			"com.IxvoTor.bestsongs.Audioplayer_1588622042_34ea9f866d.PlaylistManager.";
	
	private static final String EXTRA_PREFIX =
			"com.IxvoTor.bestsongs.PlaylistManager.extra.";
	
	private static final String PREFS_NAME =
			"com.IxvoTor.bestsongs.Audioplayer_1588622042_34ea9f866d.PlaylistManager";
	
	private static final String ACTION_LOAD = 
			INTENT_ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND = 
			INTENT_ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_SAVE = 
			INTENT_ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL = 
			INTENT_ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = 
			INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = 
			INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = 
			INTENT_ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLIS = 
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";	
	
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";
	
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Key under which setStatus stores the enum name in the PREFS_NAME preferences.
	 */
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread, so
	 * it is volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save, which onDestroy and a cancel request mark as cancelled.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private static Playlist lastPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the staleness check, since loadPlaylist applies it only when maxAge
	 * > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audioplayer_1588622042_34ea9f866d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}
	
	static void setLastPlaylist(Playlist info) {
		lastPlaylist = info;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * Gives UNKNOWN when nothing is stored yet; otherwise it parses the name setStatus wrote, and
	 * valueOf throws IllegalArgumentException for a string that names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus v = PlaylistStatus.UNKNOWN;
		SharedPreferences sprefs = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		
		if (null != sprefs) {
			if (sprefs.contains(STATUS_KEY)) {
				String def = PlaylistStatus.UNKNOWN.name();
				String stat = sprefs.getString(STATUS_KEY, def);
				v = PlaylistStatus.valueOf(stat);
			}
		}
		
		return v;
	}
	
	/**
	 * Each of these helpers reads the persisted status, not the instance field, so callers outside
	 * the service can use them.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1588622042_34ea9f866d_PlaylistManager() {
		super("Audioplayer_1588622042_34ea9f866d_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = 
				LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled, so the save can finish; a pending or
		// running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (null != store) {
				if (store.isPending() || store.isRunning()) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			// Cancel is handled here because onHandleIntent runs queued intents one at a time, and
			// a cancel there would wait behind the work it should stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (null != store) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent matches no branch for it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
			
			// Without the extra, the limit is 24*60*60*1000 = 86,400,000 ms (one day);
			// createLoadIntent always sends 0.
			final long maxAge = intent
					.getLongExtra(EXTRA_MAX_AGE_MILLIS, 
							24 * 60 * 60 * 1000);
			// A null or empty filename ends the load with ERROR_LOADING, and a null filename is
			// left out of the error broadcast.
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);
			// isExpanderCancelled looks at any expander left from an earlier expand in this
			// service instance.
			if (cancelled 
					|| isLoaderCancelled()
					|| isExpanderCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (null != playlist) {
				broadcastPlaylistLoaded(playlist, filename);
			} else {
				// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND
				// or ERROR_LOADING.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist source = getLastPlaylist();
			String sourceId = null == source 
					? null : source.id;
			
			Playlist playlist = null;
			if (null == source) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourceId);
				return;
			}
			
			// Missing IDs default to 0, and getStringArray throws Resources.NotFoundException for
			// an ID with no resource, so callers must supply all four.
			int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(
					EXTRA_FILENAME);
			
			// A null filename passes this test, so saveAfterExpanding can be true and savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding = false;
			if (!"".equals(filename)) {
				saveAfterExpanding = intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
						false);
			}
			
			// A cancelled expansion still falls through to the checks below, which send no
			// second error
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
			} else if (null != source) {
				Resources resources = getResources();
				if (null != resources) {
					// The expander takes the source id, title and metadata, and the new track list
					// comes only from the four arrays.
					expander = new Playlist.PlaylistExpander(source.id, source.title);
					if (null != expander) {
						String[] files = resources
								.getStringArray(filesResId);
						String[] titles = resources
								.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						expander.description = source.description;
						expander.imageUrl = source.imageUrl;
						expander.author = source.author;
						expander.copyright = source.copyright;
						playlist = expander.addTracks(
								files, titles, 
								descriptions, trackTypes)
									.build();
					}
				}
			}// if (null != source)
			
			if (isExpanderCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId);
				return;
			}
			
			// The result replaces the last playlist before the expanded broadcast, so receivers
			// read the new one, and it is saved afterwards only if requested.
			if (null != playlist) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.notifyPlaylistExpanded(playlist);
				
				if (null != playlist) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					setLastPlaylist(playlist);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
				
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else if (!cancelled) {//if (null != playlist)
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, source.id);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist was last loaded or expanded; savePlaylist reports an error
			// when there is none.
			setStatus(PlaylistStatus.SAVING);
			Playlist source = getLastPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(source, filename);
		}
	}// onHandleIntent(Intent)
	
	/**
	 * Returns null, with the status set to ERROR_LOADING, STALE or NOT_FOUND, whenever it cannot
	 * return a playlist; a cancel after open returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(
			String filename, 
			long maxAge) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		
		if (null != store) {
			try {
				long currentTime = System.currentTimeMillis();
				store.open(this, filename);
				
				if (isLoaderCancelled() || isLoaderFailed()) {
					if (isLoaderFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				long modified = store.timestamp;
				// For example, currentTime 10,000 and timestamp 4,000 give an age of 6,000; with
				// maxAge 5,000 this is STALE. A timestamp in the future gives a negative age,
				// which also counts as STALE.
				long age = currentTime - modified;
				
				if (maxAge > 0) {
					if (age < 0 || age > maxAge) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}//if (maxAge > 0)
				
				playlist = store.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}//if (null != store)
		return playlist;
	}//loadPlaylist(String, long)
	
	/**
	 * Only a successful save returns early; a null playlist, a null or empty filename or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist) {
			if (null != filename && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replacing store means onDestroy and cancel requests now target this saver, not
				// an earlier loader.
				store = new Playlist.PlaylistLoader(playlist);
				
				if (null != store) {
					try {
						store.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field feeds the status extra of broadcasts, and the preference feeds getStatus, so the
	 * two always change together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}// setStatus(PlaylistStatus)
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sprefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		
		if (null == sprefs) {
			return;
		}
		
		SharedPreferences.Editor spref = sprefs.edit();
		if (null == spref) {
			return;
		}
		
		spref.putString(key, status.name());
		// commit writes before returning, which is acceptable here because this runs on the worker
		// thread.
		spref.commit();
	}//putStatus(String, PlaylistStatus)
	
	private boolean isLoaderCancelled() {
		return (null != store && store.isCancelled());
	}
	
	private boolean isLoaderFailed() {
		return (null != store && store.isFailed());
	}
	
	private boolean isExpanderCancelled() {
		return (null != expander && expander.isCancelled());
	}
	
	/**
	 * The status extra is the current status field, so callers set the status before broadcasting;
	 * null filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		
		if (null != filename) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}//broadcastError(String, String)
	
	private void broadcastPlaylistLoaded(
			Playlist loadedPlaylist, 
			String filename) {
		if (null == loadedPlaylist) {
			return;
		}
		
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before the intent goes out so receivers calling getLastPlaylist find this playlist.
		// A null playlist sends nothing and leaves it unchanged. AudioService gets it here too.
		setLastPlaylist(loadedPlaylist);
		AudioService.notifyPlaylistLoaded(loadedPlaylist);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Sent only after store.save returns without an exception.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
}//class Audioplayer_1588622042_34ea9f866d_PlaylistManager
