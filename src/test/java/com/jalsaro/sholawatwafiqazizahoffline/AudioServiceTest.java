/*
 * Drives AudioService through start intents and a bound instance, with the playlist built from the
 * app's Audio228135 track arrays, and checks state broadcasts, positions, repeat handling, audio
 * focus and the foreground notification. A receiver records each state or error broadcast as one
 * string, so tests compare whole event sequences. Time moves only when the main looper is idled,
 * and playback positions follow that clock in milliseconds: idling 500 ms and then pausing gives
 * 500. The tests expect tone_low.wav, tone_middle.wav and tone_high.wav at indices 0 to 2, each
 * ending within 2100 ms.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final List<String> events = new ArrayList<>();
    private Context context;
    private Playlist playlist;
    private AudioService service;

    @Before
    public void setUp() {
        AndroidSystem.install();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(AudioService.STATE_CHANGED_ACTION);
        filter.addAction(AudioService.ERROR_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                // States and errors share one list; an error broadcast carries no EXTRA_STATE, so
                // its message is stored instead, e.g. "Cannot play Middle tone".
                events.add(state != null ? state : intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);
        // The list as the screen builds it from the track arrays.
        Resources res = context.getResources();
        // Files, titles, descriptions and types are separate parallel arrays, matched by index.
        playlist = new Playlist.PlaylistBuilder("audio", "Audio").addTracks(
                res.getStringArray(R.array.Audio228135_track_files),
                res.getStringArray(R.array.Audio228135_track_titles),
                res.getStringArray(R.array.Audio228135_track_descriptions),
                res.getStringArray(R.array.Audio228135_track_types)).build();
        service = bind(AudioService.class);
        service.setPlaylist(playlist);
    }

    /**
     * Binds with BIND_AUTO_CREATE and settles so that onServiceConnected runs before return; the
     * one-slot array lets the anonymous connection hand the instance out, and it stays null if no
     * connection arrives.
     */
    private AudioService bind(Class<? extends AudioService> serviceClass) {
        final AudioService[] bound = new AudioService[1];
        context.bindService(new Intent(context, serviceClass), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast to AudioService also covers subclasses, which is how the soundboard
                // test gets a SoundboardService.
                bound[0] = (AudioService) ((LocalBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        AndroidSystem.settle();
        return bound[0];
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // -1 means the intent carries no track index, as used for pause, next, previous and stop.
        if (trackIndex != -1) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        context.startService(intent);
        AndroidSystem.settle();
    }

    private void play(int trackIndex) {
        send(AudioService.ACTION_PLAY, trackIndex);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void assertPlaying(String uri) {
        assertTrue(service.isPlaying());
        // Checks both the service's current item and the playlist's, so the two must agree.
        assertEquals(uri, service.getCurrentItem().uri);
        assertEquals(uri, playlist.getCurrentItem().uri);
    }

    @Test
    public void playIntentPlaysTheTrackInTheForeground() {
        play(1);

        assertEquals(Arrays.asList("Preparing", "Playing"), events);
        assertPlaying("tone_middle.wav");
        assertFalse(service.isStreaming());
        assertEquals(2000, service.getDuration());
        assertEquals("Middle tone", service.getNowPlayingText());
        assertFalse(shadowOf(service).isForegroundStopped());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Middle tone", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification must carry exactly three actions.
        assertEquals(3, notification.actions.length);
    }

    @Test
    public void pauseThenPlayResumesWhereItPaused() {
        play(0);
        idle(500);
        send(AudioService.ACTION_PAUSE, -1);
        assertTrue(service.isPaused());
        // Pausing leaves the foreground, and the play below must enter it again.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The cache service keeps where the track was left.
        assertEquals(500, AndroidSystem.service(AudioCacheService.class).getPlayPosition("tone_low.wav"));
        // A paused track does not move: after a further 1000 ms the position is still 500.
        idle(1000);
        assertEquals(500, service.getCurrentPosition());

        // The screen's play button sends the playlist's current index.
        play(0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), events);
        assertPlaying("tone_low.wav");
        idle(300);
        // Playback resumes from 500, so 300 ms more gives 800.
        assertEquals(800, service.getCurrentPosition());
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void resumeEnabledStartsWhereTheTrackWasLeft() {
        AndroidSystem.service(AudioCacheService.class).setPlayPosition("tone_high.wav", 1200);
        service.setResumeEnabled(true);
        play(2);
        // With resume on, play starts at the position stored in AudioCacheService, here 1200; with
        // it off, the next track starts at 0.
        assertEquals(1200, service.getCurrentPosition());

        service.setResumeEnabled(false);
        play(1);
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        play(0);
        send(AudioService.ACTION_NEXT, -1);
        assertPlaying("tone_middle.wav");
        send(AudioService.ACTION_PREVIOUS, -1);
        assertPlaying("tone_low.wav");

        // At the first track with repeat off, previous leaves playback alone.
        events.clear();
        send(AudioService.ACTION_PREVIOUS, -1);
        assertPlaying("tone_low.wav");
        assertTrue(events.isEmpty());
    }

    @Test
    public void finishedTrackFollowsTheRepeatMode() {
        play(0);
        // With repeat off, track 0 ends within 2100 ms and playback moves on to index 1.
        idle(2100);
        assertPlaying("tone_middle.wav");

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK plays track 1 again after its 2000 ms instead of moving on.
        idle(2000);
        assertPlaying("tone_middle.wav");

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        idle(2100);
        assertPlaying("tone_low.wav");

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        // With repeat off, finishing the last track stops the service and leaves the foreground,
        // and "Stopped" is the last event.
        idle(2100);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("Stopped", events.get(events.size() - 1));
    }

    @Test
    public void stopEndsPlaybackAndTheNotification() {
        play(1);
        send(AudioService.ACTION_STOP, -1);

        assertTrue(service.isStopped());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), events);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void trackThatCannotBeOpenedIsReported() {
        // Pointing the item at a file that does not exist makes the open fail; the error text uses
        // the track title.
        playlist.items.get(1).uri = "missing.wav";
        play(1);

        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Preparing", "Cannot play Middle tone", "Stopped"), events);
    }

    @Test
    public void losingFocusPausesAndRegainingItResumes() {
        play(0);
        // The listener comes from the last focus request the audio manager shadow recorded, so the
        // test can call it in place of the system.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // A pause the user asked for is not undone by regaining focus.
        send(AudioService.ACTION_PAUSE, -1);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Only a pause caused by losing focus is undone by regaining it.
        assertTrue(service.isPaused());
    }

    @Test
    public void soundboardPlaysAUrlWithItsNotificationText() {
        AudioService soundboard = bind(SoundboardService.class);
        // The soundboard takes a URL action with the link as the intent data and a title extra; it
        // streams without a playlist, puts the state after the title in parentheses and uses
        // notification id 2.
        Intent intent = new Intent("com.samplestudio.sholawatwafiqazizahoffline.soundboard.action.URL",
                Uri.parse("https://example.com/sound.mp3"), context, SoundboardService.class);
        intent.putExtra(AudioService.EXTRA_TITLE, "Title");
        context.startService(intent);
        AndroidSystem.settle();

        assertTrue(soundboard.isPlaying());
        assertTrue(soundboard.isStreaming());
        assertNull(soundboard.getPlaylist());
        Notification notification = shadowOf(soundboard).getLastForegroundNotification();
        assertEquals("Title (Playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, shadowOf(soundboard).getLastForegroundNotificationId());
    }
}
