/*
 * Runs Audio228135_PlaylistManager through LOAD, SAVE, EXPAND and CANCEL request intents and reads
 * each outcome from the broadcasts it sends. Actions and extras are the MANAGER and EXTRA prefixes
 * plus a short name, and send reduces the last broadcast to its short name and its STATUS extra.
 * The playlist itself goes through the manager's shared playlist: tests set it before EXPAND and
 * clear it before LOAD, and read it after EXPAND or LOAD. expand publishes a named, empty shell,
 * asks the manager to fill it from the four track arrays, and checks that the result is still the
 * same playlist.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String MANAGER = "com.jalsaro.sholawatwafiqazizahoffline.Audio228135.PlaylistManager.";
    private static final String EXTRA = "com.jalsaro.sholawatwafiqazizahoffline.PlaylistManager.extra.";
    private static final String FILE = "Audio228135_playlist.json";

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() {
        AndroidSystem.install();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private Intent request(String action, String filename) {
        Intent intent = new Intent(MANAGER + "action." + action, null, app, Audio228135_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /** Sends the requests and returns the last broadcast's name and STATUS, e.g. "ERROR CANCELLED_LOADING". */
    private String send(Intent... intents) {
        // Cleared on each call so only broadcasts from these requests count; all intents are
        // started before a single settle, so CANCEL and LOAD are queued together.
        broadcasts.clear();
        for (Intent intent : intents) {
            app.startService(intent);
        }
        AndroidSystem.settle();
        // Fails with an index exception if the requests produced no broadcast at all.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        String status = last.getStringExtra(EXTRA + "STATUS");
        return last.getAction().substring((MANAGER + "broadcast.").length()) + (status != null ? " " + status : "");
    }

    /** The screen's shell: a named, empty playlist published before EXPAND. */
    private Playlist expand() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio228135/playlist_709965_245788_228135";
        Playlist shell = builder.build();
        Audio228135_PlaylistManager.setSharedPlaylist(shell);
        Intent intent = request("EXPAND", FILE);
        // The arrays are passed as resource ids, one int extra each.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio228135_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio228135_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio228135_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio228135_track_types);
        assertEquals("PLAYLIST_EXPANDED", send(intent));
        Playlist expanded = Audio228135_PlaylistManager.getSharedPlaylist();
        // isSame, not equality: the shell has no tracks and the expanded list has them.
        assertTrue(expanded.isSame(shell));
        return expanded;
    }

    @Test
    public void loadOfMissingFileIsNotLoaded() {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send(request("LOAD", "missing.json")));
    }

    @Test
    public void expandSaveLoadGivesBackTracksAndModes() {
        Playlist expanded = expand();
        String[] files = app.getResources().getStringArray(R.array.Audio228135_track_files);
        assertEquals(files.length, expanded.getItemCount());
        assertEquals(files[1], expanded.getItem(1).uri);
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.setCurrentIndex(1);
        assertEquals("PLAYLIST_SAVED", send(request("SAVE", FILE)));

        // Clearing the shared playlist means the LOAD must build it again from the saved file.
        Audio228135_PlaylistManager.setSharedPlaylist(null);
        assertEquals("PLAYLIST_LOADED", send(request("LOAD", FILE)));
        Playlist loaded = Audio228135_PlaylistManager.getSharedPlaylist();
        assertTrue(loaded.isSame(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(PlaylistStatus.FRESH, Audio228135_PlaylistManager.readStatus(app));
    }

    @Test
    public void staleOrBrokenFileIsNotLoaded() throws Exception {
        expand();
        assertEquals("PLAYLIST_SAVED", send(request("SAVE", FILE)));
        // Sleeping 20 ms makes the saved file older than the 10 ms MAX_AGE_MILLISECS passed below,
        // so the load reports STALE.
        Thread.sleep(20);
        Intent load = request("LOAD", FILE);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", send(load));

        // Not a playlist: the store fails without an exception and the status stays LOADING.
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        // A cut-off JSON object, so the file cannot be read as a playlist.
        out.write("{\"id\":".getBytes("UTF-8"));
        out.close();
        assertEquals("PLAYLIST_NOT_LOADED LOADING", send(request("LOAD", FILE)));
    }

    @Test
    public void cancelMakesLaterLoadCancelled() {
        expand();
        assertEquals("PLAYLIST_SAVED", send(request("SAVE", FILE)));
        // A CANCEL queued before a LOAD of the same file makes that LOAD end in ERROR with
        // CANCELLED_LOADING.
        assertEquals("ERROR CANCELLED_LOADING", send(request("CANCEL", FILE), request("LOAD", FILE)));
    }
}
