/*
 * Opens the activity named by the launch intent, settles three times, then prints the toolbar
 * title, the text of each child row of the recycler, the music controls or "hidden", and writes a
 * PNG of the whole window. Native graphics mode is what makes drawing into the bitmap produce real
 * pixels. texts walks the view tree depth first, collecting visible text views, seek bars as name,
 * progress and max, and image buttons by their resource entry name.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (mvn -q test -Dtest=Launch): opens the launcher activity named by
 * the manifest, prints what the screen shows and saves a screenshot as screen.png in the build folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        AndroidSystem.install();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass fails with an exception if the manifest's launcher is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Settling three times gives work queued by the first settle a chance to finish before the
        // screen is read.
        for (int i = 0; i < 3; i++) {
            AndroidSystem.settle();
        }
        View screen = activity.getWindow().getDecorView();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        System.out.println("Screen: " + toolbar.getTitle());
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("  row " + (i + 1) + ": " + texts(rows.getChildAt(i), new StringBuilder()));
        }
        View controls = screen.findViewById(R.id.music_controls);
        // isShown also needs every ancestor to be visible, so a panel inside a hidden parent
        // prints as "hidden".
        System.out.println("Controls: " + (controls instanceof ViewGroup && controls.isShown()
                ? texts(controls, new StringBuilder()) : "hidden"));

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The build.dir system property picks the folder, defaulting to "target"; mkdirs creates
        // it if it is missing.
        File file = new File(System.getProperty("build.dir", "target"), "screen.png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    /** The visible texts, seek bars and buttons under the view, in layout order. */
    private static StringBuilder texts(View view, StringBuilder out) {
        // INVISIBLE and GONE views are skipped together with everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // A view without an id gets an empty name, so a seek bar or button with no id prints with
        // a blank label.
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof SeekBar) {
            out.append(" [").append(name).append(' ').append(((SeekBar) view).getProgress())
                    .append('/').append(((SeekBar) view).getMax()).append(']');
        } else if (view instanceof ImageButton) {
            out.append(" (").append(name).append(')');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
