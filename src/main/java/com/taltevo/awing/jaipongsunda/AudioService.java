package com.taltevo.awing.jaipongsunda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.IOException;

/**
 * Plays the screens' playlists. The screens bind it, hand it their Playlist and then drive it with
 * startService intents; it tells them what happens through broadcasts. It keeps the very Playlist
 * object it was handed, because the screens change its current index and shuffle mode in place.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { Unfocused, Focused }

    /** The commands a player controller may or may not support. */
    interface PlayerCommand {
        enum Action { SEEK_TO }
    }

    private static final String ACTION = "com.taltevo.awing.jaipongsunda.audio.action.";
    private static final String BROADCAST = "com.taltevo.awing.jaipongsunda.broadcast.";
    private static final String EXTRA = "com.taltevo.awing.jaipongsunda.extra.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** Offset (ms) at which the next started track resumes, applied only after setResumePlayback(true). */
    int startIndex;
    private boolean resumePlayback;

    volatile FocusState focusState = FocusState.Unfocused;
    AudioFocusHelper audioFocusHelper;
    volatile PlaybackState playbackState = PlaybackState.Stopped;
    /** Set once the current source is prepared; null while there is nothing to command. */
    volatile PlayerController playbackController;

    private MediaPlayer player;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile String source;
    private volatile String nowPlayingText = "";
    private volatile boolean streaming;
    /** A pause that came from a focus loss, so a regain of focus plays on. */
    private boolean resumeOnFocusGain;

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        audioFocusHelper.abandonFocus();
        notificationManager().cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    /** The screens bind with START, or with a PLAY intent when not yet bound: the action does not matter. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (getActionPlay().equals(action)) play(intent);
        else if (getActionPause().equals(action)) pause(true);
        else if (getActionSkip().equals(action)) skip();
        else if (getActionStop().equals(action)) stop();
        else if (getActionRewind().equals(action)) rewind();
        else if ((ACTION + "URL").equals(action)) handleUrl(intent);
        else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) pauseIfPlaying();
        else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) playIfPaused(intent);
        return START_NOT_STICKY;
    }

    public String getActionPlay() { return ACTION + "PLAY"; }

    public String getActionPause() { return ACTION + "PAUSE"; }

    public String getActionStop() { return ACTION + "STOP"; }

    public String getActionSkip() { return ACTION + "SKIP"; }

    public String getActionRewind() { return ACTION + "REWIND"; }

    protected void onPlaybackStopped() {}

    protected void onPlaybackPaused() {}

    protected void onPlaybackStarted() {}

    protected void onSourceChanged(String dataSource) {}

    protected void onSourceLoaded(String dataSource, long duration) {}

    protected void onPlaybackCompleted() {}

    /** Priority of the playback notification before API 26 (channels rule after). */
    int getPriority() { return Notification.PRIORITY_LOW; }

    int getStreamType() { return AudioManager.STREAM_MUSIC; }

    void restoreFocus() {
        if ((focusState == FocusState.Focused) || (audioFocusHelper == null))
            return;
        if (audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))
            focusState = FocusState.Focused;
    }

    public Playlist getPlaylist() { return playlist; }

    /** Takes the list without playing anything: the next PLAY intent chooses the track. */
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    /** true: the next track started resumes at startIndex ms. Used once, then cleared. */
    public void setResumePlayback(boolean resume) { resumePlayback = resume; }

    public PlaybackState getPlaybackState() { return playbackState; }

    public boolean isPlaying() { return playbackState == PlaybackState.Playing; }

    public boolean isPaused() { return playbackState == PlaybackState.Paused; }

    public boolean isPreparing() { return playbackState == PlaybackState.Preparing; }

    public boolean isPrepared() { return playbackController != null; }

    /** True when the current source comes over the network rather than from a local file. */
    public boolean isStreaming() { return streaming; }

    public AudioItem getCurrentItem() { return currentItem; }

    public String getNowPlayingText() { return nowPlayingText; }

    /** Position in ms, -1 when nothing is prepared. */
    public int getPosition() {
        PlayerController controller = playbackController;
        return controller == null ? -1 : controller.player.getCurrentPosition();
    }

    /** Duration in ms, -1 when nothing is prepared. */
    public int getDuration() {
        PlayerController controller = playbackController;
        return controller == null ? -1 : controller.player.getDuration();
    }

    public void seekTo(int ms) {
        PlayerController controller = playbackController;
        if ((controller != null) && controller.supports(PlayerCommand.Action.SEEK_TO)) {
            controller.seekTo(ms);
            sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null) list.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list == null ? Playlist.RepeatMode.OFF : list.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list == null ? Playlist.ShuffleMode.SEQUENTIAL : list.shuffleMode;
    }

    /**
     * Sets the state and tells the screens; it never starts the player itself. The list played
     * carries the state too: the screens' rows mark its current item by it.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Playlist list = playlist;
        if (list != null) list.playerState = state;
        if (state == PlaybackState.Playing) onPlaybackStarted();
        else if (state == PlaybackState.Paused) onPlaybackPaused();
        else if (state == PlaybackState.Stopped) {
            stopForeground(true);
            onPlaybackStopped();
        }
        sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    void updateNotification(String text) {
        NotificationManager manager = notificationManager();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this).setPriority(getPriority());
        }
        startForeground(NOTIFICATION_ID, builder
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build());
    }

    /** The current track's title, or its address when it has none. */
    String getTrackTitle() {
        AudioItem item = currentItem;
        String title = item != null ? item.title : null;
        return TextUtils.isEmpty(title) ? (source == null ? "" : source) : title;
    }

    /** Starts the prepared player, asking for audio focus first. */
    void startPlayer() {
        MediaPlayer mp = player;
        if (mp == null) return;
        restoreFocus();
        if (resumePlayback && (startIndex > 0)) mp.seekTo(startIndex);
        resumePlayback = false;
        mp.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText());
        startPlayer();
    }

    /**
     * Plays the TRACK_INDEX item of the playlist. The item already loaded goes on (resumed when
     * paused); without a valid index the loaded source goes on, or the list's current item
     * (its first in play order when it has none) is played.
     */
    void play(Intent intent) {
        Playlist list = playlist;
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if ((list != null) && list.isValidIndex(index)) {
            list.setCurrentIndex(index);
        } else if (player != null) {
            resume();
            return;
        } else if ((list != null) && (list.currentIndex() < 0)) {
            list.advance(Playlist.AdvanceType.MANUAL);
        }
        AudioItem item = list == null ? null : list.currentItem();
        if (item == null) return;
        if ((player != null) && AudioItem.areSame(item, currentItem)) resume();
        else open(item, list.folder, item.url);
    }

    /** user: a pause the user asked for, which a regain of audio focus does not undo. */
    void pause(boolean user) {
        resumeOnFocusGain = !user && (playbackState == PlaybackState.Playing);
        if (playbackState != PlaybackState.Playing) return;
        player.pause();
        setPlaybackState(PlaybackState.Paused);
    }

    /** Next track by the list's repeat and shuffle modes; stops past the end when repeat is off. */
    void skip() {
        Playlist list = playlist;
        if (list == null) return;
        if (list.advance(Playlist.AdvanceType.MANUAL)) playCurrent(list);
        else stop();
    }

    /** Previous track by the list's repeat and shuffle modes; stops before the start when repeat is off. */
    void rewind() {
        Playlist list = playlist;
        if (list == null) return;
        if (list.previous()) playCurrent(list);
        else stop();
    }

    void stop() {
        releasePlayer();
        resumeOnFocusGain = false;
        audioFocusHelper.abandonFocus();
        focusState = FocusState.Unfocused;
        setPlaybackState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Plays the address in the intent's data, outside the playlist. */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) open(null, null, url);
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) pause(true);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) play(intent);
    }

    private void resume() {
        if (playbackState != PlaybackState.Paused) return;
        setPlaybackState(PlaybackState.Playing);
        startPlayer();
    }

    private void playCurrent(Playlist list) {
        AudioItem item = list.currentItem();
        if (item == null) stop();
        else open(item, list.folder, item.url);
    }

    /** Loads a source; item is null for a bare URL. The now-playing text goes out before Preparing. */
    private void open(AudioItem item, String folder, String url) {
        releasePlayer();
        currentItem = item;
        source = url;
        streaming = ((item == null) || !item.isAsset()) && URLUtil.isNetworkUrl(url);
        nowPlayingText = getTrackTitle();
        sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setPlaybackState(PlaybackState.Preparing);

        final boolean seekable = (item == null) || (item.source == null) || !item.source.isLive();
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioStreamType(getStreamType());
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                playbackController = new PlayerController(p, seekable);
                onSourceLoaded(source, p.getDuration());
                AudioService.this.onPrepared(p);
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                onPlaybackCompleted();
                Playlist list = playlist;
                if ((currentItem != null) && (list != null) && list.advance(Playlist.AdvanceType.AUTOMATIC))
                    playCurrent(list);
                else
                    stop();
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra) {
                fail();
                return true;
            }
        });
        try {
            if ((item != null) && item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(
                        TextUtils.isEmpty(folder) ? url : folder + "/" + url);
                try {
                    mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                mp.setDataSource(url);
            }
            onSourceChanged(url);
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** Stops and tells the screens why; the message comes after Stopped, which blanks their title. */
    private void fail() {
        String message = getString(R.string.audio_error_playing, getTrackTitle());
        stop();
        sendBroadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        MediaPlayer mp = player;
        player = null;
        playbackController = null;
        if (mp != null) mp.release();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /** Holds audio focus for the service: a loss pauses, and a regain after that pause plays on. */
    final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        /** durationHint: an AudioManager.AUDIOFOCUS_GAIN* value. true when granted. */
        boolean requestFocus(int durationHint) {
            return audioManager.requestAudioFocus(this, getStreamType(), durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int change) {
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                if (resumeOnFocusGain) {
                    resumeOnFocusGain = false;
                    resume();
                }
            } else if (change < 0) {
                // Every loss (permanent, transient, may duck) is negative.
                focusState = FocusState.Unfocused;
                pause(false);
            }
        }
    }

    /** Carries out commands on a prepared player; a live stream has no position to seek to. */
    static final class PlayerController {
        final MediaPlayer player;
        private final boolean seekable;

        PlayerController(MediaPlayer player, boolean seekable) {
            this.player = player;
            this.seekable = seekable;
        }

        boolean supports(PlayerCommand.Action action) {
            return (action == PlayerCommand.Action.SEEK_TO) && seekable;
        }

        void seekTo(int ms) {
            player.seekTo(ms);
        }
    }
}
