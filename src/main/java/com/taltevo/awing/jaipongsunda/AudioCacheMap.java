package com.taltevo.awing.jaipongsunda;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache store kept in memory. It travels to the saver and back from the loader inside
 * intents, so it is Parcelable; the listener stays behind. Every access locks the map, because the
 * screens' sync task uses it from a worker thread while the main thread does too.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private final String cacheFolder;
    private AudioCacheStore.CacheListener listener;

    /**
     * Android points java.io.tmpdir at the app's own cache directory when the app starts, so the
     * folder is private to the app and known without a Context.
     */
    public AudioCacheMap() {
        this(new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath());
    }

    private AudioCacheMap(final String cacheFolder) {
        this.cacheFolder = cacheFolder;
    }

    /** The entry for the URL, added when create is true; null otherwise when there is none. */
    private CacheItem item(final String url, final boolean create) {
        CacheItem item = items.get(url);
        if ((item == null) && create) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(final String url) {
        final CacheItem item = items.get(url);
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    @Override
    public String getCacheFolder() {
        return cacheFolder;
    }

    @Override
    public synchronized void setListener(final AudioCacheStore.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(final String url, final int progress) {
        final CacheItem item = item(url, false);
        if (item != null)
            item.progress = progress;
    }

    @Override
    public void setProgressAndStatus(final String url, final int progress, final CacheItem.TransferStatus status) {
        synchronized (this) {
            item(url, true).progress = progress;
        }
        setStatus(url, status);
    }

    /** The listener is called after the lock is let go, so it may use this store again. */
    @Override
    public void setStatus(final String url, final CacheItem.TransferStatus status) {
        final AudioCacheStore.CacheListener heard;
        synchronized (this) {
            final CacheItem item = item(url, true);
            heard = (item.status != status) ? listener : null;
            item.status = status;
        }
        if (heard != null)
            heard.onStatusChanged(url, status);
    }

    @Override
    public synchronized void setTargetPath(final String url, final String path) {
        item(url, true).path = (path != null) ? path : "";
    }

    @Override
    public synchronized void setDownloaded(final String url, final boolean downloaded) {
        final CacheItem item = item(url, false);
        if (item != null)
            item.downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(final String url) {
        return items.containsKey(url);
    }

    @Override
    public synchronized boolean isCached(final String url) {
        final CacheItem item = items.get(url);
        return (item != null) && item.downloaded;
    }

    @Override
    public synchronized CacheItem.TransferStatus getStatus(final String url) {
        final CacheItem item = items.get(url);
        return (item != null) ? item.status : CacheItem.TransferStatus.NONE;
    }

    @Override
    public synchronized String getFilePath(final String url) {
        final CacheItem item = items.get(url);
        return (item != null) ? item.path : "";
    }

    @Override
    public String getFileName(final String url) {
        return new File(getFilePath(url)).getName();
    }

    /**
     * The name is a digest of the URL, so the same URL always maps to the same file and any URL
     * makes a valid file name; the extension is kept for players that go by it.
     */
    @Override
    public String generateFileName(final String url) {
        final StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8")))
                name.append(String.format("%02x", b));
        } catch (NoSuchAlgorithmException | IOException e) {
            name.append(Integer.toHexString(url.hashCode()));
        }
        final String tail = url.replaceAll("[?#].*$", "");
        final int dot = tail.lastIndexOf('.');
        if ((dot > tail.lastIndexOf('/')) && tail.substring(dot).matches("\\.[A-Za-z0-9]{1,5}"))
            name.append(tail.substring(dot));
        return new File(cacheFolder, name.toString()).getAbsolutePath();
    }

    /** The cache file's format, also carried in the parcel. */
    synchronized void writeTo(final DataOutputStream out) throws IOException {
        out.writeUTF(cacheFolder);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
            out.writeUTF(item.path);
        }
    }

    static AudioCacheMap readFrom(final DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(in.readUTF());
        for (int n = in.readInt(); n > 0; n--) {
            final CacheItem item = map.item(in.readUTF(), true);
            item.status = CacheItem.TransferStatus.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            item.path = in.readUTF();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            try {
                return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
