/*
 * Drives the Set as ringtone context action on the Audio228135 screen and checks what reaches the
 * media store and the system ringtone setting. setUp registers one MediaStoreStandIn under both
 * the "media" and "0@media" authorities, so inserts land in its fields, which the tests then read.
 * The tests cover storage permission already granted, permission requested and then granted, and a
 * live stream that is refused with a toast and inserts nothing.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    // The screen's context menu group for Set as ringtone (menuGroupRingtones).
    private static final int RINGTONE = 1;
    /**
     * The storage permission the ringtone action is tested with; each test grants it or withholds
     * it to pick the path it exercises.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Application app;
    /**
     * JUnit makes a new test instance per test, so each test gets a provider whose values stays
     * null until an insert; the refusal and permission tests assert that null.
     */
    private final MediaStoreStandIn media = new MediaStoreStandIn();

    /** The device's media store: keeps the inserted row and knows its type. */
    static class MediaStoreStandIn extends ContentProvider {
        /**
         * The ContentValues of the last insert and the uri it was given back; both stay null until
         * insert runs.
         */
        ContentValues values;
        Uri inserted;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Answers audio/x-wav for any uri, whatever row it names.
         */
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        /**
         * Records the values and returns the table uri with id 7 appended. The tests compare that
         * uri with the default ringtone uri to prove the inserted row became the default.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            this.values = values;
            inserted = ContentUris.withAppendedId(uri, 7);
            return inserted;
        }
    }

    @Before
    public void setUp() {
        AndroidSystem.install();
        app = RuntimeEnvironment.getApplication();
        // Storage is reported as mounted and WRITE_SETTINGS is granted in every test, so only the
        // storage permission differs between tests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // RingtoneManager asks for the type under the user's authority.
        ShadowContentResolver.registerProviderInternal("media", media);
        ShadowContentResolver.registerProviderInternal("0@media", media);
    }

    /**
     * True only when the latest broadcast the application sent has the given action; earlier
     * broadcasts are not looked at, and no broadcasts at all gives false.
     */
    private boolean broadcast(String action) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        return !intents.isEmpty() && action.equals(intents.get(intents.size() - 1).getAction());
    }

    @Test
    public void setAsRingtoneMakesTheCopiedTrackTheDefault() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        Audio228135 screen = TrackInfoTest.startScreen();
        // Row 0 is expected to be tone_low.wav: it should be copied byte for byte into the public
        // Ringtones folder, inserted with IS_RINGTONE set, made the default, and followed by the
        // RINGTONE_SET broadcast.
        TrackInfoTest.choose(screen, RINGTONE, 0);

        // The DATA column of the inserted row holds the path of the copied file.
        File copy = new File(media.values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "tone_low.wav"), copy);
        try (InputStream asset = app.getAssets().open("tone_low.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        assertTrue(media.values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(media.inserted, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(broadcast("com.jalsaro.sholawatwafiqazizahoffline.SetRingtoneService.RINGTONE_SET"));
    }

    @Test
    public void withoutStoragePermissionItIsRequestedThenTheRingtoneIsSet() {
        Audio228135 screen = TrackInfoTest.startScreen();
        TrackInfoTest.choose(screen, RINGTONE, 1);

        // Without the storage permission the screen asks for it, and the null values shows nothing
        // was inserted yet.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        assertNull(media.values);

        shadowOf(app).grantPermissions(STORAGE);
        // Replays the permission result with the request's own code and permissions after
        // granting, so the pending action for row 1 (tone_middle.wav) goes on; settle is then
        // called, as choose does after a selection.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AndroidSystem.settle();
        assertTrue(media.values.getAsString(MediaStore.MediaColumns.DATA).endsWith("tone_middle.wav"));
        assertEquals(media.inserted, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamIsRefusedWithItsToast() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        Audio228135 screen = TrackInfoTest.startScreen();
        // addLiveStream appends a LIVE_STREAM item and returns its row, which is the row chosen.
        TrackInfoTest.choose(screen, RINGTONE, TrackInfoTest.addLiveStream(screen, "http://stream.invalid/;stream"));

        // The toast is unable_to_set_live_stream formatted with the ringtone label, and the null
        // values shows the store was never written.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(media.values);
    }
}
