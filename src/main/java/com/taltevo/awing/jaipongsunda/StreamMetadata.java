package com.taltevo.awing.jaipongsunda;

/**
 * What a track-info load found: a SHOUTcast stream's status (its 7.html values), or for a file
 * only its title tag. The screens show the status block only for a result other than empty().
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata("", 0, 0, 0, 0, 0, 0);

    /** Non-zero while a source feeds the stream. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbps. */
    public final int bitrate;
    private final String streamTitle;

    StreamMetadata(String streamTitle, int online, int currentListeners, int uniqueListeners,
            int peakListeners, int maxListeners, int bitrate) {
        this.streamTitle = streamTitle == null ? "" : streamTitle;
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** "Nothing known": one shared instance, which the screens recognise by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song now playing (or the file's title tag); never null. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
