/*
 * Reads a bundled track's metadata on a worker thread: it hands its base's readTitle a retriever
 * and a step that points that retriever at the asset's descriptor.
 */
package com.taltevo.awing.jaipongsunda;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track. The screens open its descriptor and hand it over; the task
 * closes it.
 */
public class AssetMetadataTask extends TrackInfoLoadTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataReceiver receiver) {
        super(receiver);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor passed to execute is read.
        final AssetFileDescriptor fd = fds[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            return readTitle(retriever, new Runnable() {
                @Override
                public void run() {
                    // The offset and length select the track's bytes inside the packed asset file.
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            });
        } finally {
            // A failed close is only logged, so the metadata already read is still returned.
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
