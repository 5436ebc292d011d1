/*
 * An IntentService that loads, expands and saves one in-memory audio playlist, one queued request
 * at a time, in response to LOAD, EXPAND, SAVE and CANCEL actions. Each outcome is broadcast with
 * CATEGORY_DEFAULT, and failures carry the current status name. Every status change is also
 * written to SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read
 * it from any context. The loaded or expanded playlist is kept in a static field that outlives
 * each service instance. A CANCEL request is acted on at once in onStartCommand, which marks the
 * active storage and builder as cancelled; the worker then checks for this after loading or
 * building.
 */
package com.taltevo.awing.jaipongsunda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio263142_PlaylistManager extends IntentService {

    // Messages handled
    private static final String _ACTION_LOAD = "com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.action.LOAD";
    /**
     * Expansion rebuilds the current playlist from string-array resources. It can then save the
     * result in the same request.
     */
    private static final String _ACTION_EXPAND = "com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.action.EXPAND";
    private static final String _ACTION_SAVE = "com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.action.SAVE";
    private static final String _ACTION_CANCEL = "com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.action.CANCEL";

    // Messages broadcast
    private static final String _BROADCAST_PLAYLIST_LOADED = "com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String _BROADCAST_PLAYLIST_NOT_LOADED = "com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String _BROADCAST_PLAYLIST_EXPANDED = "com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String _BROADCAST_PLAYLIST_SAVED = "com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String _BROADCAST_ERROR = "com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.broadcast.ERROR";

    // Extras included along with intents
    private static final String _EXTRA_PLAYLIST_ID = "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.PLAYLIST_ID";
    private static final String _EXTRA_STATUS = "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.STATUS";
    private static final String _EXTRA_FILENAME = "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.FILENAME";
    private static final String _EXTRA_MAX_AGE_MILLISECS = "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String _EXTRA_FILES_RES_ID = "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.FILES_RES_ID";
    private static final String _EXTRA_TITLES_RES_ID = "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.TITLES_RES_ID";
    private static final String _EXTRA_DESCRIPTIONS_RES_ID = "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String _EXTRA_TRACK_TYPES_RES_ID = "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String _EXTRA_SAVE_AFTER_EXPANDING = "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Other constants
    private static final String _PREF_GROUP = "com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager";
    /**
     * The status is stored under this key as the enum constant's name, which getStatus turns back
     * into the enum.
     */
    private static final String _PREF_STATUS = "STATUS";

    // The single audio playlist held in memory, shared across service instances
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; volatile makes the write visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each expand request, and kept afterwards so onStartCommand and onDestroy can
     * cancel it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Replaced by each load or save request, and kept afterwards so a cancel can mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistStorage storage;
    /**
     * In-memory copy of the last status. Broadcasts read this copy; the static checks read the
     * persisted one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to the superclass names the IntentService worker thread.
     */
    public Audio263142_PlaylistManager() {
        super("Audio263142_PlaylistManager");
    }

    // Package-level accessor for the playlist held in memory
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when it loads and is fresh; otherwise it returns null and the
     * status explains why. With the one-day default and a stored timestamp 1,000 ms before
     * load_time, age is 1,000, so the result is FRESH. A timestamp in the future gives a negative
     * age and STALE. A max_age_millisecs of zero or less skips the age check.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // The clock is read before the load, so time spent loading does not count toward
                // the playlist's age.
                long load_time = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled load sets no status here, leaving LOADING in place for the caller's
                // cancellation check; a failed one gives ERROR_LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = load_time - storage.timestamp;
                    if (max_age_millisecs <= 0 || (age >= 0 && age <= max_age_millisecs)) {
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException _notfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING without setting
     * SAVING first. The error broadcast then carries the filename only when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistStorage(playlist);
        if (storage == null) {
            return;
        }
        try {
            storage.save(this, filename);
            // On success the method returns here, so the error path below runs only after an
            // IOException.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(Audio263142_PlaylistManager._BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Audio263142_PlaylistManager._EXTRA_FILENAME, filename);
            sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only when storage.save threw IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the persisted status is already updated when the following
     * broadcast goes out.
     */
    private void setStatus(PlaylistStatus new_status) {
        // Set
        status = new_status;

        // Persist via preferences
        SharedPreferences prefs = getSharedPreferences(Audio263142_PlaylistManager._PREF_GROUP, MODE_PRIVATE);
        // If preferences are unavailable, only the in-memory status changes and the static checks
        // keep the older value.
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(Audio263142_PlaylistManager._PREF_STATUS, new_status.name());
        editor.commit();
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS, which must be set before this call. The
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(Audio263142_PlaylistManager._BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio263142_PlaylistManager._EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audio263142_PlaylistManager._EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(Audio263142_PlaylistManager._EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(intent);
    }

    /**
     * All three static checks read the persisted status, not the field, so callers holding any
     * context can ask without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audio263142_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus the_status = Audio263142_PlaylistManager.getStatus(context);
        return the_status == PlaylistStatus.LOADING || the_status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving here too, so during an expand both isLoading and isSaving return
     * true.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus the_status = Audio263142_PlaylistManager.getStatus(context);
        return the_status == PlaylistStatus.SAVING || the_status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent or preferences are unavailable. A stored string that
     * is not a constant name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus the_status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(Audio263142_PlaylistManager._PREF_GROUP,
                MODE_PRIVATE);
        if (prefs == null) {
            return the_status;
        }
        if (prefs.contains(Audio263142_PlaylistManager._PREF_STATUS)) {
            the_status = PlaylistStatus.valueOf(prefs.getString(Audio263142_PlaylistManager._PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return the_status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Storage is marked cancelled only when the status is not SAVING, so a save in progress is
        // not interrupted. The builder is cancelled only if it is pending or running.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Runs on the IntentService worker thread.
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without touching the status.
        if (intent == null) {
            return;
        }

        // Based on the given intent, load, expand or save a playlist as requested.
        final String action = intent.getAction();
        if (Audio263142_PlaylistManager._ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so isLoading reports true for
            // the whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(Audio263142_PlaylistManager._EXTRA_FILENAME);
            // Defaults to one day
            long max_age_millisecs = intent.getLongExtra(Audio263142_PlaylistManager._EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, max_age_millisecs);

            // Cancelled while loading
            if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // EXTRA_STATUS tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
            if (playlist == null) {
                intent = new Intent();
                intent.setAction(Audio263142_PlaylistManager._BROADCAST_PLAYLIST_NOT_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio263142_PlaylistManager._EXTRA_STATUS, status.name());
                intent.putExtra(Audio263142_PlaylistManager._EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            }
            if (playlist == null) {
                return;
            }
            // The current playlist is replaced before the broadcast is sent, so receivers calling
            // getCurrentPlaylist see the new one.
            intent = new Intent();
            intent.setAction(Audio263142_PlaylistManager._BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio263142_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(Audio263142_PlaylistManager._EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        } else if (Audio263142_PlaylistManager._ACTION_EXPAND.equals(action)) {
            // Expansion works only on a playlist already held in memory, usually one from an
            // earlier LOAD.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = Audio263142_PlaylistManager.getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is captured here so the later cancel and error broadcasts can name the
            // playlist.
            final String id = playlist.id;
            int files_res_id = intent.getIntExtra(Audio263142_PlaylistManager._EXTRA_FILES_RES_ID, 0);
            int titles_res_id = intent.getIntExtra(Audio263142_PlaylistManager._EXTRA_TITLES_RES_ID, 0);
            int descriptions_res_id = intent
                    .getIntExtra(Audio263142_PlaylistManager._EXTRA_DESCRIPTIONS_RES_ID, 0);
            int track_types_res_id = intent.getIntExtra(Audio263142_PlaylistManager._EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(Audio263142_PlaylistManager._EXTRA_FILENAME);
            // Only an empty string turns saving off here. A null filename with the flag set still
            // reaches savePlaylist, which reports ERROR_SAVING.
            boolean save = !"".equals(filename)
                    && intent.getBooleanExtra(Audio263142_PlaylistManager._EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded_playlist = null;
            // A cancel that arrived before expansion started stops the request before any
            // resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder starts from the current playlist's id and name and copies its
                    // metadata. It then adds tracks from four resource arrays, passed side by side
                    // in one call.
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] file_urls = resources.getStringArray(files_res_id);
                        String[] titles = resources.getStringArray(titles_res_id);
                        String[] descriptions = resources.getStringArray(descriptions_res_id);
                        String[] track_types = resources.getStringArray(track_types_res_id);
                        expander.description = playlist.description;
                        expander.created = playlist.created;
                        expander.author = playlist.author;
                        expander.modified = playlist.modified;
                        expanded_playlist = expander
                                .addTracks(file_urls, titles, descriptions, track_types).build();
                    }
                }
            }
            // Cancellation is checked after the build and takes precedence over any result the
            // builder returned.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (expanded_playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if (expanded_playlist != null) {
                    intent = new Intent();
                    intent.setAction(Audio263142_PlaylistManager._BROADCAST_PLAYLIST_EXPANDED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio263142_PlaylistManager.setCurrentPlaylist(expanded_playlist);
                    intent.putExtra(Audio263142_PlaylistManager._EXTRA_PLAYLIST_ID, expanded_playlist.id);
                    sendBroadcast(intent);
                }
                // When saving follows, the status moves from EXPANDED to SAVING and then to SAVED
                // or ERROR_SAVING, and a second broadcast follows.
                if (save) {
                    savePlaylist(expanded_playlist, filename);
                    return;
                }
                return;
            }
            // Reached when no expanded playlist was produced, for example when getResources
            // returned null or the build returned null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
        } else if (Audio263142_PlaylistManager._ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is currently in memory; savePlaylist turns a null playlist
            // into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Audio263142_PlaylistManager.getCurrentPlaylist();
            String filename = intent.getStringExtra(Audio263142_PlaylistManager._EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (Audio263142_PlaylistManager._ACTION_CANCEL.equals(action)) {
            // Nothing to do here as the storage and expansion cancellations
            // are kicked off via onStartCommand.
        }

    }

    /**
     * This runs on the main thread as soon as the intent arrives, before it joins the worker
     * queue. A CANCEL can therefore reach the storage and builder while an earlier request is
     * still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && Audio263142_PlaylistManager._ACTION_CANCEL.equals(intent.getAction())) {
            // The worker checks this flag only at its cancellation checkpoints, so an operation
            // already inside storage or the builder stops only if those objects honour their
            // cancelled state.
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stop the service
            stopSelf();
        }
        // The superclass call is still made for CANCEL, so it is queued as well and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
