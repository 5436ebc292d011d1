package com.taltevo.awing.jaipongsunda;

import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map that AudioCacheService hands it to an app-private file, and answers
 * SAVED, CANCELLED or ERROR with the file's name.
 */
public class AudioCacheSaver extends CacheFileService {
    static final String BROADCAST_SAVED = "com.taltevo.awing.jaipongsunda.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.taltevo.awing.jaipongsunda.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.taltevo.awing.jaipongsunda.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver", BROADCAST_CANCELLED);
    }

    /**
     * The map goes to a temporary file that then replaces the old one, so a failed write never
     * leaves a cut-off cache file for the loader to choke on.
     */
    @Override
    void handle(final Intent intent, final String filename) {
        final AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        final String temporary = filename + ".tmp";
        try {
            if (map == null)
                throw new IOException("no audio cache to save");
            final DataOutputStream out = new DataOutputStream(openFileOutput(temporary, MODE_PRIVATE));
            try {
                map.writeTo(out);
            } finally {
                out.close();
            }
            if (!getFileStreamPath(temporary).renameTo(getFileStreamPath(filename)))
                throw new IOException("cannot replace " + filename);
            sendBroadcast(reply(BROADCAST_SAVED, filename));
        } catch (IOException e) {
            deleteFile(temporary);
            replyError(BROADCAST_ERROR, filename, e);
        }
    }
}
