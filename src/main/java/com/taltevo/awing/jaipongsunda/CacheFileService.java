package com.taltevo.awing.jaipongsunda;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What AudioCacheSaver and AudioCacheLoader share: each request names one app-private cache file,
 * is handled in turn off the main thread, and is answered by a broadcast that carries the name,
 * which AudioCacheService matches against the file it waits for.
 */
abstract class CacheFileService extends IntentService {
    private final String broadcastCancelled;

    /** Names asked for and not yet begun; the cache service waits for an answer to each. */
    private final List<String> pending = Collections.synchronizedList(new ArrayList<String>());

    CacheFileService(final String name, final String broadcastCancelled) {
        super(name);
        this.broadcastCancelled = broadcastCancelled;
    }

    abstract void handle(Intent intent, String filename);

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null)
            pending.add(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if (pending.remove(filename))
            handle(intent, filename);
    }

    /** Requests dropped by a stop before their turn are answered, so none is left waiting. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (pending) {
            for (String filename : pending)
                sendBroadcast(reply(broadcastCancelled, filename));
            pending.clear();
        }
    }

    final Intent reply(final String action, final String filename) {
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        return broadcast;
    }

    final void replyError(final String action, final String filename, final Exception e) {
        final Intent broadcast = reply(action, filename);
        broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
        sendBroadcast(broadcast);
    }
}
