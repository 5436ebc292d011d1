package com.taltevo.awing.jaipongsunda;

/**
 * Whether the app may cache audio. The answers are fixed in the app (there is no setting for them),
 * and they need no Context, because the cache store asks from a worker thread too.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    /** New downloads and deletes of cached files are permitted. */
    public static boolean isAllowed() {
        return true;
    }

    /** Downloaded entries are kept while their files exist; false makes the screens forget them all. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Downloads still QUEUED (asked for, never begun) are started again when a screen syncs. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
