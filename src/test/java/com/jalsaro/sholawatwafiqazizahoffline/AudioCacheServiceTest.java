package com.jalsaro.sholawatwafiqazizahoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Body served by /track.mp3 and /slow.mp3; the download test compares the cached file against
     * it byte for byte, so only its exact bytes matter.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3, just bytes".getBytes();
    /**
     * Each entry is the broadcast action, a space, then the filename extra, e.g.
     * CACHE_SAVED_ACTION followed by " test.dat".
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Written on a server executor thread and read on the test thread, hence volatile; it holds
     * the Accept header of the last /track.mp3 request.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private ExecutorService executor;
    private Context context;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        AndroidSystem.install();
        context = RuntimeEnvironment.getApplication();
        executor = Executors.newCachedThreadPool();
        // Port 0 lets the system pick a free port; url() reads it back from getAddress, so no test
        // hard-codes it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so the slow handler's one-second sleep
        // does not hold up other requests.
        server.setExecutor(executor);
        server.createContext("/track.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            reply(exchange, "audio/mpeg", AUDIO, false);
        });
        server.createContext("/page.mp3", exchange ->
                reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes(), false));
        server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", AUDIO, true));
        server.start();
        IntentFilter filter = new IntentFilter(AudioCacheService.CACHE_SAVED_ACTION);
        filter.addAction(AudioCacheService.CACHE_LOADED_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction() + " " + intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
            }
        }, filter);
        // A START_ACTION with an empty filename brings the service up before its instance is
        // fetched, and the tests then call getStatus, getPath and the setters on that instance
        // directly.
        send(AudioCacheService.class, AudioCacheService.START_ACTION, AudioCacheService.EXTRA_FILENAME, "");
        service = AndroidSystem.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // shutdownNow interrupts a slow handler that is still sleeping, and reply then returns
        // without writing the rest.
        executor.shutdownNow();
    }

    /** Sends the body; a slow reply sends half of it and stalls for a second. */
    private void reply(HttpExchange exchange, String type, byte[] body, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length is the whole body, so a client that stops after the first half gets
        // a short read, not a complete file.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        // Integer halving splits the body: the 33-byte AUDIO goes out as 16 bytes, then the
        // remaining 17.
        out.write(body, 0, body.length / 2);
        out.flush();
        if (slow) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt during the stall leaves the exchange without its second half and
                // without close.
                return;
            }
        }
        out.write(body, body.length / 2, body.length - body.length / 2);
        exchange.close();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void send(Class<?> cls, String action, String extra, String value) {
        // The explicit class makes the intent reach that service, while the action still tells it
        // which request this is.
        context.startService(new Intent(action, null, context, cls).putExtra(extra, value));
        AndroidSystem.settle();
    }

    /** Settles until the entry reaches the state (the downloader works on its own thread). */
    private void await(String uri, CacheItem.CacheState state) throws InterruptedException {
        // Up to 500 polls with a 10 ms sleep each, so a state that never comes fails after roughly
        // five seconds; the assert then reports the last state seen.
        for (int i = 0; i < 500 && service.getStatus(uri) != state; i++) {
            AndroidSystem.settle();
            Thread.sleep(10);
        }
        assertEquals(state, service.getStatus(uri));
    }

    private String download(String name, CacheItem.CacheState state) throws InterruptedException {
        String uri = url(name);
        send(AudioCacheService.class, AudioCacheService.DOWNLOAD_ACTION, AudioCacheService.EXTRA_FROM_URI, uri);
        await(uri, state);
        return uri;
    }

    @Test
    public void downloadEndsDownloadedWithTheBytesAtTheCachePath() throws Exception {
        String uri = download("track.mp3", CacheItem.CacheState.DOWNLOADED);

        assertTrue(service.isCached(uri));
        assertTrue(service.getPath(uri).startsWith(service.getCachePath()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
        assertEquals("audio/*", acceptHeader);
    }

    @Test
    public void htmlReplyEndsInErrorWithNoFile() throws Exception {
        // The reply has status 200 and a full body; only its text/html Content-Type differs from
        // /track.mp3, yet the entry must end in ERROR and no file may remain at its path.
        String uri = download("page.mp3", CacheItem.CacheState.ERROR);

        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
        // As the screen's "stop download" does once the row shows DOWNLOADING: straight to the
        // downloader, while the server still holds back the rest of the file.
        IntentFilter filter = new IntentFilter(AudioCacheService.DOWNLOADING_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // DOWNLOADING arrives while the slow handler is still sleeping after the first half; the
        // receiver sends FileDownloader.CANCEL_ACTION for the same URI.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                context.startService(new Intent(FileDownloader.CANCEL_ACTION, null, context, FileDownloader.class)
                        .putExtra(AudioCacheService.EXTRA_FROM_URI, intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)));
            }
        }, filter);
        String uri = download("slow.mp3", CacheItem.CacheState.CANCELLED);

        assertFalse(service.isCached(uri));
        // The cache folder must be empty, so the half-written file has to be gone as well.
        assertEquals(0, new File(service.getCachePath()).list().length);
    }

    @Test
    public void deleteRemovesTheFileAndLeavesTheEntryReady() throws Exception {
        String uri = download("track.mp3", CacheItem.CacheState.DOWNLOADED);
        String path = service.getPath(uri);

        send(AudioCacheService.class, AudioCacheService.DELETE_ACTION, AudioCacheService.EXTRA_FROM_URI, uri);
        // After DELETE, the entry stays in the service (contains) but goes back to READY.
        await(uri, CacheItem.CacheState.READY);

        assertFalse(new File(path).exists());
        assertTrue(service.contains(uri));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void saveThenLoadBringsTheEntriesBack() throws Exception {
        String uri = download("track.mp3", CacheItem.CacheState.DOWNLOADED);
        service.setPlayPosition(uri, 1234);
        String path = service.getPath(uri);

        send(AudioCacheService.class, AudioCacheService.SAVE_CACHE_ACTION, AudioCacheService.EXTRA_FILENAME, "test.dat");
        // send settles before it returns, so the saved broadcast is already recorded here.
        assertTrue(broadcasts.contains(AudioCacheService.CACHE_SAVED_ACTION + " test.dat"));
        // The downloaded flag and the position are cleared after saving, so the asserts below pass
        // only if the load restores them from test.dat.
        service.setDownloaded(uri, false);
        service.setPlayPosition(uri, 0);
        send(AudioCacheService.class, AudioCacheService.LOAD_CACHE_ACTION, AudioCacheService.EXTRA_FILENAME, "test.dat");

        assertTrue(broadcasts.contains(AudioCacheService.CACHE_LOADED_ACTION + " test.dat"));
        assertEquals("test.dat", service.cacheFileName);
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertEquals(1234, service.getPlayPosition(uri));
    }

    @Test
    public void loadAskedWhileTheSameFileIsSavingWaitsForTheSave() {
        service.setStatus("http://example.invalid/a.mp3", CacheItem.CacheState.READY);
        // The save and the load of the same file are requested back to back, before anything
        // settles.
        service.saveCache("mine.dat");
        service.loadCache("mine.dat");
        // Only the saver runs until it replies; the loader then reads the file it wrote.
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            assertEquals(AudioCacheSaver.class.getName(), started.getComponent().getClassName());
        }
        AndroidSystem.settle();

        // Exact list equality shows that the load reply came after the save reply and that nothing
        // else was broadcast.
        assertEquals(Arrays.asList(AudioCacheService.CACHE_SAVED_ACTION + " mine.dat",
                AudioCacheService.CACHE_LOADED_ACTION + " mine.dat"), broadcasts);
        assertEquals("mine.dat", service.cacheFileName);
        assertTrue(service.contains("http://example.invalid/a.mp3"));
    }

    @Test
    public void loaderOrSaverReplyForAnotherFileIsIgnored() {
        // Map handed back by the faked loader reply; whether the a.mp3 entry shows up in the
        // service tells if the reply was taken.
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.setStatus("http://example.invalid/a.mp3", CacheItem.CacheState.READY);
        // The requests are made but their services not yet run, so only the replies below arrive.
        service.loadCache("mine.dat");
        service.saveCache("mine.dat");
        // other.dat comes first: the service asked for mine.dat, so both replies for other.dat
        // must change nothing; the mine.dat pair must then apply the map and give exactly two
        // broadcasts.
        for (String name : new String[]{"other.dat", "mine.dat"}) {
            // Fakes the loader's reply with a broadcast instead of running the loader service.
            context.sendBroadcast(new Intent("com.jalsaro.sholawatwafiqazizahoffline.AudioCacheLoader.broadcast.LOADED")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(AudioCacheService.EXTRA_FILENAME, name)
                    .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, loaded));
            context.sendBroadcast(new Intent("com.jalsaro.sholawatwafiqazizahoffline.AudioCacheSaver.broadcast.SAVED")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(AudioCacheService.EXTRA_FILENAME, name));
            // Runs the main looper's queued work, so both broadcasts are delivered before the
            // asserts.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(name.equals("mine.dat"), service.contains("http://example.invalid/a.mp3"));
            assertEquals(name.equals("mine.dat") ? 2 : 0, broadcasts.size());
        }
    }
}
