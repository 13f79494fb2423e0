/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, driven by LOAD, EXPAND, SAVE and CANCEL Intents and their extras. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static
 * isExpanding-style checks can answer from any component in the app. Results go out as local
 * broadcasts whose actions start with ACTION_PREFIX. A loaded or expanded playlist is kept in a
 * static field that outlives the service instance and is also handed to AudioService. A CANCEL
 * Intent is acted on at once in onStartCommand, which marks the current loader or expander
 * cancelled so the queued work ends early.
 */
package com.IxvoTor.bestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService for loading, expanding and saving playlists.
 * 
 * @see IntentService
 */
public class Audioplayer_1588623819_a02c101348_PlaylistManager extends IntentService {
    /**
     * Shared by every action and broadcast name below; getActionPrefix exposes it so receivers can
     * match the broadcasts.
     */
    private static final String ACTION_PREFIX = "com.IxvoTor.bestsongs" + "." + "Audioplayer_1588623819_a02c101348" + "."
            + "PlaylistManager" + ".";
    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.IxvoTor.bestsongs" + "." + "PlaylistManager" + ".";
    /**
     * Actions that onHandleIntent dispatches on; CANCEL is also checked in onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions, sent only through localBroadcastManager, so only receivers in this
     * process see them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extras are read from incoming Intents and also put on outgoing broadcasts; STATUS carries a
     * PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Preference file and key under which setStatus stores the status name for readStatus to read
     * back.
     */
    private static final String SHARED_PREFS_NAME = "com.IxvoTor.bestsongs.Audioplayer_1588623819_a02c101348.PlaylistManager";
    private static final String PREFS_PLAYLIST_STATUS = "STATUS";
    /**
     * The default is one day: 24 × 60 × 60 × 1000 = 86400000 ms. It applies only when the Intent
     * has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so the active playlist stays reachable through getCurrentPlaylist after this service
     * instance is destroyed; SAVE and EXPAND both start from it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate; each broadcast method depends on it being set.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Returns an Intent for loading a playlist.
     * 
     * @param context The context.
     * @param filename The filename of the playlist to load
     * @return The Intent with action and extras.
     * @see #loadPlaylist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Targets this class explicitly. Max age is set to 0, which makes loadPlaylist skip the
        // staleness check; the one-day default applies only when the extra is absent.
        final Intent intent = new Intent(Audioplayer_1588623819_a02c101348_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1588623819_a02c101348_PlaylistManager.class);
        intent.putExtra(Audioplayer_1588623819_a02c101348_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1588623819_a02c101348_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1588623819_a02c101348_PlaylistManager() {
        super(Audioplayer_1588623819_a02c101348_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sets up the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any load or expansion that is still under way.
     */
    @Override
    public void onDestroy() {
        // While SAVING, loader holds the playlist being written by savePlaylist, so it is not
        // marked cancelled and the save can finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle Intents asynchronously.
     * 
     * @param intent The Intent to handle.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time in arrival order; a null Intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written to shared preferences first, so isLoadingOrExpanding() in
                // other components sees it for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING through
                // the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist read before the
                    // cancel arrived is discarded and currentPlaylist is left unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success. At this point loadPlaylist
                        // has already set the status to FRESH. AudioService gets it only then.
                        Audioplayer_1588623819_a02c101348_PlaylistManager.currentPlaylist = playlist;
                        AudioService.notifyPlaylistLoaded(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Snapshot of the static field, so a setCurrentPlaylist call during expansion does
                // not change which playlist is expanded.
                final Playlist activePlaylist = Audioplayer_1588623819_a02c101348_PlaylistManager.currentPlaylist;
                if (activePlaylist != null) {
                    final String activePlaylistId = activePlaylist.id;
                    // All four resource extras are required: a missing one defaults to id 0, and
                    // getStringArray throws Resources.NotFoundException for an id that names no
                    // resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, activePlaylist.id);
                    } else if (activePlaylist != null) {
                        // Expand the current playlist.
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The new expander is stored in the field before the work starts, so a
                            // CANCEL handled meanwhile reaches it through expander.cancel().
                            this.expander = new Playlist.PlaylistExpander(activePlaylist.id,
                                    activePlaylist.title);
                            if (this.expander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copying these fields lets the expanded playlist keep the source
                                // playlist's metadata as well as its id and title.
                                this.expander.description = activePlaylist.description;
                                this.expander.imageUrl = activePlaylist.imageUrl;
                                this.expander.author = activePlaylist.author;
                                this.expander.copyright = activePlaylist.copyright;

                                // Get playlist.
                                playlist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel that arrived during expansion wins over a
                    // result that was produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, activePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; currentPlaylist is switched
                        // to it just below.
                        AudioService.notifyPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1588623819_a02c101348_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the EXPANDED
                        // status is replaced in preferences.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, activePlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand; the error broadcast
                    // carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(Audioplayer_1588623819_a02c101348_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, before queued Intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the Intent is queued, so it reaches work already
            // under way; the flag stays true for the rest of this instance's life.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service; onDestroy then cancels any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        // The CANCEL Intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the read playlist only on FRESH; every other outcome returns null and leaves its
     * reason in status. Example: with maxAge 86400000 and a file timestamp 90000000 ms before now,
     * the age exceeds the limit, so the status is STALE and nothing is read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            Playlist playlist = null;
            try {
                final long now = System.currentTimeMillis();
                // Opening fills loader.timestamp, which the age check below relies on.
                loader.open(this, filename);
                // On failure the status becomes ERROR_LOADING; onHandleIntent sends it with the
                // not-loaded broadcast.
                if (loader.isCancelled() || loader.isFailed()) {
                    // A cancelled loader returns null with the status still LOADING;
                    // onHandleIntent then reports CANCELLED_LOADING.
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // The clock is read before open, so the time spent opening does not count toward
                // the age.
                final long age = now - loader.timestamp;
                // A negative age, from a timestamp later than now, is also treated as stale; a
                // maxAge of 0 or less disables the check.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    // playlist is still null here, so STALE always yields no playlist.
                    return playlist;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return null;
    }

    /**
     * Static so any component can read the status the service last stored, even when no service
     * instance is running.
     */
    private static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_PLAYLIST_STATUS)) {
            final String statusString = prefs.getString(PREFS_PLAYLIST_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            // A stored string that names no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            readStatus = PlaylistStatus.valueOf(statusString);
        }
        return readStatus;
    }

    /**
     * Gets the prefix for the Playlist Manager broadcast actions.
     * 
     * @return the prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Updates the active playlist.
     * 
     * @param playlist The playlist to save as the active playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports ERROR_SAVING and an error broadcast when the playlist is null, the filename is null
     * or empty, or writing throws IOException; only a successful write yields SAVED and the saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one that wraps the playlist to write; onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the status extras in broadcasts; the stored copy feeds the static checks in
     * other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREFS_PLAYLIST_STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus newStatus) {
        final SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, newStatus.name());
                // commit writes synchronously, so the new status is stored before the caller's
                // next step runs.
                edit.commit();
            }
        }
    }

    /**
     * The status extra is always present; filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Gets the active playlist.
     * 
     * @return the active playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if the active playlist is being expanded.
     * 
     * @param wrapper A ContextWrapper from any component in the app.
     * @return true if the playlist is being expanded; false if it is not.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        // These checks read the last stored status, which stays in preferences after the service
        // stops.
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the active playlist is being loaded or expanded.
     * 
     * @param wrapper A ContextWrapper from any component in the app.
     * @return true if the playlist is being loaded or expanded; false if it is not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus readStatus = readStatus(wrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the active playlist is being saved or expanded.
     * 
     * @param wrapper A ContextWrapper from any component in the app.
     * @return true if the playlist is being saved or expanded; false if it is not.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus readStatus = readStatus(wrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }
}
