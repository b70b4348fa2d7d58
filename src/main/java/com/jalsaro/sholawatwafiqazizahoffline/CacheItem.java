package com.jalsaro.sholawatwafiqazizahoffline;

/**
 * State of one audio file in the cache.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String uri;
    public String path = "";
    public int progress;
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /**
     * Where playback of the file is resumed, in milliseconds.
     */
    public int playPosition;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * Returns a new object on each call, so changing one empty item never changes another.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
