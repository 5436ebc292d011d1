package com.taltevo.awing.jaipongsunda;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.text.format.DateUtils;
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
 * Implements the control bar's click listener and the playlist adapter's row-click and
 * row-context-menu callbacks, so every row and button reports back to this activity. The parent
 * supplies content view, toolbar and analytics hooks through the overridden getters below.
 */
public class Audio263142 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {

    // sound types passed to SetRingtoneService
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    /**
     * The sound-type values 1, 2 and 4 are separate from the request codes below.
     * setRingtoneWithPermission and onRequestPermissionsResult translate request 1 to RINGTONE, 2
     * to NOTIFICATION and 3 to ALARM (4), so the two sets must not be swapped.
     */
    private static final int ALARM = 4;

    // permission request codes
    private static final int RINGTONE_REQUEST = 1;
    /**
     * These codes are stored in permissionRequestCode and passed to requestPermissions, so the
     * same value comes back in onRequestPermissionsResult and selects the sound type.
     */
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    /**
     * Result code for the write-settings screen started from requestWriteSettingsPermission.
     * onActivityResult checks for 50, which lies outside the 1 to 3 range used for runtime
     * permission requests.
     */
    private static final int PERMISSION_REQUEST_CODE = 50;

    // dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog ids for showDialog and removeDialog. onCreateDialog builds each one and
     * onPrepareDialog fills it or starts its work; other ids go to the parent.
     */
    private static final int DIALOG_TRACK_INFO_GETTER = 3;

    // context menu groups
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION = 2;
    private static final int SET_AS_ALARM = 3;
    private static final int SHARE = 4;
    private static final int GET_TRACK_INFO = 6;
    private static final int ADD_TO_CACHE = 11;
    private static final int ADD_TO_CACHE_WITHOUT_PLAYING = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY = 14;
    private static final int RESUME = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int REWIND = 18;
    private static final int DELETE_FROM_CACHE = 19;

    private static boolean firstRun = true;
    /**
     * File name handed to the playlist manager for LOAD, EXPAND and SAVE, so all three act on the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio263142_playlist.json";
    private static final String ACTIVITY_TYPE = "Audio";
    private static final String ACTIVITY_STARTED_EVENT = "_event";

    /**
     * The named preferences hold only the shuffle and repeat mode names. List scroll position,
     * player state and current track go to getPreferences, which is private to this activity.
     */
    private static final String PREFS_NAME = "com.taltevo.awing.jaipongsunda.AudioActivity";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_INDEX_PREF = "listIndex";
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";

    private static final String CACHE_FILENAME = "Audio263142_cache.dat";
    /**
     * Assigned as the builder path of every playlist built here: the resource-built list in
     * onCreate and the one handed to the manager in expandPlaylist.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio263142" + "/playlist_" + 649141 + "_" + 617121 + "_" + 263142;

    /**
     * Static, so one checker serves all instances; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 marks the value as not yet read. onCreate fills it once from AppResources, and the share
     * paths pass it to getAppName.
     */
    int defaultColor = -1;
    /**
     * Both fields hold -1 when no ringtone-type request is pending. They are set before any
     * permission prompt so the dialog callbacks, onActivityResult and onRequestPermissionsResult
     * can resume with the same request and row. Every refusal or completion path resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Mirror of the last title text, kept even when the title view is not found. It is saved in
     * instance state and compared with the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint until applyThemeColors replaces it from the toolbar theme or swatch.
     * secondaryColor is the dimmed variant used for inactive shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int toolbarColor;
    private int secondaryColor = -536870913;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every action
     * null-checks it because clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection. While it is null, cache actions fall back to starting
     * AudioCacheService with an intent, except cancelling a download, which needs the connection.
     */
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    /**
     * serviceBinding is raised before bindService, so a second onStart or a playTrackAt does not
     * bind again while the first connection is pending. onStop unbinds when either flag is set and
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop, which ends a background pass when the activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These flags decide which context-menu entries are added and whether the matching actions
     * run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity. Dialog changes requested
     * from metadata callbacks are posted through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Volatile, so a write on one thread is seen by reads on another. isNewErrorHtml compares a
     * stream URL with it to decide whether a live stream's metadata is fetched, and the value is
     * carried across recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Item whose track info is being fetched. It is saved as a parcelable so a progress dialog
     * restored after recreation can restart the fetch in onPrepareDialog; showTrackInfo clears it
     * once results arrive.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoLoadTask metadataTask;
    /**
     * True when the resource track list must be expanded by the playlist manager. It decides
     * between loading through the manager and building in place, makes onStop save the playlist
     * file, and makes onRestart refresh ads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0; onCreate
     * resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built, and again when the refresh item is removed. While it
     * is null, showRefreshAction records the request in startProgressPending instead of touching
     * the item.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressPending;
    private boolean needRefreshAction;
    /**
     * Whether the track-info dialog is up. It is set before showDialog so onPrepareDialog fills
     * the views, cleared by the dialog's OK and cancel handlers, and saved across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. populateTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides any section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    /**
     * Stores the first fully visible row so refreshPlaylistView can scroll back to it, plus the
     * playlist's player state name and current index. Nothing is written before the layout manager
     * exists. When no row is fully visible, for example when a single row is taller than the
     * screen, index 0 is saved. commit writes synchronously before the method returns.
     */
    private void savePlaybackPrefs() {
        int index;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PLAYLIST_INDEX_PREF, index);
                    if (playlist != null) {
                        // The state is stored by enum name and the current track by index, both
                        // read from the playlist at the moment of the call; without a playlist
                        // only the scroll index is written.
                        editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and its playlist matches this activity's playlist.
     * Buttons, seek bar and all AudioService broadcasts are gated on it, so playback of a
     * different playlist is not reflected here.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }


