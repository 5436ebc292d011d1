package com.taltevo.awing.jaipongsunda;

/**
 * What the app knows about downloaded audio, keyed by the URL of each file. A URL nothing is known
 * about reads as an empty item, status NONE and an empty path.
 */
public interface AudioCacheStore {
    interface CacheListener {
        void onStatusChanged(String url, CacheItem.TransferStatus status);
    }

    CacheItem getItem(String url);

    String getCacheFolder();

    void setListener(CacheListener listener);

    void setProgress(String url, int progress);

    void setProgressAndStatus(String url, int progress, CacheItem.TransferStatus status);

    /** Adds an entry for a new URL; the listener hears of a status that changed. */
    void setStatus(String url, CacheItem.TransferStatus status);

    void setTargetPath(String url, String path);

    void setDownloaded(String url, boolean downloaded);

    boolean contains(String url);

    /** The entry is marked downloaded; whether its file still exists is not checked here. */
    boolean isCached(String url);

    CacheItem.TransferStatus getStatus(String url);

    String getFilePath(String url);

    String getFileName(String url);

    /** The path in the cache folder where the file for this URL goes. */
    String generateFileName(String url);
}
