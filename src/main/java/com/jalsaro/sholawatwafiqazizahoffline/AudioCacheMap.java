/*
 * Keeps per-uri download and playback state in a HashMap: path, progress, downloaded flag,
 * CacheState and play position. A setter creates an entry the first time it touches a uri, while
 * getters fall back to CacheItem.empty() without adding one. One write/read pair serializes the
 * map both to the cache file and, wrapped in a byte array, to a Parcel, so the two formats stay in
 * step. One optional Listener hears every state change.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * The audio cache held in memory: one {@code CacheItem} per uri. Written to
 * and read from the cache file as plain data-stream fields.
 */
public class AudioCacheMap implements PlaylistSource, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();
    /**
     * The cache folder, under the app's external files; set when the app starts.
     */
    static String cachePath = "";
    /**
     * Keyed by the exact uri string, so two spellings of one track make two entries.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private Listener listener;

    public AudioCacheMap() {
    }

    /**
     * The entry for the uri, added when there is none yet.
     */
    private CacheItem item(String uri) {
        // Setters need no prior contains check, because the first write to an unknown uri creates
        // its entry here.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Unknown uris read as CacheItem.empty() and are not stored, so getters never grow the map
        // and contains still reports false afterwards.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return cachePath;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setStatus(String uri, int progress, CacheItem.CacheState status) {
        item(uri).progress = progress;
        // Progress is set first, so the listener called by the two-argument overload already sees
        // the new progress.
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        item(uri).state = status;
        // Only the state setters notify; progress, path, downloaded and play-position changes are
        // silent.
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    @Override
    public void setPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    @Override
    public void setPlayPosition(String uri, int position) {
        item(uri).playPosition = position;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    /**
     * The uri's hash and its last path segment, kept to safe characters.
     */
    @Override
    public String getFileName(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash prefix keeps apart two uris that end in the same name. A negative hashCode
        // prints as eight hex digits.
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    /**
     * Where the uri's file is downloaded to, in the cache folder.
     */
    @Override
    public String getTempPath(String uri) {
        return new File(cachePath, getFileName(uri)).getPath();
    }

    void write(DataOutputStream out) throws IOException {
        // Record layout is the count, then for each item: uri, path, progress, downloaded, state
        // name and play position. read must take the fields in this same order.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.uri);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.playPosition);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less yields an empty map. A uri repeated in the stream lands on the
        // same entry, and its later fields win.
        for (int count = in.readInt(); count > 0; --count) {
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            // valueOf throws IllegalArgumentException, not IOException, for a name the enum lacks.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.playPosition = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // The same fields as the cache file.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // writeUTF can still throw for a string whose encoding exceeds 65535 bytes; that
            // surfaces here as an unchecked exception.
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The listener is not written, so a map rebuilt from the Parcel starts with none.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
