/*
 * Shows a playlist in a RecyclerView above player controls and drives AudioService: playback
 * commands go out mostly as start intents, while lists, seeks and state go through the service
 * object from a bound connection. The list is built from resource arrays or requested from
 * Audio263136_PlaylistManager, whose broadcasts signal that it can be fetched through a static
 * getter, installed and merged with the service's list. Shuffle and repeat modes are stored in a
 * named preferences file and pushed to both lists. onStart binds and registers receivers and
 * onStop reverses that. Ringtone actions pass through write-settings and storage-permission steps,
 * and track details through a progress dialog, a metadata task and an information dialog.
 */
package com.taltevo.awing.jaipongsunda;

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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and as the row-click and row-context-menu
 * listener of its PlaylistAdapter. Context menu choices come back through onContextItemSelected,
 * with the action in the group id and the row in the item id.
 */
public class Audio263136 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {
    /**
     * Name handed to audioCacheService.switchCache as soon as the cache service connection reports
     * in, so the cache service switches to the store of that name.
     */
    private static final String CACHE_FILENAME = "Audio263136_cache.dat";
    private static boolean autoPlayEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Tint for play, pause, previous, next, the title and both time labels, and for the shuffle
     * and repeat indicators when a mode is on. It starts as the initial iconColor and
     * applyThemeColors replaces it.
     */
    private int accentColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent so
     * onSaveInstanceState can store it. The Stopped and now-playing handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Service object taken from the binder in onServiceConnected. It is set back to null only in
     * onDestroy, so after the unbind in onStop it can still point at the old service; every use
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Null until cacheServiceConnection connects. Cache actions in onContextItemSelected call it
     * directly when it is set, and several of them send an intent to AudioCacheService otherwise.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop. CacheSyncTask checks isCancelled between rows, so a cancel
     * stops its loop at the next row.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2. It is inflated once in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Contents of the track information dialog (dialog 2). showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation so the dialog can be rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching. It is set by the track info menu action before
     * showDialog(3) and saved as "GettingTrackInfo". It is cleared by showTrackInfo, by cancelling
     * the progress dialog, by a failed asset open and by onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoLoadTask trackInfoTask;
    /**
     * Holds the lastHtml value of the latest failed metadata fetch and goes back to null after a
     * success. isNewHtml compares a live item's url against it, and on a match onPrepareDialog
     * skips the fetch and shows empty metadata.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistAdapter call starts track 0 and
     * clears it; onCreate sets it false.
     */
    private boolean refreshOnConnect;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu, null until onCreateOptionsMenu keeps it.
     * startProgressWhenReady records a spinner request that arrived before the menu existed, and
     * onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays in the menu. It is true for
     * expandable playlists and is restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open: set by showTrackInfo and cleared by its OK button or by
     * cancelling it. It is saved so that a recreated screen requests the playlist with a cache age
     * of zero.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own list, shown by the adapter. After a matching merge it can be the same
     * object as the service's list.
     */
    private Playlist playlist;
    private AudioCacheStore cacheManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * -1 until onCreate() fills it with the default colour that share text passes to getAppName().
     */
    int defaultColor = -1;

    /**
     * Ringtone request waiting on a permission step: the menu action code (1, 2 or 3) and the row
     * index. A value of -1 in both means nothing is pending, and the permission steps reset both
     * when they finish or are declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast kept and reused, so a new message replaces the text of the one on screen instead
     * of queuing another.
     */
    private Toast toast = null;
    /**
     * Inactive tint for the shuffle and repeat indicators; applyThemeColors overwrites this
     * starting value.
     */
    private int iconColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and either a disconnection or onStop.
     * serviceStartRequested is true from a bind request until onStop. onStart binds only when both
     * are false, and playTrackAt binds whenever serviceBound is false.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Gate both the entries added in onCreateRowContextMenu and the matching handlers in
     * onContextItemSelected. shareActionVisible decides whether the share action stays in the
     * options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Toggled by each tick of timeBlinker so that the current time label alternates between
     * visible and invisible.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created in the constructor and tied to the looper of the thread that builds the activity.
     * showTrackInfo and the asset error path post their dialog work to it.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Blinks the current time label while playback is paused. It is started whenever paused
     * playback is seen (on connect, on a Paused broadcast, after a reload), and it is stopped with
     * the label forced visible on Preparing, Playing and Stopped.
     */
    private BlinkController timeBlinker;
    /**
     * Seek bar refresher that posts itself again every 1000 ms only while the service is playing,
     * so the chain ends by itself on the first tick after playback stops.
     */
    private Runnable progressUpdater;

