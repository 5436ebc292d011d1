/*
 * Exercises the audio cache service end to end under Robolectric. A local HttpServer on a free
 * port serves three paths: a 50000-byte audio body, an HTML page and a slowly sent audio body. A
 * receiver records every broadcast the service sends. setUp starts the service with ACTION_START,
 * binds it and waits until the binder hands over the live instance. Tests then drive it through
 * intents and direct calls, and wait on the recorded broadcasts with host.runUntil, filtering them
 * with count and last. tearDown stops the server and deletes the file the cache names for each of
 * the three URLs.
 */
package com.taltevo.awing.jaipongsunda;

import static com.taltevo.awing.jaipongsunda.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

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
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** The cache service as a screen reaches it: by its intents and bound, with a web server on localhost. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * Every broadcast received, in arrival order; count and last scan it, so tests can ask how
     * many of one kind have arrived so far.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Counts hits on /song.mp3, which lets a test prove that a URL already cached is not fetched a
     * second time.
     */
    private final AtomicInteger songRequests = new AtomicInteger();
    private final byte[] song = new byte[50000];
    /**
     * Written by a server thread while handling a request and read by the test thread, hence
     * volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    /**
     * Set in onServiceConnected; setUp does not return until this is non-null, so every test can
     * call the service directly.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Each byte is i * 7 cut to 8 bits; index 40 gives 280, stored as 24. Unlike an all-zero
        // body, this makes a part written at a wrong offset fail assertArrayEquals.
        for (int i = 0; i < song.length; i++) song[i] = (byte) (i * 7);
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            songRequests.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            answer(exchange, "audio/mpeg", song, 0);
        });
        // The path ends in .mp3 but the answer is typed as HTML, so the service must judge by the
        // Content-Type header and refuse it.
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=UTF-8", "<html/>".getBytes(), 0));
        // With 50 parts and 200 ms between them, this answer takes about 10 s, long enough to
        // cancel it mid-transfer.
        server.createContext("/slow.mp3", exchange -> answer(exchange, "audio/mpeg", song, 200));
        // A cached thread pool lets the slow answer run on its own thread without holding up the
        // other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter(AudioCacheLoader.BROADCAST_LOADED);
        for (String action : new String[] {BROADCAST_ERROR, BROADCAST_ALREADY_IN_CACHE, BROADCAST_DOWNLOADED,
                BROADCAST_SAVED, BROADCAST_LOADED, BROADCAST_DELETED})
            filter.addAction(action);
        // Every category an intent carries must appear in the filter, so adding the default
        // category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        host.serveBinds(AudioCacheService.class);
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a ServiceBinder whose serviceRef gives the running service
                // instance, which the tests then call directly.
                cache = ((ServiceBinder<AudioCacheService>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        app.startService(new Intent(ACTION_START).setClass(app, AudioCacheService.class));
        // Waits up to 2000 ms for the connection; until it arrives, cache is still null and no
        // test could run.
        assertTrue(host.runUntil(() -> cache != null, 2000));
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, even if an exchange such as the slow answer is
        // still sending.
        server.stop(0);
        // Deletes by the file name the cache generates for each URL, so a download from one test
        // leaves no file for the next.
        for (String path : new String[] {"/song.mp3", "/page.mp3", "/slow.mp3"})
            new File(cache.generateFileName(base + path)).delete();
    }

    /** Sends the body in 50 parts, pausing between parts for a slow answer; a closed socket ends it. */
    private static void answer(HttpExchange exchange, String type, byte[] body, long pauseMs) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Declares the exact length up front, so the client receives a fixed Content-Length rather
        // than a chunked body.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // For the 50000-byte song each part is 1000 bytes, giving 50 writes; for the 7-byte
            // page 7 / 50 is 0, so the floor of 1 gives seven one-byte writes.
            int part = Math.max(1, body.length / 50);
            for (int at = 0; at < body.length; at += part) {
                out.write(body, at, Math.min(part, body.length - at));
                out.flush();
                // With pauseMs 0 this returns at once, so only the slow path is actually spread
                // out in time.
                Thread.sleep(pauseMs);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so the server thread can still see
            // it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Calling equals on value means an intent without the extra (a null getStringExtra) simply
     * does not match.
     */
    private int count(String action, String key, String value) {
        int n = 0;
        for (Intent intent : heard)
            if (action.equals(intent.getAction()) && value.equals(intent.getStringExtra(key))) n++;
        return n;
    }

    /**
     * Keeps overwriting on each match, so it returns the most recent match, or null if none.
     */
    private Intent last(String action, String key, String value) {
        Intent found = null;
        for (Intent intent : heard)
            if (action.equals(intent.getAction()) && value.equals(intent.getStringExtra(key))) found = intent;
        return found;
    }

    @Test
    public void downloadsAudioOnceRefusesPagesAndDeletes() throws IOException {
        String url = base + "/song.mp3";
        app.startService(new Intent(ACTION_DOWNLOAD).setClass(app, AudioCacheService.class)
            .putExtra(EXTRA_FROM_URI, url).putExtra(EXTRA_AUTOPLAY, true));
        assertTrue(host.runUntil(() -> count(BROADCAST_DOWNLOADED, EXTRA_FROM_URI, url) == 1, 10000));
        assertTrue(last(BROADCAST_DOWNLOADED, EXTRA_FROM_URI, url).getBooleanExtra(EXTRA_AUTOPLAY, false));
        assertEquals("audio/*", accept);
        File file = new File(cache.getFilePath(url));
        assertEquals(new File(cache.getCacheFolder()), file.getParentFile());
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.TransferStatus.DOWNLOADED, cache.getItem(url).status);
        assertTrue(cache.getItem(url).downloaded);

        // A second request for the same URL still returns true, but should be answered from the
        // cache with ALREADY_IN_CACHE.
        assertTrue(cache.download(url, false, false));
        assertTrue(host.runUntil(() -> count(BROADCAST_ALREADY_IN_CACHE, EXTRA_FROM_URI, url) == 1, 5000));
        // Gives a wrongly started second fetch time to reach the server before the request count
        // is checked.
        host.runFor(300);
        assertEquals(1, songRequests.get());

        String page = base + "/page.mp3";
        cache.download(page, false, false);
        // The error broadcast for the refused page names the URL under EXTRA_FILE, not
        // EXTRA_FROM_URI.
        assertTrue(host.runUntil(() -> count(BROADCAST_ERROR, EXTRA_FILE, page) == 1, 10000));
        assertTrue(last(BROADCAST_ERROR, EXTRA_FILE, page).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.TransferStatus.ERROR, cache.getStatus(page));
        assertFalse(cache.isCached(page));
        // A refused answer must leave no file behind under the path the cache would have used.
        assertFalse(new File(cache.getFilePath(page)).exists());

        app.startService(new Intent(ACTION_DELETE).setClass(app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, url));
        assertTrue(host.runUntil(() -> count(BROADCAST_DELETED, EXTRA_FROM_URI, url) == 1, 5000));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillReported() {
        String url = base + "/song.mp3";
        cache.download(url, false, false);
        assertTrue(host.runUntil(() -> count(BROADCAST_DOWNLOADED, EXTRA_FROM_URI, url) == 1, 10000));
        File file = new File(cache.getFilePath(url));
        assertTrue(cache.deleteCachedFile(url));
        cache.onDestroy();
        assertTrue(host.runUntil(() -> count(BROADCAST_DELETED, EXTRA_FROM_URI, url) == 1, 5000));
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsARunningDownload() {
        String url = base + "/slow.mp3";
        assertTrue(cache.download(url, false, false));
        assertTrue(host.runUntil(() -> cache.getStatus(url) == CacheItem.TransferStatus.DOWNLOADING, 5000));
        cache.cancelDownload(url);
        // The whole answer takes 10 s, so only the cancel ends it this soon.
        assertTrue(host.runUntil(() -> cache.getStatus(url) == CacheItem.TransferStatus.CANCELLED, 5000));
        assertFalse(new File(cache.getFilePath(url)).exists());
        // Neither the final file nor its ".part" file may remain after a cancel.
        assertFalse(new File(cache.getFilePath(url) + ".part").exists());
    }

    @Test
    public void switchCacheSavesOneFileAndLoadsTheOther() {
        String url = base + "/song.mp3";
        app.startService(new Intent(ACTION_LOAD_CACHE).setClass(app, AudioCacheService.class)
            .putExtra(EXTRA_FILENAME, "first.dat"));
        // Waits for first.dat to be loaded before downloading, so the download is recorded in that
        // map.
        assertTrue(host.runUntil(() -> count(BROADCAST_LOADED, EXTRA_FILENAME, "first.dat") == 1, 5000));
        cache.download(url, false, false);
        assertTrue(host.runUntil(() -> count(BROADCAST_DOWNLOADED, EXTRA_FROM_URI, url) == 1, 10000));
        String path = cache.getFilePath(url);

        cache.switchCache("second.dat");
        assertTrue(host.runUntil(() -> count(BROADCAST_LOADED, EXTRA_FILENAME, "second.dat") == 1, 5000));
        assertEquals(1, count(BROADCAST_SAVED, EXTRA_FILENAME, "first.dat"));
        // second.dat does not hold the URL, so the map in use must really have been replaced.
        assertFalse(cache.contains(url));

        cache.switchCache("first.dat");
        // The count reaches 2 because first.dat was already loaded once at the start of this test.
        assertTrue(host.runUntil(() -> count(BROADCAST_LOADED, EXTRA_FILENAME, "first.dat") == 2, 5000));
        assertEquals(1, count(BROADCAST_SAVED, EXTRA_FILENAME, "second.dat"));
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.TransferStatus.DOWNLOADED, cache.getStatus(url));
        // After reloading, the URL maps to the same file path it had before the switch.
        assertEquals(path, cache.getFilePath(url));

        // On a device the loaded map reaches the service through a parcel.
        AudioCacheMap loaded = last(AudioCacheLoader.BROADCAST_LOADED, EXTRA_FILENAME, "first.dat")
            .getParcelableExtra(EXTRA_AUDIO_CACHE);
        // Writes the map into a parcel and rewinds to position 0 before reading it back; without
        // the rewind the read would start at the end of the written data.
        Parcel parcel = Parcel.obtain();
        loaded.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        // Returns the parcel to the system pool once the copy has been read from it.
        parcel.recycle();
        assertNotNull(copy);
        assertEquals(path, copy.getFilePath(url));
        assertTrue(copy.isCached(url));
        assertEquals(cache.getCacheFolder(), copy.getCacheFolder());
    }
}
