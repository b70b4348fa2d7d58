/*
 * Checks how Playlist picks the next and previous index under each repeat mode and under shuffle,
 * using one four-track playlist built by a shared helper. Each test sets a starting index, calls
 * next with a COMPLETION or MANUAL source and previous, and asserts both the returned index and
 * the stored current index. A return of -1 means the playlist did not move.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Passes the same four file names for three of the track arrays, with one type per track (two
     * ASSET, one WEB_FILE, one LIVE_STREAM). repeatMode is set on the builder before build, then
     * the current index is set, where -1 means no track is chosen yet.
     */
    private static Playlist playlist(Playlist.RepeatMode repeatMode, int current) {
        String[] files = {"a.wav", "b.wav", "c.wav", "d.wav"};
        String[] types = {"ASSET", "ASSET", "WEB_FILE", "LIVE_STREAM"};
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.repeatMode = repeatMode;
        Playlist playlist = builder.addTracks(files, files, files, types).build();
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void repeatOffEndsAtEitherEndWithoutMoving() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF, 2);
        // From index 2 a completion moves to 3, but at the last track with repeat OFF a manual
        // next returns -1 and leaves the index at 3.
        assertEquals(3, playlist.next(Playlist.AdvanceSource.COMPLETION));
        assertEquals(-1, playlist.next(Playlist.AdvanceSource.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());

        playlist.setCurrentIndex(1);
        // previous mirrors this at the start: 1 goes to 0, then -1 is returned and the index stays
        // 0.
        assertEquals(0, playlist.previous());
        assertEquals(-1, playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // No current track yet: next starts at the first.
        playlist.setCurrentIndex(-1);
        assertEquals(0, playlist.next(Playlist.AdvanceSource.MANUAL));
    }

    @Test
    public void repeatOneTrackRepeatsOnlyAFinishedTrack() {
        Playlist playlist = playlist(Playlist.RepeatMode.ONE_TRACK, 1);
        // Under ONE_TRACK only a COMPLETION returns the same index 1; a MANUAL next still moves to
        // 2, and past the last track a manual next gives -1 as with OFF.
        assertEquals(1, playlist.next(Playlist.AdvanceSource.COMPLETION));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(2, playlist.next(Playlist.AdvanceSource.MANUAL));
        assertEquals(1, playlist.previous());

        playlist.setCurrentIndex(3);
        assertEquals(-1, playlist.next(Playlist.AdvanceSource.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllTracksWrapsBothWays() {
        Playlist playlist = playlist(Playlist.RepeatMode.ALL_TRACKS, 3);
        // With ALL_TRACKS, completion wraps from the last index 3 to 0, and previous wraps from 0
        // back to 3, then steps to 2.
        assertEquals(0, playlist.next(Playlist.AdvanceSource.COMPLETION));
        assertEquals(3, playlist.previous());
        assertEquals(2, playlist.previous());
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF, -1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() fills shuffleOrder, and the sorted copy must equal 0..3, so the order is a
        // permutation with no index missing or repeated.
        playlist.shuffle();
        List<Integer> order = new ArrayList<Integer>(playlist.shuffleOrder);
        List<Integer> sorted = new ArrayList<Integer>(order);
        Collections.sort(sorted);
        assertEquals(List.of(0, 1, 2, 3), sorted);

        // Starting from -1, each manual next returns the next entry of the shuffle order, not the
        // next index. After the fourth entry next gives -1, and previous steps back to the third
        // entry, order.get(2).
        for (int position = 0; position < order.size(); position++) {
            assertEquals((int) order.get(position), playlist.next(Playlist.AdvanceSource.MANUAL));
        }
        assertEquals(-1, playlist.next(Playlist.AdvanceSource.MANUAL));
        assertEquals((int) order.get(2), playlist.previous());

        // Under ALL_TRACKS the wrap also follows the shuffle order: from its last entry,
        // completion returns order.get(0) and previous returns order.get(3).
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(order.get(3));
        assertEquals((int) order.get(0), playlist.next(Playlist.AdvanceSource.COMPLETION));
        assertEquals((int) order.get(3), playlist.previous());

        // A playlist switched to SHUFFLE without an order (a loaded one) still plays every track once.
        Playlist loaded = playlist(Playlist.RepeatMode.OFF, -1);
        loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<Integer>();
        // Collects indices until next returns -1; the sorted list must be exactly 0..3, so each
        // track comes up once.
        for (int index; (index = loaded.next(Playlist.AdvanceSource.COMPLETION)) != -1; ) {
            played.add(index);
        }
        Collections.sort(played);
        assertEquals(List.of(0, 1, 2, 3), played);
    }
}