    /**
     * The connections and runnables are built here because they capture this; accentColor copies
     * iconColor's starting value until applyThemeColors runs.
     */
    public Audio263136() { this.accentColor = this.iconColor; this.handler = new Handler();
    this.lastRotation = -1;
    // Runs the merge between the activity's list and the service's once the bind completes;
    // onStart and playTrackAt both bind with this connection.
    this.audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio263136.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio263136.this.serviceBound = true;
            Audio263136.this.updateSeekBar();

            // A service already paused when the screen binds gets the blinking time label at once,
            // the same as a Paused broadcast would give.
            if (Audio263136.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (Audio263136.this.timeBlinker != null)
                    Audio263136.this.timeBlinker.start();
            }

            // Merge rule: a service with no list or an empty one takes the activity's list. A
            // service whose list matches the activity's keeps its own, and the activity adopts
            // that object and gives it to the adapter so both sides share one current index. In
            // any other case the service keeps its unrelated list and the screen keeps its own.
            if ((Audio263136.this.playlist != null) && (Audio263136.this.audioService != null)) {
                Playlist audioServicePlaylist = Audio263136.this.audioService.getPlaylist();
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    Audio263136.this.audioService.setPlaylist(Audio263136.this.playlist);
                    Audio263136.this.audioService.startIndex = 0;

                    // Both merge branches reset startIndex to 0 and turn resume playback off.
                    Audio263136.this.audioService.setResumePlayback(false);
                } else if (Audio263136.this.playlist.matches(audioServicePlaylist)) {
                    Audio263136.this.playlist = audioServicePlaylist;
                    Audio263136.this.audioService.startIndex = 0;

                    Audio263136.this.audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)Audio263136.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // A start requested before the bind completed (refreshOnConnect) plays from the
                // first track here.
                if (Audio263136.this.refreshOnConnect) {
                    Audio263136.this.playTrackAt(0);
                    Audio263136.this.refreshOnConnect = false;
                }
            }
            // Indicators are drawn from the saved preferences, not from the service's list.
            Audio263136.this.updateShuffleIndicator(Audio263136.this.getShuffleMode());
            Audio263136.this.updateRepeatIndicator(Audio263136.this.getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            Audio263136.this.serviceBound = false;
        }
    };
    // Only switches the cache service to this screen's store; onServiceDisconnected also drops
    // cacheManager.
    this.cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio263136.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio263136.this.cacheServiceBound = true;
            Audio263136.this.audioCacheService.switchCache(Audio263136.CACHE_FILENAME);
        }

        public final void onServiceDisconnected(ComponentName name) {
            Audio263136.this.cacheServiceBound = false;
            Audio263136.this.cacheManager = null;
        }
    };
    this.timeBlinker = new BlinkController(new Runnable() {
        // Each tick sets the label from the flag, then flips the flag. timeBlinkOn starts false,
        // so the first tick hides the label, the second shows it, and so on; the tick rate is set
        // by BlinkController.
        public final void run() {
            if (Audio263136.this.currentTimeView != null) {
                if (Audio263136.this.timeBlinkOn) {
                    Audio263136.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio263136.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio263136.this.timeBlinkOn = !Audio263136.this.timeBlinkOn;
            }
        }
    });
    this.progressUpdater = new Runnable() {
        public final void run() {
            if (Audio263136.this.audioService != null) {
                if (Audio263136.this.seekBar != null) {
                    int position = Audio263136.this.audioService.getPosition();
                    // A position of -1 from the service gets the text 0:00. The seek bar receives
                    // -1 itself, which ProgressBar clamps to its minimum.
                    if (position != -1) {
                        Audio263136.this.seekBar.setProgress(position);
                        Audio263136.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio263136.this.seekBar.setProgress(position);
                        Audio263136.this.setCurrentTimeText("0:00");
                    }
                    // Reposts only while playing; a paused or stopped service ends the chain here.
                    if (Audio263136.this.audioService.isPlaying()) {
                        Audio263136.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    }
    
    /**
     * Builds the "listening to" text for share actions. It is the title followed by artist, album
     * and year in brackets, comma-separated with blanks skipped, and for online items a space and
     * the url. An untitled item gives just its url, without brackets. Example: title "Song",
     * artist "A", no album, year "1999", not online gives "Song (A, 1999)". A null item gives an
     * empty label, which still goes through the format string.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String trackLabel = "";
        if (item != null)
        {
            String title = item.title;
            if ((title == null) || (title.length() <= 0))
            {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    trackLabel = url;
                }
            }
            else {
                trackLabel = title;

                // Each part counts only when it is non-null and non-empty.
                boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasYear = (item.year != null) && (item.year.length() > 0);
                if ((hasArtist) || (hasAlbum) || (hasYear))
                {
                    trackLabel = trackLabel + " (";
                    if (hasArtist)
                    {
                        trackLabel = trackLabel + item.artist;
                        if (hasAlbum) {
                            trackLabel = trackLabel + ", " + item.album;
                        }
                        if (hasYear) {
                            trackLabel = trackLabel + ", " + item.year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackLabel = trackLabel + item.album;
                        if (hasYear) {
                            trackLabel = trackLabel + ", " + item.year;
                        }
                    }
                    else if (hasYear) {
                        trackLabel = trackLabel + item.year;
                    }
                    trackLabel = trackLabel + ")";
                }
                // The online url is appended only in the titled branch; an untitled item already
                // shows its url.
                if (item.isOnline())
                {
                    if (trackLabel.length() > 0) {
                        trackLabel = trackLabel + " ";
                    }
                    trackLabel = trackLabel + item.url;
                }
            }
        }
        return getString(R.string.listening_to, new Object[] { trackLabel });
    }
    
    /**
     * Storage step of the ringtone chain. It records the request, then sets the ringtone at once
     * when writing is already granted, shows a rationale dialog, or asks the system directly. The
     * menu action code doubles as the permission request code, so onRequestPermissionsResult can
     * tell which kind of sound to set.
     */
    private void requestStoragePermissionAndSet(int type, int index)
    {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = index;
        // When the permission is already granted, the ringtone is set at
        // once and the pending pair is cleared at the end.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Rationale dialog: the positive button asks for permission with the stored code.
                // Negative, any other button and cancel all drop the pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int choice)
                    {
                        switch (choice)
                        {
                            // Any answer other than positive drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio263136.this.pendingRequestCode = -1;
                                Audio263136.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio263136.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio263136.this.pendingRequestCode);

                                break;
                            default: 
                                Audio263136.this.pendingRequestCode = -1;
                                Audio263136.this.pendingTrackIndex = -1;
                            }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio263136.this.pendingRequestCode = -1;
                        Audio263136.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the request code is the type argument itself, the same value
                // stored in pendingRequestCode.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        }
        else
        {
            // Maps the menu action code to the ringtone type used by setRingtoneForItem and
            // getTypeLabel: 1 stays 1 (ringtone), 2 stays 2 (notification sound), and 3 becomes 4
            // (alarm sound). Any other code sets nothing and still clears the pending pair.
            switch (type)
            {
                case 1: 
                    setRingtoneForItem(index, 1);
                    break;
                case 2: 
                    setRingtoneForItem(index, 2);
                    break;
                case 3: 
                    setRingtoneForItem(index, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    /**
     * Final step of the track info chain. The pending item and task are cleared at once on the
     * calling thread, and the dialog work is posted to the handler. That work closes progress
     * dialog 3, builds the title and statistics text, and opens dialog 2, whose onPrepareDialog
     * copies the fields into views. Artist, album and year are always reset to empty here, so
     * their sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata)
    {
        this.pendingTrackInfoItem = null;
        this.trackInfoTask = null;
        if (this.handler != null) {
            this.handler.post(new Runnable()
            {
                public final void run()
                {
                    Audio263136.this.removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // StreamMetadata.empty() is compared by reference, so only that exact object
                    // or null counts as no metadata. Any other object, even one with blank values,
                    // takes the statistics branch.
                    if ((streamMetadata == null) || (streamMetadata == StreamMetadata.empty()))
                    {
                        Audio263136.this.trackInfoTitle = item.title;
                        Audio263136.this.trackInfoShoutcast = "";
                    }
                    else
                    {
                        // A non-empty stream title goes under the item title after a blank line.
                        // For example, "Radio" and "Live Set" give "Radio", an empty line, then
                        // "Live Set".
                        if (streamMetadata.getStreamTitle().length() > 0) {
                            Audio263136.this.trackInfoTitle = (item.title + newline + newline + streamMetadata.getStreamTitle());
                        } else {
                            Audio263136.this.trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, each formatted through a string resource.
                        Audio263136.this.trackInfoShoutcast = ((streamMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners) }) + newline + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(streamMetadata.peakListeners) }) + newline + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(streamMetadata.maxListeners) }) + newline + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(streamMetadata.bitrate) }));
                    }

                    Audio263136.this.trackInfoArtist = "";
                    Audio263136.this.trackInfoAlbum = "";
                    Audio263136.this.trackInfoYear = "";
                    Audio263136.this.trackInfoDescription = item.description;
                    Audio263136.this.trackInfoScrollY = 0;
                    Audio263136.this.showingTrackInfo = true;
                    Audio263136.this.showDialog(2);
                    Audio263136.this.isNewHtml(item.url);
                }
            });
        }
    }
    
    /**
     * Looks up the indicator on every call and does nothing when the layout lacks it. SHUFFLE only
     * switches the tint to accentColor and keeps whatever drawable is showing. SEQUENTIAL and any
     * other value reset the shuffle drawable with the inactive iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL: 
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE: 
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: 
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
            }
            
        }
    }
    
    /**
     * Applies a shuffle mode to both lists, redraws the indicator, persists the mode and
     * optionally toasts. The activity's list is shuffled first. The service's list is shuffled
     * only when there is no activity list or sameOrderAs says its order differs, so a service list
     * already in the new order is not shuffled again. Switching to SEQUENTIAL only sets the mode;
     * nothing here restores an earlier order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.sameOrderAs(this.playlist)))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        
        // The mode is stored by enum name under PLAYLIST_MODE in the same named file that
        // getShuffleMode reads. commit writes synchronously before returning.
        SharedPreferences preferences = getSharedPreferences("com.taltevo.awing.jaipongsunda.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }
    
    /**
     * Same lookup rule as the shuffle indicator. OFF and unknown values show the plain repeat icon
     * in iconColor. ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both
     * ending in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF: 
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK: 
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS: 
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: 
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
            }
            
        }
    }
    
    /**
     * Pushes the mode to the service and to the activity's list, either of which may be absent. It
     * then redraws the indicator and stores the enum name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        
        SharedPreferences preferences = getSharedPreferences("com.taltevo.awing.jaipongsunda.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }
    
    /**
     * OK/Cancel dialog. Both buttons share clickListener, which tells them apart by the button
     * value; cancelListener runs on back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * The pause button shows only while the service is playing and holds a list matching this
     * screen's; otherwise the play button shows. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean usePauseButton;
        if ((isPlaying) && (isCurrentPlaylistPlaying())) {
            usePauseButton = true;
        } else {
            usePauseButton = false;
        }
        if (this.playButton == null) {
            this.playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (this.playButton != null) {
            if (usePauseButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            if (usePauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * False for null and for a value equal to lastBadHtml. For example, with lastBadHtml "x",
     * isNewHtml("x") is false and isNewHtml("y") is true.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && (!html.equals(this.lastBadHtml));
    }
    
    /**
     * Write-settings step of the ringtone chain, used when canWriteSettings is false. The positive
     * button opens the system screen for this package with request code 50, and onActivityResult
     * continues with requestStoragePermissionAndSet when the grant is present. Every other answer
     * drops the pending pair.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int choice)
            {
                switch (choice)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent manageIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        manageIntent.setData(Uri.parse("package:com.taltevo.awing.jaipongsunda"));
                        Audio263136.this.startActivityForResult(manageIntent, 50);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio263136.this.pendingRequestCode = -1;
                        Audio263136.this.pendingTrackIndex = -1;
                        break;
                    default: 
                        Audio263136.this.pendingRequestCode = -1;
                        Audio263136.this.pendingTrackIndex = -1;
                    }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialog)
            {
                Audio263136.this.pendingRequestCode = -1;
                Audio263136.this.pendingTrackIndex = -1;
            }
        });
    }
    
    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Returns without changes when the service or the new list is absent.
        if ((this.audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareCompare();
                // If the service's list is identical to the activity's current list, no index work
                // is needed. Otherwise a service list that does not match the new one ends the
                // method before setPlaylist, so the service keeps its own.
                if (!servicePlaylist.isIdentical(this.playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused only while it still points at the item
                    // the service is playing. Otherwise the new list is searched for that item,
                    // first by item and then by url. Example: the service is at index 4 playing
                    // track T, but its row 4 holds another track; T is found at index 2 of the new
                    // list, so 2 becomes current.
                    int index = servicePlaylist.currentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.itemAt(index), this.audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state into the new list before the hand-over.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no list at all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    
    /**
     * Sets accentColor and iconColor, then tints the control views. The argument is a colour from
     * onToolbarSwatchReady or -1. A value of -1 takes the text colour of the toolbar theme, and if
     * that theme attribute is absent accentColor keeps its value. iconColor is accentColor dimmed
     * through that theme, or accentColor itself without the theme. Each view is optional.
     */
    private void applyThemeColors(int background)
    {
        if (background == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.textColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        }
        else
        {
            this.accentColor = background;
        }
        this.iconColor = accentColor;
        
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconColor = ThemeUtils.dimColor(ThemeUtils.themedContext(this, toolbarTheme), this.accentColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }
    }
    
    private void setRingtoneForItem(int index, int type)
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Any other storage state ends with a
        // toast that names the ringtone type.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            AudioItem ringtoneItem = null;
            if (this.playlist != null)
            {
                if (this.playlist.isValidIndex(index)) {
                    ringtoneItem = this.playlist.itemAt(index);
                }
                if (ringtoneItem != null)
                {
                    // Live streams are refused. The ringtone type (1) also needs a phone-capable
                    // device, while notification and alarm types do not. SetRingtoneService
                    // receives the item, its playlist folder and the type.
                    if (ringtoneItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getTypeLabel(type) }), Toast.LENGTH_LONG).show();
                    } else if ((isPhoneCapable()) || (type != 1)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.taltevo.awing.jaipongsunda.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        intent.putExtra("com.taltevo.awing.jaipongsunda.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.taltevo.awing.jaipongsunda.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getTypeLabel(type) }), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Text views are looked up once and cached; onStop does not clear totalTimeView or
     * currentTimeView.
     */
    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = ((TextView)findViewById(R.id.time_total));
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }
    
    /**
     * Starts playback of a row. The activity's list gets the new current index, and the row item
     * comes from the adapter, which shows the same list. Only when both the item and the service
     * exist does the service receive the list and a play intent carrying the row as TRACK_INDEX.
     * recyclerView must already be set, as onCreate does.
     */
    private void playTrackAt(int position)
    {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if ((selectedItem != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;

            this.audioService.setResumePlayback(false);
            Intent intent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
            intent.putExtra("com.taltevo.awing.jaipongsunda.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar take fresh now-playing text from
            // the service.
            this.trackTitleView = null;
            // If the connection is not yet up, the same play intent is used to bind, and
            // onServiceConnected then runs updateSeekBar.
            if (!this.serviceBound)
            {
                this.serviceStartRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }
    
    private void setCurrentTimeText(String timeText)
    {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView)findViewById(R.id.time_current));
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }
    
    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Label for a ringtone type in the 1, 2, 4 scheme; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        String label;
        switch (type)
        {
            case 1: 
                label = getString(R.string.ringtone);
                break;
            case 2: 
                label = getString(R.string.notification_sound);
                break;
            case 4: 
                label = getString(R.string.alarm_sound);
                break;
            default: 
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }
    
    /**
     * statusText is updated even when the view is absent.
     */
    private void setTrackTitle(String titleText)
    {
        this.statusText = titleText;
        if (this.trackTitleView == null) {
            this.trackTitleView = ((TextView)findViewById(R.id.track_title));
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(titleText);
        }
    }
    
    /**
     * Asks the playlist manager to expand the playlist from the resource arrays. The builder gets
     * only the path, modes and owner key, not items, and the result is handed over through the
     * static setLoadedPlaylist before the intent is sent. The intent names the four resource
     * arrays and the file to save into after expanding. The PLAYLIST_EXPANDED branch of
     * PlaylistManagerReceiver reads the outcome and hides the spinner started here.
     */
    private void launchPlaylistManager()
    {
        Intent intent = new Intent("com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio263136_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio263136/playlist_649141_617121_263136";
        builder.createMode = Playlist.CreateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerKey = getClass().getName();
        Playlist builtPlaylist = builder.build();
        Audio263136_PlaylistManager.setLoadedPlaylist(builtPlaylist);
        intent.putExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio263136_track_files);
        intent.putExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio263136_track_titles);
        intent.putExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio263136_track_descriptions);
        intent.putExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio263136_track_types);
        intent.putExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.FILENAME", "Audio263136_playlist.json");
        intent.putExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }
    
    /**
     * Binds the activity's list to the list view. The first call creates the PlaylistAdapter with
     * this screen as row click and context menu listener, and later calls swap its list. The
     * scroll position stored by saveListPosition is restored next.
     */
    private void refreshPlaylistAdapter()
    {
        if (this.recyclerView != null)
        {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio263136));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences is the per-activity file, separate from the named file that holds the
            // shuffle and repeat modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending start (refreshOnConnect) plays from track 0 only if the service is
            // preparing or is paused on a different list; the flag is cleared either way.
            if ((this.refreshOnConnect) && (this.playlist != null) && (this.audioService != null))
            {
                boolean sameAsService = this.playlist.matches(this.audioService.getPlaylist());
                if ((this.audioService.isPreparing()) || ((this.audioService.isPaused()) && (!sameAsService))) {
                    playTrackAt(0);
                }
                this.refreshOnConnect = false;
            }
        }
    }
    
    /**
     * Reads the saved REPEAT_MODE, with OFF as the default. Enum.valueOf never returns null and
     * throws IllegalArgumentException for a stored name the enum lacks, so the fallback chain
     * (list, then service, then OFF) runs only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getSharedPreferences("com.taltevo.awing.jaipongsunda.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null)
        {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same scheme as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getSharedPreferences("com.taltevo.awing.jaipongsunda.AudioActivity", MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null)
        {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Stores the first fully visible row under listIndex (NO_POSITION becomes 0), plus the
     * playlist state name and current index. It runs on pause and before a refresh, and does
     * nothing until the layout manager exists.
     */
    private void saveListPosition()
    {
        if (this.layoutManager != null)
        {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * True whenever the service holds a list matching this screen's, whether or not audio is
     * playing. Most controls use it to choose between commanding the service and acting on the
     * local list.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
    }
    
    /**
     * Before API 23 (M) there is no runtime grant for writing system settings, so the result is
     * true; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    /**
     * An absent TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE gives false.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Swaps the refresh action for a progress layout, or records the request when the menu has not
     * been created yet.
     */
    private void showRefreshProgress()
    {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.audio_refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }
    
    /**
     * Also clears the flag, so a later onCreateOptionsMenu does not restart the spinner.
     */
    private void hideRefreshProgress()
    {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Resyncs the seek bar and time labels with the service. The bar is looked up on each call and
     * is enabled only while the service holds this screen's list. For a prepared track the bar's
     * range becomes the duration and the thumb the position, so duration 300 and position 100
     * place it a third of the way along, and progressUpdater is scheduled while playing. An
     * unprepared track shows progress 0.
     */
    private void updateSeekBar()
    {
        this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if (this.seekBar != null)
        {
            if ((this.audioService != null) && (isCurrentPlaylistPlaying()))
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared())
                {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                // A user drag seeks the service only while its list matches this screen's; the
                // time label follows the thumb either way. Changes made by code (fromUser false)
                // are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if ((fromUser) && (Audio263136.this.audioService != null))
                        {
                            if (Audio263136.this.isCurrentPlaylistPlaying()) {
                                Audio263136.this.audioService.seekTo(progress);
                            }
                            Audio263136.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {}
                    
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {}
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Hands the current list over through the static setter before the SAVE intent, the same
     * channel launchPlaylistManager uses.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.action.SAVE", null, this, Audio263136_PlaylistManager.class);
        intent.putExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.FILENAME", "Audio263136_playlist.json");
        Audio263136_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }
    
    @Override
    public final void onRowClick(int position)
    {
        // Negative positions are ignored; RecyclerView.NO_POSITION is -1.
        if (position >= 0)
        {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Each entry carries the action code as its group id and the row as its item id, and
     * onContextItemSelected reads them back. The track info entry is added only when the row has
     * an item, and the ringtone entry only on a phone-capable device.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position)
    {
        if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
        {
            AudioItem item = this.playlist.itemAt(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((this.ringtoneMenuEnabled) && (isPhoneCapable())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio263136_activity_title);
    }
    
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    /**
     * Class names read from the activity_000_classes array.
     */
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }
    
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsAndSet. With the grant present and a full pending pair, the chain
     * continues to the storage step, which records the same pair again; without the grant the pair
     * is dropped. Other codes only reach super.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Handles control button clicks. Play, pause and stop go to the service as intents, and play
     * also hands the service this screen's list and the current index (0 without a list). Every
     * branch tolerates an absent service.
     */
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getActionPlay(), null, Audio263136.this, this.audioService.getClass());
                    intent.putExtra("com.taltevo.awing.jaipongsunda.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
                    intent.putExtra("com.taltevo.awing.jaipongsunda.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getActionPause(), null, Audio263136.this, this.audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getActionStop(), null, Audio263136.this, this.audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                // Previous and next command the service only when it holds this screen's list.
                // Otherwise they move the local list's cursor and redraw every row, and with no
                // list a toast reports it.
                if (isCurrentPlaylistPlaying())
                {
                    startService(new Intent(this.audioService.getActionRewind(), null, Audio263136.this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    startService(new Intent(this.audioService.getActionSkip(), null, Audio263136.this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved value, not on the
                // list.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode)
                {
                case OFF: 
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK: 
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS: 
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                
            }
        }
    }
    
    /**
     * Dispatches a row context menu choice, where the item id is the row and the group id the
     * action. An item id of -1 goes to super, as does any unknown group; otherwise the result is
     * true.
     */
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled = true;
        int position = menuItem.getItemId();
        if (position == -1) {
            handled = super.onContextItemSelected(menuItem);
        } else {
            int action = menuItem.getGroupId();
            switch (action)
            {
            // Ringtone, notification and alarm actions need write-settings access first. With it
            // they go straight to the storage permission step; without it they go to the
            // write-settings dialog, which resumes the chain from onActivityResult.
            case 1: 
                if (this.ringtoneMenuEnabled)
                {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsAndSet(1, position);
                    }
                }
                break;
            case 2: 
                if (this.notificationMenuEnabled)
                {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsAndSet(2, position);
                    }
                }
                break;
            case 3: 
                if (this.alarmMenuEnabled)
                {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsAndSet(3, position);
                    }
                }
                break;
            // Shares buildTrackLabel's text for the row through a plain-text SEND intent, falling
            // back to the app name when the text is empty. An absent list or item shows a toast
            // instead.
            case 4: 
                if (this.shareMenuEnabled)
                {
                    Intent intent = null;
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.itemAt(position);
                        if (item != null)
                        {
                            String shareText = buildTrackLabel(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[] { AppResources.getAppName(this, this.defaultColor) });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the row item and opens progress dialog 3; onPrepareDialog for that id starts
            // the metadata task.
            case 6: 
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.itemAt(position);
                    if (item != null)
                    {
                        item.source.isLive();
                        this.pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Downloads cacheable, non-live items. Group 11 asks for autoplay after the download
            // and group 12 does not. With no bound cache service, the same request goes out as a
            // DOWNLOAD intent to AudioCacheService.
            case 11: 
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.itemAt(position);
                    if ((item != null) && (item.isCacheable()) && (item.source.isLive() == false))
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.download(item.url, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.taltevo.awing.jaipongsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.taltevo.awing.jaipongsunda.extra.FROM_URI", item.url);
                            intent.putExtra("com.taltevo.awing.jaipongsunda.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: 
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.itemAt(position);
                    if ((item != null) && (item.isCacheable()) && (item.source.isLive() == false))
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.download(item.url, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.taltevo.awing.jaipongsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.taltevo.awing.jaipongsunda.extra.FROM_URI", item.url);
                            intent.putExtra("com.taltevo.awing.jaipongsunda.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case 13: 
                if ((this.playlist != null) && (this.audioCacheService != null))
                {
                    AudioItem item = this.playlist.itemAt(position);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.url);
                    }
                }
                break;
            case 14: 
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15: 
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only on the row that is the current track of the list
            // the service holds.
            case 16: 
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean isActiveRow = (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
                    if (isActiveRow)
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setResumePlayback(false);
                        Intent intent = new Intent(this.audioService.getActionPause(), null, Audio263136.this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: 
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean isActiveRow = (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
                    if (isActiveRow)
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setResumePlayback(false);
                        Intent intent = new Intent(this.audioService.getActionStop(), null, Audio263136.this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Restarts a row. On the service's current row it seeks to 0 and, when the cache
            // service is bound, resets that url's stored progress. On any other row only the
            // stored progress is reset, and only with a bound cache service. Rows are redrawn only
            // when something was reset.
            case 18: 
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean doRefresh = false;
                    if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.urlAt(position), 0);
                        }
                        doRefresh = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setProgress(this.playlist.urlAt(position), 0);
                        doRefresh = true;
                    }
                    if (doRefresh)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, either directly or through a DELETE intent.
            case 19: 
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.itemAt(position);
                    if (item != null)
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteCachedFile(item.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.taltevo.awing.jaipongsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.taltevo.awing.jaipongsunda.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default: 
                handled = super.onContextItemSelected(menuItem);
            }
        }
        return handled;
    }
    
    /**
     * Wires the controls, restores state and chooses where the playlist comes from. If the manager
     * is not already loading, an expandable playlist is requested with a LOAD intent and arrives
     * later through PlaylistManagerReceiver, while a plain one is built here from the four
     * resource arrays and shown at once. If the manager is already loading, its broadcast will
     * deliver the list, so only the flags and spinner are restored.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio263136_activity_title);
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the stub does not override the id of the inflated root, so the
            // layout's own id stays on it.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = controlsStub.inflate();
            if (inflatedControls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // defaultColor stays -1 until this point and is filled only once.
        if (this.defaultColor == -1) {
            this.defaultColor = AppResources.getDefaultColor(this);
        }
        boolean resumingTrackInfo = false;
        boolean hasPendingTrackInfo = false;

        // Restores the keys written by onSaveInstanceState; the lastBadHtml key is "LastBad7Html"
        // on both sides.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            this.pendingTrackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
            if (this.pendingTrackInfoItem != null) {
                hasPendingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            
            // resumingTrackInfo is true only after a recreation that had a track info fetch
            // pending.
            resumingTrackInfo = hasPendingTrackInfo;
        }
        this.refreshOnConnect = false;
        if (!Audio263136_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio263136_track_types, R.array.Audio263136_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // The maximum age is 0 while the track info dialog is showing or a fetch is being
                // resumed, and 86,400,000 ms (24 hours) otherwise.
                long cacheMillis = this.showingTrackInfo ? 0L : resumingTrackInfo ? 0L : 86400000L;
                Intent intent = new Intent("com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.action.LOAD", null, this, Audio263136_PlaylistManager.class);
                intent.putExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.FILENAME", "Audio263136_playlist.json");
                intent.putExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMillis);
                startService(intent);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio263136/playlist_649141_617121_263136";
                builder = builder.items(this, R.array.Audio263136_track_files, R.array.Audio263136_track_titles, R.array.Audio263136_track_descriptions, R.array.Audio263136_track_types);
                builder.createMode = Playlist.CreateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerKey = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start while a load is running, the flags are recomputed from the resource
            // arrays; after a recreation the saved values stay.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio263136_track_types, R.array.Audio263136_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio263136_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdController.initialize();
        
        // "window" is the value of Context.WINDOW_SERVICE.
        WindowManager windowManager = (WindowManager)getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 takes the accent from the toolbar theme; onToolbarSwatchReady can repaint later with
        // a real colour.
        applyThemeColors(-1);
    }
    
    /**
     * Dialog 3 is an indeterminate "getting track info" spinner. Cancelling it while a task runs
     * cancels the task and removes the dialog, so the next showDialog(3) builds a new one. Dialog
     * 2 shows trackInfoView, and its OK button and cancel both clear showingTrackInfo. Other ids
     * go to super.
     */
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 3: 
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface unused)
                    {
                        if (Audio263136.this.trackInfoTask != null)
                        {
                            Audio263136.this.trackInfoTask.cancel(true);
                            Audio263136.this.trackInfoTask = null;
                            Audio263136.this.pendingTrackInfoItem = null;
                            Audio263136.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            case 2: 
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                        Audio263136.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio263136.this.showingTrackInfo = false;
                    }
                }).create();
        }
        return super.onCreateDialog(id);
    }
    
    /**
     * Inflates the options menu. The share item is shown as an action-bar icon when enabled and
     * removed otherwise. The refresh item is kept only when needRefreshAction is set, and a
     * spinner requested before the menu existed starts now.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Cancels any metadata task and drops the pending item and the service reference.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }
    
    /**
     * Handles the options menu. Refresh stores the scroll position, then asks the manager to
     * expand the playlist again. The shuffle entries report false, so the base class also sees
     * them, and the repeat entries report true only when a list exists. Anything not handled here
     * is offered to super.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean menuItemHandled;
        switch (menuItem.getItemId())
        {
            case R.id.refresh: 
                saveListPosition();
                launchPlaylistManager();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                menuItemHandled = true;
                break;
            case R.id.goto_current_track: 
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menuItemHandled = true;
                break;
            case R.id.shuffle_mode_on: 
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                menuItemHandled = false;
                break;
            case R.id.shuffle_mode_off: 
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                menuItemHandled = false;
                break;
            case R.id.repeat_mode_all: 
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menuItemHandled = true;
                }
                else
                {
                    menuItemHandled = false;
                }
                break;
            case R.id.repeat_mode_single: 
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menuItemHandled = true;
                }
                else
                {
                    menuItemHandled = false;
                }
                break;
            case R.id.repeat_mode_off: 
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    menuItemHandled = true;
                }
                else
                {
                    menuItemHandled = false;
                }
                break;
            case R.id.stop: 
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getActionStop(), null, Audio263136.this, this.audioService.getClass()));
                }
                menuItemHandled = true;
                break;
            // The share text comes from the service's now-playing text when a track is prepared,
            // skipping the no_track placeholder and appending the url for online items. Otherwise
            // it comes from the list's current item, and failing both from the app name.
            case R.id.share: 
                String shareText = "";
                if ((this.audioService != null) && (this.audioService.isPrepared()))
                {
                    String title = this.audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, new Object[] { title });
                    }
                    AudioItem serviceItem = this.audioService.getCurrentItem();
                    if ((serviceItem != null) && (serviceItem.isOnline()))
                    {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + serviceItem.url;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.currentIndex() != -1))
                {
                    shareText = buildTrackLabel(this.playlist.currentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[] { AppResources.getAppName(this, this.defaultColor) });
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                menuItemHandled = true;
                break;
            default: 
                menuItemHandled = false;
        }
        return (menuItemHandled) || (super.onOptionsItemSelected(menuItem));
    }
    
    /**
     * Stores the list position each time the screen leaves the foreground.
     */
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }
    
    /**
     * Fills managed dialogs before each showing. For dialog 2, each of the title, artist, album,
     * year, statistics and description sections is shown (0 is View.VISIBLE) when its field has
     * text and hidden (8 is View.GONE) otherwise, and an empty title shows track_has_no_title. For
     * dialog 3 it starts the metadata fetch for pendingTrackInfoItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if ((this.showingTrackInfo) && (this.trackInfoView != null))
            {
                TextView trackInfoTitleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleText != null)
                {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        trackInfoTitleText.setText(this.trackInfoTitle);
                    } else {
                        trackInfoTitleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                else
                {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                }
                else
                {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                }
                else
                {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted so that it runs after the dialog is laid out.
                        // trackInfoScrollY comes from saved state, or is 0 after showTrackInfo.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Audio263136.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem trackInfoItem = this.pendingTrackInfoItem;
            if (trackInfoItem != null)
            {
                MetadataReceiver metadataReceiver;
                // Live items are fetched by MetadataTask from their url unless isNewHtml rejects
                // the url, in which case empty metadata is shown at once. Success clears
                // lastBadHtml, and failure records lastHtml and shows empty metadata.
                if (trackInfoItem.source.isLive())
                {
                    if (isNewHtml(trackInfoItem.url))
                    {
                        this.pendingTrackInfoItem = trackInfoItem;
                        metadataReceiver = new MetadataReceiver()
                        {
                            public final void onTrackInfoLoaded(StreamMetadata metadata)
                            {
                                Audio263136.this.lastBadHtml = null;
                                Audio263136.this.showTrackInfo(trackInfoItem, metadata);
                            }
                            
                            public final void receiveMetadataError(StreamMetadata emptyMetadata, Exception exc, String lastHtml)
                            {
                                Audio263136.this.lastBadHtml = lastHtml;
                                Audio263136.this.showTrackInfo(trackInfoItem, StreamMetadata.empty());
                            }
                        };
                        MetadataTask task = new MetadataTask(metadataReceiver);
                        this.trackInfoTask = task;
                        task.execute(new String[] { trackInfoItem.url });
                    }
                    else
                    {
                        showTrackInfo(trackInfoItem, StreamMetadata.empty());
                    }
                }
                else
                {
                    this.pendingTrackInfoItem = trackInfoItem;
                    metadataReceiver = new MetadataReceiver()
                    {
                        public final void onTrackInfoLoaded(StreamMetadata metadata)
                        {
                            Audio263136.this.lastBadHtml = null;
                            Audio263136.this.showTrackInfo(trackInfoItem, metadata);
                        }
                        
                        public final void receiveMetadataError(StreamMetadata emptyMetadata, Exception exc, String lastHtml)
                        {
                            Audio263136.this.lastBadHtml = lastHtml;
                            Audio263136.this.showTrackInfo(trackInfoItem, StreamMetadata.empty());
                        }
                    };
                    // For non-live items, assets are read through an AssetFileDescriptor by
                    // AssetMetadataTask and other items by FileMetadataTask from the url. Both
                    // report to the same kind of receiver as the live case.
                    if (trackInfoItem.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(metadataReceiver);
                        this.trackInfoTask = task;
                        try
                        {
                            // The asset path is the playlist folder plus the url when a folder is
                            // set; for example, folder "music" and url "a.mp3" give "music/a.mp3".
                            String assetPath = trackInfoItem.url;
                            String assetFolder = (this.playlist != null) ? this.playlist.folder : null;
                            if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[] { fileDescriptor });
                        }
                        catch (IOException ioExc)
                        {
                            // An asset that cannot be opened still ends in dialog 2 with empty
                            // metadata, posted through the handler.
                            ioExc.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        Audio263136.this.showTrackInfo(trackInfoItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask task = new FileMetadataTask(metadataReceiver);
                        this.trackInfoTask = task;
                        task.execute(new String[] { trackInfoItem.url });
                    }
                }
            }
            else if (this.handler != null)
            {
                // With no pending item, the spinner is removed through the handler, after this
                // prepare call has returned.
                this.handler.post(new Runnable()
                {
                    public final void run()
                    {
                        Audio263136.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes; unknown repeat
     * values check the "off" entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode)
                {
                    case OFF: 
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK: 
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS: 
                        itemId = R.id.repeat_mode_all;
                        break;
                    default: 
                        itemId = R.id.repeat_mode_off;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The request code is the menu action code passed by requestStoragePermissionAndSet, mapped to
     * ringtone types 1, 2 and 4 as there. The pending pair is cleared afterwards for every code,
     * including those passed to super.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: 
                // An empty grantResults array, as delivered when the request is interrupted,
                // counts as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(this.pendingTrackIndex, 1);
                }
                break;
            case 2: 
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(this.pendingTrackIndex, 2);
                }
                break;
            case 3: 
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(this.pendingTrackIndex, 4);
                }
                break;
            default: 
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * Refreshes ads on restart, only for expandable playlists.
     */
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable) {
            AdController.refresh();
        }
    }
    
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    protected void onResume()
    {
        super.onResume();
    }
    
    /**
     * Marks that a configuration change is retaining the instance; onPause clears the mark.
     */
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the track info fields and flags that onCreate reads back. The dialog's scroll offset
     * is saved only while the dialog is showing and its view exists; otherwise onCreate reads the
     * default 0.
     */
    public void onSaveInstanceState(Bundle saveInstanceState)
    {
        super.onSaveInstanceState(saveInstanceState);
        if (this.pendingTrackInfoItem != null) {
            saveInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        saveInstanceState.putString("LastBad7Html", this.lastBadHtml);
        saveInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null))
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                saveInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        saveInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        saveInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        saveInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        saveInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        saveInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        saveInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        saveInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        saveInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        saveInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        saveInstanceState.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds the audio service at most once per start, since the request flag blocks a second bind
     * while the first is pending, and BIND_AUTO_CREATE creates the service if needed. It registers
     * each of the three receivers that is not already registered and resyncs the seek bar, which
     * stays disabled until the connection arrives.
     */
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if ((!this.serviceBound) && (!this.serviceStartRequested))
        {
            this.serviceStartRequested = true;
            Intent intent = new Intent("com.taltevo.awing.jaipongsunda.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.taltevo.awing.jaipongsunda.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        if (this.audioServiceReceiver == null)
        {
            filter = new IntentFilter("com.taltevo.awing.jaipongsunda.broadcast.STATE_CHANGED");
            filter.addAction("com.taltevo.awing.jaipongsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.taltevo.awing.jaipongsunda.broadcast.POSITION_CHANGED");
            filter.addAction("com.taltevo.awing.jaipongsunda.broadcast.TRACK_CHANGED");
            filter.addAction("com.taltevo.awing.jaipongsunda.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null)
        {
            filter = new IntentFilter("com.taltevo.awing.jaipongsunda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.taltevo.awing.jaipongsunda.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null)
        {
            filter = new IntentFilter("com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }
    
    /**
     * Saves an expandable playlist unless a save is already running, cancels cache sync, unbinds
     * and unregisters the three receivers. It also drops the cached title and seek bar views so
     * the next start looks them up again.
     */
    protected void onStop()
    {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio263136_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still pending, or one whose service disconnected, is unbound too. Unbinding
        // resets serviceStartRequested as well, otherwise onStart() would never bind again.
        if (this.serviceBound || this.serviceStartRequested)
        {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        if (this.audioServiceReceiver != null)
        {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null)
        {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }
    
    /**
     * -1 means no toolbar background colour; any other value paints the controls bar. The
     * foreground colour, which may also be -1, becomes the accent through applyThemeColors.
     */
    protected void onToolbarSwatchReady(int background, int foreground)
    {
        if (background != -1)
        {
            this.toolbarColor = background;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(foreground);
    }
    
    protected void onUserLeaveHint() {}
    
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {}
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.taltevo.awing.jaipongsunda.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.taltevo.awing.jaipongsunda.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Receives results from the playlist manager. LOADED and EXPANDED install the delivered list
     * with the saved modes, merge it with the service and redraw; LOADED also saves it and resyncs
     * the seek bar, while EXPANDED ends the spinner. NOT_LOADED starts an expansion from
     * resources, SAVED is ignored, and ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because it compares the service's list
                // with the old one. The service also takes the new list when it has none or when
                // it held the list being replaced.
                boolean serviceTakesNewList = (audioService != null) && (
                    (audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio263136_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (serviceTakesNewList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on this screen's list gets the blinking label again after
                    // the reload.
                    if ((audioService != null) && (isCurrentPlaylistPlaying()) && (
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) &&
                        (timeBlinker != null)) {
                        timeBlinker.start();
                    }
                }
            }
            else if ("com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                launchPlaylistManager();
            }
            else if ("com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceTakesNewList = (audioService != null) && (
                    (audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio263136_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceTakesNewList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if (!"com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                if ("com.taltevo.awing.jaipongsunda.Audio263136.PlaylistManager.broadcast.ERROR".equals(action))
                {
                    String statusValue = intent.getStringExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.STATUS");
                    if (statusValue != null)
                    {
                        // PlaylistStatus.valueOf throws IllegalArgumentException for a status name
                        // the enum lacks.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                        switch (status)
                        {
                            case ERROR_EXPANDING: 
                                hideRefreshProgress();
                        }
                    }
                }
            }
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        
        /**
         * Follows AudioService broadcasts, but only while the service holds this screen's list;
         * broadcasts about any other list are ignored.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.taltevo.awing.jaipongsunda.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.taltevo.awing.jaipongsunda.extra.STATE");
                    intent.getIntExtra("com.taltevo.awing.jaipongsunda.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra makes valueOf throw NullPointerException, and an
                    // unknown name throws IllegalArgumentException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state)
                    {
                        // Paused shows play and blinks the time label. Preparing takes the new
                        // title, shows pause and resets the time. Playing resyncs the seek bar.
                        // Stopped resets and blanks the title unless it is already no_track. Every
                        // state then redraws all rows.
                        case Paused: 
                            updatePlayPauseButtons(false);
                            if (timeBlinker != null)
                            {
                                timeBlinker.start();
                                break;
                            }
                            break;
                        case Preparing: 
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((timeBlinker != null) && (currentTimeView != null))
                            {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing: 
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((timeBlinker != null) && (currentTimeView != null))
                            {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped: 
                            if (seekBar == null) {
                                seekBar = ((SeekBar)findViewById(R.id.seekbar));
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((timeBlinker != null) && (currentTimeView != null))
                            {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.taltevo.awing.jaipongsunda.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.taltevo.awing.jaipongsunda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.taltevo.awing.jaipongsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text becomes no_track. While the service is stopped, real text is
                    // replaced by an empty title if the current title is not the placeholder; for
                    // example, a stopped service announcing "Song" while the title shows "Song"
                    // leaves the title blank.
                    String nowPlaying = intent.getStringExtra("com.taltevo.awing.jaipongsunda.extra.NOW_PLAYING_TEXT");
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                }
                else if ("com.taltevo.awing.jaipongsunda.broadcast.TRACK_CHANGED".equals(action))
                {

                }
                else if ("com.taltevo.awing.jaipongsunda.broadcast.ERROR".equals(action))
                {
                    // An error replaces the title with its message.
                    String errorMessage = intent.getStringExtra("com.taltevo.awing.jaipongsunda.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    /**
     * Reconciles the cache service's records with the playlist and the playback state on a
     * background thread, reading the activity's fields through activity. Downloaded flags are
     * dropped for files that are gone, queued items are downloaded when auto download is on, and
     * the current row's transfer status mirrors the player. It returns whether any record changed,
     * and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio263136 activity;
        
        protected final Object doInBackground(Object[] unused)
        {
            boolean changed = false;
            if ((this.activity.playlist != null) && (this.activity.audioCacheService != null))
            {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null)
                {
                    boolean matchingPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the lists do not match, AudioItem.empty() is the comparison target
                    // instead of the service's current item.
                    AudioItem nowAudioItem = matchingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++)
                    {
                        AudioItem item = this.activity.playlist.itemAt(i);
                        if (item != null)
                        {
                            String url = item.url;
                            boolean isNowPlaying = item.sameAs(nowAudioItem);
                            boolean alreadyDownloadedAndValid;
                            if (this.activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    // A download counts only if caching is enabled, the url is
                                    // non-empty and a file exists at the cache path. For example,
                                    // a record marked downloaded whose file was deleted is set
                                    // back to not downloaded.
                                    alreadyDownloadedAndValid = cacheEnabled && (this.activity.audioCacheService != null) && (url != null) && (url.length() > 0) && new File(this.activity.audioCacheService.getFilePath(url)).exists();

                                    if (!alreadyDownloadedAndValid)
                                    {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.TransferStatus transferStatus = cacheItem.status;
                                // QUEUED entries are downloaded without autoplay only for
                                // cacheable, non-live items when auto download is on. PLAYING or
                                // STREAMING entries that are not the current row, or any row when
                                // the lists differ, become STOPPED.
                                if ((autoDownloadEnabled) && (transferStatus == CacheItem.TransferStatus.QUEUED))
                                {
                                    if ((item.isCacheable()) && (!item.source.isLive()))
                                    {
                                        this.activity.audioCacheService.download(item.url, false, false);
                                    }
                                }
                                else if (((transferStatus == CacheItem.TransferStatus.PLAYING) || (transferStatus == CacheItem.TransferStatus.STREAMING)) &&
                                    (!matchingPlaylist || !isNowPlaying))
                                {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.TransferStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's status follows the player: STREAMING or PLAYING
                            // while it plays and PAUSED while paused. No status is set when it is
                            // neither.
                            if (matchingPlaylist)
                            {
                                if (isNowPlaying)
                                {
                                    if (this.activity.audioService.isPlaying())
                                    {
                                        if (this.activity.audioService.isStreaming())
                                        {
                                            this.activity.audioCacheService.setStatus(url, CacheItem.TransferStatus.STREAMING);
                                            changed = true;
                                        }
                                        else
                                        {
                                            this.activity.audioCacheService.setStatus(url, CacheItem.TransferStatus.PLAYING);
                                            changed = true;
                                        }
                                    }
                                    else if (this.activity.audioService.isPaused())
                                    {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.TransferStatus.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the downloaded check runs.
                    int size = this.activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++)
                    {
                        AudioItem item = this.activity.playlist.itemAt(i);
                        if (item != null)
                        {
                            String url = item.url;
                            boolean alreadyDownloadedAndValid;
                            if (this.activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    alreadyDownloadedAndValid = cacheEnabled && (this.activity.audioCacheService != null) && (url != null) && (url.length() > 0) && new File(this.activity.audioCacheService.getFilePath(url)).exists();

                                    if (!alreadyDownloadedAndValid)
                                    {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
        
        protected final void onCancelled() {}
        
        /**
         * No redraw after a cancel or when nothing changed.
         */
        protected final void onPostExecute(Object objResult)
        {
            Boolean result = (Boolean)objResult;
            if ((!isCancelled()) && 
                (result.booleanValue()) && 
                (this.activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
