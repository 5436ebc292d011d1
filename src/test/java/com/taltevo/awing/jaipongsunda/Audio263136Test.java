/*
 * Drives the Audio263136 screen through a ScreenDriver the way a user would, and checks both what
 * the views show and the state of the AudioService that the driver exposes. The screen's list is
 * the three bundled tracks. Each test starts from open(), which waits until the service holds that
 * same three-track playlist, and ends with close(). After each tap the test waits on a condition
 * before it asserts anything. Times are in milliseconds: 120000 shows as "2:00", 65000 as "1:05"
 * and 3000 as "0:03".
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
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Audio263136's jobs, worked through the screen as a user would. Its tracks are all bundled. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenDriver.ManagedDialogs.class)
public class Audio263136Test {
    /**
     * Used to look up the string resources, so expected titles and row suffixes come from the same
     * resources the screen uses rather than from copied literals.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenDriver<Audio263136> screen;
    /**
     * Taken from the driver once, in open(); every test, including those that call recreate(),
     * keeps reading this one reference.
     */
    private AudioService service;

    @Before
    public void open() throws Exception {
        screen = new ScreenDriver<Audio263136>(Audio263136.class);
        service = screen.audioService;
        screen.open();
        // Built at once from the bundled tracks, and handed to the service when it connects.
        assertEquals(3, screen.rowCount());
        // The null check comes first so the size call cannot fail while the service has no
        // playlist yet; the wait succeeds only once both parts hold.
        assertTrue(screen.waitFor(() -> service.getPlaylist() != null && service.getPlaylist().size() == 3));
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void opensWithItsBundledTracksAndNoRefresh() {
        assertEquals(app.getString(R.string.Audio263136_activity_title), screen.activity().getTitle());
        assertEquals("Kendang Isuk | A morning kendang pattern to open the dance.", screen.rowText(0));
        assertEquals("Ronggeng Sawah | A slow ronggeng tune from the rice fields.", screen.rowText(1));
        assertEquals("Tepak Peuting | An evening tepak for the closing round.", screen.rowText(2));
        assertNull(screen.optionsItem(R.id.refresh));
    }

    /** Whether the current time was seen hidden during the next two seconds. */
    private boolean timeBlinks() {
        // The flag is combined with |=, so a single hidden sample is enough and a later shown
        // sample cannot clear it.
        boolean hidden = false;
        // Eight ticks of 250 ms sample the current time over 2000 ms in all.
        for (int i = 0; i < 8; i++) {
            screen.tick(250);
            hidden |= !screen.shown(R.id.time_current);
        }
        return hidden;
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() {
        SeekBar seekBar = screen.view(R.id.seekbar);
        // Nothing plays yet, so the seek bar starts disabled and only becomes usable once a track
        // is loaded.
        assertFalse(seekBar.isEnabled());
        screen.clickRow(1);
        assertTrue(screen.waitFor(() -> service.isPlaying()));
        assertEquals("ronggeng_sawah.wav", service.getCurrentItem().url);
        assertEquals("Ronggeng Sawah", screen.text(R.id.track_title));
        assertTrue(screen.shown(R.id.pause));
        assertFalse(screen.shown(R.id.play));
        assertTrue(seekBar.isEnabled());
        // The seek bar's max is the track length in milliseconds: 120000 ms is shown as "2:00" in
        // the total time.
        assertEquals(120000, seekBar.getMax());
        assertEquals("2:00", screen.text(R.id.time_total));
        assertTrue(screen.rowText(1).endsWith(app.getString(R.string.row_playing)));

        // While the track plays, the current time is never hidden during the two seconds that
        // timeBlinks samples.
        assertFalse(timeBlinks());
        // timeBlinks has already advanced 2000 ms, and this tick adds 1000 ms more, so the
        // position reaches about 3000 ms and shows as "0:03". The check uses >= because playback
        // may have run a little before the ticks.
        screen.tick(1000);
        assertTrue(seekBar.getProgress() >= 3000);
        assertEquals("0:03", screen.text(R.id.time_current));
    }

    @Test
    public void pauseStopNextAndPreviousDriveTheService() {
        screen.clickRow(0);
        assertTrue(screen.waitFor(() -> service.isPlaying()));
        screen.click(R.id.pause);
        // After a pause the play button replaces the pause button and row 0 ends with the paused
        // suffix; the current time now blinks.
        assertTrue(screen.waitFor(() -> service.isPaused()));
        assertTrue(screen.shown(R.id.play));
        assertFalse(screen.shown(R.id.pause));
        assertTrue(screen.rowText(0).endsWith(app.getString(R.string.row_paused)));
        assertTrue(timeBlinks());
        screen.click(R.id.play);
        assertTrue(screen.waitFor(() -> service.isPlaying()));
        assertEquals("kendang_isuk.wav", service.getCurrentItem().url);
        assertTrue(screen.shown(R.id.time_current));
        assertFalse(timeBlinks());

        // Next moves from row 0 to index 1. The wait requires both playback and the new title,
        // because the title alone could update before playback resumes.
        screen.click(R.id.next);
        assertTrue(screen.waitFor(() -> service.isPlaying() && "Ronggeng Sawah".equals(screen.text(R.id.track_title))));
        assertEquals(1, service.getPlaylist().currentIndex());
        screen.click(R.id.prev);
        assertTrue(screen.waitFor(() -> service.isPlaying() && "Kendang Isuk".equals(screen.text(R.id.track_title))));

        // Two seconds of play first, so the position is non-zero and the reset to "0:00" and
        // progress 0 after Stop actually shows a change.
        screen.tick(2000);
        screen.option(R.id.stop);
        assertTrue(screen.waitFor(() -> service.getPlaybackState() == AudioService.PlaybackState.Stopped));
        assertTrue(screen.shown(R.id.play));
        assertEquals("0:00", screen.text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.view(R.id.seekbar)).getProgress());
        // A stopped player shows an empty title, not the last track's title.
        assertEquals("", screen.text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        screen.clickRow(2);
        assertTrue(screen.waitFor(() -> service.isPlaying()));
        SeekBar seekBar = screen.view(R.id.seekbar);
        seekBar.setProgress(65000);
        // The listener is called directly with fromUser true to act as a drag by the user.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        // runFor(0) still does at least one pass: it idles the main looper, delivers any pending
        // service starts and idles again. The loop stops once the clock has passed the deadline,
        // so the seek reaches the service before the asserts.
        screen.host.runFor(0);
        assertEquals(65000, service.getPosition());
        assertEquals("1:05", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatShowTheirModeAndKeepItAcrossARecreate() {
        assertFalse(screen.bright(R.id.indicator_shuffle));
        assertFalse(screen.bright(R.id.indicator_repeat));
        // One click turns shuffle on; one click on repeat gives repeat-one, shown by the
        // repeat-one icon.
        screen.click(R.id.indicator_shuffle);
        assertTrue(screen.bright(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        screen.click(R.id.indicator_repeat);
        assertTrue(screen.bright(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, screen.repeatIcon());

        screen.recreate();
        // After the recreate the test waits for the indicator instead of asserting at once. The
        // options menu's checked items must then agree with the indicators.
        assertTrue(screen.waitFor(() -> screen.bright(R.id.indicator_shuffle)));
        assertTrue(screen.bright(R.id.indicator_repeat));
        assertTrue(screen.optionsItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(screen.optionsItem(R.id.repeat_mode_single).isChecked());

        // This time the modes are changed through the options menu instead of the indicators.
        // Repeat-all keeps the repeat indicator bright but switches to the plain repeat icon.
        screen.option(R.id.shuffle_mode_off);
        screen.option(R.id.repeat_mode_all);
        assertFalse(screen.bright(R.id.indicator_shuffle));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        screen.recreate();
        assertTrue(screen.waitFor(() -> screen.bright(R.id.indicator_repeat)));
        assertFalse(screen.bright(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_black_24dp, screen.repeatIcon());
        assertTrue(screen.optionsItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(screen.optionsItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTheTitleAndDescription() {
        Dialog dialog = screen.trackInfo(0);
        assertEquals("Kendang Isuk", screen.text(dialog, R.id.title_text));
        assertEquals("A morning kendang pattern to open the dance.", screen.text(dialog, R.id.description_text));
    }

    @Test
    public void shareSendsTheListeningText() {
        // Menu entry 4 on row 0; the asserts expect a send intent whose text names that row's
        // title.
        screen.contextItem(4, 0);
        Intent send = screen.startedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, "Kendang Isuk"), send.getStringExtra(Intent.EXTRA_TEXT));

        // The options menu's share tells what plays now.
        screen.clickRow(2);
        assertTrue(screen.waitFor(() -> service.isPlaying()));
        screen.option(R.id.share);
        assertEquals(app.getString(R.string.listening_to, "Tepak Peuting"),
            screen.startedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void notificationSoundAsksBothPermissionsThenStartsTheService() {
        // Storage is reported mounted and write-settings access is denied, so confirming the
        // dialog first sends the user to the write-settings screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.allowWriteSettings(false);
        Audio263136 activity = screen.activity();
        // The first argument is the menu entry and the second the row, so this asks for the
        // notification sound of row 1, ronggeng_sawah.wav.
        screen.contextItem(2, 1);
        screen.answer(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        screen.allowWriteSettings(true);
        // Returning with write-settings access granted makes the activity ask for the storage
        // permission, using request code 2.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // No service has started yet: the start waits for the storage grant.
        assertNull(shadowOf(app).peekNextStartedService());
        // The grant is delivered by calling the callback directly with the same request code the
        // activity asked with.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
        // The extras keys are the service's class name followed by a dot and the key name.
        String extra = "com.taltevo.awing.jaipongsunda.SetRingtoneService.";
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, start.getIntExtra(extra + "RINGTONE_TYPE", 0));
        assertEquals("Audio263136", start.getStringExtra(extra + "AUDIO_FOLDER"));
        assertEquals("ronggeng_sawah.wav", ((AudioItem) start.getParcelableExtra(extra + "AUDIO_ITEM")).url);
    }

    @Test
    public void trackInfoIsShownAgainAfterARotation() {
        Dialog before = screen.trackInfo(1);
        screen.recreate();
        Dialog after = screen.dialog();
        // After the recreate the old dialog is closed and a new one shows the same row's title and
        // description.
        assertTrue(after != before && after.isShowing() && !before.isShowing());
        assertEquals("Ronggeng Sawah", screen.text(after, R.id.title_text));
        assertEquals("A slow ronggeng tune from the rice fields.", screen.text(after, R.id.description_text));
    }
}
