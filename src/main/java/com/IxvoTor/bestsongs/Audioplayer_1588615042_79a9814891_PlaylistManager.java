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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background thread.
 */
public class Audioplayer_1588615042_79a9814891_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.IxvoTor.bestsongs.Audioplayer_1588615042_79a9814891.PlaylistManager.";
    /**
     * Name of the private shared preferences holding the last known status
     */
    private static final String PREFS_NAME =
            "com.IxvoTor.bestsongs.Audioplayer_1588615042_79a9814891.PlaylistManager";
    /**
     * Loads a playlist. Extras are:<br>
     * A. EXTRA_FILENAME: The name of the file containing the playlist<br>
     * B. EXTRA_MAX_AGE_MILLISECONDS: If this is greater than 0, a file modified longer ago than this
     * value (or in the future) is treated as stale and not loaded. Defaults to one day.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Expands the current playlist from the string-array resources given by the files, titles,
     * descriptions and track types resource id extras. If the save-after-expanding extra is set and
     * EXTRA_FILENAME is not empty, the expanded playlist is saved under that filename.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Cancels a running load or expansion and stops the service.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Saves the current playlist (currentPlaylist) under the filename given in EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Extra keys use this prefix, not ACTION_PREFIX. Senders must build every extra key from it,
     * including the STATUS, resource id and save-after keys.
     */
    private static final String EXTRA_PREFIX = "com.IxvoTor.bestsongs.PlaylistManager.extra.";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Prefix of the broadcast actions
     */
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Sent when a playlist has been loaded, carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX +
            "PLAYLIST_LOADED";
    /**
     * Sent when the current playlist has been expanded, carries EXTRA_PLAYLIST_ID.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX +
            "PLAYLIST_EXPANDED";
    /**
     * Sent when no playlist could be loaded, e.g. because it is stale or was not found.
     * Carries the status and EXTRA_FILENAME.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX +
            "PLAYLIST_NOT_LOADED";
    /**
     * Sent when a playlist has been saved, carries EXTRA_FILENAME.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX +
            "PLAYLIST_SAVED";
    /**
     * Sent when loading, expanding or saving failed or was cancelled. Carries the status and, if
     * known, the filename and the playlist id.
     */
    private static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    /**
     * Last status of this service, also stored in the shared preferences. Check the last known
     * status in any Activity by using readStatus(activity-context)
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader used for loading and saving the playlist, cancelled by ACTION_CANCEL
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander of the current playlist, cancelled by ACTION_CANCEL
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set once ACTION_CANCEL has been received
     */
    private volatile boolean cancelled;
    /**
     * Broadcast manager to send intents to broadcastReceivers
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The current playlist, used in expand and save
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1588615042_79a9814891_PlaylistManager() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("Audioplayer_1588615042_79a9814891_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist from the given file regardless of its age
     * @param ctx the context
     * @param filename the file to load
     * @return the intent
     */
    static Intent newLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1588615042_79a9814891_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so the file loads however old it
        // is.
        i.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return i;
    }

    /**
     * Loads the playlist from the given file and sets the status accordingly.
     * @return the playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
        Playlist playlist = null;

        // Kept in a volatile field so that onStartCommand and onDestroy can cancel it from the
        // main thread while this runs on the worker thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before opening, so the age is measured from the moment the load began.
                long now = System.currentTimeMillis();

                loader.open(this, filename);
                // If the loader was cancelled or failed, nothing is read. A cancel leaves the
                // status as the caller set it, LOADING; a failure makes it ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long diff = now - loader.timestamp; // time in milliseconds since last modification
                    // Take a max age of 86400000 (one day) and a file modified 25 hours ago: diff
                    // is 90000000, so the file is STALE. A negative diff means a modification time
                    // after now, which is also STALE. A max age of 0 or less skips this check.
                    if ((max_age_milliseconds > 0) && ((diff < 0) || (diff > max_age_milliseconds))) {
                        // changed before max_age_milliseconds or in the future -> too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay above the IOException one, because FileNotFoundException is
                // a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) { e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the last status stored by the service.
     * @param activity context
     * @return status
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the stored value rather than the status field, so this works from any component. A
        // status written before the process died is still returned.
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored name is no longer a
                // PlaylistStatus constant, for example after one is renamed.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * @return the prefix of the actions handled by this service
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * sets the playlist to be used in expand() or save()
     * @param playlist the playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so it is shared by every instance and caller, and it outlives a stopped service
        // while the process lives.
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist under the given filename and broadcasts the result.
     * @param playlist The playlist to save, if null an error will be broadcasted
     * @param filename The filename for saving the playlist, if null or empty an error will
     *                 be broadcasted
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
        // without a playlist id.
        if ((playlist == null) || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Reuses the loader field. onDestroy leaves it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) { e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the status and stores it in the shared preferences.
     * @param next state to set
     */
    private void setStatus(PlaylistStatus next) {
        this.status = next;
        // commit() writes synchronously, so readStatus sees the new value as soon as this returns.
        writeStatusPref("STATUS", next);
    }


    /**
     * Broadcast that the playlist has been successfully saved
     * @param filename the filename the playlist was saved under
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the status into the private shared preferences
     * @param key The key for the shared pref
     * @param value one of PlaylistStatus
     */
    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error together with the current status. The filename and the playlist id are
     * only attached if they are not null.
     * @param filename optional
     * @param playlist_id optional reference
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the time of sending, so setStatus must be called before
        // broadcastError.
        intent.putExtra(Audioplayer_1588615042_79a9814891_PlaylistManager.EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * checks whether the PlaylistManager is expanding the playlist, neither synchronizing nor thread-safe
     * @param activity The host activity of this class
     * @return true when expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper activity) {
        return (readStatus(activity) == PlaylistStatus.EXPANDING);
    }

    /**
     * checks whether the PlaylistManager is loading or expanding the playlist, neither synchronizing,
     * nor thread-safe, so don't call this from different threads in your app
     * @param activity The host activity of this class
     * @return true when either loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * checks whether the PlaylistManager is SAVING or EXPANDING the playlist, neither synchronizing,
     * nor thread-safe, so don't call this from different threads in your app
     * @param activity The host activity of this class
     * @return true when either saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Gets the broadcast manager used to send the results
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every result goes out through it.
        // These broadcasts stay within the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running loader (unless it is saving) or expander.
     */
    @Override
    public void onDestroy() {

        // A save in progress is not cancelled when the service is destroyed. Loads and expansions
        // are.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     * @param intent The {@link Intent} passed in the startService() call.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long max_age_milliseconds = intent.getLongExtra
                        (EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, max_age_milliseconds);

                // Any of the three cancel signals turns the result into CANCELLED_LOADING. The
                // cancelled flag is only ever set, never cleared.
                if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                    if (playlist == null) {
                        Intent intn = new Intent();

                        intn.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intn.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
                        intn.putExtra(Audioplayer_1588615042_79a9814891_PlaylistManager.EXTRA_PREFIX + "STATUS", status
                                .name()); // status at the time of sending
                        intn.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intn);
                    } else {
                        if (playlist != null) {
                            Intent intn = new Intent();
                            intn.setAction(BROADCAST_PLAYLIST_LOADED);
                            intn.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before broadcasting, so receivers that call getCurrentPlaylist
                            // get the loaded playlist. It is replaced only by an uncancelled load,
                            // and only then does AudioService get it.
                            currentPlaylist = playlist;
                            AudioService.notifyPlaylistLoaded(playlist);
                            intn.putExtra(EXTRA_FILENAME, filename);
                            intn.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intn);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so a setCurrentPlaylist call during expansion does not change which
                // playlist is expanded.
                Playlist playlist_to_expand = currentPlaylist;
                if (playlist_to_expand != null) {
                    String playlist_id = playlist_to_expand.id;
                    Playlist playlist = null;
                    // A missing id extra stays 0, which is not a valid resource id. getStringArray
                    // then throws Resources.NotFoundException, and nothing here catches it.
                    int files_resource_id = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titles_resource_id = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptions_resource_id = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
                            0);
                    int media_type_ids_resource_id = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check: with the flag set, null gives
                    // save_after true, and savePlaylist then reports ERROR_SAVING.
                    boolean save_after = !"".equals(filename) && intent.getBooleanExtra
                            (EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_to_expand.id);
                    } else if (playlist_to_expand != null) {
                        Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist_to_expand.id, playlist_to_expand.title);
                            if (expander != null) {

                                String[] files = res.getStringArray(files_resource_id);
                                String[] titles = res.getStringArray(titles_resource_id);
                                String[] descriptions = res.getStringArray(descriptions_resource_id);
                                String[] media_types = res.getStringArray
                                        (media_type_ids_resource_id);

                                // The constructor takes only the id and title, so the remaining
                                // fields are copied over before expanding.
                                expander.description = playlist_to_expand.description;
                                expander.imageUrl = playlist_to_expand.imageUrl;
                                expander.author = playlist_to_expand.author;
                                expander.copyright = playlist_to_expand.copyright;
                                playlist = expander.addTracks(files, titles, descriptions, media_types)
                                        .build();
                            }
                        }
                    }

                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.notifyPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent intn = new Intent();
                            intn.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intn.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before broadcasting, so receivers see the expanded playlist
                            // through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            intn.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intn);
                        }
                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (save_after) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. With no current playlist it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra
                        (Audioplayer_1588615042_79a9814891_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

    }

    /**
     * Handles ACTION_CANCEL right away, before the queued intents are processed.
     * see also {@link IntentService#onStartCommand(Intent, int, int)}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent works through its queue, so
        // this reaches a running load or expansion instead of waiting behind it. The cancel intent
        // is still queued and is ignored in onHandleIntent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
