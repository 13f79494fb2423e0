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
 * IntentService handles each intent on one worker thread, one at a time, while onStartCommand and
 * onDestroy run on the main thread. The status is also written to shared preferences so that the
 * static is...() queries can read it from any component without a service instance.
 */
public class Audioplayer_1588617518_5058f618f5_PlaylistManager
        extends IntentService {

    // Local constants

    private static final String PREFIX =
            "com.IxvoTor.bestsongs.Audioplayer_1588617518_5058f618f5.PlaylistManager.";

    // Prefix of the names of the extras.
    private static final String EXTRA_PREFIX =
            "com.IxvoTor.bestsongs.PlaylistManager.";

    /*
     * Actions. Intents for these actions should include the corresponding
     * extras.
     */

    // Load a playlist from file.
    // Extras: FILENAME (required) and MAX_AGE_MILLISECS (optional).
    // Response: notification of playlist loaded or not loaded, or an error.
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";

    // Expand the current playlist from string array resources.
    // Extras: FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID,
    // TRACK_TYPES_RES_ID and, optionally, FILENAME and SAVE_AFTER_EXPANDING.
    // Response: notification of playlist expanded or an error.
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    // Save the current playlist to file.
    // Extras: FILENAME (required).
    // Response: notification of playlist saved or an error.
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";

    // Cancel an ongoing load or expand operation.
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";


    /*
     * Response broadcasts. Broadcasts with these types are transmitted with
     * the corresponding extras, where required.
     */

    // Notify that a playlist has been loaded.
    // Extras: FILENAME and PLAYLIST_ID.
    public static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";

    // Notify that a playlist was not loaded, for example because its file
    // was not found or it was stale.
    // Extras: STATUS and FILENAME.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Notify that a playlist could not be loaded, saved, or expanded, or that
    // loading or expanding was cancelled.
    // Extras: the playlist manager's current status and, where known, the
    // playlist by FILENAME or PLAYLIST_ID.
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // Notify that a playlist has been expanded.
    // Extras: PLAYLIST_ID.
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Notify that a playlist has been saved.
    // Extras: FILENAME.
    public static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";


    /*
     * Extras.
     */

    // The name of the file a playlist is loaded from or saved to.
    // This is a String.
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    // Load extras.
    // The maximum age of a playlist in milliseconds, as a long. If the
    // playlist is older when it is loaded, it is not returned. Zero or less
    // means no limit. If it is not provided, the maximum age is one day.
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // Expand extras. Resource identifiers of the string arrays that give the
    // files, titles, descriptions, and track types used for expansion.
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    // Whether to save the expanded playlist to FILENAME. This is a boolean.
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";


    /*
     * Shared preferences.
     */

    private static final String SHARED_PREFS =
            "com.IxvoTor.bestsongs.Audioplayer_1588617518_5058f618f5.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /*
     * Variables.
     */

    private LocalBroadcastManager mBroadcastManager;

    /**
     * Static, so the current playlist outlives this service instance, which is destroyed once its
     * queue is empty or on cancel.
     */
    private static Playlist sPlaylist;
    /**
     * Volatile because the worker thread writes these and onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistExpander mExpander;
    /**
     * Set only by ACTION_CANCEL and never cleared, so it affects every intent this instance still
     * handles.
     */
    private volatile boolean mCancelled;


    /**
     * The name is given to the worker thread.
     */
    public Audioplayer_1588617518_5058f618f5_PlaylistManager() {
        super("Audioplayer_1588617518_5058f618f5_PlaylistManager");
    }

    /**
     * Create an intent to load the playlist in the file with the given
     * filename.
     */
    static Intent loadIntent(Context context, String filename) {
        // Explicit component, so the intent always goes to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588617518_5058f618f5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Force the load.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Load a playlist from the file with the given filename and return it,
     * or null if it is stale or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        mLoader = new Playlist.PlaylistLoader();
        if (mLoader != null) {
            try {
                // The time is taken before opening the file, so time spent opening does not count
                // towards the playlist's age.
                final long currentTimeMillis = System.currentTimeMillis();
                mLoader.open(this, filename);
                // A cancelled or failed open returns null. A cancel leaves the status as set by
                // the caller, which is LOADING; a failure sets ERROR_LOADING.
                if (!mLoader.isCancelled() &&
                        !mLoader.isFailed()) {
                    long ageMilliSecs = currentTimeMillis - mLoader.timestamp;
                    // A limit of zero or less disables both checks. For example, with one day
                    // (86,400,000 ms) and a save 90,000,000 ms ago, the playlist is stale. A
                    // negative age, meaning a saved time in the future, is also stale.
                    boolean stale = maxAgeMillis > 0
                            && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMillis);
                    if (!stale) {
                        playlist = mLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (mLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                // Kept apart from ERROR_LOADING because the caller reports both through
                // BROADCAST_PLAYLIST_NOT_LOADED with this status, not as an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read the playlist manager's status from shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The default status, if the preferences don't include an explicit
        // status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Without the key the result is UNKNOWN. A stored name that is no longer a
            // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
            if (prefs.contains(STATUS_KEY)) {
                String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * Return a prefix common to all playlist manager broadcasts.
     */
    public static String getPrefix() {
        // Only actions and broadcasts use PREFIX. Extras use EXTRA_PREFIX, so matching on this
        // prefix never matches an extra name.
        return PREFIX;
    }

    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // EXPAND and SAVE act on whatever playlist is stored here when their intent runs.
        sPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // The error broadcast carries the filename as given, so it may be absent or empty.
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before saving starts so that onDestroy does not cancel the loader partway through a
        // save.
        setStatus(PlaylistStatus.SAVING);

        // From here on mLoader is the saving loader, so ACTION_CANCEL in onStartCommand can still
        // reach it.
        mLoader = new Playlist.PlaylistLoader(playlist);
        if (mLoader != null) {
            try {
                mLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Update the playlist manager's status.
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory copy is what the broadcasts report. The preferences copy is what
        // readStatus sees.
        mStatus = status;
        putStatus(STATUS_KEY, status);
    }

    /**
     * Set a key's value in the playlist manager's shared preferences.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is persisted before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error together with the playlist manager's current status.
     * 
     * @param filename  may be null
     * @param playlistId  not given on loading errors
     */
    private void broadcastError(String filename, String playlistId) {
        // Reports mStatus, so callers set the error status before calling this.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Report the status as well as the error.
        broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
        // Null values are left out rather than put as null extras.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast that the playlist was saved.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Return the playlist manager's current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return sPlaylist;
    }

    /**
     * Return whether a playlist is currently being expanded or is about to be.
     */
    static boolean isExpanding(ContextWrapper context) {
        // These read the persisted status, which stays as last written even if the process ends
        // mid-operation.
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Return whether a playlist is currently being loaded or expanded or is about to be.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Return whether a playlist is currently being saved or expanded or is
     * about to be.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every path in onHandleIntent may
        // broadcast.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt saving.
        if (mStatus != PlaylistStatus.SAVING) {
            if (mLoader != null &&
                    (mLoader.isRunning() || mLoader.isPending())) {
                // Have the loader clean up then exit, whatever it's doing.
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (mExpander != null &&
                (mExpander.isRunning() || mExpander.isPending())) {
            // Have the expander exit.
            mExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before the filename is validated, so isLoadingOrExpanding is true from the
            // moment this request starts being handled.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation takes precedence over a successful load. The status becomes
            // CANCELLED_LOADING and sPlaylist is not replaced.
            if (mCancelled ||
                    (mLoader != null && mLoader.isCancelled()) ||
                    (mExpander != null && mExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Store this playlist as the current playlist. Only a fresh, uncancelled
                    // playlist reaches AudioService, before the broadcast.
                    sPlaylist = playlist;
                    AudioService.notifyPlaylistLoaded(playlist);

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    mBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                // mStatus here is STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                mBroadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // Set first, so isExpanding is true until an outcome status replaces it.
            setStatus(PlaylistStatus.EXPANDING);
            // Taken once as a local, so a concurrent setCurrentPlaylist cannot change the playlist
            // partway through expanding.
            Playlist unexpandedPlaylist = sPlaylist;
            if (unexpandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = unexpandedPlaylist.id;
            boolean doSave = false;
            // All four IDs are needed: 0 is not a valid resource ID, so getStringArray throws
            // Resources.NotFoundException for any missing one.
            int filesRes =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesRes =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsRes =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesRes =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check. savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                         false)) {
                doSave = true;
            }
            Playlist expandedPlaylist = null;
            // A cancel that arrived before this intent was handled skips expansion entirely.
            if (mCancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (unexpandedPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    mExpander = new
                            Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                                      unexpandedPlaylist.title);
                    if (mExpander != null) {
                        String[] files = resources.getStringArray(filesRes);
                        String[] titles = resources.getStringArray(titlesRes);
                        String[] descriptions =
                                resources.getStringArray(descriptionsRes);
                        String[] trackTypes =
                                resources.getStringArray(trackTypesRes);
                        // The playlist's details are carried into the expander from the playlist
                        // being replaced.
                        mExpander.description = unexpandedPlaylist.description;
                        mExpander.imageUrl = unexpandedPlaylist.imageUrl;
                        mExpander.author = unexpandedPlaylist.author;
                        mExpander.copyright = unexpandedPlaylist.copyright;
                        expandedPlaylist = mExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation during expansion takes precedence over any result.
            if (mExpander != null &&
                    mExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null) {
                // Order: status, then handing the new playlist to AudioService, then storing and
                // broadcasting it, then the optional save.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.notifyPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Store this playlist as the current playlist.
                    sPlaylist = expandedPlaylist;

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    mBroadcastManager.sendBroadcast(broadcastIntent);
                }

                // The status then moves on from EXPANDED to SAVING, and then to SAVED or
                // ERROR_SAVING.
                if (doSave) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else if (!mCancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null playlist or a null or empty filename ends in ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(sPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;

                // Cancel what's in progress. Leave the status as it is; let
                // what was in progress set it.
                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }

                // stopSelf() without a start ID stops the service even with intents still queued.
                // onDestroy then cancels too.
                stopSelf();
            }
        }
        // Queues the intent for onHandleIntent, including ACTION_CANCEL, which is a no-op there.
        return super.onStartCommand(intent, flags, startId);
    }
}
