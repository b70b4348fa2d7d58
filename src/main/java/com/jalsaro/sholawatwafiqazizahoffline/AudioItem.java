/*
 * Describes one track (its uri, display text and AudioItemType) and carries it between components
 * as a Parcelable. equals and hashCode compare every field, while isSameItem compares only
 * normalized uris. As a result, two items with different titles but the same address count as one
 * track for playback. AudioItemBuilder makes an item from a file name, title, description and
 * type, leaving album, artist and year null.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Objects;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track; the names are the ones used in R.array.Audio228135_track_types.
     */
    public enum AudioItemType {
        ASSET,          // a file in the app's assets
        WEB_FILE,       // an http/https file that the cache can download
        LIVE_STREAM;    // the URL of a stream server

        public boolean isLiveStream() {
            return (this == LIVE_STREAM);
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public AudioItemType type;

    public AudioItem() {
    }

    /**
     * Only the type is set, so with a null uri isSameItem matches this item against no other item.
     */
    public static AudioItem empty() {
        AudioItem item = new AudioItem();
        item.type = AudioItemType.ASSET;
        return item;
    }

    public boolean isAsset() {
        return (type == AudioItemType.ASSET);
    }

    public boolean isWebUrl() {
        // Live streams count as web urls here, but isDownloadable leaves them out, so only
        // WEB_FILE items are candidates for the cache.
        return (type == AudioItemType.WEB_FILE || type == AudioItemType.LIVE_STREAM);
    }

    public boolean isDownloadable() {
        return (type == AudioItemType.WEB_FILE);
    }

    /**
     * The uri with surrounding blanks and %-escapes removed, so one track written two ways reads
     * the same. Callers compare the results ignoring case.
     */
    public static String normalizeUri(String uri) {
        return Uri.decode(uri.trim());
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // An item without a uri matches nothing but itself.
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // TextUtils.equals counts two nulls as equal, so fields left unset on both items match.
        return TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description)
                && TextUtils.equals(album, other.album) && TextUtils.equals(artist, other.artist)
                && TextUtils.equals(year, other.year) && (type == other.type);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping the two consistent in hash-based
        // collections.
        return Objects.hash(uri, title, description, album, artist, year, type);
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // A null type was written as a null string and comes back as null; a name the enum lacks
        // throws IllegalArgumentException.
        type = (typeName != null) ? AudioItemType.valueOf(typeName) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel stores values by position only, so this order must match the Parcel
        // constructor exactly.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString((type != null) ? type.name() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Builds an item from the track resource arrays: the file name becomes the uri.
     */
    public static class AudioItemBuilder {
        public String fileName;
        public String title;
        public String description;
        public AudioItemType type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            // The file name goes into uri as it is. For a playlist asset, AudioService adds the
            // playlist folder in front when it opens the file.
            item.uri = fileName;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
