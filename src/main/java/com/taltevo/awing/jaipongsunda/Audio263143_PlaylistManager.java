/*
 * Runs playlist work on a background worker thread for load, expand and save requests that arrive
 * as intents, and reports each outcome through broadcasts carrying the file name, playlist id or
 * status. A load reads a stored playlist and accepts it only if its timestamp is within a maximum
 * age. An expand turns the current playlist into a full one from four string-array resources, and
 * a save writes the current playlist to a file. The resulting playlist is kept in a static field
 * that outlives the service instance and is read through getPlaylist. Each setStatus call also
 * commits the status to private shared preferences, so other components can poll isLoading,
 * isSaving and isExpanding, while a cancel request is acted on as it arrives rather than in queue
 * order.
 */
package com.taltevo.awing.jaipongsunda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio263143_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the persisted status under PREFS_STATUS_KEY;
     * setStatus and readStatus must use the same name.
     */
    private static final String PREFS = "com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_CANCEL = "com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.action.EXPAND";

    /**
     * Broadcast actions, each sent with the default category; ERROR carries the status that caused
     * it in EXTRA_BROADCAST_STATUS.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_ERROR = "com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.broadcast.ERROR";

    /**
     * Extras read from request intents or written to outgoing broadcasts; FILENAME is used in both
     * directions, PLAYLIST_ID only in broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.FILENAME";
    /**
     * A long in milliseconds; when absent the load uses 86,400,000 (24 h), and a value of zero or
     * less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // The status of the service when a load/expand/save attempt was not successful,
    // or when a playlist could not be loaded.
    public static final String EXTRA_BROADCAST_STATUS = "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.STATUS";

    /**
     * Static, so it is shared across service instances and with callers of getPlaylist and
     * setPlaylist; only a successful load or expand, or setPlaylist, replaces it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; each holds the storage or builder of the latest attempt so a cancel can
     * reach it.
     */
    private volatile Playlist.PlaylistStorage playlistStore = null;
    private volatile Playlist.PlaylistBuilder playlistBuilder = null;
    /**
     * Only onStartCommand sets this, and only to true, so it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last setStatus value; broadcastError and the not-loaded broadcast send it as the
     * status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio263143_PlaylistManager() {
        super("Audio263143_PlaylistManager");
    }

    /**
     * Returns null until a load or expand succeeds or setPlaylist is called.
     */
    static Playlist getPlaylist() {

        return currentPlaylist;
    }

    /**
     * Creates a new storage and publishes it to playlistStore so a cancel can reach it, loads the
     * file, then reads the playlist only if the load was not cancelled or failed and its age fits.
     * Returns null for stale, missing, failed or cancelled loads, with the status telling which.
     * Example: maxAge_ms 86,400,000 and a timestamp 3,600,000 ms before now give age 3,600,000, so
     * FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAge_ms) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistStorage();
        if (playlistStore != null) {
            try {
                // The clock is read before loading, so time spent in load does not count toward
                // the age.
                long now_ms = System.currentTimeMillis();
                playlistStore.load(this, filename);

                // Only read the playlist if the storage was neither cancelled nor failed
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age_ms = now_ms - playlistStore.timestamp;
                    // A timestamp later than now gives a negative age, which is treated as STALE
                    // unless the age check is off.
                    if (maxAge_ms <= 0 || (age_ms >= 0 && age_ms <= maxAge_ms)) {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first or it is never reached. If the header read was cancelled, no status is
                // set here, it stays LOADING for the caller's check, and null is returned.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any other I/O failure counts as a load error.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Replaces the shared playlist, for example with a skeleton that a later ACTION_EXPAND will
     * expand.
     */
    static void setPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    /**
     * Saves only when a playlist and a non-empty file name are given; every other case, and an
     * IOException from save, ends in ERROR_SAVING plus an error broadcast. On success the status
     * becomes SAVED and PLAYLIST_SAVED names the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean fileSaved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Published to the field so onDestroy can see that a save is under way.
            playlistStore = new Playlist.PlaylistStorage(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                fileSaved = true;
                setStatus(PlaylistStatus.SAVED);

                // Send a broadcast so the UI can decide what to do
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);

            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        // fileSaved becomes true only after save returns without throwing; the status is set
        // before broadcastError so the broadcast carries ERROR_SAVING.
        if (!fileSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and commits it synchronously, so readStatus in another
     * component sees the change as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers must set the failure status first; file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_BROADCAST_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, not the field, so it works from any component with a context;
     * after the service stops the last stored status remains.
     */
    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading here and saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {

        String statusName;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            statusName = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Cancel any load or save still pending, unless a save is in progress.
        // 'playlistStore' is null if no attempt has been made to load or save a playlist.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isLoading() || playlistStore.isSaving())) {

            // Sets the storage state directly, the same cancellation onStartCommand applies.
            playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }

        // 'playlistBuilder' is null if no attempt has been made to expand a playlist.
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order; each branch
     * first sets an in-progress status so the static status checks report it while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge_ms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A null or empty name fails before any storage is created, so playlistStore may
                // still hold an earlier attempt.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist loaded = loadPlaylist(fileName, maxAge_ms);

                    // A cancel request sets the cancelled flag and cancels the
                    // storage and builder, so any of these marks a cancelled load.
                    if (cancelled
                            || playlistStore != null
                            && playlistStore.isCancelled()
                            || playlistBuilder != null
                            && playlistBuilder.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loaded;
                            localIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(localIntent);
                        }
                    } else {
                        // The status extra here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_BROADCAST_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(localIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // The current shared playlist serves as the skeleton, so a load or setPlaylist
                // must come first.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist skeleton = getPlaylist();
                if (skeleton == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Captured before expanding so every error broadcast below can name the
                    // skeleton.
                    String skeletonId = skeleton.id;
                    // All four resource ids are needed; a missing extra yields 0, which names no
                    // resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // Saving after expanding is considered only when the file name is not empty.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // If a cancel request has already been received, report the
                    // cancellation instead of expanding.
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeleton.id);
                        return;
                    } else {
                        if (skeleton != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder is published to the field before tracks are added,
                                // so a cancel from onStartCommand can stop it mid-build.
                                playlistBuilder = new Playlist.PlaylistBuilder(
                                        skeleton.id, skeleton.name);
                                if (playlistBuilder != null) {
                                    String[] fileNames = resources
                                            .getStringArray(filesResId);
                                    String[] titles = resources
                                            .getStringArray(titlesResId);
                                    String[] descriptions = resources
                                            .getStringArray(descrsResId);
                                    String[] trackTypes = resources
                                            .getStringArray(typesResId);
                                    // Metadata is copied from the skeleton so the expanded
                                    // playlist keeps its description, author and dates along with
                                    // its id and name.
                                    playlistBuilder.description = skeleton.description;
                                    playlistBuilder.created = skeleton.created;
                                    playlistBuilder.author = skeleton.author;
                                    playlistBuilder.modified = skeleton.modified;
                                    expanded = playlistBuilder.addTracks(fileNames,
                                            titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // Builder cancellation is checked first, so a cancelled build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletonId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent localIntent = new Intent();
                            localIntent
                                    .setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(localIntent);

                        }

                        // Save the expanded playlist if requested.
                        if (saveAfterExpanding) {
                            // savePlaylist moves the status from EXPANDED to SAVING and then SAVED
                            // or ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(expanded, fileName);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, skeletonId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the shared playlist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getPlaylist(), fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while the worker is busy with an earlier intent. The cancel intent is still queued by
     * super, where onHandleIntent ignores it, and stopSelf ends the service, which leads to
     * onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
