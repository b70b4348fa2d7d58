/*
 * Loads, expands and saves one playlist on the background worker thread of an IntentService, and
 * keeps the current result in a static slot that other components read. onStartCommand sees every
 * intent first on the main thread: a CANCEL intent raises a flag and cancels the store and the
 * builder in place, while every other intent is queued for onHandleIntent. onHandleIntent handles
 * LOAD, EXPAND and SAVE; EXPAND rebuilds the shared playlist from four string-array resources and
 * can save it afterwards. Each step sets a status that is kept in a field and written to
 * SharedPreferences, so the static is* helpers can query it, and results go out as broadcasts.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Central storage for the expanded or loaded playlist.
 */
public class Audio228135_PlaylistManager extends IntentService {

    /**
     * Lasts for the life of the process, not of one service instance. A successful LOAD or EXPAND
     * replaces it; EXPAND and SAVE read it as their input.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * Goes through setStatus, which also writes it to preferences. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read this field, so status must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy cancel it on the main thread while
     * onHandleIntent uses it on the worker thread. It is not cleared after an intent finishes.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Replaced by each load or save and cancelled from the main thread, like expander.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Set only by a CANCEL intent and never reset in this instance. LOAD checks it after loading,
     * and EXPAND checks it before building.
     */
    private volatile boolean cancelled;

