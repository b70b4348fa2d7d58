/*
 * Holds the tracks, the play position and the modes that decide which track comes next, and
 * converts them to and from JSON. PlaylistBuilder fills an item list from parallel string arrays
 * and builds a Playlist whose id follows from its name; PlaylistStore reads a saved file into a
 * Playlist, which the Playlist(PlaylistStore, Context) constructor then copies. next and previous
 * walk either the index order or shuffleOrder, which is rebuilt on demand whenever its size no
 * longer matches the item count.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

/**
 * A list of tracks with its current position, repeat and shuffle modes.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum SyncMode {
        AUTOMATIC, MANUAL
    }

    /**
     * Why the playlist moves on: a button press, or the end of the current track.
     */
    public enum AdvanceSource {
        MANUAL, COMPLETION
    }

    public String id;
    public String name;
    public String folder = "";     // assets sub-folder of the tracks, "" for none
    public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * A permutation of 0..n-1 giving the play order in SHUFFLE mode; null until first needed, and
     * neither saved nor copied from a store.
     */
    public ArrayList<Integer> shuffleOrder;
    /**
     * Not written by PlaylistStore.write, so a loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Only copied from the source playlist when expanding, and saved with the rest.
    public int attributes;
    public int mode;
    public int flags;
    public int extras;

    /**
     * -1 means no current track; next then starts at the first track of the play order.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist a PlaylistStore has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // store.playlist must already be set, by load or by the one-argument store constructor.
        // The item list is shared, not copied, so changes to it show in both playlists;
        // shuffleOrder and playbackState are not taken over.
        Playlist loaded = store.playlist;
        id = loaded.id;
        name = loaded.name;
        folder = loaded.folder;
        items = loaded.items;
        repeatMode = loaded.repeatMode;
        shuffleMode = loaded.shuffleMode;
        attributes = loaded.attributes;
        mode = loaded.mode;
        flags = loaded.flags;
        extras = loaded.extras;
        currentIndex = loaded.currentIndex;
    }

    /**
     * Whether this app's playlist is kept by the playlist manager.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio228135_playlist_expandable);
    }

    /**
     * Called before playlists are compared; nothing needs preparing.
     */
    public static void prepare() {
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0 && index < getItemCount());
    }

    public boolean isCurrent(int index) {
        return (index == currentIndex);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getItemCount() {
        // A null item list counts as empty, which getItem relies on through isValidIndex.
        return (items != null) ? items.size() : 0;
    }

    /**
     * The key the cache files the track under: its uri.
     */
    public String getCacheKey(int position) {
        // Precondition: position must be a valid index, since getItem gives null for any other.
        return getItem(position).uri;
    }

    /**
     * A new random order of all indexes.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<Integer>(getItemCount());
        for (int n = 0; n < getItemCount(); n++) {
            shuffleOrder.add(n);
        }
        // Called lazily by getOrderPosition; calling it again draws a new order, so the current
        // track's place in the order moves while currentIndex stays.
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves to the next track: ONE_TRACK stays on the track when it has finished playing,
     * ALL_TRACKS wraps to the first, otherwise the last track is the end.
     *
     * @return the new current index, or -1 at the end (the index does not move).
     */
    public int next(AdvanceSource source) {
        if (getItemCount() == 0) {
            return -1;
        }
        // Repeating one track applies only to COMPLETION; a MANUAL press still moves on, as does
        // completion with no valid current track.
        if (repeatMode == RepeatMode.ONE_TRACK && source == AdvanceSource.COMPLETION
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track, sequential order gives -1 + 1 = 0, so playback starts at index 0;
        // in SHUFFLE, indexOf(-1) is also -1, so it starts at shuffleOrder[0].
        int position = getOrderPosition() + 1;
        if (position >= getItemCount()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Wrapping reuses the same shuffle order rather than drawing a new one.
            position = 0;
        }
        // getOrderPosition has already made sure shuffleOrder matches the item count, so this
        // lookup stays in range.
        currentIndex = getOrderIndex(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track; ALL_TRACKS wraps to the last, otherwise the first is the end.
     *
     * @return the new current index, or -1 at the start (the index does not move).
     */
    public int previous() {
        if (getItemCount() == 0) {
            return -1;
        }
        // E.g. 5 tracks, SEQUENTIAL, current 0: position is -1, so -1 is returned unless
        // ALL_TRACKS, which moves to 4.
        int position = getOrderPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = getItemCount() - 1;
        }
        currentIndex = getOrderIndex(position);
        return currentIndex;
    }

    // Position of the current index in the play order: the shuffle order in SHUFFLE mode.
    private int getOrderPosition() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != getItemCount()) {
                shuffle();
            }
            // indexOf returns -1 when currentIndex is not in the order, for instance -1 itself.
            return shuffleOrder.indexOf(currentIndex);
        }
        return currentIndex;
    }

    private int getOrderIndex(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.get(position) : position;
    }

    /**
     * The same playlist (same id), though perhaps another copy of it.
     */
    public boolean isSame(Playlist other) {
        // Two playlists without an id are never the same, not even one object compared with
        // itself.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * Builds a playlist; the same name gives the same id.
     */
    public static class PlaylistBuilder {

        public enum BuildState {
            PENDING, RUNNING, BUILDING, BUILT, CANCELLED
        }

        public String id;
        public String name;
        public SyncMode syncMode = SyncMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
        public long lastBuildTime;
        /**
         * volatile so a cancel set on one thread is seen by the addTracks loop running on another.
         */
        public volatile BuildState buildState = BuildState.PENDING;
        public int attributes;
        public int mode;
        public int flags;
        public int extras;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            buildState = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return (buildState == BuildState.CANCELLED);
        }

        /**
         * Adds an item per track of the resource arrays, as the screen's onCreate does, until
         * cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            buildState = BuildState.RUNNING;
            // All four arrays must be non-null and of equal length; otherwise nothing is added,
            // yet the build is still marked BUILT.
            if (files != null && titles != null && descriptions != null && types != null
                    && (files.length == titles.length)
                    && (files.length == descriptions.length)
                    && (files.length == types.length)) {
                int counter = 0;
                // Cancelling stops the loop between items, leaving the items already added in the
                // list.
                while ((counter < files.length) && !isCancelled()) {
                    AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                    itemBuilder.fileName = files[counter];
                    itemBuilder.title = titles[counter];
                    itemBuilder.description = descriptions[counter];
                    // The type string must match an AudioItemType constant name exactly, or
                    // valueOf throws IllegalArgumentException.
                    itemBuilder.type = AudioItem.AudioItemType.valueOf(types[counter]);
                    items.add(itemBuilder.build());
                    counter += 1;
                }
            }
            // A cancelled build stays CANCELLED and keeps its previous lastBuildTime.
            if (!isCancelled()) {
                lastBuildTime = System.currentTimeMillis();
                buildState = BuildState.BUILT;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // nameUUIDFromBytes makes a name-based (type 3) UUID, so the same name always gives
            // the same id string; name must then be non-null.
            playlist.id = (id != null) ? id
                    : UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
            playlist.name = name;
            // The builder's own list is handed over, not copied, so items added to the builder
            // afterwards also appear in the playlist.
            playlist.items = (items != null) ? items : new ArrayList<AudioItem>();
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.attributes = attributes;
            playlist.mode = mode;
            playlist.flags = flags;
            playlist.extras = extras;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON.
     */
    public static class PlaylistStore {

        public enum StoreState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * volatile so a CANCELLED set from another thread is seen by load.
         */
        public volatile StoreState state = StoreState.PENDING;
        public long savedAt;
        Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return (state == StoreState.CANCELLED);
        }

        /**
         * Reads the app-private file. Unreadable JSON leaves the store FAILED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            // The whole file is read into memory before any parsing starts.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // A cancel during reading discards the bytes: nothing is parsed and playlist is left
            // as it was.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                // id, repeatMode, shuffleMode, items, each item's type and savedAt are required,
                // and a missing one throws JSONException and ends in FAILED; the other keys fall
                // back to defaults.
                loaded.id = json.getString("id");
                // write leaves out a key whose value is null, so null fields come back as null
                // through these defaults.
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", "");
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.attributes = json.optInt("attributes");
                loaded.mode = json.optInt("mode");
                loaded.flags = json.optInt("flags");
                loaded.extras = json.optInt("extras");
                JSONArray array = json.getJSONArray("items");
                for (int n = 0; n < array.length(); n++) {
                    JSONObject object = array.getJSONObject(n);
                    AudioItem item = new AudioItem();
                    item.uri = object.optString("uri", null);
                    item.title = object.optString("title", null);
                    item.description = object.optString("description", null);
                    item.album = object.optString("album", null);
                    item.artist = object.optString("artist", null);
                    item.year = object.optString("year", null);
                    item.type = AudioItem.AudioItemType.valueOf(object.getString("type"));
                    loaded.items.add(item);
                }
                savedAt = json.getLong("savedAt");
                // playlist is replaced only here, after everything has parsed, so a FAILED load
                // keeps the previous playlist.
                playlist = loaded;
                state = StoreState.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                state = StoreState.FAILED;
            }
        }

        /**
         * Writes the playlist as JSON, saved now.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("currentIndex", playlist.getCurrentIndex());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("attributes", playlist.attributes);
                json.put("mode", playlist.mode);
                json.put("flags", playlist.flags);
                json.put("extras", playlist.extras);
                JSONArray array = new JSONArray();
                // Items are written in list order, so their indexes, and with them currentIndex,
                // survive a round trip.
                for (AudioItem item : playlist.items) {
                    JSONObject object = new JSONObject();
                    object.put("uri", item.uri);
                    object.put("title", item.title);
                    object.put("description", item.description);
                    object.put("album", item.album);
                    object.put("artist", item.artist);
                    object.put("year", item.year);
                    object.put("type", item.type.name());
                    array.put(object);
                }
                json.put("items", array);
                // savedAt is stamped before the bytes go out and is the value load later reads
                // back.
                savedAt = System.currentTimeMillis();
                json.put("savedAt", savedAt);
                // Raw UTF-8 bytes with no length prefix, matching load, which decodes the whole
                // file as one JSON text; the caller owns and closes the stream.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
