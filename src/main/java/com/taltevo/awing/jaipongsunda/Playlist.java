package com.taltevo.awing.jaipongsunda;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks. Rows keep their items; shuffling changes only the play order that
 * advance and previous follow.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum CreateMode { AUTOMATIC }

    public enum AdvanceType { MANUAL, AUTOMATIC }

    private static final Random RANDOM = new Random();

    /** The builder key, "AudioNNNNNN/playlist_…": the static and the expanded list share it. */
    public String id;
    public String name;
    public String description;
    public String created;
    public String author;
    public String modified;
    /** Asset folder: bundled assets are opened as folder + "/" + url. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Never null: the screens store its name unchecked. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** Rows in shuffled play order, made on first need. */
    private List<Integer> shuffledOrder;

    Playlist() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem itemAt(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i) {
        return (i >= 0) && (i < items.size());
    }

    public int currentIndex() {
        return currentIndex;
    }

    /** An index that is not valid means no current track; callers set rows before checking them. */
    public void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrentIndex(int i) {
        return (i != -1) && (i == currentIndex);
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /** By identity: the screens look an item up by its url with indexOfUrl when this fails. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if ((url != null) && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public String urlAt(int i) {
        AudioItem item = itemAt(i);
        return item == null ? null : item.url;
    }

    /**
     * Moves to the next track in play order; false when repeat is off and the end is reached.
     * Under repeat one, a track's end (AUTOMATIC) keeps the track and the user's step (MANUAL)
     * moves on, wrapping around as under repeat all.
     */
    public boolean advance(AdvanceType type) {
        return step(1, type == AdvanceType.AUTOMATIC);
    }

    /** Moves to the previous track in play order, wrapping unless repeat is off (then false at the start). */
    public boolean previous() {
        return step(-1, false);
    }

    private boolean step(int direction, boolean automatic) {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            currentIndex = order.get(0);
            return true;
        }
        if (automatic && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        position += direction;
        if ((position < 0) || (position >= order.size())) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = (position + order.size()) % order.size();
        }
        currentIndex = order.get(position);
        return true;
    }

    /** A new random play order that starts at the current track, so none is heard twice. */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, RANDOM);
        if (order.remove((Integer) currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffledOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if ((shuffledOrder == null) || (shuffledOrder.size() != items.size())) {
                shuffle();
            }
            return shuffledOrder;
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** The same logical list (one builder key), not necessarily the same object. */
    public boolean matches(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    public boolean isIdentical(Object other) {
        return this == other;
    }

    /** True when both lists would play the same tracks in the same order. */
    public boolean sameOrderAs(Playlist other) {
        if (other == this) {
            return true;
        }
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        List<Integer> order = playOrder();
        List<Integer> otherOrder = other.playOrder();
        for (int i = 0; i < order.size(); i++) {
            if (!AudioItem.areSame(itemAt(order.get(i)), other.itemAt(otherOrder.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /** True when some entry of the screen's arrays must be fetched and expanded by the manager. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if ((AudioItem.Source.fromToken(types[i]) == AudioItem.Source.EXPANDABLE)
                    && (files[i].length() > 0)) {
                return true;
            }
        }
        return false;
    }

    /** Comparisons need no preparation here: lists compare by id and items by url. */
    public static void prepareCompare() {
    }

    private static String folderOf(String key) {
        int slash = (key == null) ? -1 : key.lastIndexOf('/');
        return slash == -1 ? "" : key.substring(0, slash);
    }

    /**
     * Makes playlists. On the main thread a screen builds its list from its arrays with items()
     * (or a track-less skeleton without it); on a manager's worker thread addTracks() expands the
     * entries that name remote playlists, and cancel() may stop it from the main thread.
     */
    public static class PlaylistBuilder {
        private static final int TIMEOUT_MILLIS = 15000;

        public String path;
        public String ownerKey;
        public CreateMode createMode = CreateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String created;
        public String author;
        public String modified;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;
        private volatile HttpURLConnection connection;
        private boolean failed;

        /** The activity is not kept: the key and the arrays are all a screen's list needs. */
        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one item per entry of the four parallel arrays, as they stand. */
        public PlaylistBuilder items(Context context, int filesResId, int titlesResId,
                                     int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
                        AudioItem.Source.fromToken(entry(types, i))));
            }
            return this;
        }

        /**
         * Expands the entries: each remote playlist is fetched and replaced by the tracks it lists,
         * the other entries are added as items() adds them. Blocks; never throws.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; (i < files.length) && !cancelled && !failed; i++) {
                    AudioItem.Source source = AudioItem.Source.fromToken(entry(types, i));
                    if (source == AudioItem.Source.EXPANDABLE) {
                        fetchPlaylist(files[i], entry(descriptions, i));
                    } else {
                        items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
                                source));
                    }
                }
            } catch (Exception e) {
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** Reads an M3U playlist: "#EXTINF:seconds,Artist - Title" lines, then the track's URL. */
        private void fetchPlaylist(String address, String description) throws IOException {
            URL base = new URL(address);
            HttpURLConnection http = (HttpURLConnection) base.openConnection();
            connection = http;
            try {
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                if (cancelled) {
                    return;
                }
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + address);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(http.getInputStream(), "UTF-8"));
                String line;
                String info = null;
                while (!cancelled && ((line = reader.readLine()) != null)) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        info = line.substring(8);
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        items.add(trackOf(info, new URL(base, line).toString(), description));
                        info = null;
                    }
                }
            } finally {
                connection = null;
                http.disconnect();
            }
        }

        /** A length of -1 marks a stream that never ends, as M3U writers do for radio. */
        private static AudioItem trackOf(String info, String url, String description) {
            AudioItem item = new AudioItem(null, description, url, AudioItem.Source.ONLINE);
            if (info != null) {
                int comma = info.indexOf(',');
                String seconds = (comma == -1 ? info : info.substring(0, comma)).trim();
                if (seconds.startsWith("-")) {
                    item.source = AudioItem.Source.LIVE;
                }
                item.title = comma == -1 ? null : info.substring(comma + 1).trim();
                int dash = item.title == null ? -1 : item.title.indexOf(" - ");
                if (dash != -1) {
                    item.artist = item.title.substring(0, dash).trim();
                    item.title = item.title.substring(dash + 3).trim();
                }
            }
            return item;
        }

        private static String entry(String[] values, int i) {
            return (values != null) && (i < values.length) ? values[i] : null;
        }

        /** Null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = (path != null) ? path : id;
            playlist.name = name;
            playlist.folder = folderOf(playlist.id);
            playlist.description = description;
            playlist.created = created;
            playlist.author = author;
            playlist.modified = modified;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }

        /** Called on the main thread; a fetch under way is cut off at once. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Keeps a playlist in an app-private JSON file with the time it was saved. The manager's main
     * thread may set state to CANCELLED at any time; load and save check it and never undo it.
     */
    public static class PlaylistStorage {
        public enum StorageState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile StorageState state = StorageState.IDLE;
        /** Save time in epoch milliseconds, set by load and save. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject data;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException, bad JSON sets FAILED. */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(StorageState.LOADING)) {
                return;
            }
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                data = new JSONObject(bytes.toString("UTF-8"));
                timestamp = data.getLong("savedAt");
                moveTo(StorageState.DONE);
            } catch (JSONException e) {
                moveTo(StorageState.FAILED);
            } finally {
                moveTo(StorageState.FAILED);
            }
        }

        /** Makes the playlist from what load read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject json = data.getJSONObject("playlist");
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.description = json.optString("description", null);
                result.created = json.optString("created", null);
                result.author = json.optString("author", null);
                result.modified = json.optString("modified", null);
                result.folder = json.optString("folder", folderOf(result.id));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title", null),
                            track.optString("description", null), track.optString("url", null),
                            AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Unreadable playlist: " + e.getMessage(), e);
            }
        }

        /** Writes the playlist stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            if (!moveTo(StorageState.SAVING)) {
                return;
            }
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("created", playlist.created);
                json.put("author", playlist.author);
                json.put("modified", playlist.modified);
                json.put("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("url", item.url)
                            .put("source", item.source.name()));
                }
                json.put("items", tracks);
                long now = System.currentTimeMillis();
                String text = new JSONObject().put("savedAt", now).put("playlist", json).toString();
                if (isCancelled()) {
                    return;
                }
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = now;
                moveTo(StorageState.DONE);
            } catch (JSONException e) {
                moveTo(StorageState.FAILED);
            } finally {
                moveTo(StorageState.FAILED);
            }
        }

        /** Leaves CANCELLED and the end states alone, so a cancel is never undone. */
        private synchronized boolean moveTo(StorageState next) {
            boolean starting = (next == StorageState.LOADING) || (next == StorageState.SAVING);
            // Work starts only when none runs, and ends only when some runs.
            if (isCancelled() || (starting == (isLoading() || isSaving()))) {
                return false;
            }
            state = next;
            return true;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StorageState.FAILED;
        }

        public boolean isLoading() {
            return state == StorageState.LOADING;
        }

        public boolean isSaving() {
            return state == StorageState.SAVING;
        }
    }
}
