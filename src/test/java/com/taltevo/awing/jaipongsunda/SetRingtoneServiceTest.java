/*
 * Runs SetRingtoneService on a bundled asset the way a screen does, then checks the broadcast it
 * answers with and what it leaves in the settings and the media store. setAsNotification registers
 * a receiver for the service's two answer actions and starts the service with the item, folder and
 * type extras. It then lets AndroidHost run until a broadcast arrives and returns the first one.
 * One test follows the success path down to the copied file's bytes and its MediaStore flags; the
 * other checks that a missing asset yields an error message and no default sound.
 */
package com.taltevo.awing.jaipongsunda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra name is this prefix plus a suffix, for example SERVICE + "ERROR".
     */
    private static final String SERVICE = "com.taltevo.awing.jaipongsunda.SetRingtoneService.";
    private static final String FOLDER = "Audio263136";
    private static final String TRACK = "kendang_isuk.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * Filled by the receiver as the host runs; the tests read only the first answer.
     */
    private final List<Intent> heard = new ArrayList<>();

    /** Starts the service as a screen does and waits for its answer, listening as a screen does. */
    private Intent setAsNotification(String url) {
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        // The url is the asset's name inside FOLDER, the same file the success test reads back as
        // FOLDER + "/" + TRACK.
        intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("Kendang", "", url, AudioItem.Source.ASSET));
        intent.putExtra(SERVICE + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        app.startService(intent);
        // runUntil gives up after 10000 ms, and a false result fails here instead of leaving
        // heard.get(0) to throw on an empty list.
        assertTrue(host.runUntil(() -> !heard.isEmpty(), 10000));
        return heard.get(0);
    }

    @Test
    public void makesABundledTrackTheDefaultNotificationSound() throws Exception {
        assertEquals(SERVICE + "RINGTONE_SET", setAsNotification(TRACK).getAction());
        // The service must have set the default notification sound; the content uri it points to
        // is queried below.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.IS_PENDING};
        // Cursor columns follow the array order: 0 is the file path, 1 IS_NOTIFICATION, 2
        // IS_RINGTONE, 3 IS_PENDING.
        try (Cursor row = app.getContentResolver().query(sound, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
            // The copy must match the asset byte for byte.
            assertArrayEquals(read(app.getAssets().open(FOLDER + "/" + TRACK)), Files.readAllBytes(copy.toPath()));
            // Flagged as a notification sound only, not as a ringtone, and no longer pending.
            assertEquals(1, row.getInt(1));
            assertEquals(0, row.getInt(2));
            assertEquals(0, row.getInt(3));
        }
    }

    /**
     * Reads the stream to its end in 8192-byte chunks and closes it even when a read throws.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }

    @Test
    public void reportsAnErrorForAMissingAsset() {
        Intent answer = setAsNotification("no_such_track.wav");
        assertEquals(SERVICE + "ERROR", answer.getAction());
        assertNotNull(answer.getStringExtra(SERVICE + "MESSAGE"));
        // Null means the failed run set no default notification sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
