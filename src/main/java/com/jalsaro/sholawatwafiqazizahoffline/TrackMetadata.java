package com.jalsaro.sholawatwafiqazizahoffline;

/**
 * Metadata of a track: a file's title, or a live stream's status from its stream server.
 */
public class TrackMetadata {
    /**
     * Shared by every empty() caller: its public counters must not be changed, or all of them see
     * the change.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    private final String streamTitle;
    /**
     * These stay 0 unless set, which they are not for a file's title.
     */
    public int onlineStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public TrackMetadata(String streamTitle) {
        // null becomes "", so getStreamTitle never returns null.
        this.streamTitle = (streamTitle != null) ? streamTitle : "";
    }

    /**
     * @return the stream's current title, or "" when there is none.
     */
    public String getStreamTitle() {
        return (streamTitle);
    }

    /**
     * @return the shared instance that stands for "no metadata".
     */
    public static TrackMetadata empty() {
        return (EMPTY);
    }
}
