package com.taltevo.awing.jaipongsunda;

/**
 * Hears how a track-info load ended: exactly one of the two, on the main thread.
 */
public interface MetadataReceiver {
    void onTrackInfoLoaded(StreamMetadata metadata);

    /**
     * The load failed. lastHtml is the stream URL whose status page could not be had: the screens
     * keep it so as not to ask that stream again.
     */
    void receiveMetadataError(StreamMetadata emptyMetadata, Exception exc, String lastHtml);
}
