/*
 * Holds a list of audio items with a cursor, and walks that list in sequential or shuffled order
 * under a repeat rule. next() and previous() get the play order from order(), which keeps a
 * shuffled permutation in shuffleOrder so that repeated moves follow the same random sequence
 * until the item count changes. PlaylistExpander builds a fresh instance from four parallel
 * resource arrays and fetches .pls station lists over HTTP. PlaylistLoader writes an instance as
 * JSON and reads it back, and the public constructor turns a finished loader into a Playlist. The
 * cursor is never stored, so a loaded list starts at -1 with no current track.
 */
package com.mivorio.dev137436.app215343;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * An ordered list of tracks or stations with a cursor (the current index), a play order
 * (sequential or shuffled) and a repeat mode. The radio screen and AudioService share one
 * instance; the playlist manager builds it (PlaylistExpander) and stores it (PlaylistLoader).
 */
public class Playlist {

    public enum Mode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** AUTOMATIC lists are rebuilt from the app's resources; MANUAL ones are kept as they are. */
    public enum UpdateType {AUTOMATIC, MANUAL}

    /** MANUAL is the user's skip; AUTOMATIC is the move after a track completes. */
    public enum AdvanceMode {MANUAL, AUTOMATIC}

    public String id;
    public String name;
    public String sourceName;
    public String ownerClassName;
    public UpdateType updateType = UpdateType.AUTOMATIC;
    public String assetFolder;
    public Mode mode = Mode.SEQUENTIAL;
    /** The play order in SHUFFLE mode: a permutation of the item indexes, made when first needed. */
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * A build time in milliseconds, copied from the expander or loader; Playlist's own methods
     * never read the clock.
     */
    public long timestamp;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public String author;
    public String artworkUrl;
    public String description;
    public String link;

    /**
     * -1 means no current track. next() and previous() treat any value outside 0..size()-1 the
     * same way: next() starts at the head of the play order and previous() at its end.
     */
    private int currentIndex = -1;

    /**
     * Only the nested expander and loader create empty instances; other code gets a Playlist
     * through build() or the loader constructor.
     */
    private Playlist() {
    }

    /**
     * A playlist from what the loader read. The flags byte is reserved; callers pass 0.
     */
    public Playlist(PlaylistLoader loader, Context context, byte flags) {
        // Copies the stored list field by field, and items and shuffleOrder are shared by
        // reference, not copied. If the loader holds nothing (not loaded, cancelled or failed),
        // only the timestamp is taken and the instance stays empty, with the AUTOMATIC, SEQUENTIAL
        // and OFF defaults.
        Playlist source = loader.playlist;
        if (source != null) {
            id = source.id;
            name = source.name;
            sourceName = source.sourceName;
            ownerClassName = source.ownerClassName;
            updateType = source.updateType;
            assetFolder = source.assetFolder;
            mode = source.mode;
            shuffleOrder = source.shuffleOrder;
            repeatMode = source.repeatMode;
            items = source.items;
            author = source.author;
            artworkUrl = source.artworkUrl;
            description = source.description;
            link = source.link;
        }
        // After a successful load this equals the stored playlist's timestamp; for a loader built
        // from a playlist it is that playlist's timestamp.
        timestamp = loader.timestamp;
    }

