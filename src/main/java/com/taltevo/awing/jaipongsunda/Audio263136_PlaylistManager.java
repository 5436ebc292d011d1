/*
 * A background service reads a stored playlist, can rebuild it with tracks drawn from string-array
 * resources, and writes it back, announcing each outcome with a CATEGORY_DEFAULT broadcast. Work
 * requests run one at a time in onHandleIntent. onStartCommand acts on ACTION_CANCEL at once by
 * flagging the storage and builder objects the worker is using. The last loaded or expanded
 * playlist sits in a static field that EXPAND and SAVE both work on, so a successful LOAD must
 * come first. Each step's status is written to private shared preferences, which the static
 * isLoading, isSaving and isExpanding checks read back.
 */
package com.taltevo.awing.jaipongsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results via broadcasts.
 */
public class Audio263136_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD =
            "com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.action.LOAD";

    static final String ACTION_EXPAND =
            "com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE =
            "com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL =
            "com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            "com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys carry a shorter prefix than the action and broadcast names, so senders and
     * receivers must use these constants rather than rebuild the strings.
     */
    public static final String EXTRA_STATUS =
            "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILENAME =
            "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.FILENAME";

    static final String EXTRA_PLAYLIST_ID =
            "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Read as a long in milliseconds; when absent the load uses 86400000, one day, and a value of
     * zero or less turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These four resource ids are read with getIntExtra defaulting to 0, which is not a valid
     * resource id, so an EXPAND intent needs all four set.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID =
            "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The status is kept under this preferences file so that it outlives the service instance and
     * can be read by any component through getStatus.
     */
    private static final String SHARED_PREFS_NAME =
            "com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance in the process; only a successful load, an
     * expansion or setLoadedPlaylist replaces it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so once set, every later load or expand in this instance reports
     * cancellation.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status, read by broadcastError and onDestroy; setStatus keeps it
     * and the stored preference in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Both are published to fields so that onStartCommand and onDestroy, on the main thread, can
     * mark them cancelled while the worker thread is still using them.
     */
    private volatile Playlist.PlaylistStorage playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio263136_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio263136_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns the playlist only when the stored copy loads without cancel or failure and is young
     * enough; otherwise it returns null and the status says why. With maxAgeMillis 86400000 and a
     * stored timestamp 90000000 ms old, the age exceeds the limit, so the status becomes STALE and
     * null is returned. A timestamp in the future gives a negative age and is also treated as
     * stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long ageMillis;
        Playlist result = null;
        // A new storage object is made for each call and stored in the field before load starts,
        // so a cancel arriving mid-load reaches this one.
        playlistStorage = new Playlist.PlaylistStorage();
        if (playlistStorage != null) {
            try {
                // The current time is taken before loading, so the time spent loading is not
                // counted in the age.
                long currentTimestamp = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                // On cancel the status stays as the caller left it, a failure gives
                // ERROR_LOADING, and null is returned.
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    ageMillis = currentTimestamp - playlistStorage.timestamp;
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistStorage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Lets other code replace the shared playlist that a later EXPAND or SAVE will act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, yields ERROR_SAVING and an error broadcast
     * without touching storage; otherwise a successful save ends in SAVED and a SAVED broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistStorage(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastSaved = new Intent();
                    broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastSaved.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastSaved);
                } catch (IOException iox) {
                    iox.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so by the time this returns, getStatus in any component sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(KEY_STATUS, status.name());
                spe.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus first; every caller
     * here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastError = new Intent();
        broadcastError.setAction(BROADCAST_ERROR);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastError);
    }

    static boolean isExpanding(ContextWrapper activity) {
        return (getStatus(activity) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving, because an expansion works on the loaded
     * playlist and may end in a save.
     */
    static boolean isLoading(ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored value is always an enum name
     * written by setStatus, which valueOf turns back into the constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper activity) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = activity.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if ((sp != null) && sp.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other pending load or save is marked
        // CANCELLED, and a pending or running expansion is cancelled too.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStorage != null)
                    && (playlistStorage.isLoading() || playlistStorage.isSaving())) {
                playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }
        if ((playlistExpander != null)
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastResult;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the age limit is 86400000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is detected from the instance flag or from the state of either
                    // worker object, including an expander left from an earlier EXPAND.
                    if (cancelled || ((playlistStorage != null) && playlistStorage.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastResult = playlist != null ? new Intent() : null;
                            if (broadcastResult != null) {
                                broadcastResult.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast is sent, so
                                // receivers calling getLoadedPlaylist get the new one.
                                loadedPlaylist = playlist;
                                broadcastResult.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastResult);
                            }
                        } else {
                            broadcastResult = new Intent();
                            broadcastResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastResult.putExtra(EXTRA_STATUS, status.name());
                            broadcastResult.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastResult);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean saveAfterExpanding = false;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or expansion stored; with nothing
                // loaded it fails with ERROR_EXPANDING and a broadcast that carries no filename or
                // id.
                Playlist original = loadedPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = original.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save after expanding is only honoured for a non-empty filename; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The builder keeps the original id and name and copies its
                            // description, author and timestamps, while the tracks come from the
                            // four resource arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(original.id, original.name);
                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                playlistExpander.description = original.description;
                                playlistExpander.created = original.created;
                                playlistExpander.author = original.author;
                                playlistExpander.modified = original.modified;
                                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The EXPANDED broadcast goes out before any save, which then moves
                            // the status to SAVING and sends its own SAVED or error broadcast.
                            broadcastResult = expanded != null ? new Intent() : null;
                            if (broadcastResult != null) {
                                broadcastResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = expanded;
                                broadcastResult.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                sendBroadcast(broadcastResult);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread as each start request arrives, so a cancel takes effect while
     * an earlier request is still being handled; stopSelf without a start id stops the service
     * even with requests still queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to the superclass and queued, but onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
