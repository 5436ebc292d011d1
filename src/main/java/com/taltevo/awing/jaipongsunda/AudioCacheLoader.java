package com.taltevo.awing.jaipongsunda;

import android.content.Intent;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an audio cache map from an app-private file written by AudioCacheSaver, and answers LOADED
 * with the map, CANCELLED or ERROR, each with the file's name.
 */
public class AudioCacheLoader extends CacheFileService {
    static final String BROADCAST_LOADED = "com.taltevo.awing.jaipongsunda.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_CANCELLED = "com.taltevo.awing.jaipongsunda.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.taltevo.awing.jaipongsunda.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader", BROADCAST_CANCELLED);
    }

    /**
     * A file that does not exist yet (the first run) loads as an empty map: the cache service
     * saves only a file it has loaded, so an error here would keep it from ever saving.
     */
    @Override
    void handle(final Intent intent, final String filename) {
        try {
            AudioCacheMap map = new AudioCacheMap();
            if (getFileStreamPath(filename).exists()) {
                final DataInputStream in = new DataInputStream(openFileInput(filename));
                try {
                    map = AudioCacheMap.readFrom(in);
                } finally {
                    in.close();
                }
            }
            sendBroadcast(reply(BROADCAST_LOADED, filename).putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map));
        } catch (IOException | IllegalArgumentException e) {
            replyError(BROADCAST_ERROR, filename, e);
        }
    }
}