    /**
     * SHUFFLE only tints the button with primaryColor and keeps whatever drawable is already set.
     * SEQUENTIAL and any other value reset the shuffle icon and tint it with the dimmer
     * secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a mode to the local playlist and to the service's playlist, which may be a different
     * object. Both are reshuffled when SHUFFLE is chosen, except that the service's list is left
     * alone when sameOrderAs reports it already follows the local list's new order; with no local
     * playlist it is shuffled unconditionally. The mode name is then persisted so getShuffleMode
     * reads it back. A toast appears only for a non-empty message, which the indicator button
     * supplies and the options menu does not.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist loadedPlaylist;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffling happens here only when SHUFFLE is chosen; choosing SEQUENTIAL changes just
            // the mode field at this point.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        loadedPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (loadedPlaylist != null) {
            loadedPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !loadedPlaylist.sameOrderAs(playlist) : true) {
                    loadedPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins, and a missing key yields SEQUENTIAL. The playlist and service
     * fallbacks are reached only if getSharedPreferences returns null. Values are written with
     * name() in setShuffleMode, so valueOf receives a known constant name unless the stored text
     * was altered, in which case Enum.valueOf throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in primaryColor. In the ALL_TRACKS branch the second
     * setColorFilter replaces the one built from colorPrimary, so the visible tint is
     * primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service through its setter and to the local playlist's field, then
     * updates the indicator, persists the name and toasts a non-empty message, in the same order
     * as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getShuffleMode: the stored name, OFF when the key is absent, and the playlist
     * or service only when preferences cannot be opened.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * A navigationSwatchColor of -1 means no swatch: primaryColor then comes from the text color
     * of the toolbar theme, and stays unchanged if that theme cannot be resolved. Any other value
     * is used directly. secondaryColor starts equal to primaryColor and is replaced by a dimmed
     * version when the toolbar theme exists. Playback buttons and time texts get primaryColor, and
     * the shuffle and repeat indicators get secondaryColor until their update methods retint them.
     */
    private void applyThemeColors(final int navigationSwatchColor) {
        ImageButton button;
        ImageView indicator;
        TextView view;
        int attributeValue;
        Context styleRef;

        if (navigationSwatchColor == -1) {
            // A result of 0 skips the theme lookup, leaving primaryColor as it was.
            attributeValue = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attributeValue != 0) {
                styleRef = ThemeUtils.themedContext(this, attributeValue);
                primaryColor = ThemeUtils.textColor(styleRef);
            }
        } else {
            primaryColor = navigationSwatchColor;
        }
        secondaryColor = primaryColor;

