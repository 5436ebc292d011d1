/*
 * Drives the Audio263143 screen, whose list is expanded from a playlist fetched from the driver's
 * test server and saved to Audio263143_playlist.json, and checks its views against the
 * AudioService. open() waits for the three rows: two served tracks and a live entry.
 * Audio263143_PlaylistManager holds the list statically, so tests read it and set it to null
 * directly when they need a fresh load. Other tests cover reopening with the server down, refresh
 * with its spinner, and a refresh after the server starts serving a reordered list.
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
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Audio263143's jobs, worked through the screen as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenDriver.ManagedDialogs.class)
public class Audio263143Test {
    /**
     * Base of the test server's address. Served urls and the share text are built from it.
     */
    private static final String SERVER = "http://localhost:8765";
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenDriver<Audio263143> screen;
    private AudioService service;

    @Before
    public void open() throws Exception {
        screen = new ScreenDriver<Audio263143>(Audio263143.class);
        service = screen.audioService;
        screen.open();
        assertTrue("no rows", screen.waitFor(() -> screen.rowCount() == 3));
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void opensWithTheListExpandedFromTheServerThenLoadsTheSavedFile() {
        assertEquals(app.getString(R.string.Audio263143_activity_title), screen.activity().getTitle());
        assertEquals("Sinden Pasundan | A chosen Jaipong list, fetched from the web.", screen.rowText(0));
        assertEquals("Kembang Kendang | A chosen Jaipong list, fetched from the web.", screen.rowText(1));
        // Only the start of the live row is checked; its description is not asserted here.
        assertTrue(screen.rowText(2).startsWith("Radio Jaipong Siaran"));
        // The file may appear after the rows, so the test waits for it instead of asserting at
        // once.
        assertTrue(screen.waitFor(() -> app.getFileStreamPath("Audio263143_playlist.json").exists()));

        // Leave, stop the server and clear the static playlist before reopening. With no server
        // and nothing in memory, the three rows can only come from the saved file.
        screen.leave();
        screen.stopServer();
        Audio263143_PlaylistManager.setPlaylist(null);
        screen.open();
        assertTrue(screen.waitFor(() -> screen.rowCount() == 3));
        assertEquals("Kembang Kendang | A chosen Jaipong list, fetched from the web.", screen.rowText(1));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        SeekBar seekBar = screen.view(R.id.seekbar);
        assertFalse(seekBar.isEnabled());
        screen.clickRow(1);
        assertTrue(screen.waitFor(() -> service.isPlaying()));
        // Row 1 plays from the server's audio path, so its url is the server base plus the file
        // path.
        assertEquals(SERVER + "/audio/kembang_kendang.wav", service.getCurrentItem().url);
        assertEquals("Kembang Kendang", screen.text(R.id.track_title));
        assertTrue(screen.shown(R.id.pause));
        assertFalse(screen.shown(R.id.play));
        assertTrue(seekBar.isEnabled());
        assertEquals(120000, seekBar.getMax());
        assertEquals("2:00", screen.text(R.id.time_total));
        assertTrue(screen.rowText(1).endsWith(app.getString(R.string.row_playing)));

        // Three seconds of ticks give a position of at least 3000 ms, shown as "0:03".
        screen.tick(3000);
        assertTrue(seekBar.getProgress() >= 3000);
        assertEquals("0:03", screen.text(R.id.time_current));
    }

    @Test
    public void pauseStopNextAndPreviousDriveTheService() {
        screen.clickRow(0);
        assertTrue(screen.waitFor(() -> service.isPlaying()));
        screen.click(R.id.pause);
        assertTrue(screen.waitFor(() -> service.isPaused()));
        assertTrue(screen.shown(R.id.play));
        assertFalse(screen.shown(R.id.pause));
        screen.click(R.id.play);
        assertTrue(screen.waitFor(() -> service.isPlaying()));
        assertEquals(SERVER + "/audio/sinden_pasundan.wav", service.getCurrentItem().url);

        // Next from index 0 goes to index 1. The wait checks the title along with playback.
        screen.click(R.id.next);
        assertTrue(screen.waitFor(() -> service.isPlaying() && "Kembang Kendang".equals(screen.text(R.id.track_title))));
        assertEquals(1, service.getPlaylist().currentIndex());
        screen.click(R.id.prev);
        assertTrue(screen.waitFor(() -> service.isPlaying() && "Sinden Pasundan".equals(screen.text(R.id.track_title))));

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
        // The listener is called directly as a drag by the user. runFor(0) then idles the looper
        // and delivers service starts at least once, so the service's position is 65000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        screen.host.runFor(0);
        assertEquals(65000, service.getPosition());
        assertEquals("1:05", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatShowTheirModeAndKeepItAcrossARecreate() {
        // The indicators are shown only after the list loads, so the test waits for the shuffle
        // indicator before reading its brightness.
        assertTrue(screen.waitFor(() -> screen.shown(R.id.indicator_shuffle)));
        assertFalse(screen.bright(R.id.indicator_shuffle));
        assertFalse(screen.bright(R.id.indicator_repeat));
        screen.click(R.id.indicator_shuffle);
        assertTrue(screen.bright(R.id.indicator_shuffle));
        screen.click(R.id.indicator_repeat);
        assertTrue(screen.bright(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, screen.repeatIcon());

        // Each recreate is followed by a wait for the three rows before the indicators and menu
        // checks are read.
        screen.recreate();
        assertTrue(screen.waitFor(() -> screen.rowCount() == 3));
        assertTrue(screen.bright(R.id.indicator_shuffle));
        assertTrue(screen.optionsItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(screen.optionsItem(R.id.repeat_mode_single).isChecked());

        // The modes are switched back through the options menu. Repeat-all must then survive the
        // recreate as the plain repeat icon.
        screen.option(R.id.shuffle_mode_off);
        screen.option(R.id.repeat_mode_all);
        assertFalse(screen.bright(R.id.indicator_shuffle));
        screen.recreate();
        assertTrue(screen.waitFor(() -> screen.rowCount() == 3));
        assertFalse(screen.bright(R.id.indicator_shuffle));
        assertTrue(screen.bright(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_black_24dp, screen.repeatIcon());
        assertTrue(screen.optionsItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void refreshExpandsAgainWithItsSpinnerShowingUntilTheListArrives() {
        // The playlist object before the refresh, used to show that the refresh builds a new one.
        Playlist before = Audio263143_PlaylistManager.getPlaylist();
        screen.option(R.id.refresh);
        MenuItem refresh = screen.optionsItem(R.id.refresh);
        // While the refresh runs, its menu item shows a ProgressBar and the manager's playlist is
        // empty.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertEquals(0, Audio263143_PlaylistManager.getPlaylist().size());
        // When the action view goes back to null the refresh has ended, and a new three-row
        // playlist must be in place.
        assertTrue(screen.waitFor(() -> refresh.getActionView() == null));
        Playlist after = Audio263143_PlaylistManager.getPlaylist();
        assertTrue(after != before && after.size() == 3);
        assertEquals(3, screen.rowCount());
    }

    @Test
    public void afterARefreshThatReordersTheListThePlayingTrackKeepsItsOwnRow() throws Exception {
        screen.clickRow(1);
        assertTrue(screen.waitFor(() -> service.isPlaying()));
        // Builds a temporary data directory holding playlists/jaipong_pilihan.m3u. It lists the
        // same two tracks in reverse order, each with a two-second #EXTINF line of the form
        // "artist - title".
        File data = Files.createTempDirectory("stubdata").toFile();
        File m3u = new File(data, "playlists/jaipong_pilihan.m3u");
        m3u.getParentFile().mkdirs();
        Files.write(m3u.toPath(), Arrays.asList("#EXTM3U", "#EXTINF:2,Sekar Lemah - Kembang Kendang",
            "/audio/kembang_kendang.wav", "#EXTINF:2,Sekar Lemah - Sinden Pasundan", "/audio/sinden_pasundan.wav"));
        // The server is restarted to serve the temporary directory, so the next refresh fetches
        // the reordered two-track list.
        screen.stopServer();
        screen.startServer(data);

        screen.option(R.id.refresh);
        assertTrue(screen.waitFor(() -> screen.rowCount() == 2 && screen.rowText(0).startsWith("Kembang Kendang")));
        // The playing marker follows the track from row 1 to row 0 instead of staying on index 1.
        assertTrue(screen.rowText(0).endsWith(app.getString(R.string.row_playing)));
        assertFalse(screen.rowText(1).endsWith(app.getString(R.string.row_playing)));
        // Next now leads to Sinden Pasundan, which follows the playing track in the new order.
        screen.click(R.id.next);
        assertTrue(screen.waitFor(() -> service.isPlaying() && "Sinden Pasundan".equals(screen.text(R.id.track_title))));
    }

    @Test
    public void trackInfoShowsTheTitleAndDescription() {
        Dialog dialog = screen.trackInfo(0);
        assertEquals("Sinden Pasundan", screen.text(dialog, R.id.title_text));
        assertEquals("A chosen Jaipong list, fetched from the web.", screen.text(dialog, R.id.description_text));
    }

    @Test
    public void shareSendsTheListeningText() {
        // Entry 4 on row 0. The text is the title, the artist in parentheses taken from the
        // #EXTINF line, and the full url.
        screen.contextItem(4, 0);
        Intent send = screen.startedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to,
            "Sinden Pasundan (Sekar Lemah) " + SERVER + "/audio/sinden_pasundan.wav"),
            send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void notificationSoundAsksBothPermissionsThenStartsTheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.allowWriteSettings(false);
        Audio263143 activity = screen.activity();
        // Entry 1 on row 1. Storage is mounted and write-settings access denied, so confirming
        // opens the settings screen, and the storage permission is asked next with request code 2.
        screen.contextItem(2, 1);
        screen.answer(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        screen.allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Nothing starts until the storage grant is delivered. The start intent then carries the
        // notification type and row 1's served url.
        assertNull(shadowOf(app).peekNextStartedService());
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
        String extra = "com.taltevo.awing.jaipongsunda.SetRingtoneService.";
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, start.getIntExtra(extra + "RINGTONE_TYPE", 0));
        assertEquals(SERVER + "/audio/kembang_kendang.wav",
            ((AudioItem) start.getParcelableExtra(extra + "AUDIO_ITEM")).url);
    }

    @Test
    public void trackInfoIsShownAgainAfterARotation() {
        Dialog before = screen.trackInfo(1);
        // The recreate closes the first dialog, and a new showing dialog restores row 1's title
        // and description.
        screen.recreate();
        Dialog after = screen.dialog();
        assertTrue(after != before && after.isShowing() && !before.isShowing());
        assertEquals("Kembang Kendang", screen.text(after, R.id.title_text));
        assertEquals("A chosen Jaipong list, fetched from the web.", screen.text(after, R.id.description_text));
    }
}