    public Audio228135_PlaylistManager() {
        super("Audio228135_PlaylistManager");
    }


    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Returns null when the store fails or is cancelled, when the file is missing or unreadable,
     * or when the saved copy is too old. A ttlMillis of zero or less turns the age check off.
     * Example: with a one-day TTL of 86,400,000 ms and a savedAt value 90,000,000 ms before now,
     * age is greater than the TTL, so the status becomes STALE and the method returns null.
     */
    private Playlist loadPlaylist(String filename, long ttlMillis) {
        Playlist playlist = null;
        long now = 0;
        long saved = 0;
        long age = 0;

        // Central Storage
        store = new Playlist.PlaylistStore();
        if (null != store) {
            try {
                // The time is read before load, so age is measured from the start of the call.
                now = System.currentTimeMillis();
                this.store.load(this, filename);
                if (!this.store.isCancelled() && this.store.state != Playlist.PlaylistStore.StoreState.FAILED) {
                    if (ttlMillis > 0) {
                        saved = this.store.savedAt;
                        age = (now - saved);
                        // A negative age, which means savedAt is later than now, is also treated
                        // as stale.
                        if (((age) < 0 || age > ttlMillis) ) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // Expose the playlist
                    playlist = new Playlist(store, this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    // No status is set on this path, so it stays LOADING; the caller then reports
                    // either a cancellation or PLAYLIST_NOT_LOADED with that status.
                    return null;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;

        prefs = context.getSharedPreferences(
                "com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }


    /**
     * Writes to the app's private file storage; MODE_PRIVATE replaces any existing file of the
     * same name. A null playlist or a null or empty filename ends with ERROR_SAVING and an error
     * broadcast, and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        DataOutputStream out = null;

        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistStore(playlist);
        if (null != store) {
            try {
                // Marking the store RUNNING lets a CANCEL request change its state while the write
                // is under way.
                store.state = Playlist.PlaylistStore.StoreState.RUNNING;
                try {
                    //noinspection ConstantConditions
                    out = new DataOutputStream(
                            new BufferedOutputStream(this.openFileOutput(filename,
                                    Context.MODE_PRIVATE)));
                    store.write(out);
                    store.state = Playlist.PlaylistStore.StoreState.DONE;
                } catch (IOException e) {
                    // FAILED is recorded and the exception is rethrown, so the outer catch reports
                    // it.
                    store.state = Playlist.PlaylistStore.StoreState.FAILED;
                    throw e;
                } finally {
                    if (null != out) {
                        try {
                            // The nested finally makes close run even if flush throws.
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }
                // Reached only after the stream has been written and closed without an exception.
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.FILENAME",
                        filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so readStatus in any component sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
                "com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist ID extras are added only when they are not null; the status extra
     * is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.STATUS",
                status.name());
        if (null != filename) {
            intent.putExtra(
                    "com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (null != playlistId) {
            intent.putExtra(
                    "com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expansion can end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel work that is still in progress
        if (status != PlaylistStatus.SAVING &&
                null != store && (store.state == Playlist.PlaylistStore.StoreState.PENDING || store.state == Playlist.PlaylistStore.StoreState.RUNNING)) {
            store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (null != expander &&
                (expander.buildState == Playlist.PlaylistBuilder.BuildState.PENDING || expander.buildState == Playlist.PlaylistBuilder.BuildState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. LOAD and EXPAND can replace sharedPlaylist,
     * and EXPAND can go on to save it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final String ACTION_CANCEL = "com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.action.CANCEL";
        final String ACTION_LOAD = "com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.action.LOAD";
        final String ACTION_EXPAND = "com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.action.EXPAND";
        final String ACTION_SAVE = "com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.action.SAVE";
        String filename;
        String action;
        Playlist newPlaylist = null;
        long ttlMillis;
        String playlistId = null;
        boolean saveThePlaylist = false;

        if (null != intent) {

            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename =
                        intent.getStringExtra(
                                "com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.FILENAME");
                // The default, 1000 * 60 * 60 * 24, is 86,400,000 ms, which is one day.
                ttlMillis = intent.getLongExtra(
                        "com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1000 * 60 * 60 * 24);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    newPlaylist = loadPlaylist(filename, ttlMillis);
                }

                // Cancellation is checked first, so a cancelled request is reported as
                // CANCELLED_LOADING even if a playlist was loaded.
                if (cancelled ||
                        (null != store && store.isCancelled()) ||
                        (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (null != newPlaylist) {
                    if (null != newPlaylist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast is sent, so
                        // receivers that call getSharedPlaylist get the new one.
                        sharedPlaylist = newPlaylist;
                        broadcastIntent.putExtra(
                                "com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The STATUS extra tells receivers why loading failed: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the store failed or was cancelled.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra(
                            "com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist that a prior LOAD or setSharedPlaylist put in place.
                Playlist sourcePlaylist = getSharedPlaylist();
                if (null == sourcePlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = sourcePlaylist.id;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                Resources res;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;

                // A missing extra gives 0, so callers must supply all four resource IDs.
                filesResId = intent.getIntExtra("com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename =
                        intent.getStringExtra("com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.FILENAME");
                // A save happens only when SAVE_AFTER_EXPANDING is true and the filename is not
                // empty. A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                saveThePlaylist = (!"".equals(filename) ? intent.getBooleanExtra("com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);
                // A CANCEL that arrived before this point stops the work before any resource is
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (null == sourcePlaylist || null == (res = getResources())) {
                    newPlaylist = null;
                } else {
                    expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                    if (null == expander) {
                        newPlaylist = null;
                    } else {

                        files = res.getStringArray(filesResId);
                        titles = res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);

                        // The new playlist takes over the source's attributes, mode, flags and
                        // extras; only the tracks come from the resources.
                        expander.attributes = sourcePlaylist.attributes;
                        expander.mode = sourcePlaylist.mode;
                        expander.flags = sourcePlaylist.flags;
                        expander.extras = sourcePlaylist.extras;
                        // The four arrays are passed to addTracks in parallel, in the order files,
                        // titles, descriptions, track types.
                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // Checks the builder that onStartCommand or onDestroy may have cancelled while
                // build was running.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (null != newPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (null != newPlaylist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared slot is set before the optional save, so savePlaylist writes
                        // the expanded playlist.
                        sharedPlaylist = newPlaylist;
                        broadcastIntent.putExtra(
                                "com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        sendBroadcast(broadcastIntent);
                    }
                    if (saveThePlaylist) {
                        // Moves the status on from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename =
                        intent.getStringExtra("com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.FILENAME");
                // Saves whatever the shared slot holds at this moment; if it is null, the result
                // is ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect at once instead of
     * waiting behind queued work. The CANCEL intent is still passed to super and queued, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = (null != intent ? intent.getAction() : null);
        if (null != intent && (
                "com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.action.CANCEL".equals(action))) {
            cancelled = true;
            if (null != store) {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // stopSelf with no start ID stops the service whatever is queued, and onDestroy then
            // cancels whatever is still pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
