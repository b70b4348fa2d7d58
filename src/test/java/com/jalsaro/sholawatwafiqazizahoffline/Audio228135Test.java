/*
 * Robolectric tests that launch the Audio228135 activity from its launcher intent and check its
 * list, playback controls, menus, dialogs and its work with AudioService. Each test installs
 * AndroidSystem first and calls settle after every action that starts or binds a service or queues
 * background work, so broadcasts and list updates arrive before the assertions. Rows are reached
 * through the RecyclerView's view holders, toasts through ShadowToast, and dialogs through
 * ShadowDialog.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio228135Test {

    /**
     * The application context, used for resources and the launch intent.
     */
    private Context context;

    @Before
    public void setUp() {
        // Runs before any activity is built, so the service and task hooks are in place when the
        // activity first starts or binds AudioService.
        AndroidSystem.install();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Launches the activity as the launcher would, takes it through setup to the resumed state,
     * then settles so that the playlist load and the service work finish first.
     */
    private Audio228135 open() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<Audio228135> controller = Robolectric.buildActivity(Audio228135.class, launch).setup();
        AndroidSystem.settle();
        return controller.get();
    }

    private static View row(Audio228135 activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The row must be laid out; otherwise findViewHolderForAdapterPosition gives null and this
        // call throws.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String toastAfterClick(Audio228135 activity, int id) {
        activity.findViewById(id).performClick();
        // Reads the newest toast, so the check is only about this click if the click shows a
        // toast.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opensFromLauncherWithTitleAndTracks() {
        Audio228135 activity = open();
        String[] titles = context.getResources().getStringArray(R.array.Audio228135_track_titles);

        assertEquals(context.getString(R.string.Audio228135_activity_title),
                activity.getSupportActionBar().getTitle().toString());
        // The bundled playlist has three tracks, and the loop below expects the titles array to
        // have no more entries than that.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(activity, i).findViewById(R.id.title)).getText().toString());
        }
    }

    @Test
    public void tapOnRowStartsAudioServiceWithTrackIndex() {
        Audio228135 activity = open();
        row(activity, 1).performClick();

        // peek leaves the intent in the queue, so the settle below still delivers it to the
        // service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("com.jalsaro.sholawatwafiqazizahoffline.extra.TRACK_INDEX", -1));

        // The service's state broadcast redraws the list: the tapped row carries the mark.
        AndroidSystem.settle();
        // Advances the main clock by 100 ms so that delayed work posted by the broadcast handling
        // also runs.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(row(activity, 1).isActivated());
        assertFalse(row(activity, 0).isActivated());
    }

    @Test
    public void playTimeBlinksWhilePausedAndStopsBlinkingOnPlay() {
        Audio228135 activity = open();
        View time = activity.findViewById(R.id.time_current);
        row(activity, 0).performClick();
        AndroidSystem.settle();

        activity.findViewById(R.id.pause).performClick();
        AndroidSystem.settle();
        // Moving 600 ms forward while paused must find the time hidden.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());

        activity.findViewById(R.id.play).performClick();
        AndroidSystem.settle();
        // Checks at 0, 400, 800 and 1200 ms: the time must stay visible during each of them while
        // playing.
        for (int i = 0; i < 4; i++) {
            assertEquals(View.VISIBLE, time.getVisibility());
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void longPressOffersTrackItemsAndSharesTheTrack() {
        Audio228135 activity = open();
        String title = context.getResources().getStringArray(R.array.Audio228135_track_titles)[2];
        assertTrue(row(activity, 2).performLongClick());

        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // Long-press menu entries in order; the last one, Share, has index 4.
        String[] expected = {"Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"};
        assertEquals(expected.length, items.getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], items.getItem(i).toString());
        }

        // Clicking Share must start an ACTION_SEND whose text names the long-pressed third track.
        shadowOf(menu).clickOnItem(4);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to " + title, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatCycleAndPersist() {
        Audio228135 activity = open();
        // Shuffle goes on, off and on again, and the first repeat tap turns on repeat of the
        // current track.
        assertEquals("Shuffle is on", toastAfterClick(activity, R.id.indicator_shuffle));
        assertEquals("Shuffle is off", toastAfterClick(activity, R.id.indicator_shuffle));
        assertEquals("Shuffle is on", toastAfterClick(activity, R.id.indicator_shuffle));
        assertEquals("Repeating the current track", toastAfterClick(activity, R.id.indicator_repeat));

        // A second activity finds shuffle still on and repeat on the current track: its next
        // repeat tap moves on to all tracks and then to off, so both settings were saved.
        Audio228135 next = open();
        assertEquals("Repeating all tracks", toastAfterClick(next, R.id.indicator_repeat));
        assertEquals("Repeat is off", toastAfterClick(next, R.id.indicator_repeat));
        assertEquals("Shuffle is off", toastAfterClick(next, R.id.indicator_shuffle));
    }

    @Test
    public void shareMenuSendsListeningText() {
        Audio228135 activity = open();
        // The options menu Share builds its text from a fixed label rather than a track title.
        shadowOf(activity).clickMenuItem(R.id.share);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Audio Player", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void nextMovesTheSelectionOrTheServiceThatPlaysThisList() {
        Audio228135 activity = open();
        AudioService service = AndroidSystem.service(AudioService.class);
        // The service holds another screen's list: next only moves this list's selection.
        Playlist other = new Playlist.PlaylistBuilder("other", "Other").build();
        service.setPlaylist(other);
        activity.findViewById(R.id.next).performClick();
        AndroidSystem.settle();
        assertTrue(row(activity, 0).isActivated());
        assertSame(other, service.getPlaylist());
        assertNull(service.getCurrentItem());

        // Tapping row 0 makes the service play this list, so the next press moves the service
        // itself to the second track.
        row(activity, 0).performClick();
        AndroidSystem.settle();
        activity.findViewById(R.id.next).performClick();
        AndroidSystem.settle();
        assertEquals("Middle tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertTrue(row(activity, 1).isActivated());
    }

    @Test
    public void refreshMenuReExpandsTheListShowingProgressMeanwhile() {
        Audio228135 activity = open();
        // The refresh item shows its expanded action view only while the list is being expanded.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        Intent expand = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        // The expand request goes to the service whose action name ends in
        // PlaylistManager.action.EXPAND.
        assertTrue(expand.getAction().endsWith("PlaylistManager.action.EXPAND"));

        AndroidSystem.settle();
        // Once the expansion has settled the progress view is collapsed and the same three tracks
        // are listed again.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("High tone", ((TextView) row(activity, 2).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void refreshWhilePlayingKeepsTheRowAndTheServicesTrack() {
        Audio228135 activity = open();
        AudioService service = AndroidSystem.service(AudioService.class);
        row(activity, 1).performClick();
        AndroidSystem.settle();

        shadowOf(activity).clickMenuItem(R.id.refresh);
        AndroidSystem.settle();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(row(activity, 1).isActivated());
        // After the refresh the service's playlist keeps index 1 as its current track, and the row
        // keeps its mark.
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        activity.findViewById(R.id.next).performClick();
        AndroidSystem.settle();
        // Next from index 1 plays the third track, so the refreshed list keeps its order for the
        // service.
        assertEquals("High tone", service.getCurrentItem().title);
    }

    @Test
    public void trackInfoDialogIsFilledAgainAfterRotation() {
        ActivityController<Audio228135> controller = Robolectric.buildActivity(Audio228135.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        AndroidSystem.settle();
        TrackInfoTest.choose(controller.get(), 6, 1);
        // The dialog shows the title of the track at position 1.
        assertEquals("Middle tone", dialogTitle());

        // recreate destroys the activity and builds a new one, as a rotation does; the chosen
        // track must carry over to it.
        controller.recreate();
        AndroidSystem.settle();
        // The system re-shows a managed dialog after rotation (onCreateDialog, onPrepareDialog,
        // show); Robolectric's ShadowActivity keeps no managed dialogs, so the test takes that step.
        controller.get().showDialog(2); // DIALOG_TRACK_INFO
        // Id 2 is the track info dialog; built for the new activity, it must still show the track
        // chosen before the rotation.
        assertEquals("Middle tone", dialogTitle());
    }

    private static String dialogTitle() {
        // Reads the title text of the newest dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }
}
