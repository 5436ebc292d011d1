package com.taltevo.awing.jaipongsunda;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A running track-info load, which the screens hold only to cancel it. The result goes to the
 * receiver from onPostExecute, which AsyncTask skips for a cancelled task: a load the user
 * cancelled, or that outlived its screen, reports nothing.
 */
public abstract class TrackInfoLoadTask<P> extends AsyncTask<P, Void, StreamMetadata> {
    private final MetadataReceiver receiver;
    private Exception error;
    private String failedUrl;

    protected TrackInfoLoadTask(MetadataReceiver receiver) {
        this.receiver = receiver;
    }

    /** Records a failed load, which onPostExecute reports instead of a result. */
    protected final StreamMetadata fail(Exception exc, String url) {
        error = exc;
        failedUrl = url;
        return null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (error != null) {
            receiver.receiveMetadataError(StreamMetadata.empty(), error, failedUrl);
        } else {
            receiver.onTrackInfoLoaded(metadata);
        }
    }

    /**
     * The title tag of the retriever's track as a stream title, then releases the retriever. A
     * track without one (or one it cannot read) gives empty(): the dialog then shows the item's
     * own title and description.
     */
    static StreamMetadata readTitle(MediaMetadataRetriever retriever, Runnable setSource) {
        try {
            setSource.run();
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title != null && title.length() > 0) {
                return new StreamMetadata(title, 0, 0, 0, 0, 0, 0);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return StreamMetadata.empty();
    }
}
