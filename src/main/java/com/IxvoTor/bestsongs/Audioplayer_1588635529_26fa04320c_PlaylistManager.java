/*
 * Loads, expands and saves one shared Playlist on an IntentService worker thread, and reports each
 * outcome through LocalBroadcastManager broadcasts. Every status change goes through setStatus,
 * which keeps it in a volatile field and also commits it to private SharedPreferences, so the
 * static helpers such as readStatus and isLoadingOrExpanding can query it from any context. The
 * playlist lives in a static field: LOAD stores it, EXPAND builds a replacement from it plus
 * resource string arrays, and SAVE writes it to a file. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it can flag and cancel the loader or expander of the
 * request currently running.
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

public class Audioplayer_1588635529_26fa04320c_PlaylistManager extends IntentService {
    /**
     * Name of the private SharedPreferences file that holds the PREF_STATUS entry, read by the
     * static status helpers and written by writeStatusPref.
     */
    private static final String PREFS_NAME =
        "com.IxvoTor.bestsongs.Audioplayer_1588635529_26fa04320c.PlaylistManager";
    /**
     * Actions handled in onHandleIntent; each string starts with the value returned by
     * getActionPrefix.
     */
    private static final String ACTION_LOAD =
        "com.IxvoTor.bestsongs.Audioplayer_1588635529_26fa04320c.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.IxvoTor.bestsongs.Audioplayer_1588635529_26fa04320c.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.IxvoTor.bestsongs.Audioplayer_1588635529_26fa04320c.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.IxvoTor.bestsongs.Audioplayer_1588635529_26fa04320c.PlaylistManager.action.CANCEL";
    /**
     * Local broadcast actions, all sent with CATEGORY_DEFAULT; which of EXTRA_FILENAME,
     * EXTRA_PLAYLIST_ID and EXTRA_STATUS they carry depends on the sender.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.IxvoTor.bestsongs.Audioplayer_1588635529_26fa04320c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.IxvoTor.bestsongs.Audioplayer_1588635529_26fa04320c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
        "com.IxvoTor.bestsongs.Audioplayer_1588635529_26fa04320c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = 
        "com.IxvoTor.bestsongs.Audioplayer_1588635529_26fa04320c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        "com.IxvoTor.bestsongs.Audioplayer_1588635529_26fa04320c.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so they do not start with
     * getActionPrefix().
     */
    public static final String EXTRA_FILENAME =
        "com.IxvoTor.bestsongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
        "com.IxvoTor.bestsongs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
        "com.IxvoTor.bestsongs.PlaylistManager.extra.STATUS";
    /**
     * Maximum age of the stored copy; zero or a negative value turns off the age check in
     * loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.IxvoTor.bestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of string arrays read by EXPAND; each defaults to 0 when the extra is absent.
     */
    public static final String EXTRA_TITLES_RES_ID =
        "com.IxvoTor.bestsongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.IxvoTor.bestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID =
        "com.IxvoTor.bestsongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.IxvoTor.bestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.IxvoTor.bestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key under which the status is stored as its enum name.
     */
    public static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance: the next EXPAND or SAVE still finds what LOAD
     * stored. setLoadedPlaylist can also set it from outside.
     */
    private static Playlist loadedPlaylist;
    /**
     * Loader of the current load or save; onStartCommand and onDestroy reach it from the main
     * thread to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expanderTask;
    /**
     * Set by a CANCEL intent and never reset within this instance; LOAD and EXPAND both check it.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1588635529_26fa04320c_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1588635529_26fa04320c" + "_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service perform action LOAD for the given file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Naming the component class makes this an explicit intent for this service.
        final Intent intent = new Intent(
                ACTION_LOAD, null, context, Audioplayer_1588635529_26fa04320c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the freshness check, so any stored copy is accepted; without
        // this extra onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the stored copy loads and is fresh enough. Stale, missing and unreadable
     * files record why in the status, as does a failed load; a cancelled one leaves it unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before opening so a CANCEL arriving meanwhile can mark this loader
        // cancelled.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before open so the time spent reading does not count toward the age.
                final long now = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    // no playlist to return
                    if (playlistStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // With the default limit of 86,400,000 ms, a copy stamped 90,000,000 ms before
                    // now is stale and one stamped 1,000 ms before is read.
                    final long age = now - playlistStore.timestamp;
                    // a negative age counts as stale too
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.readPlaylist(this);
                        // FRESH is also set when the max age is 0 or less, since then every copy
                        // that opened is read.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when nothing has been stored;
     * valueOf throws IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        final PlaylistStatus defaultVal = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        PlaylistStatus val = null;
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            val = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, defaultVal.name()));
        }
        return ((val != null) ? val : defaultVal);
    }

    /**
     * Equals the leading part, ending in a dot, of every ACTION_ and BROADCAST_ string above.
     */
    public static String getActionPrefix() {
        return "com.IxvoTor.bestsongs.Audioplayer_1588635529_26fa04320c.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that EXPAND and SAVE operate on, so a caller can supply one
     * without a LOAD.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast that carries the filename when it is not null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // SAVING is recorded before writing so isSavingOrExpanding reports true meanwhile and
            // onDestroy leaves this loader running.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here keeps the failure path below for saves that did not complete.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // if playlist passed in is null or filename wasn't passed in or filename is empty, or
        // a save failure occured, set ERROR_SAVING here
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Routing every change through here keeps the field and the stored preference equal; both are
     * written on the calling thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void writeStatusPref(final String name, final PlaylistStatus val) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, val.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries the value set just before the call, which tells the receiver which
     * operation failed; filename and playlist id are added only when not null.
     */
    private void broadcastError(final String filename, final String playlist_id) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the stored preference rather than the field, so they work without a
     * running service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override public void onCreate() {
        super.onCreate();
        // Obtained here, before any intent reaches onHandleIntent, so every broadcast method can
        // use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // unless saving, cancel a running load; always cancel a running expansion
        if ((status != PlaylistStatus.SAVING) &&
                (playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending())) {
            // Marks the loader by assigning its state, the same way onStartCommand does.
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expanderTask != null) && (expanderTask.isRunning() || expanderTask.isPending())) {
            expanderTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. 
     * Only one Intent is processed at a time, but the processing happens on a 
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to
     * {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding is true for the whole request,
                // even one that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000*60*60*24 is 86,400,000 ms, computed in int and widened to long.
                final long expiration_msec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); // default is 1 day
                if ((filename == null) || "".equals(filename)) {
                    // if filename wasn't passed in, set ERROR_LOADING here
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);                    
                    return;
                }
                // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
                // still at LOADING when its loader was cancelled.
                final Playlist playlist = loadPlaylist(filename, expiration_msec);
                // if cancelled, report the cancellation rather than a misleading error
                if (cancelled ||
                        ((playlistStore != null) && playlistStore.isCancelled()) ||
                        ((expanderTask != null) && expanderTask.isCancelled())
                        ) {
                    // A cancellation outranks any result, so even a playlist read before the
                    // cancel is dropped.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);                    
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before AudioService is notified and the
                            // broadcast goes out, so a receiver calling getLoadedPlaylist sees
                            // this playlist.
                            loadedPlaylist = playlist;
                            AudioService.notifyPlaylistLoaded(playlist);
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // EXTRA_STATUS tells STALE, NOT_FOUND and ERROR_LOADING apart.
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist with the loaded one's id, title and metadata plus
                // tracks from four string arrays, then puts it in place of the loaded one.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist orig_playlist = loadedPlaylist;
                if (orig_playlist == null) {
                    // no loaded playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlist_id = ((orig_playlist != null) ? orig_playlist.id : null); 
                // A missing id stays 0, and getStringArray throws Resources.NotFoundException for
                // it.
                final int tracktitles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int trackdescriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackfiles_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int tracktypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then answers with ERROR_SAVING.
                final boolean save_after_expanding =
                    (!"".equals(filename) &&
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, ((orig_playlist != null) ? orig_playlist.id : null));
                } else {
                    if (orig_playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building so a CANCEL can reach the
                            // expander while addTracks runs.
                            expanderTask = new Playlist.PlaylistExpander(
                                orig_playlist.id, orig_playlist.title);
                            if (expanderTask != null) {
                                final String[] tracktitles = resources.getStringArray(
                                    tracktitles_res_id);
                                final String[] trackdescriptions = resources.getStringArray(
                                    trackdescriptions_res_id);
                                final String[] track_file_names = resources.getStringArray(
                                    trackfiles_res_id);
                                final String[] track_type_names = resources.getStringArray(
                                    tracktypes_res_id);
                                expanderTask.description = orig_playlist.description;
                                expanderTask.imageUrl = orig_playlist.imageUrl;
                                expanderTask.author = orig_playlist.author;
                                expanderTask.copyright = orig_playlist.copyright;
                                // addTracks takes the arrays as files, titles, descriptions,
                                // types, which is not the order they are read above.
                                playlist =
                                    expanderTask.addTracks(track_file_names, tracktitles,
                                        trackdescriptions, track_type_names).build();
                            }
                        }
                    }
                }
                // Checked even when a playlist was built, so a cancel during building discards the
                // result.
                if ((expanderTask != null) && expanderTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                } else {
                     if (playlist != null) {
                         setStatus(PlaylistStatus.EXPANDED);
                         // AudioService receives the expanded playlist, before loadedPlaylist is
                         // replaced by it.
                         AudioService.notifyPlaylistExpanded(playlist);
                         if (playlist != null) {
                             final Intent i = new Intent();
                             i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                             i.addCategory(Intent.CATEGORY_DEFAULT);
                             // The expanded playlist now stands in for the original, so a later
                             // SAVE writes it.
                             loadedPlaylist = playlist;
                             i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                             localBroadcastManager.sendBroadcast(i);
                         }
                      // Runs on this worker thread right after the broadcast, moving the status
                      // from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                      if (save_after_expanding) {
                         savePlaylist(playlist, filename);
                      }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                      broadcastError(null, playlist_id);
                }
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever loadedPlaylist holds; when it is null the result is
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request, while onHandleIntent may be busy with
     * earlier work, so CANCEL can reach a running load or expansion; the CANCEL intent is still
     * queued and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expanderTask != null) {
                expanderTask.cancel();
            }
            // Asks the system to stop this service, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
