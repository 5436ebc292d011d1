/*
 * An AudioService for the soundboard, driven by intents whose action strings are matched in
 * onStartCommand and sent to play, pause, skip, stop, rewind and the URL and conditional
 * pause/play handlers. Sound plays on the ring stream and asks for transient, duckable audio
 * focus. Pressing play while a clip is playing first seeks back to the start. All of the playback
 * lifecycle hooks are empty.
 */
package com.taltevo.awing.jaipongsunda;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * The soundboard needs no extra work on any playback event, so these hooks do nothing.
     */
    @Override
    protected final void onPlaybackStopped() {}

    @Override
    protected final void onPlaybackPaused() {}

    @Override
    protected final void onPlaybackStarted() {}

    /**
     * onStartCommand compares incoming intent actions with these strings, so senders must use
     * exactly the same values.
     */
    @Override
    public final String getActionPlay() { return "com.taltevo.awing.jaipongsunda.soundboard.action.PLAY"; }

    @Override
    public final String getActionPause() { return "com.taltevo.awing.jaipongsunda.soundboard.action.PAUSE"; }

    @Override
    public final String getActionStop() { return "com.taltevo.awing.jaipongsunda.soundboard.action.STOP"; }

    @Override
    public final String getActionSkip() { return "com.taltevo.awing.jaipongsunda.soundboard.action.SKIP"; }

    @Override
    public final String getActionRewind() { return "com.taltevo.awing.jaipongsunda.soundboard.action.REWIND"; }

    @Override
    protected final void onSourceChanged(String dataSource) {}

    @Override
    protected final void onSourceLoaded(String dataSource, long duration) {}

    @Override
    protected final void onPlaybackCompleted() {}

    @Override
    final int getPriority() { return Notification.PRIORITY_HIGH; }

    /**
     * Playback uses the ring stream, so loudness follows the ringer volume instead of the media
     * volume.
     */
    @Override
    final int getStreamType() { return AudioManager.STREAM_RING; }

    @Override
    final void restoreFocus() {
        // Does nothing if focus is already held or if there is no helper to ask for it.
        if((focusState == AudioService.FocusState.Focused) || (audioFocusHelper == null))
            return;
        // Transient duckable focus lets other audio lower its volume instead of stopping;
        // focusState changes only when the request is granted.
        if(audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
            focusState = AudioService.FocusState.Focused;
    }

    @Override
    final void play(Intent intent) {
        if(playbackState == AudioService.PlaybackState.Playing) {
            // A repeated play restarts the clip at position 0, but only if the controller supports
            // SEEK_TO; either way, super.play runs next.
            if((playbackController != null) && (playbackController.supports(PlayerCommand.Action.SEEK_TO)))
                playbackController.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    public IBinder onBind(Intent i) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(AudioService.PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent == null) {
            // A null intent, as on a system restart, is ignored, and START_NOT_STICKY keeps the
            // service from being recreated.
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        // An action that matches none of these branches is silently ignored.
        if(getActionPlay().equals(action)) play(intent);
        else if(getActionPause().equals(action)) pause(true);
        else if(getActionSkip().equals(action)) skip();
        else if(getActionStop().equals(action)) stop();
        else if(getActionRewind().equals(action)) rewind();
        else if("com.taltevo.awing.jaipongsunda.soundboard.action.URL".equals(action)) handleUrl(intent);
        else if("com.taltevo.awing.jaipongsunda.soundboard.action.PAUSE_IF_PLAYING".equals(action)) pauseIfPlaying();
        else if("com.taltevo.awing.jaipongsunda.soundboard.action.PLAY_IF_PAUSED".equals(action)) playIfPaused(intent);

        return START_NOT_STICKY;
    }
}