    /** The same list: same name and owner, whatever its items or cursor. */
    public boolean isSame(Playlist other) {
        // The id, items and cursor are ignored, so a rebuild with a new id still matches. Two
        // lists that both have a null name and a null owner also count as the same.
        return other != null && ObjectUtils.equal(name, other.name)
                && ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    public int size() {
        // A null items list counts as empty, so every index is then invalid.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        // An index out of range, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The index is not range-checked; an invalid value acts as no current track in next() and
        // previous(), and makes getCurrentItem() return null.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Item indexes in play order. */
    private List<Integer> order() {
        int size = size();
        // A stored shuffle is reused only if its length matches the item count; a loaded or
        // earlier order of another length is replaced below.
        if (mode == Mode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size) {
            return shuffleOrder;
        }
        // Builds the identity order 0..size-1; in SEQUENTIAL mode it is rebuilt on every call and
        // never stored.
        List<Integer> order = new ArrayList<Integer>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        // Shuffles the identity list in place and keeps it, so later calls walk the same
        // permutation; for example, [2, 0, 1] plays item 2, then 0, then 1.
        if (mode == Mode.SHUFFLE) {
            Collections.shuffle(order);
            shuffleOrder = order;
        }
        return order;
    }

    /**
     * Moves the cursor to the next track in play order and tells whether there is one to play.
     * Without a current track it goes to the first. An automatic advance stays on the track under
     * ONE_TRACK, and at the end wraps to the first only under ALL_TRACKS; a manual skip always
     * moves and wraps.
     */
    public boolean next(AdvanceMode advanceMode) {
        int size = size();
        if (size == 0) {
            return false;
        }
        List<Integer> order = order();
        // With no current track, play starts at the head of the play order, which in SHUFFLE mode
        // is the permutation's first entry rather than index 0.
        if (!isValidIndex(currentIndex)) {
            currentIndex = order.get(0);
            return true;
        }
        // ONE_TRACK repeats only on an automatic advance: the cursor stays put and true tells the
        // caller to play the same item again.
        if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Finds the position in the play order, not the item index. For example, with order [2, 0,
        // 1] and cursor 0 the position is 1, so the next item is 1.
        int position = order.indexOf(currentIndex);
        if (position + 1 < size) {
            currentIndex = order.get(position + 1);
            return true;
        }
        // Past the end, an AUTOMATIC advance under OFF falls through to false. A MANUAL skip or
        // ALL_TRACKS wraps to the head; with order [0, 1, 2] and cursor 2, the cursor becomes 0.
        if (advanceMode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
            return true;
        }
        // The cursor is left on the last track, so the caller can tell that the list has ended.
        return false;
    }

    /** Moves the cursor to the previous track in play order, wrapping from the first to the last. */
    public boolean previous() {
        int size = size();
        if (size == 0) {
            return false;
        }
        List<Integer> order = order();
        // With no current track, position 0 is assumed, so the wrap below selects the last track
        // in the play order.
        int position = isValidIndex(currentIndex) ? order.indexOf(currentIndex) : 0;
        // With order [0, 1, 2], cursor 0 gives position 0 and moves to index 2, while cursor 2
        // moves to index 1. Unlike next(), this ignores the repeat mode.
        currentIndex = order.get(position > 0 ? position - 1 : size - 1);
        return true;
    }

    /** The playlists the screen and the service share are only touched on the main thread. */
    public static void checkState() {
        // myLooper() is null on a thread without a looper, and that also fails the check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist shared off the main thread");
        }
    }

    /** True when the app's station list names a station playlist (.pls) that must be fetched. */
    public static boolean isExpandable(Context context) {
        // Only the types array is read; a PLAYLIST entry anywhere means expand() will fetch over
        // the network.
        String[] types = context.getResources().getStringArray(R.array.Radio10303_track_types);
        for (String type : types) {
            // Compares the enum constant's name exactly with each resource string, so case and
            // spelling must match.
            if (AudioItem.MediaType.PLAYLIST.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the four resource arrays of an app's track list. Station playlists
     * (.pls) are fetched and each stream they name becomes a live-stream item.
     */
    public static class PlaylistExpander {

        public enum ExpanderStatus {PENDING, RUNNING, DONE, CANCELLED}

        /**
         * Passed as both timeout arguments to HttpDownloader.open for each .pls fetch.
         */
        private static final int TIMEOUT_MILLISECS = 15000;

        public String id;
        public String name;
        /**
         * Declared volatile so that a cancel() from another thread is seen by expand()'s loop
         * before the next entry and by getPlaylist().
         */
        public volatile ExpanderStatus status = ExpanderStatus.PENDING;
        public List<AudioItem> items;
        public long timestamp;
        public UpdateType updateType = UpdateType.AUTOMATIC;
        public Mode mode = Mode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String author;
        public String artworkUrl;
        public String description;
        public String link;

        /** A new list owned by the given component. */
        public PlaylistExpander(Context context) {
            // Gives a fresh random id and no name, so isSame() matches only lists that also have a
            // null name and the same owner.
            this(UUID.randomUUID().toString(), null);
            // The owner is the runtime class of the given context, for example a concrete activity
            // or service subclass.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.updateType = updateType;
            playlist.mode = mode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            // The built playlist gets its own copy of the items; shuffleOrder is left null so that
            // order() draws a permutation when SHUFFLE first needs one.
            playlist.items = items != null ? new ArrayList<AudioItem>(items) : new ArrayList<AudioItem>();
            playlist.author = author;
            playlist.artworkUrl = artworkUrl;
            playlist.description = description;
            playlist.link = link;
            return playlist;
        }

        /**
         * Arrays of unequal length give no items. A station playlist that can't be fetched is left
         * out; a cancel stops before the next entry.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel made before expand() is kept, so the loop below runs no entries and the
            // status never becomes DONE.
            if (status != ExpanderStatus.CANCELLED) {
                status = ExpanderStatus.RUNNING;
            }
            // Always a fresh list, so calling expand() again replaces the items rather than
            // appending to them.
            items = new ArrayList<AudioItem>();
            // All four arrays must be present and of equal length. Otherwise items stays empty,
            // but the expander still ends DONE and getPlaylist() returns an empty playlist.
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    // An unknown type name makes valueOf throw IllegalArgumentException, which
                    // leaves expand() with status still RUNNING.
                    AudioItem.MediaType mediaType = AudioItem.MediaType.valueOf(types[i]);
                    if (mediaType == AudioItem.MediaType.PLAYLIST) {
                        try {
                            // Each stream named by a .pls file becomes its own LIVE_STREAM item
                            // with that entry's title and description; a file naming two streams
                            // adds two items in file order.
                            for (String stream : fetchStreams(files[i])) {
                                items.add(newItem(stream, titles[i], descriptions[i], AudioItem.MediaType.LIVE_STREAM));
                            }
                        } catch (IOException e) {
                            // A failed fetch drops only this entry, and the remaining entries are
                            // still built.
                            e.printStackTrace();
                        }
                    } else {
                        items.add(newItem(files[i], titles[i], descriptions[i], mediaType));
                    }
                }
            }
            // Set even when the expander was cancelled.
            timestamp = System.currentTimeMillis();
            if (!isCancelled()) {
                status = ExpanderStatus.DONE;
            }
            return this;
        }

        private static AudioItem newItem(String uri, String title, String description, AudioItem.MediaType mediaType) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = uri;
            builder.title = title;
            builder.description = description;
            builder.mediaType = mediaType;
            return builder.build();
        }

        /** The FileN= entries of a .pls file, in file order. */
        private static List<String> fetchStreams(String plsUrl) throws IOException {
            HttpURLConnection connection = HttpDownloader.open(plsUrl, null, null, TIMEOUT_MILLISECS, TIMEOUT_MILLISECS);
            try {
                // Any response code other than 200, including a redirect, is treated as a failed
                // fetch.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + plsUrl);
                }
                List<String> streams = new ArrayList<String>();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    if (equals > 0 && line.substring(0, equals).toLowerCase(Locale.US).startsWith("file")) {
                        streams.add(line.substring(equals + 1).trim());
                    }
                }
                return streams;
            } finally {
                // Runs on success and on every thrown IOException.
                connection.disconnect();
            }
        }

        /** The built playlist once expanding is done, otherwise null. */
        public Playlist getPlaylist() {
            // Builds a new Playlist on each call; PENDING, RUNNING and CANCELLED all give null.
            return status == ExpanderStatus.DONE ? build() : null;
        }

        public void cancel() {
            status = ExpanderStatus.CANCELLED;
        }

        public boolean isCancelled() {
            return status == ExpanderStatus.CANCELLED;
        }
    }

    /**
     * Writes a playlist to, and reads one from, a private file as JSON.
     */
    public static class PlaylistLoader {

        public enum LoaderStatus {PENDING, RUNNING, DONE, ERROR, CANCELLED}

        /**
         * Declared volatile so that a cancel from another thread is seen between read chunks and
         * between parsed items.
         */
        public volatile LoaderStatus status = LoaderStatus.PENDING;
        /** When the stored playlist was built, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor for write() or by a successful load(), and read by Playlist's
         * loader constructor.
         */
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return status == LoaderStatus.CANCELLED;
        }

        /**
         * Reads the file written by write(). A missing file throws FileNotFoundException; a file
         * that isn't such a playlist sets ERROR and throws IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts does nothing, and does not even open the file.
            if (isCancelled()) {
                return;
            }
            status = LoaderStatus.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                // Reads the whole file into memory in 8 KiB chunks and checks for a cancel between
                // chunks.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // If cancelled during the read, it returns with the playlist and timestamp unchanged
            // and the status left CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                // Decodes as UTF-8, matching the bytes that write() produces.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                // Optional strings: put() stores no key for a null value, so a field that was null
                // when written is absent here and the null fallback restores it.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.sourceName = json.optString("sourceName", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                // Required enum fields: a missing key throws JSONException and an unknown name
                // throws IllegalArgumentException, and the catch below turns both into ERROR.
                loaded.updateType = UpdateType.valueOf(json.getString("updateType"));
                loaded.assetFolder = json.optString("assetFolder", null);
                loaded.mode = Mode.valueOf(json.getString("mode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Present only if a shuffle had been drawn when the list was written; if absent,
                // shuffleOrder stays null for order() to fill.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<Integer>(order.length());
                    for (int i = 0; i < order.length(); i++) {
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                loaded.author = json.optString("author", null);
                loaded.artworkUrl = json.optString("artworkUrl", null);
                loaded.description = json.optString("description", null);
                loaded.link = json.optString("link", null);
                loaded.timestamp = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("items");
                // Each item needs a mediaType; its other fields are optional and become null when
                // absent.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    loaded.items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null), item.optString("album", null),
                            item.optString("artist", null), item.optString("year", null),
                            AudioItem.MediaType.valueOf(item.getString("mediaType"))));
                }
                // A cancel during item parsing discards the partial list, and nothing is
                // published.
                if (isCancelled()) {
                    return;
                }
                // Only a complete parse publishes the playlist, timestamp and DONE together, so
                // readers never see a half-built list.
                playlist = loaded;
                timestamp = loaded.timestamp;
                status = LoaderStatus.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                status = LoaderStatus.ERROR;
                throw new IOException("Not a playlist: " + filename, e);
            }
        }

        /** Writes the playlist given to the constructor as UTF-8 JSON. */
        public void write(DataOutputStream out) throws IOException {
            // Needs the playlist given to the constructor; the no-argument loader has none to
            // write.
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("sourceName", playlist.sourceName);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("updateType", playlist.updateType.name());
                json.put("assetFolder", playlist.assetFolder);
                json.put("mode", playlist.mode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // The shuffle order is written only once one has been drawn, and load() reads it
                // back as optional.
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                json.put("author", playlist.author);
                json.put("artworkUrl", playlist.artworkUrl);
                json.put("description", playlist.description);
                json.put("link", playlist.link);
                json.put("timestamp", playlist.timestamp);
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem audioItem = playlist.items.get(i);
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("album", audioItem.album);
                    item.put("artist", audioItem.artist);
                    item.put("year", audioItem.year);
                    item.put("mediaType", audioItem.mediaType.name());
                    array.put(item);
                }
                json.put("items", array);
                // Writes the whole document as raw UTF-8 bytes with no length prefix, matching
                // load(), which reads to the end of the file.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
