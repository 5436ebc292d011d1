package com.taltevo.awing.jaipongsunda;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable (and not Serializable) so that it travels in intents and
 * saved state without making putExtra ambiguous.
 */
public class AudioItem implements Parcelable {

    /** Where the track comes from, read from its token in the screen's track-types array. */
    public enum Source {
        ASSET("asset"), ONLINE("online"), LIVE("live"), EXPANDABLE("playlist");

        final String token;

        Source(String token) {
            this.token = token;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /** Unknown tokens count as online files: they are fetched by URL like one. */
        static Source fromToken(String token) {
            for (Source source : values()) {
                if (source.token.equalsIgnoreCase(token == null ? "" : token.trim())) {
                    return source;
                }
            }
            return ONLINE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ONLINE);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** An asset name relative to the playlist's folder, or a URL. */
    public String url;
    public Source source;

    public AudioItem(String title, String description, String url, Source source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    /** Shared sentinel: it has no url, so it is the same as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Remote: a file or a live stream, opened by its URL. */
    public boolean isOnline() {
        return (source == Source.ONLINE) || (source == Source.LIVE);
    }

    /** A remote file that ends, so it can be downloaded; a live stream never ends. */
    public boolean isCacheable() {
        return source == Source.ONLINE;
    }

    /** The same track: tracks are told apart by their url. */
    public boolean sameAs(AudioItem other) {
        return (other != null) && (url != null) && url.equals(other.url);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a != null) && a.sameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(url);
        out.writeString(source == null ? null : source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.url = in.readString();
            String source = in.readString();
            item.source = source == null ? null : Source.valueOf(source);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
