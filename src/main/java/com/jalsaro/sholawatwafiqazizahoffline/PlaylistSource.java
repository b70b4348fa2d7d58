package com.jalsaro.sholawatwafiqazizahoffline;

/**
 * Source of cache items for the tracks of a playlist, keyed by the track's uri.
 */
public interface PlaylistSource {
    /**
     * Told of each status change of a cache item.
     */
    interface Listener {
        /**
         * Gets the uri, not the item; the listener reads anything else it needs through this
         * source.
         */
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    CacheItem getItem(String uri);

    String getCachePath();

    void setListener(Listener listener);

    void setProgress(String uri, int progress);

    /**
     * Sets progress and status in one call.
     */
    void setStatus(String uri, int progress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    void setPlayPosition(String uri, int position);

    boolean contains(String uri);

    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    String getTempPath(String uri);
}
