/*
 * Runs the audio player screen: a scrolling list of tracks with play, pause, previous, next,
 * shuffle and repeat controls, a seek bar and a track title. Playback belongs to AudioService,
 * which is bound in onStart and unbound in onStop. The activity sends it start intents for each
 * action and hands it the playlist directly; the service reports back through broadcasts handled
 * by AudioServiceReceiver. The playlist is built from resource arrays when it is static. When it
 * is expandable, Audio263143_PlaylistManager loads or expands it, and its broadcasts reach
 * PlaylistManagerReceiver, which swaps in the new list and syncs it with the service. Shuffle and
 * repeat modes are stored in SharedPreferences and pushed to both playlists. Row context menus
 * lead to ringtone setting behind two permission steps, sharing, a track info dialog fed by
 * background metadata tasks, and cache downloads.
 */
package com.taltevo.awing.jaipongsunda;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Main screen of the audio app.
 */
public class Audio263143 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {
    private static boolean sInitialized = true;

    /**
     * Name of the shared preferences file that holds only the shuffle and repeat modes. The list
     * scroll row and player state go into getPreferences(), the activity's own preference file, so
     * the two sets never mix.
     */
    private static final String APP_PREFERENCES = "com.taltevo.awing.jaipongsunda.AudioActivity";
    /**
     * Key under which setShuffleMode stores ShuffleMode.name(). loadShuffleMode reads it back with
     * valueOf, so the stored text must stay an exact enum constant name.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key under which setRepeatMode stores RepeatMode.name(). loadRepeatMode parses it with
     * valueOf, so only exact constant names may be written here.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * File name sent with every LOAD, EXPAND and SAVE request to the playlist manager. All three
     * requests use this one name, so the list that is loaded is the one that was saved.
     */
    private static final String PLAYLIST_FILENAME = "Audio263143_playlist.json";

    // Permission request types
    private static final int SET_RINGTONE_PERMISSION = 1;
    /**
     * The values 1 to 3 do two jobs: they are stored in pendingRingtoneType, and they are the
     * requestCode given to ActivityCompat.requestPermissions. This lets onRequestPermissionsResult
     * switch on the code directly, and any other request code falls through to super.
     */
    private static final int SET_NOTIFICATION_PERMISSION = 2;
    private static final int SET_ALARM_PERMISSION = 3;

    // Checks whether the parent activity can be reached.
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * Produces "audio_event": "Audio" lowercased to "audio", then "_event" appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Background color of the music controls.
    private int toolbarColor;

    // Passed to AppResources when building the share text.
    int accentColor = -1;

    // Reference to the audio service that reports state, song metadata, and fulfills requests to
    // change the playback state.
    private AudioService audioService;

    // Reference to the audio cache service.
    private AudioCacheService cacheService;

    // Reference to the cache task (if we're syncing).
    private CacheSyncTask cacheSyncTask;

    // Connection to the audio service.
    private ServiceConnection serviceConnection;

    // Hooks up to the cache service.
    private ServiceConnection cacheConnection;

    // Updates the SeekBar and other views with the current playback progress.
    private Runnable progressUpdater;

    // Blinks the time text view while playback is paused.
    private BlinkController blinkTimer;
    /**
     * Flipped on every blink tick. The value before the flip picks the visibility: false hides the
     * time view and becomes true, so the next tick shows it again.
     */
    private boolean blinkVisible = false;

    // Gets notifications from AudioService.
    private AudioServiceReceiver audioServiceReceiver;

    // Gets notifications from SetRingtoneService.
    private SetRingtoneReceiver ringtoneReceiver;

    // Gets notifications from PlaylistManager.
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Ringtone requests that are pending permission.
    private int pendingRingtoneType = -1;
    /**
     * -1 means no ringtone request is waiting. Every path that finishes or abandons a request
     * resets this and pendingRingtoneType together.
     */
    private int pendingRingtoneIndex = -1;
    /**
     * Reset to null when the cache service connection drops.
     */
    private AudioCacheStore pendingHandle = null;

    // True if the cache service is bound.
    private boolean cacheServiceBound;

    // Current status text (title of current song).
    private String statusText;

    // True if music service is bound.
    private boolean serviceBound = false;

    // True once a bind to the audio service has been requested.
    private boolean serviceStartRequested = false;

    // Current player type.
    private PlayerType playerType = PlayerType.STREAM;

    // True if the refresh progress should start once the refresh action is ready.
    private boolean startProgressWhenReady;

    // True if the refresh action is needed.
    private boolean needRefreshAction;

    // True if this is a dynamically-expanded playlist.
    private boolean playlistExpandable;

    // True while the activity instance is being retained.
    private boolean retainingInstance;

    // True if the playlist should auto-play.
    private boolean autoPlayPending;

    // Refresh menu item that lets us indicate background progress.
    private MenuItem refreshMenuItem;

    // Menu item behaviours - main menu.
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item as an always-shown toolbar action with
     * its icon. When false, the item is removed from the menu entirely.
     */
    private boolean shareInToolbar = true;

    // Context menu behaviours.
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each of these flags gates both adding its context menu item and acting on it in
     * onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    // Playlist data.
    private Playlist playlist;

    // Handler on the UI thread.
    private final Handler handler = new Handler();

    // Views in audio main layout.
    private SeekBar seekBar;
    /**
     * These view references are looked up lazily on first use. onStop nulls trackTitleView and
     * seekBar, so they are fetched again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // List of playlist items.
    protected RecyclerView recyclerView;

    // Manages layout for the recycler view.
    protected LinearLayoutManager layoutManager;

    // Reused toast for short messages.
    private Toast toast = null;

    // Dialog ID's.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_GET_TRACK_INFO is the indeterminate progress dialog; each time it is shown,
     * onPrepareDialog starts loading metadata for pendingTrackItem. DIALOG_TRACK_INFO then shows
     * the result that showTrackInfo stored in the trackInfo fields.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Gets info about an individual track.
    TrackInfoLoadTask trackInfoTask;

    // Values for track info dialog.
    boolean showingTrackInfo;
    /**
     * These strings are filled by showTrackInfo, saved in onSaveInstanceState and restored in
     * onCreate, so the dialog's content survives a configuration change. A null or empty value
     * hides its row in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    private View trackInfoView;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description ScrollView. It is saved only while the dialog is
     * showing and is reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;

    // Item whose track info is being loaded.
    AudioItem pendingTrackItem;
    /**
     * URL of the last live stream whose metadata fetch reported an error. hasNewHtml compares
     * against it so the same failing stream is not fetched again, and it persists across
     * recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    // Display rotation when the activity was created.
    private int lastRotation = -1;

    // Colors we use for the player controls.
    private int primaryIconColor = 0xDFFFFFFF;
    /**
     * Starting value 0xDFFFFFFF is white with alpha 0xDF (223 of 255). applyToolbarColors replaces
     * both colors during onCreate.
     */
    private int secondaryIconColor = 0xDFFFFFFF;

