/*
 * Drives two playlist manager services with start intents whose actions are built from the screen
 * name and the action. Broadcasts from both screens are recorded in a thread-safe list. One test
 * saves a list built from resource arrays, reloads it within a maximum age, and then sees the load
 * refused as stale and as missing. The others expand a track-less skeleton from a stub HTTP server
 * on fixed port 8765, or against a socket that never answers, to check the expanded tracks and the
 * error and cancel reports. send clears the list before each action, so await and find see only
 * what that action caused.
 */
package com.taltevo.awing.jaipongsunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Drives the playlist managers with the intents the screens send and reads their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.taltevo.awing.jaipongsunda.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * Used both as the skeleton's path and as the PLAYLIST_ID the expand broadcast must carry.
     */
    private static final String KEY_43 = "Audio263143/playlist_649141_617121_263143";
    /**
     * The base that every expanded track URL must start with, since the stub listens on this port.
     */
    private static final String SERVER = "http://localhost:8765";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * CopyOnWriteArrayList lets find iterate while the receiver may be adding intents.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<Intent>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String screen : new String[] {"Audio263142", "Audio263143"}) {
            for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                    "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + action);
            }
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent send(Class<?> manager, String screen, String action) {
        Intent intent = new Intent(PKG + screen + ".PlaylistManager.action." + action, null, app, manager);
        // Clearing here, before the intent is sent, means only broadcasts from this action can
        // satisfy await.
        received.clear();
        return intent;
    }

    /** The broadcast of that name once it arrived, with everything sent before it. */
    private Intent await(String name) {
        // The result of runUntil is not checked here; the assertNotNull below fails with the list
        // of what did arrive instead.
        host.runUntil(() -> find(name) != null, 10000);
        Intent intent = find(name);
        assertNotNull("no " + name + " among " + received, intent);
        return intent;
    }

    private Intent find(String name) {
        for (Intent intent : received) {
            // Matching by suffix accepts either screen's prefix; the first match in arrival order
            // is returned.
            if (intent.getAction().endsWith(".broadcast." + name)) {
                return intent;
            }
        }
        return null;
    }

    private void load(long maxAge) {
        // maxAge is in milliseconds and is passed as MAX_AGE_MILLISECS to the LOAD action.
        app.startService(send(Audio263142_PlaylistManager.class, "Audio263142", "LOAD")
                .putExtra(EXTRA + "FILENAME", "Audio263142_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void loadGivesBackTheSavedListWhileFreshElseSaysWhy() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio263142/playlist_649141_617121_263142";
        Playlist list = builder.items(app, R.array.Audio263142_track_files, R.array.Audio263142_track_titles,
                R.array.Audio263142_track_descriptions, R.array.Audio263142_track_types).build();
        Audio263142_PlaylistManager.setCurrentPlaylist(list);
        app.startService(send(Audio263142_PlaylistManager.class, "Audio263142", "SAVE")
                .putExtra(EXTRA + "FILENAME", "Audio263142_playlist.json"));
        await("PLAYLIST_SAVED");
        // Clearing the current list makes a later load prove that it came from the saved file.
        Audio263142_PlaylistManager.setCurrentPlaylist(null);

        // 86400000 ms is 24 hours, far longer than the file has existed.
        load(86400000L);
        await("PLAYLIST_LOADED");
        Playlist loaded = Audio263142_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(list));
        assertEquals("Audio263142", loaded.folder);
        assertEquals(4, loaded.size());
        for (int i = 0; i < list.size(); i++) {
            AudioItem item = loaded.itemAt(i);
            assertEquals(list.itemAt(i).url, item.url);
            assertEquals(list.itemAt(i).title, item.title);
            assertEquals(list.itemAt(i).description, item.description);
            assertEquals(list.itemAt(i).source, item.source);
        }

        // The file is now at least 20 ms old, so a maximum age of 10 ms must report STALE.
        Thread.sleep(20);
        load(10);
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // deleteFile returns true only if the saved file was there to remove.
        assertTrue(app.deleteFile("Audio263142_playlist.json"));
        load(86400000L);
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    /** Audio263143's track-less skeleton, set into the manager as its expandPlaylist does. */
    private Intent expand() {
        // A skeleton with only a path, AUTOMATIC create mode and an owner key, holding no tracks
        // for expansion to fill.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = KEY_43;
        builder.createMode = Playlist.CreateMode.AUTOMATIC;
        builder.ownerKey = PKG + "Audio263143";
        Audio263143_PlaylistManager.setPlaylist(builder.build());
        return send(Audio263143_PlaylistManager.class, "Audio263143", "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio263143_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio263143_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio263143_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio263143_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio263143_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Binds port 8765, which another run of these tests may hold for a while. */
    private static <T> T onPort(Callable<T> bind) throws Exception {
        // Retries every 500 ms while the port is busy; tries 0 to 120 make 121 calls and about 60
        // s of waiting before the BindException is rethrown.
        for (int tries = 0; ; tries++) {
            try {
                return bind.call();
            } catch (BindException busy) {
                if (tries == 120) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Takes calls and answers none. */
    private ServerSocket silentServer() throws IOException {
        // Listens on localhost with a backlog of 50; connections are queued by the system, but
        // nothing reads them unless a test does.
        return new ServerSocket(8765, 50, InetAddress.getByName("localhost"));
    }

    @Test
    public void expandFetchesTheRemoteListAndSavesItOrFailsWithoutServer() throws Exception {
        StubServer server = onPort(() -> {
            StubServer stub = new StubServer(new File("stubs/data"), 8765, 32);
            stub.start();
            return stub;
        });
        try {
            app.startService(expand());
            // Read right after the start intent, before waiting for any broadcast, to keep the
            // skeleton for the matches check below.
            Playlist skeleton = Audio263143_PlaylistManager.getPlaylist();
            await("PLAYLIST_SAVED");
            assertEquals(KEY_43, find("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist expanded = Audio263143_PlaylistManager.getPlaylist();
            assertTrue(expanded.matches(skeleton));
            assertEquals("Audio263143", expanded.folder);
            assertEquals(3, expanded.size());
            assertEquals(SERVER + "/audio/sinden_pasundan.wav", expanded.urlAt(0));
            assertEquals("Sinden Pasundan", expanded.itemAt(0).title);
            assertEquals("Sekar Lemah", expanded.itemAt(0).artist);
            assertTrue(expanded.itemAt(1).isCacheable());
            assertEquals(SERVER + "/live", expanded.urlAt(2));
            assertTrue(expanded.itemAt(2).source.isLive());
        } finally {
            server.stop();
        }

        // Binding and closing at once waits until the stub has released the port, so the next
        // expand finds nothing listening there and fails.
        onPort(this::silentServer).close();
        app.startService(expand());
        assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(find("PLAYLIST_EXPANDED"));
    }

    @Test
    public void cancelStopsAnExpandThatWaitsOnTheServer() throws Exception {
        // Holds the port so the expand's request connects but never gets an answer.
        final ServerSocket silent = onPort(this::silentServer);
        final AtomicReference<Socket> asked = new AtomicReference<Socket>();
        // Accepts one connection and reads one byte, so asked is set only once the manager has
        // actually sent its request.
        new Thread(() -> {
            try {
                Socket socket = silent.accept();
                socket.getInputStream().read();
                asked.set(socket);
            } catch (IOException closed) {
                // The test is over.
            }
        }).start();
        try {
            app.startService(expand());
            // Cancelling only after the request has reached the socket shows that the cancel ends
            // an expand already waiting on the server.
            assertTrue(host.runUntil(() -> asked.get() != null, 10000));
            app.startService(send(Audio263143_PlaylistManager.class, "Audio263143", "CANCEL"));
            assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
            assertNull(find("PLAYLIST_EXPANDED"));
        } finally {
            // Closing the listening socket makes accept throw if no connection came, which ends
            // the thread; the accepted socket is closed too when there is one.
            silent.close();
            if (asked.get() != null) {
                asked.get().close();
            }
        }
    }
}
