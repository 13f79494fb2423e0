/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. It
 * reports each outcome through local broadcasts and records a status in private shared
 * preferences, which other components read through the static checks. A load opens a file through
 * a PlaylistLoader, rejects it if it is too old, reads it, and publishes it as the static current
 * playlist. Expand and save then work on that current playlist. An expand rebuilds it with extra
 * tracks from four string-array resources and can save it afterwards. A cancel is handled on the
 * main thread in onStartCommand by flagging the service and cancelling the active loader or
 * expander; the worker checks for it after its work returns.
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

public class Audioplayer_1588636320_a0c8303155_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with the text returned by getActionPrefix, so a
     * receiver can match on that prefix.
     */
    private static final String ACTION_LOAD = "com.IxvoTor.bestsongs.Audioplayer_1588636320_a0c8303155.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.IxvoTor.bestsongs.Audioplayer_1588636320_a0c8303155.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.IxvoTor.bestsongs.Audioplayer_1588636320_a0c8303155.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.IxvoTor.bestsongs.Audioplayer_1588636320_a0c8303155.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_LOADED = "com.IxvoTor.bestsongs.Audioplayer_1588636320_a0c8303155.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.IxvoTor.bestsongs.Audioplayer_1588636320_a0c8303155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.IxvoTor.bestsongs.Audioplayer_1588636320_a0c8303155.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.IxvoTor.bestsongs.Audioplayer_1588636320_a0c8303155.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.IxvoTor.bestsongs.Audioplayer_1588636320_a0c8303155.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix that does not match getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.IxvoTor.bestsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.IxvoTor.bestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.IxvoTor.bestsongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.IxvoTor.bestsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.IxvoTor.bestsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.IxvoTor.bestsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.IxvoTor.bestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.IxvoTor.bestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.IxvoTor.bestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default age limit for a load intent that carries no age extra: 86,400,000 ms is 24 hours.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Status is kept under PREF_STATUS in this file so that readStatus can report it without
     * holding a reference to the service.
     */
    private static final String PREF_FILE = "com.IxvoTor.bestsongs.Audioplayer_1588636320_a0c8303155.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read by the worker in onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field so that onStartCommand and onDestroy can cancel the load or save in progress
     * on the worker.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it is one playlist for the whole process and is not persisted; it is lost when
     * the process ends.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1588636320_a0c8303155_PlaylistManager() {
        super("Audioplayer_1588636320_a0c8303155_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588636320_a0c8303155_PlaylistManager.class);
        intent.putExtra(Audioplayer_1588636320_a0c8303155_PlaylistManager.EXTRA_FILENAME, filename);
        // An age of 0 turns off the staleness check, which loadPlaylist applies only when the
        // limit is above zero. The 24-hour default is used only when the extra is absent.
        intent.putExtra(Audioplayer_1588636320_a0c8303155_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on a cancel, a failure, a stale file, a missing file or a read error. It sets
     * the matching status in every case except a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before open, so age is measured from the start of this load.
                long systemTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);

                // A cancelled or failed open returns null without throwing. A cancel leaves the
                // status as the caller set it, LOADING when called from onHandleIntent.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long age = systemTimeMillis - loader.timestamp;

                // The check treats a timestamp in the future (negative age) as stale. For example,
                // a limit of 86,400,000 and a file stamped 90,000,000 ms earlier gives age >
                // limit, so STALE is set and null is returned.
                if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.readPlaylist(this);

                // FRESH is set only after readPlaylist has returned without throwing.
                setStatus(PlaylistStatus.FRESH);
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first; otherwise a missing file would be reported as ERROR_LOADING instead of
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void setStatus(PlaylistStatus status) {
        // The in-memory copy feeds the status extras of this instance's broadcasts. The persisted
        // copy feeds readStatus.
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING with
     * an error broadcast. The loader field is replaced by one that wraps the playlist, so
     * onStartCommand can still mark it cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                success = true;

                // Sent inside the try, so it goes out only after save returned and SAVED was
                // recorded.
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if ( ! success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The status extra is read from the in-memory field at send time, so every caller sets the
     * status before calling. A null filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Equals the leading part of every ACTION_ and BROADCAST_ constant above.
     */
    public static String getActionPrefix() {
        return "com.IxvoTor.bestsongs.Audioplayer_1588636320_a0c8303155.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status was ever written. A stored text that names no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they work from any
     * component without a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager. IntentService runs onCreate before it delivers
        // any intent, so it is set before it is used.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left alone, so a save in progress is not marked cancelled
        // when the service is destroyed. At any other status, a running or pending loader is
        // cancelled by writing its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a request without a filename
                // still passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                if (filename != null && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The cancel check runs after loadPlaylist returns, so a cancel wins over a
                // playlist that did load: CANCELLED_LOADING replaces FRESH and no loaded broadcast
                // is sent.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Static, so it outlives this service instance and is shared with every
                        // caller in the process. AudioService gets it only here.
                        currentPlaylist = playlist;
                        AudioService.notifyPlaylistLoaded(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra carries the reason loadPlaylist recorded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand only works on a playlist published by an earlier load. With none, the
                // request ends in ERROR_EXPANDING and the error broadcast carries no id.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    // Kept so that the error broadcasts further down name the playlist that was
                    // being expanded.
                    String oldPlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off. A null filename passes this test, and
                    // savePlaylist then ends it in ERROR_SAVING.
                    boolean saveAfterExpand = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        // Cancel is checked only before the build begins; a cancel during the
                        // build is caught through the expander below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else {
                        if (playlist != null) {
                            Resources res = getResources();

                            if (res != null) {
                                // Stored in the field before the build, so onStartCommand or
                                // onDestroy can cancel it while tracks are added.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                                if (expander != null) {
                                    // The expanded playlist keeps the attributes of the current one
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.author = playlist.author;
                                    expander.copyright = playlist.copyright;
                                    // The four arrays are passed in the order files, titles,
                                    // descriptions, track types, read from the resource ids in the
                                    // intent.
                                    expandedPlaylist = expander.addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId)).build();
                                }
                            }
                        }
                    }

                    // Checked before the result, so a cancel during addTracks or build is reported
                    // as CANCELLED_EXPANDING even when a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.notifyPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist means later save or expand requests
                            // work on the expanded one.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpand) {
                            // Runs after the expanded broadcast, moving the status on to SAVING
                            // and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        // Reached only when the build produced nothing and no cancel flag is set.
                        // A flag set before the build has already sent CANCELLED_EXPANDING above,
                        // so no second error goes out.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, savePlaylist records ERROR_SAVING and
                // broadcasts the error.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // This runs on the main thread before super queues the intent, so it can reach a
            // request already running on the worker. The cancel intent itself is still queued and
            // does nothing in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Unlike onDestroy, this also marks a loader that is saving as cancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service runs onDestroy, which cancels the loader and expander again
                // if they are still pending or running.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
