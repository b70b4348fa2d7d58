/*
 * Opens the Track info dialog on the Audio228135 screen for an asset, a web file and a live
 * stream, and checks the text its views show. startScreen, choose and addItem are also used by
 * RingtoneTest: start the launch activity, append an item to the screen's private playlist by
 * reflection, then select a context menu item for that row. For live streams a local HTTP server
 * answers the status request, logs each requested path in requests, and is stopped after the test.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    // The screen's context menu group for Track info (menuGroupTrackInfo).
    private static final int TRACK_INFO = 6;

    /**
     * Stays null unless serveStream ran, so tearDown stops a server only when one was started.
     */
    private HttpServer server;
    /**
     * Paths the local server received, in arrival order; tests count them to tell whether a status
     * request was made.
     */
    private final List<String> requests = new ArrayList<String>();

    @Before
    public void setUp() {
        AndroidSystem.install();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    static Audio228135 startScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Starts the activity from the app's own launch intent, and setup() takes it through
        // create, start and resume before settle runs.
        Audio228135 screen = Robolectric.buildActivity(Audio228135.class, launch).setup().get();
        AndroidSystem.settle();
        return screen;
    }

    // Chooses a context menu item as onCreateContextMenu builds it: the group picks the action,
    // the item id is the row's position.
    static void choose(Audio228135 screen, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        // The group picks the action, such as TRACK_INFO here or RINGTONE in RingtoneTest, and the
        // item id is the row.
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        AndroidSystem.settle();
    }

    static int addLiveStream(Audio228135 screen, String uri) throws Exception {
        return addItem(screen, uri, AudioItem.AudioItemType.LIVE_STREAM);
    }

    static int addItem(Audio228135 screen, String uri, AudioItem.AudioItemType type) throws Exception {
        // playlist is a private field of Audio228135, so it is read by reflection. The item goes
        // at the end, so size - 1 is its row, and every added item is titled "Radio", which the
        // dialog assertions rely on.
        Field field = Audio228135.class.getDeclaredField("playlist");
        field.setAccessible(true);
        Playlist playlist = (Playlist) field.get(screen);
        AudioItem item = new AudioItem();
        item.uri = uri;
        item.title = "Radio";
        item.description = "A live stream";
        item.type = type;
        playlist.items.add(item);
        return playlist.items.size() - 1;
    }

    private String serveStream(final int status, final String body) throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back for the returned
        // uri; every path gets the same status and body.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] bytes = body.getBytes(UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The uri's path is "/;stream.mp3", while the status test expects the request at /7.html
        // on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private static String dialogText(int id) {
        // Reads from the latest dialog shown, so it is only meaningful after choose has opened
        // Track info.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() {
        Audio228135 screen = startScreen();
        choose(screen, TRACK_INFO, 0);

        assertEquals("Low tone", dialogText(R.id.title_text));
        assertEquals("Placeholder track, 440 Hz for 1.5 seconds", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAWebFileShowsItsTitleTag() throws Exception {
        String uri = "http://files.invalid/song.mp3";
        // Registers a title tag for this exact uri with empty headers, so reading metadata from
        // that source yields "Tagged title".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        Audio228135 screen = startScreen();
        choose(screen, TRACK_INFO, addItem(screen, uri, AudioItem.AudioItemType.WEB_FILE));

        String separator = System.getProperty("line.separator");
        // Expected title: the item title, a blank line, then the tag, joined with the platform
        // line separator.
        assertEquals("Radio" + separator + separator + "Tagged title", dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatus() throws Exception {
        String uri = serveStream(200,
                "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                        + "<body>12,1,30,100,9,128,Artist - Song, Live</body></html>");
        Audio228135 screen = startScreen();
        choose(screen, TRACK_INFO, addLiveStream(screen, uri));

        // Exactly one request was made, and it went to /7.html.
        assertEquals("[/7.html]", requests.toString());
        assertTrue(dialogText(R.id.title_text).startsWith("Radio"));
        assertTrue(dialogText(R.id.title_text).endsWith("Artist - Song, Live"));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_peak_listeners, 30)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, 100)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aStreamWhoseStatusFailsIsRecordedAndNotAskedAgain() throws Exception {
        String uri = serveStream(500, "unavailable");
        Audio228135 screen = startScreen();
        int position = addLiveStream(screen, uri);

        choose(screen, TRACK_INFO, position);
        assertEquals(1, requests.size());
        // A failed status request stores the uri in lastBadHtml, and the dialog shows the bare
        // title with an empty status.
        assertEquals(uri, screen.lastBadHtml);
        assertEquals("Radio", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));

        choose(screen, TRACK_INFO, position);
        // Choosing the same row again makes no new request, so the count stays 1 while the title
        // is still shown.
        assertEquals(1, requests.size());
        assertEquals("Radio", dialogText(R.id.title_text));
    }
}
