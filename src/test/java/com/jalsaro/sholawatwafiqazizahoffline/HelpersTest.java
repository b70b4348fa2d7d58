/*
 * Checks TimeFormatter's text for millisecond values and the fading music-controls panel of the
 * Audio228135 activity. The formatter drops partial seconds and shows M:SS below an hour and
 * H:MM:SS from an hour on; 65999 ms, for example, gives 1:05. The panel test shows that GONE
 * starts a fade during which the view still reports VISIBLE, that VISIBLE during the fade cancels
 * the hide, and that the hidden state is kept across recreate.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void timeFormatterGivesMinutesThenHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        // 36125000 ms is 10 hours, 2 minutes and 5 seconds; the hours are not padded.
        assertEquals("10:02:05", TimeFormatter.format(36125000));
    }

    @Test
    public void slidingPanelHidesAfterItsFadeAndStaysHiddenAcrossRecreate() {
        AndroidSystem.install();
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<Audio228135> controller = Robolectric.buildActivity(Audio228135.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        AndroidSystem.settle();
        View panel = controller.get().findViewById(R.id.music_controls);

        // Shown again during its fade: the end of that fade leaves it shown.
        panel.setVisibility(View.GONE);
        panel.setVisibility(View.VISIBLE);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, panel.getVisibility());

        panel.setVisibility(View.GONE);
        // The hide waits for the fade, so right after the call the view still reports VISIBLE.
        assertEquals(View.VISIBLE, panel.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, panel.getVisibility());

        controller.recreate();
        AndroidSystem.settle();
        // The recreated activity has a new view, so GONE here shows the hidden state was carried
        // over.
        assertEquals(View.GONE, controller.get().findViewById(R.id.music_controls).getVisibility());
    }
}