    // Connects to the audio service.
    {
        // Instance initializer, so the connection object exists before onStart first binds with
        // it.
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder must be a ServiceBinder; the service object comes from its
                // serviceRef.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;

                // Update the player screen.
                setupSeekBar();

                // Make the blink timer match the playback state.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

                // Bring the service's playlist in sync with ours.
                if (playlist != null && audioService != null) {
                    // If the service already has a non-empty playlist that matches ours, the
                    // activity adopts the service's object, so both sides share the same current
                    // index and player state. If the service has no playlist, or an empty one,
                    // ours is handed over. A non-empty playlist that does not match is left alone,
                    // and the service keeps playing its own list.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            // From here on, playlist and the service's list are one object. Later
                            // calls such as setCurrentIndex or shuffle on playlist change the
                            // service's list directly.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);

                            // Redraw the list.
                            PlaylistAdapter adapter = (PlaylistAdapter)
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                    }

                    // Play the first item if requested.
                    if (autoPlayPending) {
                        // Plays index 0 and then clears the flag, so a pending auto-play runs at
                        // most once per connection.
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }

                // Show the proper shuffle and repeat mode indicators.
                updateShuffleIndicator(loadShuffleMode());
                // Both indicators read from SharedPreferences, not from the service, so they show
                // the stored user choice.
                updateRepeatIndicator(loadRepeatMode());
            }

