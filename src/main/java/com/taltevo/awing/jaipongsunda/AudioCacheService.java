/*
 * Keeps an in-memory audio cache store and answers the AudioCacheStore calls by forwarding them to
 * it, with fixed defaults when the store is gone. Saving, loading, downloading and cancelling are
 * handed to the AudioCacheSaver, AudioCacheLoader and FileDownloader services through intents.
 * Three receivers registered in onCreate take those services' replies, update the store and send
 * this service's own broadcasts. The savingFileName, loadingFileName and pendingFileName fields
 * drop repeated requests and chain a cache swap as save, then load. The receivers must be
 * registered before any reply arrives, and onDestroy removes them before its final save.
 */
package com.taltevo.awing.jaipongsunda;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every store method checks cache for null first, because onDestroy sets it to null while bound
 * clients may still call in; they then get empty strings, false, NONE or CacheItem.empty() instead
 * of an exception.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Actions handled by onStartCommand; ACTION_START and ACTION_SET_ITEM have empty branches
     * there, so they only get the service created and running.
     */
    static final String ACTION_SAVE_CACHE = "com.taltevo.awing.jaipongsunda.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "com.taltevo.awing.jaipongsunda.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SET_ITEM = "com.taltevo.awing.jaipongsunda.AudioCache.action.SET_ITEM";
    static final String ACTION_DOWNLOAD = "com.taltevo.awing.jaipongsunda.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.taltevo.awing.jaipongsunda.AudioCache.action.DELETE";
    static final String ACTION_START = "com.taltevo.awing.jaipongsunda.AudioCache.action.START";

    /**
     * Actions of the broadcasts this service sends to its clients, each with the default category
     * so filters that require it still match.
     */
    static final String BROADCAST_ERROR = "com.taltevo.awing.jaipongsunda.AudioCache.broadcast.ERROR";
    static final String BROADCAST_CANCELLED = "com.taltevo.awing.jaipongsunda.AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_ALREADY_IN_CACHE = "com.taltevo.awing.jaipongsunda.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_STATUS_CHANGE = "com.taltevo.awing.jaipongsunda.AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_DOWNLOADED = "com.taltevo.awing.jaipongsunda.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_DOWNLOADING = "com.taltevo.awing.jaipongsunda.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_SAVED = "com.taltevo.awing.jaipongsunda.AudioCache.broadcast.SAVED";
    static final String BROADCAST_LOADED = "com.taltevo.awing.jaipongsunda.AudioCache.broadcast.LOADED";
    static final String BROADCAST_DELETED = "com.taltevo.awing.jaipongsunda.AudioCache.broadcast.DELETED";

    /**
     * Extra keys shared by the intents sent to the helper services, the replies read by the
     * receivers and the broadcasts sent to clients.
     */
    static final String EXTRA_FROM_URI = "com.taltevo.awing.jaipongsunda.extra.FROM_URI";
    static final String EXTRA_ACCEPT_HEADER = "com.taltevo.awing.jaipongsunda.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.taltevo.awing.jaipongsunda.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_TO_PATH = "com.taltevo.awing.jaipongsunda.extra.TO_PATH";
    static final String EXTRA_AUTOPLAY = "com.taltevo.awing.jaipongsunda.extra.AUTOPLAY";
    static final String EXTRA_OVERWRITE = "com.taltevo.awing.jaipongsunda.extra.OVERWRITE";
    static final String EXTRA_STATUS = "com.taltevo.awing.jaipongsunda.extra.STATUS";
    static final String EXTRA_FILENAME = "com.taltevo.awing.jaipongsunda.extra.FILENAME";
    static final String EXTRA_FILE = "com.taltevo.awing.jaipongsunda.extra.FILE";
    static final String EXTRA_ERROR_MESSAGE = "com.taltevo.awing.jaipongsunda.extra.ERROR_MESSAGE";
    static final String EXTRA_AUDIO_CACHE = "com.taltevo.awing.jaipongsunda.extra.AUDIO_CACHE";

    /**
     * Holds the same string as Intent.CATEGORY_DEFAULT, so the broadcasts that use either one
     * carry the same category.
     */
    static final String INTENT_CATEGORY = "android.intent.category.DEFAULT";

    /**
     * Name of the cache file whose contents are in cache; empty means nothing has been loaded yet,
     * so switchCache loads straight away without saving first.
     */
    private String loadedFileName = "";
    /**
     * Name of the save in flight: saveCache ignores a second request for this name, and the saver
     * receiver ignores replies for any other name; reset to empty when a reply comes or the
     * service is destroyed.
     */
    private String savingFileName;
    /**
     * Same role as savingFileName, for the load in flight, checked by loadCache and the loader
     * receiver.
     */
    private String loadingFileName;
    /**
     * Cache file to load once the current save finishes during a swap; empty means no swap is
     * waiting.
     */
    private String pendingFileName = "";
    /**
     * Set when a helper service is started and cleared when its reply arrives or the service is
     * destroyed.
     */
    private boolean saving;
    private boolean loading;
    /**
     * Outside listener; it gets each status change after the service has broadcast it.
     */
    private AudioCacheStore.CacheListener listener;

    private final Handler handler = new Handler();
    /**
     * Starts as a new empty map, is replaced by the map a load returns, and becomes null in
     * onDestroy.
     */
    private AudioCacheStore cache = new AudioCacheMap();

    /**
     * From API 33 the three-argument overload is available, and RECEIVER_NOT_EXPORTED stops other
     * apps from delivering to these receivers; older versions only have the two-argument form.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Sends the whole map to AudioCacheSaver as a parcelable extra, so cache must be an
     * AudioCacheMap or the cast fails. A null or empty name does nothing. A second call with the
     * name already being saved is dropped until a saver reply clears savingFileName.
     */
    private void saveCache(final String filename) {
        if ((filename != null) && filename.length() > 0 && (cache != null)) {
            if (!filename.equals(savingFileName)) {

                final Intent service = new Intent(this, AudioCacheSaver.class);
                service.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
                service.putExtra(EXTRA_FILENAME, filename);

                saving = true;
                savingFileName = filename;
                startService(service);
            }
        }
    }

    /**
     * Each delegating method below has the same shape: forward to the current store, or return a
     * fixed default when there is none.
     */
    @Override
    public final CacheItem getItem(final String filename) {
        return (cache != null) ? cache.getItem(filename) : CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        return (cache != null) ? cache.getCacheFolder() : "";
    }

    @Override
    public final void setListener(final AudioCacheStore.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(final String filename, final int progress) {
        if (cache != null)
            cache.setProgress(filename, progress);
    }

    @Override
    public final void setProgressAndStatus(final String filename, final int progress, final CacheItem.TransferStatus status) {
        if (cache != null)
            cache.setProgressAndStatus(filename, progress, status);
    }

    @Override
    public final void setStatus(final String filename, final CacheItem.TransferStatus status) {
        if (cache != null)
            cache.setStatus(filename, status);
    }

    @Override
    public final void setTargetPath(final String filename, final String path) {
        if (cache != null)
            cache.setTargetPath(filename, path);
    }

    @Override
    public final void setDownloaded(final String filename, final boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(filename, downloaded);
    }

    /**
     * Returns true when the file is served from the cache or a download was started, and false for
     * an empty name, a missing store or a policy refusal. For example, with overwrite false,
     * isCached true and a file on disk, the item is set to READY and ALREADY_IN_CACHE is sent. If
     * the file was removed from disk, the code goes on to a fresh download.
     */
    public final boolean download(final String filename, boolean overwrite, boolean autoplay) {
        if ((cache == null) || (filename == null) || (filename.length() <= 0))
            return false;

        // check if the file is already in cache
        if (!overwrite && cache.isCached(filename)) {
            // The path comes from the store's record, so the disk check below is what tells an
            // entry with a file from a stale entry.
            final String targetFilename = cache.getFilePath(filename);
            final File downloadedFile = new File(targetFilename);
            if (downloadedFile.exists()) {
                // it does exists: send the broadcast that the file is already in cache and return
                cache.setStatus(filename, CacheItem.TransferStatus.READY);
                // autoplay is passed along so a client can handle a cache hit the same way as a
                // finished download.
                broadcastAlreadyInCache(filename, targetFilename, autoplay);
                return true;
            }
        }

        // The policy check comes after the cache-hit branch, so files already cached are still
        // served when new downloads are refused.
        if (!CachePolicy.isAllowed())
            return false;


        // QUEUED until FileDownloader reports that it started; FileDownloaderReceiver then moves
        // the item to DOWNLOADING.
        cache.setStatus(filename, CacheItem.TransferStatus.QUEUED);


        // start download.
        // first we make sure the audio cache folder is created.
        final File cacheDir = new File(cache.getCacheFolder());
        // mkdirs also creates missing parent folders; if the folder already exists it just returns
        // false and nothing changes.
        cacheDir.mkdirs();

        // determine the file path where this file will be downloaded
        final String toPath = cache.generateFileName(filename);
        // The target path is stored before the intent is built, because the destination sent to
        // the downloader is read back from the store through getFilePath.
        cache.setTargetPath(filename, toPath);

        // now we start the download
        final Intent service = new Intent(this, FileDownloader.class);
        service.putExtra(EXTRA_FROM_URI, filename);
        service.putExtra(EXTRA_TO_PATH, cache.getFilePath(filename));
        service.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        service.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The downloader always gets false here; the caller's overwrite flag only decides whether
        // the cache-hit shortcut above is skipped.
        service.putExtra(EXTRA_OVERWRITE, false);

        // responses of these types are not accepted as audio
        final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        // A text/html response is listed as not acceptable as audio, so the downloader is told to
        // reject it.
        unacceptableMimeTypes.add("text/html");
        // Sent as a string ArrayList extra, so more types can be added to the list without
        // changing the key.
        service.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
        startService(service);
        return true;
    }

    /**
     * No message is attached and EXTRA_FILE is empty. Used by failed or cancelled-less save and
     * load replies, and by download errors that arrive without a message.
     */
    final void broadcastError() {
        // if we're unable to find any particular error for this request, we at least broadcast a general
        // error message so client knows something wrong has happened.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(INTENT_CATEGORY);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, not its ordinal, next to the file it belongs to.
     */
    final void broadcastStatusChange(final String filename, final CacheItem.TransferStatus status) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // name() is called on status, so a null status fails here.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILE, filename);
        sendBroadcast(broadcast);
    }

    @Override
    public final boolean contains(final String filename) {
        return (cache != null) ? cache.contains(filename) : false;
    }

    @Override
    public final boolean isCached(final String filename) {
        return (cache != null) ? cache.isCached(filename) : false;
    }

    @Override
    public final CacheItem.TransferStatus getStatus(final String filename) {
        return (cache != null) ? cache.getStatus(filename) : CacheItem.TransferStatus.NONE;
    }

    @Override
    public final String getFilePath(final String filename) {
        return (cache != null) ? cache.getFilePath(filename) : "";
    }

    @Override
    public final String getFileName(final String filename) {
        return (cache != null) ? cache.getFileName(filename) : "";
    }

    @Override
    public final String generateFileName(final String filename) {
        return (cache != null) ? cache.generateFileName(filename) : "";
    }

    /**
     * Same dropping of repeats as saveCache. If the file being loaded is the pending swap target,
     * pendingFileName is cleared so the saver receiver does not start a second load of it.
     */
    final void loadCache(final String filename) {
        if ((filename != null) && filename.length() > 0 && (cache != null)) {
            if (!filename.equals(loadingFileName)) {

                final Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra(EXTRA_FILENAME, filename);
                loading = true;
                loadingFileName = filename;
                startService(service);
                if (filename.equals(pendingFileName))
                    pendingFileName = "";
            }
        }
    }

    /**
     * Example: with "a.dat" loaded and target "b.dat", pendingFileName becomes "b.dat" and a.dat
     * is saved; the SAVED reply for a.dat then loads b.dat, and the LOADED reply makes b.dat the
     * loaded name. An empty target does nothing.
     */
    public final void switchCache(final String targetFilename) {
        if (targetFilename.length() > 0) {
            // Nothing is loaded yet, so there is nothing to save and the target is loaded at once.
            if ((loadedFileName == null) || (loadedFileName.length() == 0)) {
                loadCache(targetFilename);
            } else {
                if (!targetFilename.equals(loadedFileName)) {
                    // set the next filename
                    pendingFileName = targetFilename;

                    // a wholesale swap is initiated.
                    // 1. remember targetFilename as pendingFileName
                    // 2. save current cache to loadedFileName
                    // 3. respond to OnSave message: load cache from pendingFileName
                    // 4. respond to OnLoad message: broadcast Loaded message
                    saveCache(loadedFileName);
                } else {
                    // same filename, cancel next one if there is any
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Only DOWNLOADING items are cancelled; QUEUED or finished items do nothing. The CANCEL action
     * goes to FileDownloader as an explicit component intent, and its CANCELLED reply later sets
     * the status.
     */
    public final void cancelDownload(final String filename) {
        if ((cache != null) && (filename != null) && (filename.length() > 0)) {
            final CacheItem.TransferStatus status = cache.getStatus(filename);
            // only a running download can be cancelled
            if (status == CacheItem.TransferStatus.DOWNLOADING) {
                // The action string is FileDownloader's own, not one of this service's ACTION_
                // constants.
                final Intent service = new Intent("com.taltevo.awing.jaipongsunda.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                service.putExtra(EXTRA_FROM_URI, filename);
                startService(service);
            }
        }
    }

    /**
     * Returns false for a bad name, a missing store, a policy refusal or an item that is not
     * cached. Returns true when there is nothing on disk to remove, and also when an asynchronous
     * delete has started, whose result arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String filename) {
        if ((cache == null) || (filename == null) || (filename.length() <= 0) || !CachePolicy.isAllowed())
            return false;

        if (!cache.isCached(filename)) {
            // file is not in cache anyway. no use to delete.
            return false;
        }

        // delete file from cache.
        final String path = cache.getFilePath(filename);
        // With no recorded path the call reports success without changing the item's status.
        if ((path == null) || (path.length() <= 0))
            return true;

        final File file = new File(path);
        // The file is already gone, so only the record is updated: not downloaded and READY, with
        // no DELETED broadcast.
        if (!file.exists()) {
            cache.setDownloaded(filename, false);
            cache.setStatus(filename, CacheItem.TransferStatus.READY);
            return true;
        }

        final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    // The cache field is read when the callback runs, not when the delete starts.
                    // The update therefore goes to whichever store is current at that moment, and
                    // after onDestroy there is none, so only the broadcast goes out.
                    if (cache != null) {
                        cache.setDownloaded(filename, false);
                        cache.setStatus(filename, CacheItem.TransferStatus.READY);
                    }
                    broadcastDeleted(filename, path);
                } else {
                    // The error text comes from a string resource filled in with the path that
                    // could not be deleted.
                    final String message = getString(R.string.unable_to_delete_file, path);
                    broadcastError(filename, message);
                }
            }
        });
        // The delete runs in the task; this method returns before it finishes.
        task.execute(path);
        return true;
    }

    /**
     * Carries the source URI, the local path and the caller's autoplay flag.
     */
    final void broadcastAlreadyInCache(final String filename, final String path, boolean autoplay) {
        // the URL has already been downloaded earlier
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(INTENT_CATEGORY);
        intent.putExtra(EXTRA_FROM_URI, filename);
        intent.putExtra(EXTRA_TO_PATH, path);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    /**
     * Uses EXTRA_FILENAME, not EXTRA_FILE. It is sent for cancelled saves and cancelled loads of
     * cache files, not for cancelled downloads.
     */
    final void broadcastCancelled(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }

    /**
     * Sent only after a delete task succeeds, with both the source URI and the removed path.
     */
    final void broadcastDeleted(final String fromUri, final String toPath) {
        // send broadcast after a file is deleted
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(INTENT_CATEGORY);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    /**
     * Unlike the no-argument form, this one names the file and carries a message.
     */
    final void broadcastError(final String filename, final String message) {
        // error broadcast that contains an error message
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(INTENT_CATEGORY);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filename);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new binder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when clients bind again after all of
     * them have unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        // allow clients to re-bind
        return true;
    }

    // receives DOWNLOAD related broadcasts from FileDownloader
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Every branch ignores a URI the current store does not contain, so replies for items that
     * belonged to a store replaced by a swap change nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // This if stands apart from the if/else chain below, but the actions are distinct, so
            // at most one branch runs.
            if ("com.taltevo.awing.jaipongsunda.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // update state: DOWNLOADING and broadcast download
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // cache is read without a null check here; the receiver is unregistered in
                // onDestroy before cache is set to null.
                if ((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // download is started.
                    cache.setStatus(fromUri, CacheItem.TransferStatus.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.taltevo.awing.jaipongsunda.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // update state: DOWNLOADED and broadcast download
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The downloaded flag is set first, then the status becomes DOWNLOADED;
                    // autoplay is the value download() put in the request and the downloader
                    // echoes back.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.TransferStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if ("com.taltevo.awing.jaipongsunda.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // update state: cancelled
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri)) {
                    // Only the status changes; no BROADCAST_CANCELLED is sent here, since that
                    // broadcast is used for cache save and load.
                    cache.setStatus(fromUri, CacheItem.TransferStatus.CANCELLED);
                }
            } else if ("com.taltevo.awing.jaipongsunda.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // update state: error
                if ((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri)) {
                    // The status becomes ERROR whether or not a message came with the reply.
                    cache.setStatus(fromUri, CacheItem.TransferStatus.ERROR);

                    // extract error and broadcast
                    final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty message gives a broadcast that names the file; otherwise the
                    // generic error without file or message is sent.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ERROR);
                        broadcast.addCategory(INTENT_CATEGORY);
                        broadcast.putExtra(EXTRA_FILE, fromUri).putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    // receives SAVE_CACHE related broadcasts from AudioCacheSaver
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * All three outcomes clear the save state and then carry on with any pending swap. A failed or
     * cancelled save therefore still loads the next cache, and loadedFileName still points to the
     * old file until LOADED arrives.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.taltevo.awing.jaipongsunda.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // relay SAVED broadcast
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Replies for a name other than the save in flight, such as an older save, are
                // ignored.
                if ((filename == null) || !filename.equals(savingFileName))
                    return;

                // save completed successfully. relay message
                broadcastSaved(filename);
                saving = false;
                savingFileName = "";

                // before continuing on, we check whether we have initiated a swap
                if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                    // loadCache clears pendingFileName itself when it matches; the next line
                    // clears it even when loadCache returned early, for example because that file
                    // was already being loaded.
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.taltevo.awing.jaipongsunda.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // relay CANCELLED broadcast
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null) || !filename.equals(savingFileName))
                    return;

                // save cancelled. relay message
                broadcastCancelled(filename);
                saving = false;
                savingFileName = "";

                // before continuing on, we check whether we have initiated a swap
                if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.taltevo.awing.jaipongsunda.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // relay ERROR broadcast
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null) || !filename.equals(savingFileName))
                    return;

                // save failed. relay message
                broadcastError();
                saving = false;
                savingFileName = "";

                // before continuing on, we check whether we have initiated a swap
                if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    // receives LOAD_CACHE related broadcasts from AudioCacheLoader
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Only LOADED changes the store; CANCELLED and ERROR keep the current store and
     * loadedFileName, so a failed swap leaves the previous cache in use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.taltevo.awing.jaipongsunda.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // relay LOADED broadcast
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Replies for a name other than the load in flight are ignored.
                if ((filename == null) || !filename.equals(loadingFileName))
                    return;

                // load completed successfully
                loadedFileName = filename;
                // The whole store is replaced by the map from the reply, and later calls and
                // receivers act on the new map.
                cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

                // before continuing on, we check whether we have initiated a swap
                if ((pendingFileName != null) && filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }

                // plug listener so change of status is broadcasted.
                cache.setListener(new AudioCacheStore.CacheListener() {
                    @Override
                    public void onStatusChanged(String filename, CacheItem.TransferStatus status) {
                        broadcastStatusChange(filename, status);
                        if (listener != null)
                            listener.onStatusChanged(filename, status);
                    }
                });

                // LOADED goes out only after the store and its listener are in place, so clients
                // that react to it see the new cache.
                broadcastLoaded(filename);
                loading = false;
                loadingFileName = "";

            } else if ("com.taltevo.awing.jaipongsunda.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // relay CANCELLED broadcast
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null) || !filename.equals(loadingFileName))
                    return;

                // load cancelled, relay message
                broadcastCancelled(filename);
                loading = false;
                loadingFileName = "";

            } else if ("com.taltevo.awing.jaipongsunda.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // relay ERROR broadcast
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null) || !filename.equals(loadingFileName))
                    return;

                // load failed. relay message
                broadcastError();
                loading = false;
                loadingFileName = "";
            }
        }
    }

    // broadcast messages in response to Cache events
    final void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(INTENT_CATEGORY);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    /**
     * Sent after the store records the file as downloaded; autoplay tells the client whether to
     * start playback.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath, boolean autoplay) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(INTENT_CATEGORY);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    /**
     * Relays a successful save of the named cache file.
     */
    final void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }

    /**
     * Relays a successful load of the named cache file.
     */
    final void broadcastLoaded(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }

    /**
     * Puts a fresh map in place of a null store or the shared AudioCacheMap.EMPTY_CACHE, so the
     * listener is never attached to the shared instance. Each receiver is registered only if its
     * field is still null, and registering resets the matching in-flight save or load state.
     */
    @Override
    public void onCreate() {
        if ((cache == null) || (cache == AudioCacheMap.EMPTY_CACHE))
            cache = new AudioCacheMap();

        // Each status change in the store becomes a STATUS_CHANGE broadcast and is then passed to
        // the outside listener, if one is set.
        cache.setListener(new AudioCacheStore.CacheListener() {
            @Override
            public void onStatusChanged(String filename, CacheItem.TransferStatus status) {
                broadcastStatusChange(filename, status);
                if (listener != null)
                    listener.onStatusChanged(filename, status);
            }
        });

        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.taltevo.awing.jaipongsunda.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.taltevo.awing.jaipongsunda.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.taltevo.awing.jaipongsunda.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.taltevo.awing.jaipongsunda.FileDownloader.broadcast.ERROR");
            // The category is required in the filter, and the helper services' replies carry the
            // default category.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.taltevo.awing.jaipongsunda.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.taltevo.awing.jaipongsunda.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.taltevo.awing.jaipongsunda.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.taltevo.awing.jaipongsunda.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.taltevo.awing.jaipongsunda.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.taltevo.awing.jaipongsunda.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Save and load fall back to a fixed cache file name when the intent carries no file name.
     * Download and delete take the source URI from EXTRA_FROM_URI and pass it to the methods
     * above, which check it for null or empty.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // The action is compared with equals on the intent's own value, so the intent must carry
        // an action.
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0))
                filename = "com.taltevo.awing.jaipongsunda_cache.dat";
            saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0))
                filename = "com.taltevo.awing.jaipongsunda_cache.dat";
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String filename = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(filename, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            final String filename = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(filename);
        }

        // do not recreate the service after its process is killed
        return Service.START_NOT_STICKY;
    }

    /**
     * Receivers are removed first and the save fields are reset, so the last saveCache is not
     * blocked as a repeat. Its reply can no longer reach this instance, so no swap or relay
     * follows it. With nothing loaded, the save is skipped.
     */
    @Override
    public void onDestroy() {
        // deactivate receivers
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // save the current cache before going away
        saveCache(loadedFileName);

        // The listener is removed before the store is dropped, so status changes from a store
        // still held elsewhere no longer reach this service.
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }
}
