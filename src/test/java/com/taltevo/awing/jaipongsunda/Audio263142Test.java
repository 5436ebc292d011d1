/*
 * Drives the Audio263142 screen through a ScreenDriver and checks its views against the
 * AudioService that the driver exposes. The screen's four rows are two bundled files, a track
 * served over HTTP by the driver's test server and a live stream, and open() waits until all four
 * rows are shown. The list is built in place, and one test checks that no playlist file is
 * written. The live-stream test stops and restarts the server through the driver. It keeps one
 * HTTP listener connected while the track-info dialog reads the server's status. Times are
 * milliseconds, so 120000 shows as "2:00".
 */
package com.taltevo.awing.jaipongsunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Audio263142's jobs, worked through the screen as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenDriver.ManagedDialogs.class)
public class Audio263142Test {
    /**
     * Base of the test server's address. The served track's url and the expected share text are
     * built from it, so a change here changes those expected strings too.
     */
    private static final String SERVER = "http://localhost:8765";
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenDriver<Audio263142> screen;
    private AudioService service;

    @Before
    public void open() throws Exception {
        screen = new ScreenDriver<Audio263142>(Audio263142.class);
        service = screen.audioService;
        screen.open();
        // The "no rows" message labels the failure if the four rows do not appear within the wait.
        assertTrue("no rows", screen.waitFor(() -> screen.rowCount() == 4));
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void opensWithItsTracksBuiltInPlace() {
        assertEquals(app.getString(R.string.Audio263142_activity_title), screen.activity().getTitle());
        assertEquals("Mojang Leuwi | A quick dance tune for the river girls.", screen.rowText(0));
        assertEquals("Kacapi Hujan | Kacapi and kendang in the rain.", screen.rowText(1));
        assertEquals("Goyang Saung | A hut party tune, played from the web.", screen.rowText(2));
        assertEquals("Radio Jaipong Siaran | Jaipong radio, live all day.", screen.rowText(3));
        // Nothing to expand: no refresh, and no list file is loaded or saved.
        assertNull(screen.optionsItem(R.id.refresh));
        // The file check comes after leave(), so it also covers anything the screen might write
        // while it closes.
        screen.leave();
        assertFalse(app.getFileStreamPath("Audio263142_playlist.json").exists());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        SeekBar seekBar = screen.view(R.id.seekbar);
        assertFalse(seekBar.isEnabled());
        screen.clickRow(1);
        assertTrue(screen.waitFor(() -> service.isPlaying()));
        assertEquals("kacapi_hujan.wav", service.getCurrentItem().url);
        assertEquals("Kacapi Hujan", screen.text(R.id.track_title));
        assertTrue(screen.shown(R.id.pause));
        assertFalse(screen.shown(R.id.play));
        assertTrue(seekBar.isEnabled());
        assertEquals(120000, seekBar.getMax());
        assertEquals("2:00", screen.text(R.id.time_total));
        assertTrue(screen.rowText(1).endsWith(app.getString(R.string.row_playing)));

        // Three seconds of ticks take the position to at least 3000 ms, shown as "0:03".
        screen.tick(3000);
        assertTrue(seekBar.getProgress() >= 3000);
        assertEquals("0:03", screen.text(R.id.time_current));
    }

    @Test
    public void pauseStopNextAndPreviousDriveTheService() {
        screen.clickRow(2);
        assertTrue(screen.waitFor(() -> service.isPlaying()));
        // Row 2 plays from the server's audio path, not from a bundled file name.
        assertEquals(SERVER + "/audio/goyang_saung.wav", service.getCurrentItem().url);
        screen.click(R.id.pause);
        assertTrue(screen.waitFor(() -> service.isPaused()));
        assertTrue(screen.shown(R.id.play));
        assertFalse(screen.shown(R.id.pause));
        screen.click(R.id.play);
        assertTrue(screen.waitFor(() -> service.isPlaying()));
        assertEquals(2, service.getPlaylist().currentIndex());

        // Next from index 2 goes to the live stream at index 3. The two prevs then step 3 to 2 to
        // 1, which the index check confirms.
        screen.click(R.id.next);
        assertTrue(screen.waitFor(() -> service.isPlaying() && "Radio Jaipong Siaran".equals(screen.text(R.id.track_title))));
        screen.click(R.id.prev);
        screen.click(R.id.prev);
        assertTrue(screen.waitFor(() -> service.isPlaying() && "Kacapi Hujan".equals(screen.text(R.id.track_title))));
        assertEquals(1, service.getPlaylist().currentIndex());

        // Two seconds of play before Stop, so the reset of time, seek bar and title can be seen.
        screen.tick(2000);
        screen.option(R.id.stop);
        assertTrue(screen.waitFor(() -> service.getPlaybackState() == AudioService.PlaybackState.Stopped));
        assertTrue(screen.shown(R.id.play));
        assertEquals("0:00", screen.text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.view(R.id.seekbar)).getProgress());
        assertEquals("", screen.text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        screen.clickRow(0);
        assertTrue(screen.waitFor(() -> service.isPlaying()));
        SeekBar seekBar = screen.view(R.id.seekbar);
        seekBar.setProgress(65000);
        // The listener is called directly as a drag by the user. runFor(0) then runs the main
        // looper and the pending service starts at least once, so the position reaches the
        // service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        screen.host.runFor(0);
        assertEquals(65000, service.getPosition());
        assertEquals("1:05", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatShowTheirModeAndKeepItAcrossARecreate() {
        assertFalse(screen.bright(R.id.indicator_shuffle));
        assertFalse(screen.bright(R.id.indicator_repeat));
        screen.click(R.id.indicator_shuffle);
        assertTrue(screen.bright(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        screen.click(R.id.indicator_repeat);
        assertTrue(screen.bright(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, screen.repeatIcon());
        // A single click on the repeat indicator selects repeat-one on the service as well as on
        // the icon.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        screen.recreate();
        // After each recreate the test waits for all four rows before it reads the indicators and
        // the menu checks.
        assertTrue(screen.waitFor(() -> screen.rowCount() == 4));
        assertTrue(screen.bright(R.id.indicator_shuffle));
        assertTrue(screen.optionsItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(screen.optionsItem(R.id.repeat_mode_single).isChecked());

        // Modes are changed through the options menu here. Repeat-all must survive the next
        // recreate, both as the plain repeat icon and as the checked menu item.
        screen.option(R.id.shuffle_mode_off);
        screen.option(R.id.repeat_mode_all);
        assertFalse(screen.bright(R.id.indicator_shuffle));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        screen.recreate();
        assertTrue(screen.waitFor(() -> screen.rowCount() == 4));
        assertFalse(screen.bright(R.id.indicator_shuffle));
        assertTrue(screen.bright(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_black_24dp, screen.repeatIcon());
        assertTrue(screen.optionsItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTheTitleAndDescriptionAlsoWhenTheFileCannotBeOpened() {
        Dialog dialog = screen.trackInfo(1);
        assertEquals("Kacapi Hujan", screen.text(dialog, R.id.title_text));
        assertEquals("Kacapi and kendang in the rain.", screen.text(dialog, R.id.description_text));
        // Closes the first dialog before the second one is opened.
        screen.answer(AlertDialog.BUTTON_POSITIVE);

        // A bundled track whose file is gone still gets its own title and description.
        ((PlaylistAdapter) screen.list().getAdapter()).getItem(0).url = "gone.wav";
        dialog = screen.trackInfo(0);
        assertEquals("Mojang Leuwi", screen.text(dialog, R.id.title_text));
        assertEquals("A quick dance tune for the river girls.", screen.text(dialog, R.id.description_text));
    }

    /** Tunes in to the live stream, once the new server's broadcast is under way. */
    private static InputStream listen() throws Exception {
        // Tries up to 51 times, sleeping 100 ms between failures, so about five seconds. The 51st
        // IOException is rethrown to fail the test.
        for (int tries = 0; ; tries++) {
            try {
                InputStream in = new URL(SERVER + "/live").openStream();
                // Requiring a read of more than zero bytes shows the stream actually delivers
                // data, not only that the connection was accepted.
                assertTrue(in.read(new byte[44]) > 0);
                // The stream is returned still open, so the caller keeps the listener connected.
                return in;
            } catch (IOException notYet) {
                if (tries == 50) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void liveTrackInfoShowsTheServersStatusOrTheItemWhenTheServerIsDown() throws Exception {
        // With the server stopped, the dialog falls back to the item's own title and description
        // and has no status text (null).
        screen.stopServer();
        Dialog dialog = screen.trackInfo(3);
        assertEquals("Radio Jaipong Siaran", screen.text(dialog, R.id.title_text));
        assertEquals("Jaipong radio, live all day.", screen.text(dialog, R.id.description_text));
        assertNull(screen.text(dialog, R.id.shoutcast_text));
        screen.answer(AlertDialog.BUTTON_POSITIVE);

        screen.startServer();
        // The listener stays connected for the whole block, so the server's status counts exactly
        // one listener. try-with-resources closes it at the end.
        try (InputStream listener = listen()) {
            dialog = screen.trackInfo(3);
            // The title gains a blank line and the current program, which may be either of two
            // names. The actual title is passed as the message so a failure shows it.
            assertTrue(screen.text(dialog, R.id.title_text), screen.text(dialog, R.id.title_text)
                .matches("Radio Jaipong Siaran\n\nSiaran (Kendang|Suling)"));
            assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\n"
                + "Bitrate: 64 kbps", screen.text(dialog, R.id.shoutcast_text));
            assertEquals("Jaipong radio, live all day.", screen.text(dialog, R.id.description_text));
        }
    }

    @Test
    public void shareSendsTheListeningText() {
        // Entry 4 on row 2. For a served track the share text is the title, a space and the full
        // url.
        screen.contextItem(4, 2);
        Intent send = screen.startedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, "Goyang Saung " + SERVER + "/audio/goyang_saung.wav"),
            send.getStringExtra(Intent.EXTRA_TEXT));

        screen.clickRow(0);
        assertTrue(screen.waitFor(() -> service.isPlaying()));
        // Sharing from the options menu names only the playing track's title.
        screen.option(R.id.share);
        assertEquals(app.getString(R.string.listening_to, "Mojang Leuwi"),
            screen.startedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void notificationSoundAsksBothPermissionsThenStartsTheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.allowWriteSettings(false);
        Audio263142 activity = screen.activity();
        // Entry 1 on row 1, so the notification sound is kacapi_hujan.wav. Storage is mounted and
        // write-settings access denied, so the settings screen comes first.
        screen.contextItem(2, 1);
        screen.answer(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        screen.allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // No service starts before the storage grant. After the grant, the start intent carries
        // the ringtone type, the item and the folder under extras keys built from the service's
        // class name.
        assertNull(shadowOf(app).peekNextStartedService());
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
        String extra = "com.taltevo.awing.jaipongsunda.SetRingtoneService.";
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, start.getIntExtra(extra + "RINGTONE_TYPE", 0));
        assertEquals("kacapi_hujan.wav", ((AudioItem) start.getParcelableExtra(extra + "AUDIO_ITEM")).url);
        assertEquals("Audio263142", start.getStringExtra(extra + "AUDIO_FOLDER"));
    }

    @Test
    public void trackInfoIsShownAgainAfterARotation() {
        Dialog before = screen.trackInfo(1);
        screen.recreate();
        assertFalse(before.isShowing());
        // Here the new dialog may appear only after the recreate, so the test waits for a
        // different, showing dialog before it reads its text.
        assertTrue(screen.waitFor(() -> screen.dialog() != before && screen.dialog().isShowing()));
        assertEquals("Kacapi Hujan", screen.text(screen.dialog(), R.id.title_text));
        assertEquals("Kacapi and kendang in the rain.", screen.text(screen.dialog(), R.id.description_text));
    }
}
