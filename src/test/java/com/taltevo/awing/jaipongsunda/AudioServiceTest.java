/*
 * Drives AudioService and its soundboard subclass under Robolectric's ShadowMediaPlayer, where
 * each of the three playlist URLs is registered as a 1000 ms clip. Playback therefore moves
 * forward and completes as the main looper's clock is advanced. A receiver turns each broadcast
 * into one string: the state for state changes, the text for now-playing changes, the message for
 * errors, and otherwise the action's suffix. Each test can then compare the whole event sequence
 * as one list. bind takes the service instance through onBind and gives it the playlist. send
 * clears the events, starts the service with an action and lets the host run before the test
 * checks.
 */
package com.taltevo.awing.jaipongsunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes that are joined with short names to form the broadcast, extra and soundboard action
     * strings; the receiver also uses B.length() to strip the prefix off.
     */
    private static final String B = "com.taltevo.awing.jaipongsunda.broadcast.";
    private static final String X = "com.taltevo.awing.jaipongsunda.extra.";
    private static final String SB = "com.taltevo.awing.jaipongsunda.soundboard.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private final List<String> events = new ArrayList<>();
    /**
     * Three tracks on localhost titled One, Two and Three; new String[3] gives three null
     * descriptions, and every track is typed "online".
     */
    private final Playlist list = new Playlist.PlaylistBuilder("test", "Test").addTracks(
            new String[] {"http://localhost/1.mp3", "http://localhost/2.mp3", "http://localhost/3.mp3"},
            new String[] {"One", "Two", "Three"}, new String[3],
            new String[] {"online", "online", "online"}).build();

    @Before
    public void setUp() {
        for (int i = 0; i < 3; i++) {
            // MediaInfo(1000, 0) gives each clip a 1000 ms duration and no preparation delay, so
            // preparing finishes without any time passing.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(list.urlAt(i)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter();
        // The filter admits only these four actions, each with the B prefix, so the substring in
        // onReceive always has a prefix to strip.
        for (String a : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(B + a);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String a = intent.getAction().substring(B.length());
                // Maps the broadcast to one event string: the STATE extra for a state change, the
                // NOW_PLAYING_TEXT extra for a text change, ERROR_MESSAGE for an error, and the
                // bare suffix otherwise, as with TRACK_CHANGED.
                events.add(a.equals("STATE_CHANGED") ? intent.getStringExtra(X + "STATE")
                        : a.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(X + "NOW_PLAYING_TEXT")
                        : a.equals("ERROR") ? intent.getStringExtra(X + "ERROR_MESSAGE") : a);
            }
        }, filter);
    }

    /** Binds as the screens do and hands over the list. */
    private <T extends AudioService> T bind(Class<T> type) {
        Intent start = new Intent("com.taltevo.awing.jaipongsunda.audio.action.START", null, app, type);
        @SuppressWarnings("unchecked")
        T service = ((ServiceBinder<T>) host.service(type).onBind(start)).serviceRef.get();
        service.setPlaylist(list);
        service.startIndex = 0;
        service.setResumePlayback(false);
        return service;
    }

    private void send(AudioService service, String action, int index) {
        // Clearing first means each assertion sees only the events caused by this one action.
        events.clear();
        Intent intent = new Intent(action, null, app, service.getClass());
        // An index of -1 sends no TRACK_INDEX extra, as with pause, stop, skip and rewind.
        if (index >= 0) intent.putExtra(X + "TRACK_INDEX", index);
        app.startService(intent);
        host.runFor(0);
    }

    private static void elapse(long ms) {
        // Advances the main looper's clock by ms and runs whatever became due, which moves the
        // shadow player's position forward and fires completion once a clip's 1000 ms have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String now(AudioService service) {
        // Combines list position and state, as in "2 Stopped", so one assertion checks both.
        return list.currentIndex() + " " + service.getPlaybackState();
    }

    @Test
    public void playsPausesResumesAndYieldsToFocusLoss() {
        AudioService service = bind(AudioService.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        send(service, service.getActionPlay(), 1);
        // Playing a new track announces its title, the track change, then Preparing and Playing,
        // in that order.
        assertEquals(Arrays.asList("Two", "TRACK_CHANGED", "Preparing", "Playing"), events);
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Two", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        elapse(400);
        send(service, service.getActionPause(), -1);
        assertEquals(Arrays.asList("Paused"), events);
        elapse(300);
        send(service, service.getActionPlay(), 1);
        assertEquals(Arrays.asList("Playing"), events);
        // Only the 400 ms played counts; the 300 ms spent paused does not, and a second play of
        // the same index resumes instead of restarting.
        assertEquals(400, service.getPosition());

        // Takes the listener the service passed with its last audio focus request, so the test can
        // call it as the system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        events.clear();
        // A transient focus loss pauses playback, and regaining focus resumes it, giving the
        // events Paused then Playing.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.runFor(0);
        assertEquals(Arrays.asList("Paused", "Playing"), events);

        send(service, service.getActionStop(), -1);
        assertEquals(Arrays.asList("Stopped"), events);
        assertEquals(0, shadowOf(notifications).size());
        // Stopping removes the notification and takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void skipRewindAndCompletionFollowTheRepeatMode() {
        AudioService service = bind(AudioService.class);
        send(service, service.getActionPlay(), 2);
        send(service, service.getActionSkip(), -1);
        // Skipping from the last track with the repeat mode as bind left it stops on track 2
        // rather than wrapping around.
        assertEquals("2 Stopped", now(service));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getActionSkip(), -1);
        // Under ALL_TRACKS, skip wraps from 2 to 0 and rewind wraps from 0 back to 2.
        assertEquals("0 Playing", now(service));
        assertEquals("One", service.getNowPlayingText());
        send(service, service.getActionRewind(), -1);
        assertEquals("2 Playing", now(service));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getActionSkip(), -1);
        // Under ONE_TRACK, skip and rewind still move between tracks; only completion behaves
        // differently.
        assertEquals("0 Playing", now(service));
        send(service, service.getActionRewind(), -1);
        assertEquals("2 Playing", now(service));
        events.clear();
        elapse(1100);
        assertEquals("2 Playing", now(service));
        // Completion under ONE_TRACK replays track 2 from the start, giving the full title,
        // change, Preparing, Playing sequence.
        assertEquals(Arrays.asList("Three", "TRACK_CHANGED", "Preparing", "Playing"), events);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service, service.getActionRewind(), -1);
        // With OFF, rewind from 2 goes to 1; completion then moves on to 2, and completing the
        // last track stops there.
        assertEquals("1 Playing", now(service));

        elapse(1100);
        assertEquals("2 Playing", now(service));
        elapse(1100);
        assertEquals("2 Stopped", now(service));
    }

    @Test
    public void playsABundledAssetAndReportsASourceThatFails() {
        // An asset plays from its descriptor, which the host cannot name beforehand.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        list.folder = "Audio263136";
        list.itemAt(0).url = "tepak_peuting.wav";
        list.itemAt(0).source = AudioItem.Source.ASSET;
        list.itemAt(1).url = "http://localhost/missing.mp3";
        // Makes setting track 1's URL as the source throw an IOException, so playback cannot
        // start.
        ShadowMediaPlayer.addException(DataSource.toDataSource(list.urlAt(1)), new IOException("404"));
        AudioService service = bind(AudioService.class);
        send(service, service.getActionPlay(), 0);
        assertEquals(Arrays.asList("One", "TRACK_CHANGED", "Preparing", "Playing"), events);
        assertEquals(2000, service.getDuration());
        send(service, service.getActionPlay(), 1);
        // A source that fails leaves the service Stopped and reports an error message naming the
        // track's title.
        assertEquals(Arrays.asList("Two", "TRACK_CHANGED", "Preparing", "Stopped", "Unable to play Two"), events);
    }

    @Test
    public void soundboardRestartsAndActsOnlyInItsState() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/clip.ogg"),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Refusing the first focus request shows that play still proceeds, with focusState left
        // Unfocused.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        SoundboardService service = bind(SoundboardService.class);
        send(service, SB + "PLAY", 0);
        assertEquals(Arrays.asList("One", "TRACK_CHANGED", "Preparing", "Playing"), events);
        assertEquals(AudioService.FocusState.Unfocused, service.focusState);
        elapse(300);
        send(service, SB + "PLAY", 0);
        // A second PLAY of the same index restarts the clip, so the 300 ms already played are
        // discarded.
        assertEquals(0, service.getPosition());

        elapse(300);
        // PLAY_IF_PAUSED does nothing while playing; its events are cleared by the next send.
        send(service, SB + "PLAY_IF_PAUSED", -1);
        send(service, SB + "PAUSE_IF_PLAYING", -1);
        assertEquals(Arrays.asList("Paused"), events);
        send(service, SB + "PAUSE_IF_PLAYING", -1);
        assertEquals(Arrays.asList(), events);
        // The second PAUSE_IF_PLAYING sends no events and the position stays at the 300 ms reached
        // before the first pause.
        assertEquals(300, service.getPosition());
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        send(service, SB + "PLAY_IF_PAUSED", -1);
        assertEquals(Arrays.asList("Playing"), events);
        assertEquals(AudioService.FocusState.Focused, service.focusState);

        // The URL action plays the intent's data URI directly; the 5000 ms duration registered for
        // that URI and the now-playing text show that it is playing.
        Intent url = new Intent(SB + "URL", Uri.parse("http://localhost/clip.ogg"), app, SoundboardService.class);
        app.startService(url);
        host.runFor(0);
        assertEquals(5000, service.getDuration());
        assertEquals("http://localhost/clip.ogg", service.getNowPlayingText());
    }
}
