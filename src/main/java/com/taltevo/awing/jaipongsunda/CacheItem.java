package com.taltevo.awing.jaipongsunda;

/**
 * One entry of the audio cache. The screens read the fields directly; the store hands out copies,
 * so a reader never sees an entry half way through a change made on another thread.
 */
public class CacheItem {
    public enum TransferStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    boolean downloaded;
    TransferStatus status = TransferStatus.NONE;
    int progress;
    String path = "";

    CacheItem() {
    }

    CacheItem(final CacheItem other) {
        downloaded = other.downloaded;
        status = other.status;
        progress = other.progress;
        path = other.path;
    }

    /** A fresh item each time, as callers may change the fields of what they get. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