        attributeValue = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attributeValue != 0) {
            styleRef = ThemeUtils.themedContext(this, attributeValue);
            secondaryColor = ThemeUtils.dimColor(styleRef, primaryColor);
        }

        button = (ImageButton) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageButton) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (TextView) findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
    }

    /**
     * The same listener receives both OK and Cancel, so callers switch on the which argument. The
     * cancel listener covers dismissal by the back key, which presses neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows exactly one of play or pause. Pause appears only when the caller reports playing and
     * the service is on this playlist; otherwise play is shown. Button references are looked up
     * lazily and cached.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();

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

    /**
     * statusText is updated before the view lookup, so the text survives in saved state even when
     * the title view is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Hands pl to the service after carrying over the service's position. When the service holds a
     * list that is not identical to this activity's playlist but matches pl, pl's current index is
     * set to the service's index. That index is re-found by item and then by URL when it is -1 or
     * no longer points at the service's current item. Example: the service plays URL X at its
     * index 3 and pl holds X at 5, so pl's index becomes 5. A service list that does not match pl
     * is left in place and the method returns early.
     */
    private void syncPlaylist(Playlist pl) {
        Playlist currentPlaylist;

        if (audioService != null && pl != null) {
            currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareCompare();
                // Both callers in PlaylistManagerReceiver assign the field playlist to pl before
                // calling, so this compares the service's list with the one being synchronised.
                if (!currentPlaylist.isIdentical(playlist)) {
                    if (currentPlaylist.matches(pl)) {
                        int index;

                        index = currentPlaylist.currentIndex();
                        // An index of -1, or a mismatch with the service's current item, means the
                        // stored index is out of date. A null current item leaves -1, which
                        // isValidIndex rejects, so pl keeps its own index.
                        if (index == -1 || !AudioItem.areSame(currentPlaylist.itemAt(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();

                            if (item != null) {
                                // indexOf is tried first, with a URL search as the fallback when
                                // it gives -1.
                                index = pl.indexOf(item);
                                if (index == -1) {
                                    index = pl.indexOfUrl(item.url);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (pl.isValidIndex(index)) {
                            pl.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }
                // Reached when the lists are identical or matched; pl then copies the service's
                // playback state.
                pl.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all. startIndex is reset to 0 at
            // each place in this activity where a playlist is handed to the service.
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, as on a device without
     * a phone radio, gives false. The result hides the ringtone menu entry and blocks ringtone
     * requests in setAsSound.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 (M) the write-settings permission needs no runtime check, so true is returned.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * One Toast instance is created on demand and reused, so quick toggles replace the visible
     * text instead of queueing new toasts. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True only with a connected cache service, a non-empty URL, and an existing file at the path
     * the service maps that URL to. CacheSyncTask uses it to find records marked downloaded whose
     * file is gone.
     */
    private boolean hasCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Lowercases the fixed word and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + ACTIVITY_STARTED_EVENT;
    }

    /**
     * Null is never new; any other string is new unless it equals lastBadHtml. Callers pass a
     * track URL, so a live stream whose URL is stored there skips the metadata fetch.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Maps the sound types 1, 2 and 4 to their display strings. Any other value, including request
     * code 3, throws IllegalArgumentException, so callers must pass a sound type rather than a
     * request code.
     */
    private String getSoundTypeLabel(int soundType) {
        String label;

        switch (soundType) {
            case RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return label;
    }

    /**
     * Checks one playlist row and starts SetRingtoneService with the item, the playlist folder and
     * the sound type. The checks run in order: external storage mounted, playlist present, index
     * valid, item not a live stream, and for ringtones a phone radio. Each failure shows a long
     * toast and starts nothing. An index of -1, as left after a cleared request, ends in the
     * could-not-get-item toast.
     */
    private void setAsSound(int itemIndex, int soundType) {
        final String AUDIO_ITEM_EXTRA = "com.taltevo.awing.jaipongsunda.SetRingtoneService.AUDIO_ITEM";
        final String AUDIO_FOLDER_EXTRA = "com.taltevo.awing.jaipongsunda.SetRingtoneService.AUDIO_FOLDER";
        // Extra keys under which the item, the folder and the sound type travel to
        // SetRingtoneService.
        final String SOUND_TYPE_EXTRA = "com.taltevo.awing.jaipongsunda.SetRingtoneService.RINGTONE_TYPE";

        // Only mounted external storage is used, so a read-only or missing external
        // volume is refused.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range index yields null here instead of reaching itemAt.
                AudioItem selectedItem = playlist.isValidIndex(itemIndex) ? playlist.itemAt(itemIndex) : null;

                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type is refused without telephony; notification and
                        // alarm sounds go ahead on such devices.
                        if (!(!isTelephonyAvailable() && soundType == RINGTONE)) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                            setRingtoneIntent.putExtra(AUDIO_ITEM_EXTRA, selectedItem);
                            setRingtoneIntent.putExtra(AUDIO_FOLDER_EXTRA, playlist.folder);
                            setRingtoneIntent.putExtra(SOUND_TYPE_EXTRA, soundType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text for one item. A non-empty title is followed by whichever of artist,
     * album and year exist, in parentheses and separated by commas; online items then get a space
     * and their URL. Example: title Song, artist A, no album and year 1999 give Song (A, 1999). A
     * null or empty title falls back to the URL alone, or to empty text. The result is formatted
     * into the listening_to string, also for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (item.isOnline()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String url = item.url;

                if (url != null && url.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }


    /**
     * Called from metadata callbacks. The task and pending item are cleared at once so saved state
     * no longer restarts the fetch, and the dialog switch is posted to the handler. Inside, the
     * progress dialog is removed, the fields are filled, scroll is reset to the top, and
     * showingTrackInfo is raised before showDialog, because onPrepareDialog fills the views only
     * while that flag is set.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so a later showDialog
                    // builds a new one.
                    removeDialog(DIALOG_TRACK_INFO_GETTER);
                    populateTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.url);
                }
            });
        }
    }

    /**
     * Records the request code and row, then asks for confirmation. OK opens the system
     * write-settings screen for this package with PERMISSION_REQUEST_CODE, and onActivityResult
     * resumes from the stored values. Cancel, any other button, or dismissal resets both values to
     * -1.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        settingsIntent.setData(Uri.parse("package:com.taltevo.awing.jaipongsunda"));
                        startActivityForResult(settingsIntent, PERMISSION_REQUEST_CODE);
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Builds the screen in a fixed order: the control bar is inflated and wired, the list and
     * layout manager are created, saved dialog and flag state is restored, and then the playlist
     * is obtained. When the playlist manager is idle, an expandable track list is sent to it as a
     * LOAD request whose result arrives later through PlaylistManagerReceiver, while a plain list
     * is built from resource arrays at once and shown. When a load is already in progress, only
     * the refresh flags and spinner are set up, and the broadcast delivers the list.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio263142_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID the inflated layout keeps the id it declares instead of having it
            // overridden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden, and the lookups below then return
            // null and are skipped.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own dimensions, so
        // item updates need no relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppResources.getDefaultColor(this);
        }

        boolean restoringTrackInfo;
        if (bundle != null) {
            // These keys must match onSaveInstanceState, including the LastBad7Html spelling. A
            // pending fetch item makes restoringTrackInfo true even if no dialog was showing, so
            // the playlist load below uses a maximum age of 0.
            boolean showing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            // A restored item lets onPrepareDialog relaunch the fetch when the managed progress
            // dialog is shown again.
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackItem != null ? true : showing;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // A saved title is restored only when it is non-null; otherwise the view keeps its
            // layout text until the service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        pendingRefresh = false;
        // When a load is already running, the list comes from that load's broadcast instead of a
        // new request.
        if (!Audio263142_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio263142_track_types, R.array.Audio263142_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a freshly opened list may reuse a saved playlist up to one day old
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                // The age limit drops from DAY_IN_MILLIS (86,400,000 ms) to 0 whenever a
                // track-info dialog is showing or being restored.
                Intent loadIntent = new Intent("com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.action.LOAD", null, this, Audio263142_PlaylistManager.class);

                loadIntent.putExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                loadIntent.putExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A non-expandable list is built synchronously from resource arrays, with the
                // stored shuffle and repeat modes and this class name as owner key, and shown
                // immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_STORAGE_KEY;
                // The files, titles, descriptions and types arrays are passed together, one entry
                // per track position.
                Playlist.PlaylistBuilder resourceBuilder = builder.items(this, R.array.Audio263142_track_files, R.array.Audio263142_track_titles, R.array.Audio263142_track_descriptions, R.array.Audio263142_track_types);
                resourceBuilder.createMode = Playlist.CreateMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerKey = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                // On a fresh start the flags are recomputed; after recreation they come from the
                // bundle read above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio263142_track_types, R.array.Audio263142_track_files);
            }
            // Puts the spinner back if an expansion is still running.
            if (Audio263142_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdController.initialize();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is taken from the default display at creation time.
            rotation = display.getRotation();
        }
        // Initial colors come from the toolbar theme; onToolbarSwatchReady may recolor later.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio263142_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Items that leave handled false also go to the parent's handler. These include both shuffle
     * choices and any repeat choice made while no playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId;
        String nowPlaying;
        boolean handled;
        Intent shareMyTextIntent;

        handled = false;
        itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                handled = true;
                // The jump-to-current-track entry only reports that there is no current track.
                Toast.makeText(Audio263142.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves scroll position and player state first, then starts a full expansion from
            // resources with the refresh spinner.
            case R.id.refresh:
                handled = true;
                savePlaybackPrefs();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The share text prefers the service's now-playing text when the service is prepared,
            // skipping the no_track placeholder, and adds an online item's URL. Without a prepared
            // service it is built from the playlist's current item. If the result is still empty,
            // the app name is shared instead.
            case R.id.share:
                handled = true;
                nowPlaying = "";

                // isPrepared alone decides which source is used; it does not check whether the
                // service plays this playlist.
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();

                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isOnline()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.currentIndex() != -1) {
                        AudioItem currentItem = playlist.currentItem();
                        nowPlaying = buildNowPlayingText(currentItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppResources.getAppName(this, defaultColor));
                }
                shareMyTextIntent = new Intent(Intent.ACTION_SEND);
                shareMyTextIntent.setType("text/plain");
                shareMyTextIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareMyTextIntent);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // Stop is sent to the service as an intent carrying its stop action and addressed to
            // the service's own class.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Share is forced into the toolbar with its icon, or removed when disabled. Refresh stays only
     * when needRefreshAction is set. If a spinner was requested before the menu existed,
     * startProgressPending makes it appear now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        MenuItem item;

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat entries follow the
     * stored preferences even after the indicator buttons change them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Exactly one shuffle entry is checked: off for SEQUENTIAL, on for any other mode.
                MenuItem itemToCheck = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem itemToCheck;
                int itemId;

                switch (getRepeatMode()) {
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
                        break;
                }

                itemToCheck = subMenu.findItem(itemId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The menu item's id is the playlist row, put there by onCreateRowContextMenu, and its group
     * is the action. An id of -1 or an unknown group goes to the parent. handled starts true, so
     * every listed group returns true whether or not its action ran.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemIndex;
        boolean handled;
        int groupId;

        handled = true;
        itemIndex = item.getItemId();
        if (itemIndex != -1) {
            groupId = item.getGroupId();
            switch (groupId) {
                case GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.itemAt(itemIndex);

                        if (trackItem != null) {
                            trackItem.source.isLive();
                            pendingTrackItem = trackItem;
                            // Opening the progress dialog is what starts the fetch:
                            // onPrepareDialog reads pendingTrackItem and launches the matching
                            // metadata task.
                            showDialog(DIALOG_TRACK_INFO_GETTER);
                        }
                    }
                    break;

                // Each sound type first needs the write-settings permission. When it is already
                // granted, the flow goes straight to the storage-permission step; otherwise it
                // passes through requestWriteSettingsPermission and onActivityResult.
                case SET_AS_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(RINGTONE_REQUEST, itemIndex);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST, itemIndex);
                        }
                    }
                    break;

                case SET_AS_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_REQUEST, itemIndex);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST, itemIndex);
                        }
                    }
                    break;

                case SET_AS_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            setRingtoneWithPermission(ALARM_REQUEST, itemIndex);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUEST, itemIndex);
                        }
                    }
                    break;

                // Shares the chosen row's text rather than the playing track's, with the app name
                // as fallback for empty text. A missing row or playlist shows an error toast
                // instead.
                case SHARE:
                    if (shareEnabled) {
                        Intent shareMyTextIntent;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.itemAt(itemIndex);

                            if (trackItem != null) {
                                String nowPlaying = buildNowPlayingText(trackItem);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppResources.getAppName(this, defaultColor));
                                }
                                shareMyTextIntent = new Intent(Intent.ACTION_SEND);
                                shareMyTextIntent.setType("text/plain");
                                shareMyTextIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                shareMyTextIntent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            shareMyTextIntent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareMyTextIntent != null) {
                            startActivity(shareMyTextIntent);
                        }
                    }
                    break;

                // Only cacheable, non-live items are downloaded. With a connected cache service
                // the download is requested directly; otherwise a DOWNLOAD intent carries the URL.
                // The direct call's last argument and the intent's AUTOPLAY extra are both true
                // here and both false in the next case.
                case ADD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.itemAt(itemIndex);

                        if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, true);
                            } else {
                                Intent download = new Intent("com.taltevo.awing.jaipongsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                download.putExtra("com.taltevo.awing.jaipongsunda.extra.FROM_URI", trackItem.url);
                                download.putExtra("com.taltevo.awing.jaipongsunda.extra.AUTOPLAY", true);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case ADD_TO_CACHE_WITHOUT_PLAYING:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.itemAt(itemIndex);

                        if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, false);
                            } else {
                                Intent download = new Intent("com.taltevo.awing.jaipongsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                download.putExtra("com.taltevo.awing.jaipongsunda.extra.FROM_URI", trackItem.url);
                                download.putExtra("com.taltevo.awing.jaipongsunda.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;

                // Deletion runs for any existing row, through the service or through a DELETE
                // intent.
                case DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.itemAt(itemIndex);

                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.url);
                            } else {
                                Intent delete = new Intent("com.taltevo.awing.jaipongsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                delete.putExtra("com.taltevo.awing.jaipongsunda.extra.FROM_URI", trackItem.url);
                                startService(delete);
                            }
                        }
                    }
                    break;

                // Cancelling has no intent fallback, so it does nothing without a connected cache
                // service.
                case CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.itemAt(itemIndex);

                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.url);
                        }
                    }
                    break;

                // PLAY and RESUME both go through playTrackAt, which sends the play action with
                // the row index.
                case PLAY:
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case RESUME:
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the row that is current in a playlist the service is
                // also playing. startIndex and the resume flag are reset before the action intent
                // is sent.
                case PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                        if (samePlaylist && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case STOP:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                        if (samePlaylist && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // For the playing row the service seeks to 0 and the cached progress for its URL
                // is reset. For any other row only the cached progress is reset, which needs the
                // cache service. The list is redrawn only when one of these happened.
                case REWIND:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                        if (samePlaylist && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            refresh = true;
                            // The service seeks before the cached progress is reset.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.urlAt(itemIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            refresh = true;
                            audioCacheService.setProgress(playlist.urlAt(itemIndex), 0);
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control-bar taps. Play hands the playlist to the service and plays its current index,
     * or 0 without a playlist. Previous and next go to the service as rewind and skip actions only
     * when it plays this playlist; otherwise they move the local cursor and redraw the rows.
     * Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    intent.putExtra("com.taltevo.awing.jaipongsunda.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.taltevo.awing.jaipongsunda.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative indexes are ignored; any other row starts playing through playTrackAt.
     */
    @Override
    public final void onRowClick(int itemIndex) {
        if (itemIndex >= 0) {
            playTrackAt(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Entries are added only for a valid row. Each entry's item id is the row index and its group
     * is the action, which onContextItemSelected reads back. A null item still gets the sound and
     * share entries under a generic header, but no track-info entry. The ringtone entry also needs
     * a phone radio.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.itemAt(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GET_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(SET_AS_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SET_AS_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SET_AS_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Binds to AudioService once, guarded by the two binding flags. Each of the three receivers is
     * registered only while its field is null, so a repeated onStart does not register it twice.
     * updateSeekBar runs at once; before the connection arrives it just disables the seek bar, and
     * onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.taltevo.awing.jaipongsunda.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.taltevo.awing.jaipongsunda.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taltevo.awing.jaipongsunda.broadcast.STATE_CHANGED");
            filter.addAction("com.taltevo.awing.jaipongsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.taltevo.awing.jaipongsunda.broadcast.POSITION_CHANGED");
            filter.addAction("com.taltevo.awing.jaipongsunda.broadcast.TRACK_CHANGED");
            filter.addAction("com.taltevo.awing.jaipongsunda.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taltevo.awing.jaipongsunda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.taltevo.awing.jaipongsunda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache pass, unbinds even while a bind is still pending, and unregisters every
     * receiver and nulls its field so onStart registers it afresh. Clearing titleView makes the
     * next updateSeekBar reload the title from the service.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio263142_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any track-info fetch and drops references; the binding itself was already released
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Ads are refreshed on return only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdController.refresh();
        }
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is still stored, the flow continues at the storage-permission step with the saved code and
     * row; otherwise the stored request is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (canWriteSystemSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving on every pause keeps the scroll position and player state current for the next
     * refreshPlaylistView.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPrefs();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; the returned object is the parent's.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A background of -1 means no swatch, so the control bar keeps its layout background. The
     * foreground value is always passed to applyThemeColors, where -1 selects theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Maps the returned request code to its sound type and applies it to pendingItemIndex only
     * when the first result is granted. An empty result array, as from an interrupted request,
     * counts as denial. Both stored values are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RINGTONE);
                }
                break;

            case NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, NOTIFICATION);
                }
                break;

            case ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

    }

    /**
     * Writes every key onCreate reads back. The track-info scroll offset is taken from the
     * dialog's scroll view only while the dialog is showing; otherwise no scroll key is written
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null) {
            // Written only while a fetch is pending, so onCreate's getParcelable returns null
            // otherwise.
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * DIALOG_TRACK_INFO inflates a view kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position; OK and cancel both clear showingTrackInfo.
     * DIALOG_TRACK_INFO_GETTER is an indeterminate progress dialog. Its cancel stops the running
     * task, forgets the pending item and removes the dialog, so the next showDialog builds it
     * anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_TRACK_INFO_GETTER:
                dialog = new ProgressDialog(this);

                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling does nothing here when no task is running.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_GETTER);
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

    /**
     * For the info dialog, the artist, album, year, listener-statistics and description sections
     * each show heading, divider and text together when the text is non-empty, and hide all three
     * otherwise. The title falls back to the no-title string. For the progress dialog, preparing
     * is where the fetch for pendingTrackItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View dividerView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, restoring the offset saved
                        // across recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_GETTER) {
            // Live streams are fetched only when their URL differs from lastBadHtml; otherwise
            // info is shown without metadata. Bundled assets open a file descriptor for
            // AssetMetadataTask, and other files go to FileMetadataTask. Every callback, success
            // or error, ends in showTrackInfo, with empty metadata on error.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewErrorHtml(item.url)) {
                        pendingTrackItem = item;
                        MetadataReceiver callback = new MetadataReceiver() {
                            @Override
                            public final void onTrackInfoLoaded(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public final void receiveMetadataError(StreamMetadata emptyMetadata, Exception exc, String lastHtml) {
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        };
                        MetadataTask task = new MetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    MetadataReceiver callback = new MetadataReceiver() {
                        @Override
                        public final void onTrackInfoLoaded(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public final void receiveMetadataError(StreamMetadata emptyMetadata, Exception exc, String lastHtml) {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        metadataTask = task;
                        try {
                            String url = item.url;
                            // Bundled tracks live under the playlist's folder when one is set. For
                            // example, folder "music" and url "a.mp3" open "music/a.mp3". A dialog
                            // restored before a loading playlist arrives has no folder.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            // openFd throws IOException for an asset it cannot open. The info
                            // dialog is then shown from the item alone, with the same posted steps
                            // showTrackInfo uses.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_INFO_GETTER);
                                        populateTrackInfo(item, StreamMetadata.empty());
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                // With no pending item, the progress dialog is swapped for the info dialog using
                // whatever fields are stored.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACK_INFO_GETTER);
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Second step of setting a sound: records the request, then checks WRITE_EXTERNAL_STORAGE.
     * Without that permission, a rationale dialog is shown when the system asks for one, and
     * requestPermissions is called with the same code so onRequestPermissionsResult can finish.
     * With it, the request code maps to a sound type (1 to RINGTONE, 2 to NOTIFICATION, 3 to
     * ALARM), setAsSound runs, and the stored request is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored field supplies the code because this answer arrives
                                // after the enclosing call has returned.
                                ActivityCompat.requestPermissions(Audio263142.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // When no rationale is needed, the system prompt appears directly with the
                // caller's code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setAsSound(itemIndex, RINGTONE);
                    break;

                case NOTIFICATION_REQUEST:
                    setAsSound(itemIndex, NOTIFICATION);
                    break;

                case ALARM_REQUEST:
                    setAsSound(itemIndex, ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }


    /**
     * Real metadata is told apart by a reference comparison with StreamMetadata.empty(). With real
     * metadata, the stream title is placed under the item title after two line separators, and the
     * statistics text stacks five lines: online status, current and unique listeners, peak,
     * maximum and bitrate. Otherwise only the item title is kept and the statistics are empty.
     * Artist, album and year are always cleared, and the description comes from the item.
     */
    private void populateTrackInfo(AudioItem item, StreamMetadata metadata) {
        String lineSeparator = System.getProperty("line.separator");

        if (metadata != null && metadata != StreamMetadata.empty()) {
            if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners}) +
                    lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners}) +
                    lineSeparator + getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Places a newly built playlist with the current modes in the manager's static slot, then
     * starts an EXPAND request with the four resource-array ids and the file name, asking the
     * manager to save after expanding. The spinner shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio263142_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = PLAYLIST_STORAGE_KEY;
        builder.createMode = Playlist.CreateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerKey = getClass().getName();
        // Set before startService, so the slot already holds this list when the request is sent.
        Audio263142_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio263142_track_files);
        expandIntent.putExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio263142_track_titles);
        expandIntent.putExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio263142_track_descriptions);
        expandIntent.putExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio263142_track_types);
        expandIntent.putExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Moves the local cursor first, then plays only when the adapter returns an item for the row
     * and a service is bound: the playlist goes to the service and a play intent carries the row
     * index. titleView is cleared so updateSeekBar reloads the title from the service. When
     * serviceBound is false the same intent is used to bind again; otherwise the seek bar is
     * refreshed.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The cursor moves even when nothing is played below, for example before the service
            // connects.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.taltevo.awing.jaipongsunda.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
     * saved by savePlaybackPrefs, or 0 if none was saved. A pending refresh starts track 0 when
     * the service is preparing, or is paused on another playlist, and is then cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio263142));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(PLAYLIST_INDEX_PREF, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }


            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Before the menu exists the request is only remembered, and onCreateOptionsMenu replays it.
     * Otherwise the refresh item shows a progress layout as its action view.
     */
    private void showRefreshAction() {
        if (refreshMenuItem == null) {
            startProgressPending = true;
        } else {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            startProgressPending = false;
        }
    }

    /**
     * Restores the plain refresh icon and drops any remembered request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * Re-finds the seek bar and enables it only while the service plays this playlist. With a
     * prepared player, its maximum is the duration and its progress the position; -1 for either
     * shows 0:00. While playing, progressUpdater is scheduled 1000 ms ahead. The new listener
     * seeks the service only for this playlist, while a drag updates the time text whenever a
     * service exists.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView, as after onStop or playTrackAt, means the title must be
                    // reloaded from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // postDelayed on the seek bar starts the one-second chain that
                        // progressUpdater continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist goes through the manager's static slot because only the file name travels in
     * the intent.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.action.SAVE", null, this, Audio263142_PlaylistManager.class);

        saveIntent.putExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio263142_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // runnables
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time text between visible and invisible. The blink is
            // started when playback pauses, and stopped with the text forced visible when playback
            // prepares, plays or stops.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Polls the service position and reschedules itself 1000 ms later only while playing, so
     * polling ends by itself on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // AudioService connection
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder's reference and marks it bound; a paused service
        // starts the blink. An empty service list receives this playlist. A matching one replaces
        // the local playlist, so both sides share one object and the adapter shows it. A pending
        // refresh then plays track 0, and the indicators are redrawn from preferences.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();

                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                } else {
                    if (playlist.matches(loadedPlaylist)) {
                        playlist = loadedPlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                }

                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // AudioCacheService connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at this screen's cache file right after connecting, so cache
        // actions and CacheSyncTask read this screen's records.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the flag and cacheStore; audioCacheService keeps its reference.
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    // broadcast receivers
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService,
         * and unregistered in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.taltevo.awing.jaipongsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.taltevo.awing.jaipongsunda.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives playlist-manager results. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes, sync it to the service and show it; LOADED also saves it back, while EXPANDED
     * hides the spinner. NOT_LOADED falls back to expansion from resources. An ERROR carrying
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean urlsInSync;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;

            if ("com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list. It is true when a service exists and has either no list or one
                // matching the old list.
                urlsInSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager delivers its result through the static getCurrentPlaylist slot
                // rather than in the broadcast itself.
                loadedPlaylist = Audio263142_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted list back through the manager.
                    savePlaylistFile();
                    if (urlsInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist restarts the blink after the new list is
                    // shown.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same comparison as for LOADED, made before the old list is replaced.
                urlsInSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio263142_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (urlsInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();

            } else if ("com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.taltevo.awing.jaipongsunda.Audio263142.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.taltevo.awing.jaipongsunda.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The status arrives as an enum name; valueOf throws for any other text.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED updates title,
     * buttons, blink and seek bar for each state and then redraws the rows. POSITION_CHANGED moves
     * the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.taltevo.awing.jaipongsunda.broadcast.STATE_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("com.taltevo.awing.jaipongsunda.extra.STATE");
                    intent.getIntExtra("com.taltevo.awing.jaipongsunda.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

                    switch (state) {
                        // Preparing shows pause at once and resets progress to 0:00 before any
                        // position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // updateSeekBar restarts the one-second polling, which stops by itself
                        // while not playing.
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;

                        // The title is blanked unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the list reflects the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.taltevo.awing.jaipongsunda.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position travels in the intent, with 0 when the extra is missing.
                        int position = intent.getIntExtra("com.taltevo.awing.jaipongsunda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                } else if ("com.taltevo.awing.jaipongsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("com.taltevo.awing.jaipongsunda.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text is blanked while the
                    // service is stopped and the title is not already no_track, matching the
                    // Stopped handling above.
                    if (value != null && value.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            value = "";
                        }
                    } else {
                        value = getString(R.string.no_track);
                    }

                    setTrackTitle(value);
                } else if ("com.taltevo.awing.jaipongsunda.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.taltevo.awing.jaipongsunda.broadcast.ERROR".equals(action)) {
                    String value = intent.getStringExtra("com.taltevo.awing.jaipongsunda.extra.ERROR_MESSAGE");
                    if (value != null) {
                        setTrackTitle(value);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files and with the player in the background, reading
     * everything through the activity field, which must be set before execute. A row's downloaded
     * flag is cleared when caching is off or the file is gone, queued items start downloading when
     * auto-download is on, leftover PLAYING or STREAMING marks become STOPPED, and the current
     * track gets the service's live status. The result says whether rows need redrawing. Without a
     * player, only the downloaded flags are checked.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio263142 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updatePlaylist;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // The cache policy flags are read once per pass.
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With another playlist playing, currentItem is AudioItem.empty(), and
                    // samePlaylist being false keeps the current-track branch below from running.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    updatePlaylist = false;
                    // isCancelled is checked on every row, so onStop's cancel ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.itemAt(i);

                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            boolean currentPlay = playlistItem.sameAs(currentItem);

                            // Rows without a cache record skip the record checks but can still be
                            // marked as the current track below.
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // Example: a record marked downloaded whose file was deleted gets
                                // setDownloaded false and triggers a redraw.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.hasCachedFile(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    updatePlaylist = true;
                                }
                                CacheItem.TransferStatus status = cacheItem.status;

                                // With auto-download on, a QUEUED record starts downloading
                                // through the same call the without-playing menu action uses, and
                                // the STOPPED branch below does not run for that row.
                                if (autoDownload && status == CacheItem.TransferStatus.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.source.isLive()) {
                                        activity.audioCacheService.download(playlistItem.url, false, false);
                                    }
                                } else if ((status == CacheItem.TransferStatus.PLAYING || status == CacheItem.TransferStatus.STREAMING)
                                        && (!samePlaylist || !currentPlay)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item in this playlist is set to STOPPED.
                                    activity.audioCacheService.setStatus(url, CacheItem.TransferStatus.STOPPED);
                                    updatePlaylist = true;
                                }
                            }
                            // The current row takes STREAMING or PLAYING while playing and PAUSED
                            // while paused, and is left as is otherwise.
                            if (samePlaylist && currentPlay) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.TransferStatus.STREAMING);
                                        updatePlaylist = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.TransferStatus.PLAYING);
                                        updatePlaylist = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.TransferStatus.PAUSED);
                                    updatePlaylist = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();

                    updatePlaylist = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.itemAt(i);

                        if (playlistItem != null) {
                            String url = playlistItem.url;

                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(cacheEnabled && activity.hasCachedFile(url))) {
                                activity.audioCacheService.setDownloaded(url, false);
                                updatePlaylist = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                updatePlaylist = false;
            }

            // Boxed because the untyped AsyncTask returns Object.
            return new Boolean(updatePlaylist);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatePlaylist = (Boolean) result;

            // A cancelled task never redraws, even if it found changes.
            if (!isCancelled()) {
                if (updatePlaylist && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