            @Override
            public void onServiceDisconnected(final ComponentName className) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy. That
                // is why onStop unbinds when serviceStartRequested is set, even with serviceBound
                // false.
                serviceBound = false;
            }
        };
    }

    // Connects to the cache service.
    {
        cacheConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheServiceBound = true;
                // Points the cache service at this screen's own cache data file, so each audio
                // screen keeps separate cache records.
                cacheService.switchCache("Audio263143_cache.dat");
            }

            @Override
            public void onServiceDisconnected(final ComponentName className) {
                cacheServiceBound = false;
                pendingHandle = null;
            }
        };
    }

    // Blinks the current time indicator.
    {
        // The runnable is run repeatedly by BlinkController between start() and stop(). Pausing
        // starts it and playing or stopping stops it, making the current time flash while paused.
        blinkTimer = new BlinkController(new Runnable() {
            @Override
            public void run() {
                // Change the visibility of the current time indicator.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        // Example: blinkVisible false hides the view and flips to true, so the
                        // next tick shows it and flips back to false.
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    // Timer action for updating the seek bar.
    {
        // Reschedules itself through seekBar.postDelayed every 1000 ms for as long as the service
        // reports isPlaying. It stops once playback stops or seekBar becomes null, which onStop
        // causes.
        progressUpdater = new Runnable() {

            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int playingPosition = audioService.getPosition();
                        // A position of -1 means the service has no position. ProgressBar clamps
                        // -1 into its range, so the bar rests at the start and the label shows
                        // "0:00".
                        if (playingPosition != -1) {
                            seekBar.setProgress(playingPosition);
                            setCurrentTimeText(TimeFormatter.format(playingPosition));
                        } else {
                            seekBar.setProgress(playingPosition);
                            setCurrentTimeText("0:00");
                        }

                        // No repost when not playing, so a paused or stopped track leaves no timer
                        // running.
                        if (audioService.isPlaying()) {
                            // Keep updating every second.
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    // Gets called when an item in the playlist is clicked.
    @Override
    public final void onRowClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position >= 0) {
            // Play the selected track.
            playTrackAt(position);

            String eventName = getEventName();
            String labelName = getActivityTitleForAnalytics();
        }
    }

    // Gets called when an item's context menu is about to be shown.
    @Override
    public final void onCreateRowContextMenu(
            android.view.ContextMenu menu,
            int position) {
        // Each item's group id selects the action in onContextItemSelected: 6 track info, 1
        // ringtone, 2 notification sound, 3 alarm sound, 4 share. The item id carries the row
        // position, so the handler knows which row was pressed without any extra state.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.itemAt(position);
            if (audioItem != null) {
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.setHeaderTitle(audioItem.title);
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Show the Set Ringtone menu item only if we have telephony.
            if (ringtoneMenuEnabled && isVoiceCapable()) {
                // isVoiceCapable also returns true when no TelephonyManager exists, so the item
                // shows unless the phone type is reported as none.
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string is used for the toolbar in onCreate.
        return getString(R.string.Audio263143_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // A single static checker is shared by every instance of this screen.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Handle the result of the write settings request.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission uses when it opens the system
        // write-settings page. If access is now granted and a request is waiting, the flow moves
        // on to the storage permission step. If access was refused, the waiting request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 &&
                        pendingRingtoneIndex != -1) {
                    requestSetRingtonePermission(
                            pendingRingtoneType, pendingRingtoneIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Gets called when play, pause, stop, etc. are clicked.
    @Override
    public void onClick(View view) {
        // Dispatches on view id. Every branch is a no-op for a view it does not know, and for a
        // null view.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play pushes this playlist into the service, even if that replaces another
                    // one, and resets startIndex before sending the play action.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getActionPlay(),
                            null,
                            this,
                            audioService.getClass());
                    // The playlist's current index is passed as-is, so -1 is sent when there is no
                    // current item. PLAYER_TYPE is always 0 here, whatever playerType holds.
                    int trackIndex = playlist != null ? playlist.currentIndex() : 0;
                    intent.putExtra("com.taltevo.awing.jaipongsunda.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.taltevo.awing.jaipongsunda.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String labelName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop only send an action intent. The buttons, seek bar and blink
                    // change later, when the service's STATE_CHANGED broadcast arrives.
                    startService(new Intent(
                            audioService.getActionPause(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getActionStop(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, rewind is delegated to it. Otherwise
                // only the local current index moves back and the list is redrawn; playback does
                // not start.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getActionRewind(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getActionSkip(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // MANUAL tells the playlist the advance came from the user, not from a
                        // track ending.
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // A toggle with two outcomes: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL. Each toast confirms the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through repeat modes.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each call advances
                // exactly one step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // Handles clicks on context menu items.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position placed there by onCreateRowContextMenu; the group id
        // selects the action.
        int position = item.getItemId();
        boolean handled = false;
        // ListView.INVALID_POSITION is -1.
        if (position != ListView.INVALID_POSITION) {
            AudioItem audioItem = null;
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound takes two steps. Write-settings access comes first, through
                    // a system page on Android 6.0 and later, then the storage permission in
                    // requestSetRingtonePermission. Both paths record the type and row as pending.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtonePermission(
                                    SET_RINGTONE_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(
                                    SET_RINGTONE_PERMISSION, position);
                        }
                    }
                    // Marked handled even when the feature flag is off, so these groups never
                    // reach super.
                    handled = true;
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtonePermission(
                                    SET_NOTIFICATION_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(
                                    SET_NOTIFICATION_PERMISSION, position);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtonePermission(
                                    SET_ALARM_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(
                                    SET_ALARM_PERMISSION, position);
                        }
                    }
                    handled = true;
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        String listeningText = "";
                        if (playlist != null) {
                            audioItem = playlist.itemAt(position);
                            if (audioItem != null) {
                                listeningText = buildListeningText(audioItem);
                                // If the built text comes back empty, the app name in the
                                // listening_to format is shared instead.
                                if (listeningText.length() == 0) {
                                    String appName = AppResources.getAppName(
                                            this,
                                            accentColor);
                                    listeningText = getString(
                                            R.string.listening_to,
                                            appName);
                                }

                                // Set up share intent.
                                shareIntent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        listeningText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                case 6:
                    // Show the track info dialog.
                    if (playlist != null) {
                        audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            boolean isLiveStream = audioItem.source.isLive();
                            // The order matters: pendingTrackItem must be set before showDialog,
                            // because onPrepareDialog for DIALOG_GET_TRACK_INFO reads it to choose
                            // and start the loader.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                case 11:
                    // Download the file and play it.
                    if (playlist != null) {
                        audioItem = playlist.itemAt(position);
                        // Only cacheable, non-live items can be downloaded. A bound cache service
                        // is called directly. Otherwise a DOWNLOAD intent is sent to
                        // AudioCacheService, and the third download argument mirrors its AUTOPLAY
                        // extra: true here, false in group 12.
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.url,
                                        false,
                                        true);
                            } else {
                                Intent intent = new Intent(
                                        "com.taltevo.awing.jaipongsunda.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.taltevo.awing.jaipongsunda.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra(
                                        "com.taltevo.awing.jaipongsunda.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }

                            String eventName = getEventName();
                            String labelName = getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    // Download the file without playing it.
                    if (playlist != null) {
                        audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.url,
                                        false,
                                        false);
                            } else {
                                Intent intent = new Intent(
                                        "com.taltevo.awing.jaipongsunda.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.taltevo.awing.jaipongsunda.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra(
                                        "com.taltevo.awing.jaipongsunda.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            // Cancelling needs the bound cache service; unlike download and
                            // delete, there is no intent path when it is absent.
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    handled = true;
                    break;

                case 14: {
                    // Play the selected track.
                    playTrackAt(position);
                    handled = true;

                    String eventName = getEventName();
                    String labelName = getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    // Play the selected track.
                    playTrackAt(position);
                    handled = true;

                    String eventName = getEventName();
                    String labelName = getActivityTitleForAnalytics();
                    break;
                }

                case 16:
                    // Pause the audio service.
                    if (audioService != null && playlist != null) {
                        // Acts only when the service's playlist matches ours and this row is the
                        // current one. A pause request for another row is ignored but still counts
                        // as handled.
                        boolean isPlaying =
                                playlist.matches(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(
                                    audioService.getActionPause(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    // Stop the audio service.
                    if (audioService != null && playlist != null) {
                        boolean isPlaying =
                                playlist.matches(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(
                                    audioService.getActionStop(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case 18:
                    // Reset the position to the start of the track.
                    if (audioService != null && playlist != null) {
                        boolean isPlaying;
                        isPlaying = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);

                        // For the current playing row, the service seeks to 0 and the cached
                        // progress is zeroed. For any other row, only the cached progress is
                        // zeroed, and only if the cache service is bound. The list is redrawn only
                        // when one of these happened.
                        boolean resetDone = false;
                        if (isPlaying) {
                            // It's the current track.  Reset the progress.
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(position), 0);
                            }
                            resetDone = true;
                        } else {
                            // Reset the position stored in the cache.
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(position), 0);
                                resetDone = true;
                            }
                        }

                        // If we changed anything, refresh the view as needed.
                        if (resetDone) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 19:
                    // Get rid of the cached file.
                    if (playlist != null) {
                        audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Without a bound cache service, the delete is sent to
                                // AudioCacheService as a DELETE intent carrying the URL.
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.taltevo.awing.jaipongsunda.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.taltevo.awing.jaipongsunda.extra.FROM_URI",
                                        audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }

        if (!handled) {
            // Group ids not listed above go to the base class.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio263143_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Make the play and pause buttons clickable.
        if (playButton == null) {
            // The play and pause buttons are cached in fields because updatePlayPauseButtons
            // toggles them often; the other buttons only need their listener.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat buttons.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up list view.
        recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets RecyclerView skip relayout
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unset sentinel; AppResources supplies the default accent used for share text.
        if (accentColor == -1) {
            accentColor = AppResources.getDefaultColor(this);
        }

        // True if the track info dialog should be showing.
        boolean shouldShowTrackInfo = false;

        // Restore dialog state.
        if (savedInstanceState != null) {
            // Restore the track info dialog.
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState exactly, or
            // the value is lost.
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            // AudioItem is stored as a Parcelable. A non-null value means metadata was still
            // loading when state was saved.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            shouldShowTrackInfo = showingTrackInfo ||
                    (pendingTrackItem != null);
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(
                    "StatusText");
            // Restores the visible title and also statusText, which the Stopped handler compares
            // against the no_track text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore the refresh button state.
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");

        }

        // Get the playlist.
        autoPlayPending = false;
        // While the manager is loading or expanding, none is built here: its broadcast reaches
        // PlaylistManagerReceiver, which sets the list. The flags are recomputed only on a fresh
        // start, and an expansion still running gets its spinner back.
        if (Audio263143_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio263143_track_types,
                        R.array.Audio263143_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio263143_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            // Not loading: whether the playlist is expandable is decided from the track types and
            // files arrays.
            playlistExpandable =  Playlist.isExpandable(
                    this, R.array.Audio263143_track_types,
                    R.array.Audio263143_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // If the track info dialog is open, don't expire the playlist right away.
                long maxAge = 0;
                // 86400000 ms is 24 hours. While the track info dialog is open or pending, 0 is
                // passed instead.
                if (!showingTrackInfo && !shouldShowTrackInfo) {
                    maxAge = 86400000L;
                }

                // Load the playlist in the PlaylistManager service.  We'll finish setting up
                // the activity after the playlist finishes loading.
                Intent intent = new Intent(
                        "com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio263143_PlaylistManager.class);
                intent.putExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
                intent.putExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(intent);
            } else {
                // Build the static playlist from resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This path literal must equal the one in expandPlaylist, so the static and
                // expanded builds describe the same playlist.
                builder.path = "Audio263143/playlist_649141_617121_263143";
                // The four resource arrays are read in parallel, one entry per track.
                Playlist.PlaylistBuilder itemBuilder = builder.items(this,
                        R.array.Audio263143_track_files,
                        R.array.Audio263143_track_titles,
                        R.array.Audio263143_track_descriptions,
                        R.array.Audio263143_track_types);
                itemBuilder.createMode = Playlist.CreateMode.AUTOMATIC;
                itemBuilder.shuffleMode = loadShuffleMode();
                itemBuilder.repeatMode = loadRepeatMode();
                // The owner key is this class's fully qualified name.
                itemBuilder.ownerKey = getClass().getName();
                playlist = itemBuilder.build();
                // A static playlist is complete at once, so the adapter is attached right away.
                setupAdapter();
            }
        }

        // Set volume control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        View adLayout = findViewById(R.id.contentAdLayout);

        // Manage ads.
        AdController.initialize();

        // Get the current orientation.
        WindowManager windowManager =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded only when a default display exists; otherwise lastRotation
            // stays -1.
            lastRotation = display.getRotation();
        }

        // Apply the themed colors to the player controls.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
     * runs on every showDialog. Removing DIALOG_GET_TRACK_INFO after each load makes the next
     * request build a fresh progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Build the track info dialog.
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                // Build a simple "please wait" dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Handle cancellation.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Acts only while a load task exists. showTrackInfo and the error
                                // paths null trackInfoTask, so cancelling after a load finished
                                // changes nothing.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Disable or enable the share button in the toolbar.
        if (shareInToolbar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share button from the menu.
            menu.removeItem(R.id.share);
        }

        // Set up the refresh menu item.
        if (needRefreshAction) {
            // The refresh item is kept only for expandable playlists. A spinner requested before
            // the menu existed is shown now, because showRefreshSpinner set startProgressWhenReady
            // instead.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            // Nulling the reference makes showRefreshSpinner and hideRefreshSpinner fall back to
            // the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The pending metadata task is cancelled so its callback cannot act on a destroyed
        // activity. The service is only released, not stopped, so playback can continue in the
        // background.
        super.onDestroy();

        // If we got destroyed, we shouldn't get an async call to do anything.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Just lose the reference to the service; we don't want to stop it.
        audioService = null;
    }

    // Gets called on options menu selection.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll row and player state are saved before expanding, so setupAdapter can
                // restore the scroll row when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                String eventName = getEventName();
                String labelName = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false for both shuffle items, so they also reach
                // super.onOptionsItemSelected after the mode is changed.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat items need a playlist. Without one, the mode is left unchanged and
                // the item goes to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String listeningText = "";
                // Share text is built in order of preference. A prepared service gives "listening
                // to" its now-playing text, unless that text is empty or equals the no_track
                // string, followed by a space and the URL for online tracks. Next comes the local
                // playlist's current item, and last the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(
                                R.string.listening_to,
                                trackTitle);
                    }

                    // Add the web path if we're playing an online file.
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isOnline()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentTrack.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    // The service isn't playing, but the playlist has a current item.
                    AudioItem currentItem = playlist.currentItem();
                    listeningText = buildListeningText(currentItem);
                }

                if (listeningText.length() == 0) {
                    String appName = AppResources.getAppName(
                            this,
                            accentColor);
                    listeningText = getString(
                            R.string.listening_to,
                            appName);
                }

                // Set up the share intent.
                Intent shareIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        listeningText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getActionStop(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        // Saving on every pause means the scroll row and track survive even if the process is
        // killed later.
        super.onPause();

        // Save list state in SharedPreferences so it's there whenever the user comes back.
        savePlaylistState();

        // Clear the retaining flag.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so the dialog content always reflects the current fields.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Update the track info dialog.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView;

                // Set the title.
                textView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(
                                getString(R.string.track_has_no_title));
                    }
                }

                // Set the artist.
                View headingView = trackInfoView.findViewById(
                        R.id.artist_heading);
                View lineView =
                        trackInfoView.findViewById(R.id.artist_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year each follow one pattern: heading, divider and text are
                // all shown for a non-empty value and all GONE otherwise. showTrackInfo sets these
                // three to empty strings, which hides their rows.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the album.
                headingView =
                        trackInfoView.findViewById(R.id.album_heading);
                lineView =
                        trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the year.
                headingView = trackInfoView.findViewById(
                        R.id.year_heading);
                lineView =
                        trackInfoView.findViewById(R.id.year_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the ShoutCast information for online tracks.
                headingView = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                lineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // The ShoutCast block is non-empty only when showTrackInfo received real stream
                // metadata.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Fill in the description.
                headingView = trackInfoView.findViewById(
                        R.id.description_heading);
                lineView =
                        trackInfoView.findViewById(R.id.description_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the view is laid out; scrolling
                        // before layout has no content height to scroll into.
                        if (scrollView != null) {
                            // Restore the scroll position once the view is laid out.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(
                                                    0,
                                                    trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;

            case DIALOG_GET_TRACK_INFO:
                // Get the metadata.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    boolean isLiveStream = audioItem.source.isLive();
                    if (isLiveStream) {
                        // Only fetch the stream info if this path didn't fail before.
                        String sourcePath = audioItem.url;
                        // hasNewHtml is false when this URL is the last one that failed. Such a
                        // stream gets no fetch and goes straight to the plain dialog.
                        boolean hasHtml = hasNewHtml(sourcePath);
                        if (hasHtml) {
                            pendingTrackItem = audioItem;

                            MetadataReceiver callback =
                                 new MetadataReceiver() {
                                    @Override
                                    public void onTrackInfoLoaded(StreamMetadata trackData) {
                                        showTrackInfo(audioItem, trackData);
                                    }

                                    @Override
                                    public void receiveMetadataError(StreamMetadata emptyMetadata, Exception exc, String lastHtml) {
                                        // Records the failing URL, so the next info request for
                                        // this stream skips the network fetch.
                                        lastBadHtml = audioItem.url;
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                        if (handler != null) {
                                            // removeDialog goes through the UI-thread handler
                                            // instead of being called directly from the callback.
                                            handler.post(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                                    }
                                                });
                                        }
                                    }
                                };

                            // Make a track info loader to start fetching the stream info.
                            MetadataTask newTask =
                                new MetadataTask(callback);
                            trackInfoTask = newTask;
                            newTask.execute(new String[] { sourcePath });
                        } else {
                            // StreamMetadata.empty() takes the plain branch in showTrackInfo: title and
                            // description only, with no stream details.
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        MetadataReceiver callback =
                            new MetadataReceiver() {
                                @Override
                                public void onTrackInfoLoaded(StreamMetadata trackData) {
                                    showTrackInfo(audioItem, trackData);
                                }

                                @Override
                                public void receiveMetadataError(StreamMetadata emptyMetadata, Exception exc, String lastHtml) {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                                }
                                            });
                                    }
                                }
                            };

                        boolean isAsset = audioItem.isAsset();
                        if (isAsset) {
                            AssetMetadataTask newTask =
                                new AssetMetadataTask(callback);
                            trackInfoTask = newTask;
                            try {
                                // Create an asset file descriptor for the track.
                                String filePath = audioItem.url;
                                // The playlist folder prefixes the asset path. Example: folder
                                // "music" and url "a.mp3" give "music/a.mp3", while an empty or
                                // null folder leaves "a.mp3".
                                String folderPath = playlist != null ? playlist.folder : null;
                                if (folderPath != null && !"".equals(folderPath)) {
                                    filePath = folderPath + "/" + filePath;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, which sends control to the catch below.
                                AssetFileDescriptor fd = getAssets().openFd(filePath);
                                newTask.execute(new AssetFileDescriptor[] { fd });
                            } catch (IOException e) {
                                // Mirrors the error callback: clear state and post removal of the
                                // progress dialog.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    // Remove the dialog.
                                    handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(
                                                        DIALOG_GET_TRACK_INFO);
                                            }
                                        });
                                }
                            }
                        } else {
                            // It's a file, so read the metadata from it.
                            FileMetadataTask newTask =
                                new FileMetadataTask(callback);
                            trackInfoTask = newTask;
                            // Non-asset, non-live items are read from the path held in url.
                            newTask.execute(new String[] { audioItem.url });
                        }
                    }
                } else {
                    // Nothing to load, so just remove the dialog.
                    if (handler != null) {
                        // With no pending item there is nothing to load, and the progress dialog
                        // is removed right away.
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                    }
                                });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Detect shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Menu checks are refreshed from SharedPreferences every time the menu opens, so they
        // follow changes made with the on-screen toggles.
        if (shuffleItem != null) {
            Menu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem current = submenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (current != null) {
                    current.setChecked(true);
                }
            }
        }

        // Detect repeat mode.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            Menu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int resId;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    // Any unexpected mode shows as repeat off.
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem current = submenu.findItem(resId);
                if (current != null) {
                    current.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Handler for permissions requests.
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // The request codes are the permission type constants. A grant applies the matching
        // RingtoneManager type to pendingRingtoneIndex. Empty grantResults, which happen when the
        // request is interrupted, count as a refusal.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(
                            pendingRingtoneIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(
                            pendingRingtoneIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_ALARM_PERMISSION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(
                            pendingRingtoneIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
        }

        // Clear the pending request.
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdController.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // These keys must match the ones read in onCreate.
        super.onSaveInstanceState(state);

        // Save dialog state.
        if (pendingTrackItem != null) {
            // Saved only while a metadata load is pending; onCreate uses its presence to decide
            // the playlist's maxAge.
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString(
                "LastBad7Html",
                lastBadHtml);
        state.putBoolean(
                "ShowingTrackInfo",
                showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is open. Otherwise
        // the key is absent, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position of the track info.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Save the refresh action state and status text.
        state.putBoolean(
                "StartProgressWhenActionReady",
                startProgressWhenReady);
        state.putBoolean(
                "NeedRefreshAction",
                needRefreshAction);
        state.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable);

        // statusText is saved so onCreate can put the title back before the service reconnects.
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get preferred player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service if needed.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent(
                    "com.taltevo.awing.jaipongsunda.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The bind intent always carries player type 0.
            intent.putExtra(
                    "com.taltevo.awing.jaipongsunda.extra.PLAYER_TYPE",
                    0);
            bindService(
                    intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Hook up to the broadcast receiver for state changes.
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null. onStop unregisters it and
            // nulls the field, so registrations pair one-to-one with stops.
            IntentFilter audioFilter = new IntentFilter(
                    "com.taltevo.awing.jaipongsunda.broadcast.STATE_CHANGED");
            audioFilter.addAction(
                    "com.taltevo.awing.jaipongsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.taltevo.awing.jaipongsunda.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.taltevo.awing.jaipongsunda.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.taltevo.awing.jaipongsunda.broadcast.ERROR");
            // Registered with CATEGORY_DEFAULT.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Hook up to the ringtone receiver.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.taltevo.awing.jaipongsunda.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.taltevo.awing.jaipongsunda.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Hook up to the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Synchronize the player view at this point.
        setupSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If the playlist is expandable, save it.
        if (playlistExpandable && !Audio263143_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // Stop synchronizing the cache.
        if (cacheSyncTask != null) {
            // Cancelling lets the task's loop stop at its next isCancelled check and skips
            // onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStartRequested) {
            // A bind still pending, or one whose service disconnected, is unbound too. Both flags
            // are reset so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these makes setupSeekBar fetch the title again on the next start. With seekBar
        // null, progressUpdater stops rescheduling.
        trackTitleView = null;
        seekBar = null;

        // Hide the spinner that might have been spinning.
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // Set colors of the music controls.
        if (bgColor != -1) {
            // -1 means no background color was found, and the controls keep their layout
            // background.
            toolbarColor = bgColor;
            LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Set icon colors.
        applyToolbarColors(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Applies the foreground color to the player controls; -1 takes it from the toolbar theme.
    private void applyToolbarColors(int color) {
        // -1 takes the text color of the toolbar theme when one resolves; otherwise the previous
        // primary color stays. The secondary color is the primary dimmed through the same theme,
        // or equal to the primary when there is no theme. Play, pause, skip and the texts use the
        // primary color, and the shuffle and repeat icons use the secondary.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryIconColor = ThemeUtils.textColor(ThemeUtils.themedContext(this, themeId));
            }
        } else {
            primaryIconColor = color;
        }
        secondaryIconColor = primaryIconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryIconColor = ThemeUtils.dimColor(ThemeUtils.themedContext(this, themeId), primaryIconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryIconColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryIconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryIconColor);
        }
    }

    // Update the player UI to show the current track.
    private void setupSeekBar() {
        // The seek bar is fetched again on every call because onStop nulls it. It is enabled only
        // while the service is playing this playlist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null ||
                    !isPlayingCurrentPlaylist()) {
                // We're not playing, so turn the seek bar off.
                seekBar.setEnabled(false);
            } else {
                // Show the progress.
                seekBar.setEnabled(true);
                // Duration and position are read only from a prepared service; before that the bar
                // just rests at 0.
                if (audioService.isPrepared()) {
                    // Set up the seek bar limits.
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title if we didn't have it earlier.
                    if (trackTitleView == null) {
                        // The title is fetched only when trackTitleView is null. playTrackAt and
                        // onStop null it for this purpose.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the current position.
                    int playingPosition = audioService.getPosition();
                    int currentPosition;
                    String currentTimeText;
                    // A position of -1 means no position and shows as 0 and "0:00"; a duration of
                    // -1 is also shown as "0:00".
                    if (playingPosition != -1) {
                        currentPosition = playingPosition;
                        currentTimeText =
                                TimeFormatter.format(currentPosition);
                    } else {
                        currentPosition = 0;
                        currentTimeText = "0:00";
                    }
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(currentTimeText);

                    // Set the total time.
                    int maxDuration = audioService.getDuration();
                    if (maxDuration != -1) {
                        setTotalTimeText(
                                TimeFormatter.format(maxDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress updates, but only while actually playing.
                    if (audioService.isPlaying()) {
                        // Turn on position updates.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Add the seek bar listener.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // Only user drags are acted on. A seek is sent only when this
                                // playlist is the one playing, but the time label follows the
                                // thumb either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        // User changed the progress.
                                        audioService.seekTo(progress);
                                    }

                                    // Set the current time display.
                                    setCurrentTimeText(
                                            TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // Runs on every setup so the buttons match the service even when no broadcast has
                // arrived since reconnecting.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Gets the state changes.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // another screen's playback cannot change this UI.
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.taltevo.awing.jaipongsunda.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra(
                            "com.taltevo.awing.jaipongsunda.extra.STATE");
                    int receivedPlayerType = intent.getIntExtra(
                            "com.taltevo.awing.jaipongsunda.extra.PLAYER_TYPE",
                            0);
                    // The STATE extra must hold the exact name of a PlaybackState constant;
                    // valueOf throws for a null or unknown name.
                    AudioService.PlaybackState serviceState =
                            AudioService.PlaybackState.valueOf(stateName);
                    switch (serviceState) {
                        case Playing:
                            // Playing rebuilds the seek bar, which restarts progress updates, and
                            // stops the blink with the time left visible.
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // The pause button is shown while the track is still preparing, and
                            // the position resets to 0.
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the SeekBar.
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Paused:
                            // Update the pause button.
                            updatePlayPauseButtons(false);

                            // Start the blink.
                            if (blinkTimer != null) {
                                // Paused keeps the last position and starts the blink.
                                blinkTimer.start();
                            }
                            break;

                        case Stopped:
                            // Reset the SeekBar.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(
                                        R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            // Show the play button and hide the pause button.
                            updatePlayPauseButtons(false);

                            // Stop the blink.
                            if (blinkTimer != null &&
                                    currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the now playing view.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Refresh the playing indicator.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.taltevo.awing.jaipongsunda.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Update the seek position.
                        int playingPosition = intent.getIntExtra(
                                "com.taltevo.awing.jaipongsunda.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(playingPosition);
                        setCurrentTimeText(
                                TimeFormatter.format(playingPosition));
                    }
                } else if ("com.taltevo.awing.jaipongsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Set the now playing to the received text.
                    String nowPlaying = intent.getStringExtra(
                            "com.taltevo.awing.jaipongsunda.extra.NOW_PLAYING_TEXT");

                    // Handle setting to "No Track" indicator here.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        // Hide the status text in some cases.
                        AudioService.PlaybackState currentState = audioService.getPlaybackState();
                        if (currentState == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.taltevo.awing.jaipongsunda.broadcast.TRACK_CHANGED".equals(action)
                        && "com.taltevo.awing.jaipongsunda.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "com.taltevo.awing.jaipongsunda.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.taltevo.awing.jaipongsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.taltevo.awing.jaipongsunda.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    // Task of updating the cache synchronization status.
    final class CacheSyncTask extends AsyncTask {

        /**
         * All access to the playlist, the services and the list view goes through this reference,
         * so it must be set before execute.
         */
        Audio263143 activity;

        /**
         * Updates the status of all cache items for the playlist.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks every playlist item, stopping early once cancelled, and reconciles the cache
            // records with the files and with playback. It returns a boxed Boolean saying whether
            // any record changed.
            boolean didChange;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is playing some other playlist, AudioItem.empty() stands in
                    // as the current item, so no row here counts as current.
                    boolean isSamePlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    didChange = false;
                    String trackPath;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem == null) {
                            continue;
                        }

                        trackPath = audioItem.url;
                        // When the service plays another playlist, currentItem is
                        // AudioItem.empty(). The status updates below also require
                        // isSamePlaylist.
                        boolean isCurrentItem = audioItem.sameAs(currentItem);

                        if (activity.cacheService.contains(trackPath)) {
                            CacheItem item = activity.cacheService.getItem(trackPath);

                            // Clear the cached flag if the cached file is no longer usable.
                            if (item.downloaded && !(cacheEnabled && isCached(
                                    activity, trackPath))) {
                                activity.cacheService.setDownloaded(
                                        trackPath,
                                        false);
                                didChange = true;
                            }

                            CacheItem.TransferStatus itemStatus = item.status;
                            // With auto-download on, queued items are started, but only cacheable,
                            // non-live ones. Because this is an if/else chain, a queued item skips
                            // the stale-status check below.
                            if (autoDownloadEnabled && itemStatus ==
                                    CacheItem.TransferStatus.QUEUED) {
                                // Start downloading queued items.
                                if (audioItem.isCacheable() &&
                                        !audioItem.source.isLive()) {
                                    activity.cacheService.download(
                                            audioItem.url,
                                            false,
                                            false);
                                }
                            } else if ((itemStatus == CacheItem.TransferStatus.PLAYING ||
                                    itemStatus == CacheItem.TransferStatus.STREAMING)
                                    && (!isSamePlaylist || !isCurrentItem)) {
                                // This item isn't playing anymore.
                                activity.cacheService.setStatus(
                                        trackPath,
                                        CacheItem.TransferStatus.STOPPED);
                                didChange = true;
                            }
                        }

                        // The current item's status follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused. Other states leave the record
                        // unchanged.
                        if (isSamePlaylist && isCurrentItem) {
                            // Update the current song's state.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(
                                            trackPath,
                                            CacheItem.TransferStatus.STREAMING);
                                    didChange = true;
                                } else {
                                    activity.cacheService.setStatus(
                                            trackPath,
                                            CacheItem.TransferStatus.PLAYING);
                                    didChange = true;
                                }
                            } else if (activity.audioService.isPaused()){
                                activity.cacheService.setStatus(
                                        trackPath,
                                        CacheItem.TransferStatus.PAUSED);
                                didChange = true;
                            }
                        }
                    }
                } else {
                    // The audio service isn't running; only clear stale cached flags.
                    int itemCount = activity.playlist.size();
                    didChange = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String trackPath = audioItem.url;
                        if (activity.cacheService.contains(trackPath)
                                && activity.cacheService.getItem(trackPath).downloaded
                                && !(cacheEnabled && isCached(activity, trackPath))) {
                            activity.cacheService.setDownloaded(
                                    trackPath,
                                    false);
                            didChange = true;
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }

                // Playlist or cache aren't available, just say no change.
                didChange = false;
            }

            // Return the status flag.
            return new Boolean(didChange);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // If we weren't cancelled, we have valid result status.
            Boolean didChange = (Boolean) result;
            // The list is redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && didChange &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    // Gets notifications from the PlaylistManager service.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The autoResume check runs before playlist is replaced, so it compares the service's
            // list with the old list. It is true when the service has no list or its list matches
            // ours.
            if ("com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service if it plays this playlist or none.
                boolean autoResume = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(
                                playlist)));

                // Keep the stored shuffle and repeat modes.
                Playlist.RepeatMode originalRepeat = loadRepeatMode();
                Playlist.ShuffleMode originalShuffle = loadShuffleMode();

                // The manager passes the list through a static slot. If that slot is null, the
                // current list and UI stay as they are.
                Playlist freshList = Audio263143_PlaylistManager.getPlaylist();
                if (freshList != null) {
                    playlist = freshList;
                    playlist.repeatMode = originalRepeat;
                    playlist.shuffleMode = originalShuffle;

                    // Match up to the playlist in the audio service, if there is one.
                    syncServicePlaylist(playlist);

                    // Restart the list and shuffle/repeat indicators.
                    setupAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Save the playlist.
                    savePlaylistToFile();

                    if (autoResume) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    setupSeekBar();

                    // Make the blink timer match the playback state.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Kick off the expand.
                expandPlaylist();
            } else if ("com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but without saving or rebuilding the seek bar.
                // expandPlaylist already asks the manager with SAVE_AFTER_EXPANDING set to true.
                boolean autoResume = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(
                                playlist)));

                // Keep the stored shuffle and repeat modes.
                Playlist.RepeatMode originalRepeat = loadRepeatMode();
                Playlist.ShuffleMode originalShuffle = loadShuffleMode();

                Playlist freshList = Audio263143_PlaylistManager.getPlaylist();
                if (freshList != null) {
                    playlist = freshList;
                    playlist.repeatMode = originalRepeat;
                    playlist.shuffleMode = originalShuffle;

                    // Match up to the playlist in the audio service, if there is one.
                    syncServicePlaylist(playlist);

                    // Restart the list and shuffle/repeat indicators.
                    setupAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (autoResume) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop any active refresh spinner.
                hideRefreshSpinner();
            } else if (!"com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra(
                        "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop any active refresh spinner.
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Matches the new playlist to the one in the audio service and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With a service and a new list, the list is handed over and startIndex is zeroed. If the
        // service holds a different list object that does not match the new one, nothing is handed
        // over and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    // Only matching playlists are synchronized.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current track is carried into the new list. Its old index is
                    // kept if the item there is the same one. Otherwise the item is searched for,
                    // then its URL. Example: service at index 4 playing X, and X sits at 6 in the
                    // new list, so the current index becomes 6. If X is not found, -1 leaves the
                    // index unchanged.
                    int originalCurrent = servicePlaylist.currentIndex();
                    if (originalCurrent == -1 ||
                            !AudioItem.areSame(
                                    newPlaylist.itemAt(originalCurrent),
                                    audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist.
                        AudioItem originalItem = audioService.getCurrentItem();
                        if (originalItem != null) {
                            originalCurrent = newPlaylist.indexOf(originalItem);
                            if (originalCurrent == -1) {
                                originalCurrent = newPlaylist.indexOfUrl(
                                        originalItem.url);
                            }
                        } else {
                            originalCurrent = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(originalCurrent)) {
                        newPlaylist.setCurrentIndex(originalCurrent);
                    }
                }

                // Keep the service's player state in the new playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Every hand-off here also zeroes startIndex.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Returns true if the cached file for the path exists.
    private static boolean isCached(Audio263143 activity, String path) {
        // Static and taking the activity, so CacheSyncTask can call it from its background thread.
        // It needs a bound cache service and a non-empty path, then checks that the file exists at
        // the cache's path for it.
        return activity.cacheService != null && path != null && path.length() > 0
                && new File(activity.cacheService.getFilePath(path)).exists();
    }

    // Show the appropriate version of the play/pause buttons.
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show the pause button if we're playing the current playlist.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Builds the "Listening to ..." text for sharing.
    private String buildListeningText(AudioItem audioItem) {
        // Formats "title (album, artist, year)" from whichever parts exist, then adds the URL for
        // online items. Example: title "Song", album "A", no artist, year "1999" gives "Song (A,
        // 1999)". A blank title is replaced by the URL, and a null item gives "". The result is
        // always wrapped in the listening_to format.
        String nowPlaying = "";
        if (audioItem != null) {
            nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                // Add the album, artist, and year to the extent that we have them.
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // Append the path for online tracks.
                boolean isOnline = audioItem.isOnline();
                if (isOnline) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.url;
                }
            } else {
                // The title field is blank; replace it with the path.
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.url;
                } else {
                    nowPlaying = "";
                }
            }
        }
        String listeningTo = getString(R.string.listening_to, nowPlaying);

        return listeningTo;
    }

    // Save changes to shuffle mode to all the places that expect it.
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        // Change the Playlist object.
        if (playlist != null) {
            // Choosing SHUFFLE reshuffles our list at once; SEQUENTIAL only changes the mode
            // field.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Change the service's playlist.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only if its order differs from ours. When the two
            // share one object, as after onServiceConnected adopts it, the shuffle above already
            // covered it, and a second shuffle would scramble it again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service playlist unless it already has our playlist's order.
                boolean shouldShuffle =
                        (playlist != null ?
                                !servicePlaylist.sameOrderAs(playlist) :
                                true);
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the indicator icon.
        updateShuffleIndicator(shuffleMode);

        // Save in SharedPreferences so it's there whenever the user comes back.
        SharedPreferences settings = getSharedPreferences(
                APP_PREFERENCES, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so loadShuffleMode sees the new value on the next
                // call.
                editor.commit();
            }
        }

        // Show any accompanying string.
        if (toastString != null && toastString.length() > 0) {
            // Menu selections pass null and show no toast; the on-screen toggle passes a message.
            showToast(toastString);
        }
    }

    // Set the shuffle indicator icon to reflect the current shuffle mode.
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SEQUENTIAL draws the plain icon in the dimmed color. SHUFFLE only switches to the
            // primary color and keeps the current drawable.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(
                            secondaryIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(
                            primaryIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(
                            secondaryIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Set the repeat mode indicator based on the current mode.
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(
                R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF is the plain icon in the dimmed color. ONE_TRACK switches to the repeat-one
            // icon, and ALL_TRACKS to the plain icon, both in the primary color.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            secondaryIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(
                            primaryIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(
                            primaryIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            secondaryIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Save changes to repeat mode to all the places that expect it.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        // Change the service's playlist.
        if (audioService != null) {
            // The service gets the mode through its own setter rather than through its playlist
            // field.
            audioService.setRepeatMode(repeatMode);
        }

        // Change whatever we have for the playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the indicator.
        updateRepeatIndicator(repeatMode);

        // Save in SharedPreferences so it's there whenever the user comes back.
        SharedPreferences settings = getSharedPreferences(
                APP_PREFERENCES, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Show any accompanying string.
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    // Sets the total time text.
    private void setTotalTimeText(String totalTime) {
        // The view is looked up once and cached; if the layout has no such view, the text is
        // dropped without error.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    // Sets the current time text.
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    // Sets the track title and remembers it as the status text.
    private void setTrackTitle(String trackTitle) {
        // statusText is set even when no title view exists, because it is saved with state and
        // compared against the no_track text.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    // Gets a friendly name for the ringtone types we support.
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException. The callers here pass only those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(
                        R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    // Asks the user for permission to write system settings.
    private void requestWriteSettingsPermission(
            int permissionType,
            int position) {
        // Save the permission params so we can redo the request after the user returns.
        pendingRingtoneType = permissionType;
        pendingRingtoneIndex = position;

        // Show the permission request.
        String message = getString(
                R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(
                        DialogInterface dialog,
                        int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Open the write settings page for the app.
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(
                                    Uri.parse("package:com.taltevo.awing.jaipongsunda"));
                            // Request code 50 is what onActivityResult checks for to continue the
                            // flow.
                            startActivityForResult(
                                    intent,
                                    50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // The user refuses to grant permission.
                            pendingRingtoneType = -1;
                            pendingRingtoneIndex = -1;
                            break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingRingtoneIndex = -1;
                }
            };

        // showConfirmDialog wires the same click listener to both buttons, so the switch on which
        // tells OK from Cancel.
        showConfirmDialog(message, clickListener, cancelListener);
    }

    // Requests write permission to external storage, which is required to set ringtones.
    private void requestSetRingtonePermission(
            int permissionType,
            int position) {
        // Save the permission params so we can redo the request after the user answers.
        pendingRingtoneType = permissionType;
        pendingRingtoneIndex = position;

        if (ContextCompat.
                checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Need permission; put up a dialog explaining why.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRingtoneType is read when OK is tapped, not when the
                                    // dialog was built. The request code equals the permission
                                    // type, which onRequestPermissionsResult maps back.
                                    ActivityCompat.requestPermissions(
                                            Audio263143.this,
                                            new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingRingtoneType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // The user refuses to grant permission.
                                    pendingRingtoneType = -1;
                                    pendingRingtoneIndex = -1;
                                    break;
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingRingtoneIndex = -1;
                        }
                    };

                showConfirmDialog(
                        getString(
                                R.string.file_save_permission_request),
                        clickListener,
                        cancelListener);
            } else {
                // No explanation needed.  We can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        permissionType);
            }
        } else {
            // Set the ringtone.
            switch (permissionType) {
                case SET_RINGTONE_PERMISSION:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_PERMISSION:
                    setRingtone(
                            position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_PERMISSION:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the pending request.
            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;
        }
    }

    // Returns true if we're bound and playing the same playlist.
    private boolean isPlayingCurrentPlaylist() {
        // Uses matches rather than object identity, so an equivalent list loaded from file still
        // counts as the one playing.
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    // Show track info based on the loaded data.
    private void showTrackInfo(final AudioItem trackItem, final StreamMetadata trackData) {
        // Clean up.
        trackInfoTask = null;
        // Clearing these first means a late cancel of the progress dialog finds no task and does
        // nothing.
        pendingTrackItem = null;

        // Show the dialog on the UI thread.
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Remove the working dialog.
                            removeDialog(DIALOG_GET_TRACK_INFO);

                            String title;
                            // Reference comparison: only the instance returned by
                            // StreamMetadata.empty() counts as no data.
                            if (trackData != null && trackData != StreamMetadata.empty()) {
                                String lineEnd =
                                        System.getProperty("line.separator");
                                if (trackData.getStreamTitle().length() > 0) {
                                    title = trackItem.title + lineEnd +
                                            lineEnd + trackData.getStreamTitle();
                                } else {
                                    title = trackItem.title;
                                }

                                // online 0 shows offline, and any other value online.
                                // Listener counts and bitrate follow, one per line.
                                trackInfoShoutcast =
                                        (trackData.online != 0 ?
                                                getString(
                                                        R.string.metadata_status_online) :
                                                getString(
                                                        R.string.metadata_status_offline)) +
                                                lineEnd +
                                                getString(
                                                        R.string.metadata_current_listeners,
                                                        trackData.currentListeners,
                                                        trackData.uniqueListeners) + lineEnd +
                                                getString(
                                                        R.string.metadata_peak_listeners,
                                                        trackData.peakListeners) + lineEnd +
                                                getString(
                                                        R.string.metadata_max_listeners,
                                                        trackData.maxListeners) + lineEnd +
                                                getString(
                                                        R.string.metadata_bitrate,
                                                        trackData.bitrate);
                            } else {
                                title = trackItem.title;
                                trackInfoShoutcast = "";
                            }

                            // Artist, album and year are always blanked, so the dialog shows only
                            // title, description and stream stats.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoTitle = title;

                            trackInfoDescription = trackItem.description;

                            // Set up the dialog.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            hasNewHtml(trackItem.url);
                        }
                    });
        }
    }

    // Quick check to see if there's any benefit in downloading the HTML for the current item.
    private boolean hasNewHtml(String newFile) {
        // False for a null URL and for the last URL whose metadata failed; every other URL is
        // worth fetching.
        return (newFile != null && !newFile.equals(lastBadHtml));
    }

    // Shows a confirmation dialog with the given message.
    private void showConfirmDialog(
            String query,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(query)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // Shows a progress spinner on the refresh menu.
    private void showRefreshSpinner() {
        // Start the progress if we got the action already.  Otherwise, set the flag so
        // we'll pick it up when the menu is ready.
        if (refreshMenuItem != null) {
            // The refresh item's action view is replaced with the progress layout. Without a menu
            // item yet, the flag defers this to onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // Hides the progress spinner on the refresh menu.
    private void hideRefreshSpinner() {
        // Restores the normal refresh icon and drops any deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Kicks off an expand of the playlist.
    private void expandPlaylist() {
        // The manager is given a base playlist, through its static setter, before the EXPAND
        // intent is sent. The intent also carries the four resource array ids and the file name.
        // The spinner is hidden again by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
        Intent intent = new Intent(
                "com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio263143_PlaylistManager.class);

        // Hand the PlaylistManager the static playlist to expand.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This path must match the one used for the static build in onCreate.
        builder.path = "Audio263143/playlist_649141_617121_263143";
        builder.createMode = Playlist.CreateMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerKey = getClass().getName();
        Audio263143_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra(
                "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio263143_track_files);
        intent.putExtra(
                "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio263143_track_titles);
        intent.putExtra(
                "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio263143_track_descriptions);
        intent.putExtra(
                "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio263143_track_types);
        intent.putExtra(
                "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Show the refresh progress in the options menu.
        showRefreshSpinner();
    }

    // Saves the current playlist state to SharedPreferences.
    private void savePlaylistState() {
        // Save the top row and the track to SharedPreferences.
        if (layoutManager != null) {
            // The first fully visible row is saved, with -1 (none) stored as 0. setupAdapter
            // scrolls back to it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == ListView.INVALID_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current index are stored only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Returns true if the app may write system settings.
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android 6.0 (API 23) there is no runtime write-settings check, so access counts
        // as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    // Returns true if this device might have telephony (which can be a requirement for
    // being able to set the ringtone).
    private boolean isVoiceCapable() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // False only when the telephony service reports PHONE_TYPE_NONE.
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhone;
    }

    // Saves the current playlist to file.
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.taltevo.awing.jaipongsunda.Audio263143.PlaylistManager.action.SAVE",
                null,
                this,
                Audio263143_PlaylistManager.class);
        intent.putExtra(
                "com.taltevo.awing.jaipongsunda.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The list goes to the manager through its static setter, not in the intent, so it must be
        // set before startService.
        Audio263143_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // Sets the ringtone for the position in the list.
    private void setRingtone(final int position, final int ringtoneType) {
        // Make sure we have external storage.
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            // Get the selected item.
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.itemAt(position);
                }

                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // Live streams can't be used as ringtones.
                        String ringtoneName = getRingtoneTypeName(
                                ringtoneType);

                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        ringtoneName),
                                Toast.LENGTH_LONG).show();
                    } else if (!isVoiceCapable() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Let the service copy the file and set the ringtone.
                        Intent ringtoneIntent = new Intent(
                                this,
                                SetRingtoneService.class);
                        ringtoneIntent.putExtra(
                                "com.taltevo.awing.jaipongsunda.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        ringtoneIntent.putExtra(
                                "com.taltevo.awing.jaipongsunda.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra(
                                "com.taltevo.awing.jaipongsunda.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Can't set the ringtone; no external storage.
            String ringtoneName =
                    getRingtoneTypeName(ringtoneType);
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            ringtoneName),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Loads the repeat mode from SharedPreferences, and if the value isn't defined, uses the
    // playlist, if available, or the audio service, if available, and defaults if all else
    // fails.
    private Playlist.RepeatMode loadRepeatMode() {
        // Falls back to OFF's name when nothing is stored. The stored string must be a RepeatMode
        // constant name for valueOf to accept it.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(
                APP_PREFERENCES, MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // Loads the shuffle mode from SharedPreferences, and if the value isn't defined, uses the
    // playlist, if available, or the audio service, if available, and defaults if all else
    // fails.
    private Playlist.ShuffleMode loadShuffleMode() {
        // Falls back to SEQUENTIAL's name when nothing is stored. valueOf accepts only exact
        // ShuffleMode constant names.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(
                APP_PREFERENCES, MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString(
                            PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    // Sets up the list adapter for the current playlist.
    private void setupAdapter() {
        // The adapter is created on the first call and reused afterwards, with only its playlist
        // swapped, so the list keeps its layout manager and scroll state.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio263143);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter=
                        (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved scroll position.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // Scrolls to the row saved by savePlaylistState, or row 0 when none was saved.
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto-play if needed.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is preparing, or paused on another
                // playlist. Either way the request is used up.
                if (audioService.isPreparing() || (
                        audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Plays the track in the playlist at the specified index.
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The current index is set even when playback cannot start, so the row still becomes
            // the selection.
            playlist.setCurrentIndex(position);
        }
        // recyclerView must already exist, since getAdapter is called on it directly. Without an
        // adapter or service, only the index changes.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            // Force the current playlist into the service.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);

            // Start playing the track and bind the service if needed.
            Intent intent = new Intent(
                    audioService.getActionPlay(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.taltevo.awing.jaipongsunda.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the title view makes the next setupSeekBar load the new track's title from
            // the service.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStartRequested = true;
                // The play intent doubles as the bind intent when the service is not bound yet,
                // and onServiceConnected then sets up the player view.
                bindService(
                        intent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // Just set up the player view.
                setupSeekBar();
            }
        }
    }

    // Shows a short toast, reusing the same Toast instance.
    private void showToast(String toastString) {
        // One Toast instance is reused, so quick successive toggles replace the message instead of
        // stacking toasts.
        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }
}
