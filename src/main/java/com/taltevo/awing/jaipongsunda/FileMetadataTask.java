package com.taltevo.awing.jaipongsunda;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is neither bundled nor live: a local file or a remote one.
 */
public class FileMetadataTask extends TrackInfoLoadTask<String> {

    public FileMetadataTask(MetadataReceiver receiver) {
        super(receiver);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        final String url = urls[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        return readTitle(retriever, new Runnable() {
            @Override
            public void run() {
                // The one-argument form takes a file path; a URL goes with its (here no) headers.
                if (url.contains("://")) {
                    retriever.setDataSource(url, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(url);
                }
            }
        });
    }
}
