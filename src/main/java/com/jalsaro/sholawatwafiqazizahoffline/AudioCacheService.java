package com.jalsaro.sholawatwafiqazizahoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Background service for caching audio files. Keeps track of status and
 * location of cached files and broadcasts status updates.
 * Stores cache in memory and delegates loading from and saving to
 * persistent storage to separate {@code AudioCacheLoader} and
 * {@code AudioCacheSaver} services, which post their updates via
 * broadcasts.
 */
public class AudioCacheService extends Service implements PlaylistSource {
    /**
     * Broadcast action indicating that the status of a cache item has changed.
     */
    public static final String STATUS_CHANGE_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Broadcast action indicating that an audio file is already in cache.
     */
    public static final String ALREADY_IN_CACHE_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Broadcast action indicating that audio file downloading has started.
     */
    public static final String DOWNLOADING_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.AudioCache.broadcast.DOWNLOADING";
    /**
     * Broadcast action indicating that audio file downloading has completed.
     */
    public static final String DOWNLOADED_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.AudioCache.broadcast.DOWNLOADED";
    /**
     * Broadcast action indicating that saving or loading the cache file
     * has been cancelled.
     */
    public static final String CACHE_CANCELLED_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.AudioCache.broadcast.CANCELLED";
    /**
     * Broadcast action indicating that saving cache file has completed.
     */
    public static final String CACHE_SAVED_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.AudioCache.broadcast.SAVED";
    /**
     * Broadcast action indicating that restoring from cache file completed.
     */
    public static final String CACHE_LOADED_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.AudioCache.broadcast.LOADED";
    /**
     * Broadcast action indicating that an error occurred.
     */
    public static final String ERROR_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.AudioCache.broadcast.ERROR";
    /**
     * Broadcast action indicating that a cached audio file has been deleted.
     */
    public static final String DELETED_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.AudioCache.broadcast.DELETED";
    /**
     * Action to perform download and cache of an audio playback file.
     * Must be accompanied by extra
     * {@link #EXTRA_FROM_URI EXTRA_FROM_URI} parameter
     * (see also {@link #EXTRA_OVERWRITE EXTRA_OVERWRITE} and
     * {@link #EXTRA_AUTOPLAY EXTRA_AUTOPLAY}).
     */
    public static final String DOWNLOAD_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.AudioCache.action.DOWNLOAD";
    /**
     * Action to delete a cached audio file.
     * Must be accompanied by extra (
     * {@link #EXTRA_FROM_URI EXTRA_FROM_URI}) parameter.
     */
    public static final String DELETE_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.AudioCache.action.DELETE";
    /**
     * Action to set an item in cache. It is not handled.
     */
    public static final String SET_ITEM_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.AudioCache.action.SET_ITEM";
    public final static String DEFAULT_CACHE_FILENAME = "com.jalsaro.sholawatwafiqazizahoffline_cache.dat";
    /**
     * Action to initialise and start the service.
     */
    public static final String START_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.AudioCache.action.START";
    /**
     * Action to save the current cache to file.  Must be accompanied
     * by extra ({@link #EXTRA_FILENAME EXTRA_FILENAME}) parameter. If
     * extra is not found the default file name will be used.
     */
    public static final String SAVE_CACHE_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.AudioCache.action.SAVE_CACHE";
    /**
     * Action to load the cache from file. Must be accompanied by extra
     * ({@link #EXTRA_FILENAME EXTRA_FILENAME}) parameter. If extra
     * is not found the default file name will be used.
     */
    public static final String LOAD_CACHE_ACTION = "com.jalsaro.sholawatwafiqazizahoffline.AudioCache.action.LOAD_CACHE";
    /**
     * Contains the uri of the source audio file for
     * {@code DOWNLOAD_ACTION}, {@code DELETE_ACTION}, {@code ALREADY_IN_CACHE_ACTION},
     * {@code DOWNLOADING_ACTION}, {@code DOWNLOADED_ACTION} and
     * {@code DELETED_ACTION} actions.
     */
    public static final String EXTRA_FROM_URI = "com.jalsaro.sholawatwafiqazizahoffline.extra.FROM_URI";
    /**
     * Contains the status name for {@code STATUS_CHANGE_ACTION}
     * action.
     */
    public static final String EXTRA_STATUS = "com.jalsaro.sholawatwafiqazizahoffline.extra.STATUS";
    private PlaylistSource.Listener mListener;
    /**
     * Contains the Accept header value to use for download
     * actions.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.jalsaro.sholawatwafiqazizahoffline.extra.ACCEPT_HEADER";
    /**
     * Contains the target local filesystem path for {@code
     * EXTRA_FROM_URI} for download actions.
     */
    public static final String EXTRA_TO_PATH = "com.jalsaro.sholawatwafiqazizahoffline.extra.TO_PATH";
    /**
     * Contains the uri for status change actions, and the uri or an
     * error message for error actions.
     */
    public static final String EXTRA_FILE = "com.jalsaro.sholawatwafiqazizahoffline.extra.FILE";
    /**
     * Extra for {@code DOWNLOAD_ACTION} action. Contains a list
     * of unacceptable mime-types.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.jalsaro.sholawatwafiqazizahoffline.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Optional extra to be sent with the {@code DOWNLOAD_ACTION}
     * action. If present and set to true instructs the service to
     * replace the currently cached item for the respective uri and
     * start downloading the file.
     */
    public static final String EXTRA_OVERWRITE = "com.jalsaro.sholawatwafiqazizahoffline.extra.OVERWRITE";
    /**
     * Optional extra for {@code DOWNLOAD_ACTION} commands. If present
     * and set to true instructs the service to
     * <ul>
     * <li> If download is already completed then start playing</li>
     * <li> otherwise queue downloader service</li>
     * </ul>
     * This flag will also be added to {@code DOWNLOADED_ACTION}
     * message extras
     */
    public static final String EXTRA_AUTOPLAY = "com.jalsaro.sholawatwafiqazizahoffline.extra.AUTOPLAY";
    public static final String EXTRA_FILENAME = "com.jalsaro.sholawatwafiqazizahoffline.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.jalsaro.sholawatwafiqazizahoffline.extra.ERROR_MESSAGE";
    /**
     * Contains the parcelled cache map passed to and from the saver and
     * loader services.
     */
    public static final String EXTRA_AUDIO_CACHE = "com.jalsaro.sholawatwafiqazizahoffline.extra.AUDIO_CACHE";
    /**
     * Name of the file the cache was last loaded from; empty until a load succeeds.
     */
    String cacheFileName = "";
    /**
     * Load to start once the current save ends; cleared when that load is started.
     */
    String pendingLoadFile = "";
    final private Handler handler = new Handler();
    /**
     * Playlist source interface.
     */
    PlaylistSource cache = new AudioCacheMap();
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    private String loadingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    public AudioCacheService() {
    }
    @Override
    public final CacheItem getItem(String uri) {
        // Every PlaylistSource call is passed to the cache and falls back to an empty default when
        // the cache is null, for example after onDestroy.
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }
    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }
    @Override
    public final void setListener(Listener listener) {
        mListener = listener;
    }
    /**
     * Sets the download progress of the item for the given uri.
     *
     * @param uri      - the key
     * @param progress - the value
     */
    @Override
    public final void setProgress(final String uri, int progress) {
        if (cache != null)
            cache.setProgress(uri, progress);
    }
    @Override
    public final void setStatus(String fromUri, int progress, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(fromUri, progress, status);
    }
    @Override
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(uri, status);
    }
    @Override
    public final void setPath(String fromUri, String toPath) {
        if (cache != null)
            cache.setPath(fromUri, toPath);
    }
    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(fromUri, downloaded);
    }
    @Override
    public final void setPlayPosition(String key, int position) {
        if (cache != null)
            cache.setPlayPosition(key, position);
    }
    /**
     * The stored play position of the given key, 0 when unknown.
     */
    public final int getPlayPosition(String key) {
        return getItem(key).playPosition;
    }
    /**
     * Starts downloading of the specified uri and saves it in the
     * specified location.
     *
     * @param uri         - the remote uri to be downloaded.
     * @param overwrite   - whether to not use an existing cache item or
     *                    to download the file even if it is locally available
     * @param autoplay    - passed on with the broadcasts so that the file
     *                    is played as soon as it is available.
     * @return <b>true</b> if the file was available locally and will be
     * played or to be downloaded from the web.
     */
    public final boolean download(final String uri, final boolean overwrite,
                                  final boolean autoplay) {
        // Null or empty uris are refused with false before any cache or network access.
        if (cache == null || uri == null || uri.length() <= 0)
            return false;
        // With overwrite false an existing entry is reused only if its file is still on disk; a
        // cached entry whose file is gone falls through to a fresh download.
        if (!overwrite && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            if (new File(path).exists()) {
                // file is available...
                cache.setStatus(uri, CacheItem.CacheState.READY);
                // The file is already local, so no downloader is started; autoplay goes with the
                // broadcast so a receiver can play it at once.
                broadcastAlreadyDownloaded(uri, path, autoplay);
                return true;
            }
        }
        // Without a connection nothing is queued and false is returned, even when overwrite was
        // requested.
        if (NetworkUtils.isConnected()) {
            cache.setStatus(uri, CacheItem.CacheState.QUEUED);
            // The cache directory is created before the downloader runs so it can write the
            // temporary file; mkdirs does nothing if the directory already exists.
            new File(cache.getCachePath()).mkdirs();
            // The entry's path is pointed at the temporary location first, and that path is what
            // the downloader is told to write to.
            String toPath = cache.getTempPath(uri);
            cache.setPath(uri, toPath);

            Intent intentMsg = new Intent(AudioCacheService.this,
                    FileDownloader.class);
            intentMsg.putExtra(EXTRA_FROM_URI, uri);
            intentMsg.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
            intentMsg.putExtra(EXTRA_ACCEPT_HEADER,
                    "audio/*");
            intentMsg.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The downloader is always told not to overwrite; this service has already decided
            // whether to fetch again.
            intentMsg.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            // An HTML reply, such as an error or login page, is refused rather than stored as
            // audio.
            unacceptableMimeTypes.add("text/html");
            intentMsg.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
            startService(intentMsg);
            return true;
        }
        return false;
    }
    /**
     * Generic error broadcast with an empty EXTRA_FILE, used when there is no uri or message to
     * report.
     */
    final void broadcastError() {
        Intent msgIntent = new Intent();
        msgIntent.setAction(ERROR_ACTION);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FILE, "");
        sendBroadcast(msgIntent);
    }
    final void broadcastStatus(String uri, CacheItem.CacheState status) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(STATUS_CHANGE_ACTION);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        msgIntent.putExtra(EXTRA_FILE, uri);
        sendBroadcast(msgIntent);
    }
    @Override
    public final boolean contains(String uri) {
        return cache != null ? cache.contains(uri) : false;
    }
    @Override
    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }
    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        return cache != null ? cache.getStatus(uri)
                : CacheItem.CacheState.NONE;
    }
    @Override
    public final String getPath(String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }
    @Override
    public final String getFileName(String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }
    @Override
    public final String getTempPath(String uri) {
        return cache != null ? cache.getTempPath(uri) : "";
    }
    final void saveCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null)
            return;
        // Asking again for the file already being saved is ignored, so at most one saver request
        // per file name is outstanding.
        if (filename.equals(savingFileName)) return;
        Intent intentMsg = new Intent(AudioCacheService.this,
                AudioCacheSaver.class);
        // The map is handed to the saver as a parcelable extra, which requires the cache to be an
        // AudioCacheMap; the saver works on the parcelled form, not the live map.
        intentMsg.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
        intentMsg.putExtra(EXTRA_FILENAME, filename);
        saving = true;
        savingFileName = filename;
        startService(intentMsg);
    }
    /**
     * Only the file name is sent; the loaded map comes back in the LOADED broadcast and replaces
     * the cache there.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null)
            return;
        // Asking again for the file already being loaded is ignored, so at most one loader request
        // per file name is outstanding.
        if (filename.equals(loadingFileName)) return;
        // A load of the file still being saved is put off until the saver replies, so it reads
        // what was just written.
        if (saving && filename.equals(savingFileName)) {
            pendingLoadFile = filename;
            return;
        }
        Intent intentMsg = new Intent(AudioCacheService.this,
                AudioCacheLoader.class);
        intentMsg.putExtra(EXTRA_FILENAME, filename);
        loading = true;
        loadingFileName = filename;
        startService(intentMsg);
        // A pending load for this file is now under way, so it is cleared to stop the saver
        // receiver from starting it a second time.
        if (filename.equals(pendingLoadFile))
            pendingLoadFile = "";
    }
    public final boolean delete(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0)
            return false;
        // Deleting requires a connection as well as a cached entry; otherwise nothing changes and
        // false is returned.
        if (NetworkUtils.isConnected() && cache.isCached(uri)) {
            final String path = cache.getPath(uri);
            // An empty path returns true without changing the entry.
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    DeleteFileTask deleter = new DeleteFileTask(
                            new DeleteFileTask.Callback() {
                                @Override
                                public final void onComplete(boolean success) {
                                    // Runs when the delete task finishes; on success the entry
                                    // stays in the map, marked not downloaded and READY, so it can
                                    // be fetched again.
                                    if (success) {
                                        cache.setDownloaded(uri, false);
                                        cache.setStatus(uri,
                                                CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    } else
                                        broadcastError(
                                                uri,
                                                getString(R.string.unable_to_delete_file,
                                                        path));
                                }
                            });
                    deleter.execute(path);
                } else {
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri,
                            CacheItem.CacheState.READY);
                }
            }
            return true;
        } else
            return false;
    }
    final void broadcastCancelled(String filename) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(CACHE_CANCELLED_ACTION);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(msgIntent);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Clients bound through this binder reach the service object directly and call it without
        // going through intents.
        return new LocalBinder<AudioCacheService>(this);
    }
    /**
     * Called first while still on main thread.
     */
    @Override
    public void onCreate() {
        // A fresh map is made when there is none, or when the shared empty placeholder is in
        // place, so updates never go into that placeholder.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change in the cache is broadcast and also passed to the listener set
        // through setListener, if any.
        cache.setListener(new Listener() {
            @Override
            public final void onStatusChanged(String uri,
                                              CacheItem.CacheState status) {
                broadcastStatus(uri, status);
                if (mListener != null) mListener.onStatusChanged(uri, status);
            }
        });
        // Each receiver is registered only once; onDestroy unregisters it and sets it to null so a
        // new create registers it again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.jalsaro.sholawatwafiqazizahoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.jalsaro.sholawatwafiqazizahoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.jalsaro.sholawatwafiqazizahoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.jalsaro.sholawatwafiqazizahoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.jalsaro.sholawatwafiqazizahoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.jalsaro.sholawatwafiqazizahoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.jalsaro.sholawatwafiqazizahoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, filter);
                // The saving state is reset together with registration, so a save started before
                // the receiver existed does not block new saves.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.jalsaro.sholawatwafiqazizahoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.jalsaro.sholawatwafiqazizahoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.jalsaro.sholawatwafiqazizahoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // The cache is saved to the file it was last loaded from; when nothing was loaded the name
        // is empty and saveCache does nothing. This runs after the saver receiver is gone, so its
        // reply is not handled here.
        saveCache(cacheFileName);
        if (cache != null)
            cache.setListener(null);
        // After destroy the cache is null, and every PlaylistSource method then returns its empty
        // default.
        cache = null;
    }
    /**
     * Returns {@code START_NOT_STICKY}, so the service is not restarted
     * if killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown actions fall through and only START_NOT_STICKY is returned.
        String action = intent.getAction();
        if (action.equals(START_ACTION)) {/*
             * If START_NOT_STICKY is returned, then the service will not be
             * restarted if killed.
             */

        } else if (action.equals(SAVE_CACHE_ACTION)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty file name falls back to DEFAULT_CACHE_FILENAME, so these actions
            // never reach saveCache or loadCache with an empty name.
            if (filename == null || filename.length() == 0) {
                filename = DEFAULT_CACHE_FILENAME;
            }
            saveCache(filename);

        } else if (action.equals(LOAD_CACHE_ACTION)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = DEFAULT_CACHE_FILENAME;
            }
            loadCache(filename);

        } else if (action.equals(SET_ITEM_ACTION)) {
            // ignored

        } else if (action.equals(DOWNLOAD_ACTION)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,
                    false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,
                    false);
            download(uri, overwrite, autoplay);

        } else if (action.equals(DELETE_ACTION)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            delete(uri);
        }
        return START_NOT_STICKY;
    }
    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true asks for onRebind when clients bind again after all have unbound.
        return true;
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(DELETED_ACTION);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FROM_URI, fromUri);
        msgIntent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(msgIntent);
    }
    private void broadcastAlreadyDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(ALREADY_IN_CACHE_ACTION);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FROM_URI, fromUri);
        msgIntent.putExtra(EXTRA_TO_PATH, toPath);
        msgIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(msgIntent);
    }
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(DOWNLOADING_ACTION);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FROM_URI, fromUri);
        msgIntent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(msgIntent);
    }
    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(DOWNLOADED_ACTION);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FROM_URI, fromUri);
        msgIntent.putExtra(EXTRA_TO_PATH, toPath);
        msgIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(msgIntent);
    }
    /**
     * Error for a known uri: the uri goes in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE.
     */
    private void broadcastError(String uri, String errorMessage) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(ERROR_ACTION);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        msgIntent.putExtra(EXTRA_FILE, uri);
        sendBroadcast(msgIntent);
    }
    /**
     * Error broadcast for a failed download; the message goes in
     * {@link #EXTRA_FILE EXTRA_FILE}.
     */
    private void broadcastDownloadError(String errorMessage) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(ERROR_ACTION);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FILE, errorMessage);
        sendBroadcast(msgIntent);
    }
    private void broadcastCacheSaved(String filename) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(CACHE_SAVED_ACTION);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(msgIntent);
    }
    private void broadcastCacheLoaded(String filename) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(CACHE_LOADED_ACTION);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(msgIntent);
    }
    //region Messaging
    /**
     * Handler of broadcast messages sent from downloader service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalsaro.sholawatwafiqazizahoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent
                        .getStringExtra(EXTRA_FROM_URI);
                // Broadcasts for uris not in the cache are ignored, so downloads dropped from the
                // cache raise no status or broadcast here.
                if (uri == null || uri.length() <= 0 || !cache.contains(uri))
                    return;
                String path = intent
                        .getStringExtra(EXTRA_TO_PATH);
                cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                broadcastDownloading(uri, path);
            } if ("com.jalsaro.sholawatwafiqazizahoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent
                        .getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0 || !cache.contains(uri))
                    return;
                String path = intent
                        .getStringExtra(EXTRA_TO_PATH);
                // The entry is marked downloaded before its status changes, so listeners told of
                // DOWNLOADED already see it as downloaded.
                cache.setDownloaded(uri, true);
                cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                boolean autoPlay = intent.getBooleanExtra(
                        EXTRA_AUTOPLAY, false);
                broadcastDownloaded(uri, path, autoPlay);
            } else if ("com.jalsaro.sholawatwafiqazizahoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent
                        .getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0 || !cache.contains(uri))
                    return;
                cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
            } else if ("com.jalsaro.sholawatwafiqazizahoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent
                        .getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0 || !cache.contains(uri))
                    return;
                cache.setStatus(uri, CacheItem.CacheState.ERROR);
                String errorMsg = intent
                        .getStringExtra(EXTRA_ERROR_MESSAGE);
                // Without a message the generic error is sent with an empty EXTRA_FILE; otherwise
                // the message itself goes in EXTRA_FILE.
                if (errorMsg == null || errorMsg.length() <= 0)
                    broadcastError();
                else
                    broadcastDownloadError(errorMsg);
            }
        }
    }
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalsaro.sholawatwafiqazizahoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Only the reply for the file currently being loaded is accepted; replies naming
                // any other file, or none, leave the loading state untouched.
                if (filename == null || !filename.equals(loadingFileName))
                    return;
                cacheFileName = filename;
                // The loaded map replaces the current cache outright, so status and progress held
                // in memory before the load are dropped, and the listener has to be attached again
                // below because the new map arrives without one.
                cache = (AudioCacheMap) intent.getParcelableExtra(
                        EXTRA_AUDIO_CACHE);
                if (filename.equals(pendingLoadFile))
                    pendingLoadFile = "";
                cache.setListener(new PlaylistSource.Listener() {
                    @Override
                    public final void onStatusChanged(String uri,
                                                      CacheItem.CacheState status) {
                        broadcastStatus(uri, status);
                        if (mListener != null) mListener.onStatusChanged(uri, status);
                    }
                });
                broadcastCacheLoaded(filename);
                loading = false;
                loadingFileName = "";
            } else if ("com.jalsaro.sholawatwafiqazizahoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(loadingFileName))
                    return;
                AudioCacheService.this.broadcastCancelled(filename);
                loading = false;
                loadingFileName = "";
            } else if ("com.jalsaro.sholawatwafiqazizahoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(loadingFileName))
                    return;
                broadcastError();
                loading = false;
                loadingFileName = "";
            }
        }
    }
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalsaro.sholawatwafiqazizahoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Only the reply for the file currently being saved is accepted, so a stale reply
                // cannot clear the saving state of a later save.
                if (filename == null || !filename.equals(savingFileName))
                    return;
                broadcastCacheSaved(filename);
                saving = false;
                savingFileName = "";
                // A load that was put off while saving is started once the save ends, whether it
                // succeeded, was cancelled or failed, so the load reads what was just written.
                if (pendingLoadFile != null
                        && pendingLoadFile.length() > 0) {
                    loadCache(pendingLoadFile);
                    pendingLoadFile = "";
                }
            } else if ("com.jalsaro.sholawatwafiqazizahoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFileName))
                    return;
                AudioCacheService.this.broadcastCancelled(filename);
                saving = false;
                savingFileName = "";
                if (pendingLoadFile != null
                        && pendingLoadFile.length() > 0) {
                    loadCache(pendingLoadFile);
                    pendingLoadFile = "";
                }
            } else if ("com.jalsaro.sholawatwafiqazizahoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFileName))
                    return;
                broadcastError();
                saving = false;
                savingFileName = "";
                if (pendingLoadFile != null
                        && pendingLoadFile.length() > 0) {
                    loadCache(pendingLoadFile);
                    pendingLoadFile = "";
                }
            }
        }
    }
    //endregion Messaging
}
