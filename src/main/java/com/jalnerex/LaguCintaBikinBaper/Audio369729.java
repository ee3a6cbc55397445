/*
 * Drives an audio playlist screen: a RecyclerView of tracks plus a control bar (play/pause,
 * previous/next, seek bar, shuffle and repeat), all backed by a bound playback service. The
 * playlist is built straight from string-array resources or, when those tracks are expandable,
 * obtained from a playlist-manager service that loads a saved JSON file or expands the list and
 * answers by local broadcast plus a static shared playlist. onStart binds the service and
 * registers receivers, onStop reverses both, and service broadcasts update the controls in
 * between. Shuffle and repeat persist in preferences, and context-menu actions cover track info,
 * sharing, caching and ringtone setting.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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

import com.jalnerex.LaguCintaBikinBaper.Playlist.LoadMode;
import com.jalnerex.LaguCintaBikinBaper.Playlist.PlaylistExpander;
import com.jalnerex.LaguCintaBikinBaper.Playlist.RepeatMode;
import com.jalnerex.LaguCintaBikinBaper.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control bar and as both the item-click and context-menu
 * listener handed to PlaylistAdapter, so user actions in the list or the bar land in methods of
 * this class. The fields needed across recreation are written in onSaveInstanceState and read back
 * in onCreate; the rest live only as long as the instance.
 */
public class Audio369729 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * A single checker shared by all instances; isParentReachable passes it this activity and the
     * fixed argument "material" and returns its answer unchanged.
     */
    private static AndromoActivity.ActivityParentChecker reachabilityChecker = new AndromoActivity.ActivityParentChecker();


    @Override
    protected boolean isParentReachable() {
	return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Parent class names come from a string-array resource, so the list is changed in resources
     * rather than in this class.
     */
    @Override
    public String[] getParentClassNamesArray() {
	return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369729_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lowercasing the literal always gives "audio_event"; the string is rebuilt on every call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set only when onToolbarSwatchReady receives a hue other than -1, which it then paints onto
     * the control bar.
     */
    private int toolbarBackgroundColor;

    /**
     * Null until playerConnection delivers the service, and set back to null in onDestroy;
     * unbinding in onStop leaves the reference in place, so callers test it for null and use
     * isPlayingOurPlaylist before acting on playback state.
     */
    private AudioService audioService;
    /**
     * cacheBound and cacheService are set by cacheConnection; cache actions test cacheService for
     * null to choose between calling the bound object and falling back to startService intents.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null only between onStart and onStop; onStart registers only when
     * the field is null, which prevents a second registration of the same receiver kind, and
     * onStop unregisters it and nulls it.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop; cancel(true) lets the task's per-row isCancelled checks end
     * its loop early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The track-info dialog's inflated content, created in onCreateDialog and read by
     * onPrepareDialog to fill its sections and by onSaveInstanceState to capture the scroll
     * offset.
     */
    private View trackInfoView;

    /**
     * -1 means not yet resolved; onCreate fills it from AppStyle.getSourceId, and it is passed to
     * AppStyle.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;
    /**
     * Mirror of the text last given to setTrackTitle, kept even when the title view is missing; it
     * is saved across recreation and compared with the "no track" string to decide whether a new
     * title or a blank may overwrite it.
     */
    private String statusText;
    /**
     * Track-info dialog contents, filled by showTrackInfo and rendered by onPrepareDialog; holding
     * them in fields lets onSaveInstanceState persist them so a recreated activity can show the
     * same dialog again, with trackInfoScrollY restoring its scroll position.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched; set just before showDialog(DIALOG_GETTING_INFO)
     * because onPrepareDialog reads it to choose the fetch, and cleared when the result arrives,
     * the fetch fails or the dialog is cancelled. It is saved as a parcelable so a recreated
     * activity knows a fetch was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The fetch currently running, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by hasNewMetadataHtml against a stream URI; volatile makes a write on one thread
     * visible to reads on another. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastMetadataHtml;

    /**
     * True when the track resources call for the playlist-manager path; it decides whether onStop
     * saves the playlist file and whether onRestart reloads or re-expands it, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the service connection or refreshPlaylistView plays index 0 once and then clears
     * it; autoPlayTrack takes priority when both are set.
     */
    private boolean startFromFirstTrack;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, present only while the options menu holds one; startRefreshSpinner
     * expands it or, when it is null, records the request in startProgressWhenReady for
     * onCreateOptionsMenu to honour.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be visible; set by showTrackInfo, cleared by
     * the dialog's OK button or cancel, and saved so that onCreate loads the playlist file with a
     * max age of 0 after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter; after onServiceConnected adopts the service's matching copy
     * it is the very object the service holds, so index and mode changes affect both.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader pendingPlaylistLoader;
    /**
     * Re-found on every updateServiceControls call and nulled in onStop, so position broadcasts
     * and progress ticks leave the seek bar alone while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A pending ringtone-style request: the context-menu group (1 ringtone, 2 notification, 3
     * alarm) and the track index, kept across the rationale dialog, the system permission prompt
     * and the write-settings screen. -1 in either means none, and each end of that chain sets both
     * back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Starts as STREAM and is replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast so that rapid toggling replaces the text on screen instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Feature switches, all true here; each gates both the context-menu entry and the handling of
     * the matching choice, and showShareAction decides whether the share action stays in the
     * options menu.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * ARGB colours; an alpha of 0xDF is 223 of 255, a mostly opaque white that applyThemeColors
     * starts from. themeTint marks active controls, secondaryTint the inactive shuffle and repeat
     * states.
     */
    private int themeTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;

    /**
     * serviceBound is true between a delivered connection and unbinding, and bindPending marks a
     * bind request in flight. onStart binds only when both are false, which avoids a second
     * bindService call while the first is outstanding; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Toggled on each blink tick; it starts false, so the first tick hides the current-time text.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity object is constructed, so it posts to the main thread's looper;
     * showTrackInfo and the asset-error path use it to touch dialogs and toasts from task
     * callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Read from the default display once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; the first of
     * onServiceConnected or refreshPlaylistView to find both a playlist and a service consumes it
     * and resets it to -1, so it fires only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Bridges the bound playback service to this screen. On connection it stores the service,
     * refreshes the controls, restarts blinking if our list is paused, then reconciles the two
     * playlists and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; its get() result is stored as
            // is and tested for null before the blocks below use it.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation so the bar reflects whatever the service is
            // already doing.
            updateServiceControls();

            if (audioService != null) {
                // A paused service on our playlist is signalled by blinking the current-time text,
                // the same as a Paused broadcast would do.
                if (isPlayingOurPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }

            // Reconciliation: when the service already holds a non-empty list that isSameAs ours,
            // its object replaces ours so the screen and service share one playlist; when the
            // service holds nothing or an empty list, ours is handed over. A non-empty but
            // different list is left alone, so playback started elsewhere continues.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // The error count is reset and auto-play turned off whenever this
                            // screen adopts or hands over a playlist.
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);

                            // The adapter is pointed at the adopted object too, or it would keep
                            // rendering the replaced one.
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);

                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                    }

                    // Pending auto-play runs only after reconciliation, so playTrackAt hands the
                    // service the settled playlist; an explicit track wins over
                    // startFromFirstTrack, and both are cleared so a later reconnect does not
                    // replay.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        startFromFirstTrack = false;
                    } else {
                        if (startFromFirstTrack) {
                            playTrackAt(0);
                            startFromFirstTrack = false;
                        }
                    }
                }
            }

            // Buttons are refreshed from the stored preferences, which take precedence over the
            // service's own modes.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service: once connected it switches the service to the shared cache
     * file and then merges this screen's own cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio369729_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingPlaylistLoader = null;
        }
    };

    /**
     * Tick action for the pause blink: each run flips currentTimeView between visible and
     * invisible; the timer decides the timing, and resetTitleBlink stops it and forces the text
     * visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Computes themeTint and secondaryTint, then tints the control-bar views. subtitleColor -1
     * means derive the foreground from the toolbar theme; any other value is used directly, e.g.
     * 0xFF000000 makes every active control opaque black.
     */
    private void applyThemeColors(int subtitleColor) {
        // If the theme has been explicitly set, apply those colors. Otherwise
        // get the new colors based on the toolbar theme
        if (subtitleColor == -1) {
            // A resolved attribute of 0 means no toolbar theme, which leaves themeTint at its
            // previous value.
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeTint = subtitleColor;
        }

        // secondaryTint defaults to themeTint and becomes the theme's inactive variant of it only
        // when a toolbar theme exists.
        secondaryTint = themeTint;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeTint);
        }

        // Each view is looked up and skipped when absent, so a control-bar layout may leave any of
        // them out.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeTint);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeTint);
        }


        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleButton and
        // updateRepeatButton switch to themeTint when a mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeTint);
        }
    }

    /**
     * Self-rescheduling progress tick: reads the service position, moves the seek bar and time
     * text, and posts itself again after 1000 ms while the service is playing. Once playback stops
     * the chain ends until updateServiceControls posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                ;
            } else {
                int progress = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }

    };

    /**
     * hueColor -1 means no swatch colour and leaves the control bar background unchanged;
     * textColor goes straight to applyThemeColors, where -1 likewise means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int hueColor, int textColor) {
        if (hueColor != -1) {
            toolbarBackgroundColor = hueColor;

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE; mode 0 is MODE_PRIVATE. It is
     * separate from getPreferences, which holds the list position and player state for this
     * activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.AudioActivity", 0);
    }

    /**
     * Applies a repeat mode wherever it lives, in this order: service, local playlist, button,
     * stored preference, then an optional toast. Storing it matters because getRepeatMode consults
     * preferences first.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next getRepeatMode call already sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local list and on the service's list, shuffling each when SHUFFLE is
     * chosen. Choosing SEQUENTIAL only changes the mode fields; no reordering call is made here.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when playlist is null or
                // hasSameOrder(playlist) returns false; otherwise no second shuffle is made.
                if (playlist == null || ! servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference comes first, with OFF as its default, so the fallback chain of local
     * playlist, then service, then OFF runs only if getPrefs returns null. A stored name that is
     * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with PLAYLIST_MODE as key and SEQUENTIAL as default; the
     * playlist and service are consulted only if getPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * The argument means the service is playing, and it counts only when the service is on our
     * playlist: true shows pause and hides play, false the reverse. Example: another screen's list
     * is playing, isPlayingOurPlaylist is false, so this bar shows play.
     */
    private void setPlayPauseVisible(boolean visible) {
        if (visible) {
            visible = isPlayingOurPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the first fully visible row for refreshPlaylistView to scroll back to, plus the
     * playlist's player state and current index, in this activity's own preferences. NO_POSITION,
     * which is -1, occurs when no row is fully visible and is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePos == RecyclerView.NO_POSITION) {
            firstVisiblePos = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Builds the screen: inflates the control bar, wires buttons and the list, restores saved
     * fields, reads the auto-play extra, then gets a playlist either directly from resources or
     * through the playlist manager, and finally applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio369729_activity_title);

        // The control bar is a ViewStub; NO_ID as the inflated id keeps the inflated root's own
        // id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields so setPlayPauseVisible need not look them up
        // each time.
        if (playButton == null) {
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

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes never alter its own dimensions, so it
        // can skip requesting a new layout from its parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;

        if (themeColor == -1) {
            themeColor = AppStyle.getSourceId(this);
        }

        // Keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            // A pending item means an info fetch was interrupted; showTrackInfo then forces the
            // playlist load below to use a max age of 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown at once so the bar is not blank before the service
                // connects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirstTrack = false;

        // When the playlist manager is idle, choose the source. Expandable tracks ask the manager
        // to load the saved file, with max age 0 if the info dialog was pending or showing, else
        // 86400000 ms, which is 24 hours. Otherwise the playlist is built here from the four
        // parallel string arrays.
        if (! Audio369729_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio369729_track_types, R.array.Audio369729_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylistFile(showTrackInfo || showingTrackInfo ? 0l : 86400000l);
            } else {
                // The folder is prepended to asset paths in onPrepareDialog and passed to the
                // ringtone service.
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.folder = "Audio369729/playlist_836796_647284_369729";

                playlistExpander = playlistExpander.addTracks(this,
                    R.array.Audio369729_track_files, R.array.Audio369729_track_titles,
                    R.array.Audio369729_track_descriptions, R.array.Audio369729_track_types);

                playlistExpander.loadMode = LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                // The activity class name serves as the playlist id, which the cache-and-play
                // action forwards as PLAYLIST_ID.
                playlistExpander.id = getClass().getName();

                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy: a fresh start computes expandability, while a recreated
            // activity keeps its saved value. The manager's result arrives later through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio369729_track_types, R.array.Audio369729_track_files);
                needRefresh = playlistExpandable;
            }

            // A running expansion shows the spinner now; it stops on PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status.
            if (Audio369729_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial colours come from the toolbar theme; onToolbarSwatchReady may replace them
        // later.
        applyThemeColors(-1);
    }

    /**
     * Binds the playback service if needed and registers the three local receivers; each step is
     * guarded so a repeated onStart does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! (serviceBound || bindPending)) {
            bindPending = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the connection result
            // arrives in playerConnection.
            Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Local broadcasts stay within this process; the filter lists every playback broadcast
        // that AudioServiceReceiver handles.
        if (audioServiceReceiver == null) {
            IntentFilter intentsToReceive = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED");
            intentsToReceive.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentsToReceive.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED");
            intentsToReceive.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED");
            intentsToReceive.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR");
            intentsToReceive.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentsToReceive);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentsToReceive = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET");
            intentsToReceive.addAction("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR");
            intentsToReceive.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentsToReceive);
            }
        }

        if (playlistManagerReceiver == null) {
            // Receives the manager's load, not-loaded, save, expand and error results.
            IntentFilter intentsToReceive = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentsToReceive.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentsToReceive.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentsToReceive.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentsToReceive.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.broadcast.ERROR");
            intentsToReceive.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentsToReceive);
            }
        }

        // Runs before the connection arrives, so on a first start the bar shows the disabled
        // no-track state.
        updateServiceControls();

    }

    /**
     * Returning from stopped with an expandable list: an EXPANDED status restarts expansion, a
     * SAVED status reloads the file with a 24-hour max age, and other statuses leave the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio369729_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000l);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Saving the scroll position and player state on each pause puts them in preferences before
     * the activity can be stopped or its process killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    /**
     * Releases what onStart acquired: saves the playlist file if the manager is not already saving
     * or expanding, cancels cache syncing, unbinds the service, unregisters the receivers and
     * drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (! Audio369729_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only after a delivered connection; audioService keeps its reference until
        // onDestroy.
        if (serviceBound) {

            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }


        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title and seek bar makes later updates look them up again; meanwhile
        // position broadcasts and progress ticks skip the seek bar.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels any info fetch with interrupt, clears the pending item and the service reference,
     * and stops the blink timer before the base class tears down.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;
        if (blinkTask != null) blinkTask.stop();
        super.onDestroy();
    }

    /**
     * Marks that the instance is being kept across a configuration change; the object returned is
     * whatever the base class supplies.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields onCreate reads back. The dialog's scroll offset is captured only while the
     * track-info dialog is showing; otherwise the key is absent and onCreate's default of 0
     * applies.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastMetadataHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
               trackInfoScrollY = scrollView.getScrollY();
               savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Starts a full expansion in the playlist manager: a template playlist with folder, modes and
     * id is placed in the manager's shared slot before the service starts, and the intent carries
     * resource ids for files, titles, descriptions and types. The manager is asked to save after
     * expanding, and its PLAYLIST_EXPANDED broadcast stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio369729_PlaylistManager.class);

        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.folder = "Audio369729/playlist_836796_647284_369729";
        playlistExpander.loadMode = LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();

        Audio369729_PlaylistManager.setSharedPlaylist(playlistExpander.build());

        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369729_track_files);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369729_track_titles);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369729_track_descriptions);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369729_track_types);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369729_playlist.json");
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved row, then consumes any pending
     * auto-play. The first call creates the adapter with this activity as both listeners; later
     * calls only swap the playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio369729);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) adapter;
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on a different list, so a
        // paused track of this same list is not restarted; either way the pending index is
        // cleared. Example: autoPlayTrack 2 with the service paused on our list plays nothing and
        // sets autoPlayTrack to -1.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameList = false;
                    sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !sameList)) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    startFromFirstTrack = false;
                } else {
                    if (startFromFirstTrack) {
                        boolean sameList = false;
                        sameList = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped()
                                || (audioService.isPaused() && !sameList)) {
                            playTrackAt(0);
                        }
                        startFromFirstTrack = false;
                    }
                }
            }
        }
    }

    /**
     * Negative positions, such as NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            String eventName = getEventName();
            String itemName = getActivityTitleForAnalytics();

        }
    }

    /**
     * Moves the local current index first, then asks the service to play that row, handing it this
     * playlist and resetting its error state. Without a service or without a row at that position,
     * only the local index changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            PlaylistAdapter pa = (PlaylistAdapter)adapter;
            if (pa != null) {
                item = (AudioItem)pa.getItem(position);
            }
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing titleView makes setTrackTitle look the view up again.
                titleView = null;

                // If not bound, the play intent doubles as the bind intent so later broadcasts and
                // controls reach a connected service.
                if (! serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateServiceControls();
                }
            }
        }
    }

    /**
     * Expands the refresh action view as a spinner, or remembers the request until
     * onCreateOptionsMenu finds the item.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds the options menu from flags: share is forced onto the action bar or removed, and
     * refresh is kept only when needRefresh is set, starting the spinner if a request arrived
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items matching the stored shuffle and repeat modes each time the menu is
     * about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem radioButton = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem radioButton = null;
                switch (getRepeatMode()) {
                    case OFF:
                        radioButton = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        radioButton = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        radioButton = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu choices. Shuffle items set handled to false after applying the mode, so the
     * base class also receives them; repeat items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list can return to it once the
                // expanded playlist arrives.
                savePlaybackState();

                expandPlaylist();
                String eventName = getEventName();
                String itemName = getActivityTitleForAnalytics();
                break;
            // Share text: with a track on the service, the now-playing text (unless it is the "no
            // track" string) plus the track URI when shareable; otherwise a description of the
            // local current item; empty text falls back to the app name. Example: now playing
            // "Song" with no shareable URI gives listening_to formatted with "Song".
            case R.id.share:
                String description = null;
                if (audioService != null) {
                    if (audioService.hasTrack()) {
                        // Main title
                        String nowPlayingText = audioService.getNowPlayingText();
                        if (nowPlayingText != null && nowPlayingText.length() > 0
                                && ! nowPlayingText.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, nowPlayingText);
                        } else {
                            description = "";
                        }

                        AudioItem track = audioService.getCurrentItem();
                        if (track != null && track.hasShareableUri()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += track.uri;
                        }
                    } else {
                        Playlist pl = playlist;
                        if (pl != null && pl.getCurrentIndex() != -1) {
                            description = describeTrack(pl.getCurrentItem());
                        } else {
                            description = "";
                        }
                    }
                } else {
                    Playlist pl = playlist;
                    if (pl != null && pl.getCurrentIndex() != -1) {
                        description = describeTrack(pl.getCurrentItem());
                    } else {
                        description = "";
                    }
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppStyle.getAppName(this, themeColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, description);

                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }

        if (! handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The common gate for acting on playback: the service exists, a local list exists, and the
     * service's list isSameAs ours.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info) and its item id is the track index, which onContextItemSelected decodes. An
     * invalid index adds no entries, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int info) {
        if (playlist != null && playlist.isValidIndex(info)) {
            AudioItem item = playlist.getItem(info);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, info, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && isPhoneCapable()) {
                menu.add(1, info, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, info, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, info, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, info, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches by group id with the item id as track index; an id of -1 or an unknown group goes
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();
        Intent intent = null;
        boolean changed = false;

        switch (type) {
            // Ringtone, notification and alarm all check the write-settings permission first;
            // without it the settings screen is requested, and onActivityResult continues with the
            // storage step.
            case 1:
                // Ringtone
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(1, id);
                    } else {
                        requestWriteSettingsThenSetRingtone(1, id);
                    }
                }
                break;
            case 2:
                // Notification sound
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(2, id);
                    } else {
                        requestWriteSettingsThenSetRingtone(2, id);
                    }
                }
                break;
            case 3:
                // Alarm sound
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(3, id);
                    } else {
                        requestWriteSettingsThenSetRingtone(3, id);
                    }
                }
                break;
            case 4:
                // Share
                if (allowShare) {
                    // Sharing a row uses describeTrack; an empty result falls back to the app
                    // name.
                    String description = null;
                    Playlist pl = playlist;
                    if (pl != null) {
                        AudioItem pi = playlist.getItem(id);
                        if (pi != null) {
                            description = describeTrack(pi);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppStyle.getAppName(this, themeColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Track info
                if (playlist != null) {
                    // pendingItem must be set before showDialog because onPrepareDialog reads it
                    // to start the fetch.
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            // Groups 11 to 19 are not added by onCreateContextMenu here; they cover cache and
            // playback actions for a single track.
            case 11:
                // Download then play: the play intent is wrapped in a PendingIntent that the cache
                // side can fire later. Each PendingIntent gets a fresh request code from
                // IdGenerator so it is not merged with an earlier one holding an equal intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist2 = playlist;
                        String nowPlayingText = audioItem.title;
                        Intent audioIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.PLAY",
                                null, this, AudioService.class);
                        audioIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", id);
                        audioIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                        if (playlist2 != null) {
                            audioIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_ID", playlist2.id);
                        }
                        audioIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_MANAGER_PREFIX", Audio369729_PlaylistManager.getActionPrefix());
                        if (nowPlayingText != null && ! nowPlayingText.isEmpty()) {
                            audioIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TITLE", nowPlayingText);
                        }

                        // A second PendingIntent, carrying a load request for the saved playlist
                        // file, travels inside the play intent.
                        Intent playlistLoadIntent = Audio369729_PlaylistManager.createLoadIntent(this, "Audio369729_playlist.json");
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this,
                            IdGenerator.next(), playlistLoadIntent, 0);
                        audioIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadPendingIntent);

                        PendingIntent toQueue = PendingIntent.getService(this,
                                requestCode, audioIntent, 0);
                        // With the cache service bound the download is queued directly; otherwise
                        // a DOWNLOAD intent with AUTOPLAY true carries the same play intent.
                        if (toQueue != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(
                                        audioItem.uri, false, true,
                                        toQueue);
                            } else {
                                Intent cacheIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY_INTENT", toQueue);
                                startService(cacheIntent);
                            }
                            String eventName = getEventName();
                            String itemName = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only: the same routing as the previous group, with AUTOPLAY false and
                // no play intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing is sent.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrackAt(id);
                String eventName = getEventName();
                String itemName = getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(id);
                eventName = getEventName();
                itemName = getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when this row is the current track of our list on the
            // service.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Restart from the beginning: the current track of our list is seeked to 0, and in
                // both branches the stored cache progress is reset when the cache service is
                // bound. The rows redraw only if something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(id), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The request code equals the pending group, and a grant continues the ringtone step with the
     * group mapped to a sound type: 1 to 1, 2 to 2, 3 to 4. A denial does nothing. The pending
     * fields are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Both buttons report to the same listener, which tells them apart by its which argument;
     * dismissing by back or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveListener)
            .setNegativeButton(android.R.string.cancel, positiveListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Second step of the ringtone chain. Without the storage permission it shows a rationale
     * dialog when the platform asks for one, or requests the permission directly with the group as
     * request code; the answer returns in onRequestPermissionsResult. With the permission it acts
     * at once.
     */
    private void requestStorageThenSetRingtone(int type, final int track) {
        pendingRequestType = type;
        pendingRequestTrack = track;

        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show custom AlertDialog
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio369729.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    default: {
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Group 3 maps to sound type 4, the value getTypeLabel accepts for alarms.
            switch (type) {
                case 1:
                    setAsRingtoneOrSound(track, 1);
                    break;
                case 2:
                    setAsRingtoneOrSound(track, 2);
                    break;
                case 3:
                    setAsRingtoneOrSound(track, 4);
                    break;
            }

            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * First step of the ringtone chain when the app cannot modify system settings: explains why,
     * then opens the system screen for this package with request code 50. Declining clears the
     * pending request.
     */
    private void requestWriteSettingsThenSetRingtone(int type, final int track) {
        pendingRequestType = type;
        pendingRequestTrack = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.jalnerex.LaguCintaBikinBaper"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default: {
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
            });
    }

    /**
     * Variant for results without file tags, such as stream info.
     */
    void showTrackInfo(final AudioItem pi, final StreamInfo info) {
        showTrackInfo(pi, info, null);
    }

    // tags are the file's own, from an asset or remote file; null for a stream or unread tags
    void showTrackInfo(final AudioItem pi, final StreamInfo info, final TrackInfo tags) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio369729.this.removeDialog(DIALOG_GETTING_INFO);

                    // == compares references, so this branch matches a non-null info only when it
                    // is the object StreamInfo.empty() returns.
                    if (info == null || info == StreamInfo.empty()) {
                        Audio369729.this.trackTitle = pi.title;
                        Audio369729.this.trackShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            Audio369729.this.trackTitle = pi.title + separator + separator + info.getSongTitle();
                        } else {
                            Audio369729.this.trackTitle = pi.title;
                        }

                        // A status of 0 selects the offline string; any other value selects the
                        // online one.
                        Audio369729.this.trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Missing tags leave artist, album and year empty, which hides those sections
                    // in onPrepareDialog.
                    Audio369729.this.trackArtist = tags != null ? tags.artist : "";
                    Audio369729.this.trackAlbum = tags != null ? tags.album : "";
                    Audio369729.this.trackYear = tags != null ? tags.year : "";
                    Audio369729.this.trackDescription = pi.description;

                    // A new result starts the dialog scrolled to the top.
                    Audio369729.this.trackInfoScrollY = 0;
                    Audio369729.this.showingTrackInfo = true;

                    Audio369729.this.showDialog(DIALOG_TRACK_INFO);

                    Audio369729.this.hasNewMetadataHtml(pi.uri);
                }
            });
        }
    }

    /**
     * True for a non-null value that differs from lastMetadataHtml. Example: with lastMetadataHtml
     * null, any non-null URI counts as new; a null argument never does.
     */
    private boolean hasNewMetadataHtml(String metadataHtml) {
        return metadataHtml != null && ! metadataHtml.equals(lastMetadataHtml);
    }

    /**
     * Return from the write-settings screen: if permission is now granted and a request is
     * pending, continue with the storage step; otherwise drop the request. The base class is
     * called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType == -1 || pendingRequestTrack == -1) {
                    ;
                } else {
                     requestStorageThenSetRingtone(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Creates each managed dialog once per id. The track-info view is kept in trackInfoView for
     * later filling, and OK or cancel clears showingTrackInfo. Cancelling the progress dialog
     * cancels the running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_INFO);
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
     * Runs each time a managed dialog is shown. For track info it fills each section, hiding
     * heading, separator line and text when the value is empty. For the progress dialog it starts
     * the right fetch for pendingItem, or removes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title shows the "no title" string instead of hiding the
                        // section.
                        String title = trackTitle;
                        if (title != null && title.length() > 0) {
                            textView.setText(title);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the view has laid out the new text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio369729.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            final AudioItem pi = pendingItem;
            if (pi != null) {
                // Live streams fetch remote stream info only when the URI differs from
                // lastMetadataHtml; otherwise the dialog shows with empty stream info.
                if (pi.type.isLiveStream()) {
                    String metadataHtml = pi.uri;
                    if (hasNewMetadataHtml(metadataHtml)) {
                        pendingItem = pi;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo result) {
                                showTrackInfo(pi, result);
                            }
                        };
                        RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(listener);
                        pendingTask = infoTask;
                        infoTask.execute(new String[]{pi.uri});
                        return;
                    }
                    showTrackInfo(pi, StreamInfo.empty());
                    return;
                }

                pendingItem = pi;

                InfoCallback listener = new InfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo result) {
                        showTrackInfo(pi, null, result);
                    }
                };

                // Assets are opened under the playlist folder when one is set, e.g. folder "f" and
                // URI "a.mp3" give "f/a.mp3". openFd throws IOException when the asset is missing
                // or stored compressed; then the dialog is removed on the main thread and an error
                // toast shown.
                if (pi.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    pendingTask = assetTask;
                    try {
                        String address = pi.uri;

                        String folderName = playlist != null ? playlist.folder : null;
                        if (folderName != null && !"".equals(folderName)) {
                            address = folderName + "/" + address;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(address)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_INFO);
                                    Toast.makeText(Audio369729.this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }

                // Other items get their tags from a remote read of the URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{pi.uri});
                return;
            }

            // No pending item, such as after the fetch was cleared: only the progress dialog is
            // removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                });
            }
        }
    }

    /**
     * Control bar clicks. Play hands the service this playlist and plays the current index, or 0
     * without a playlist. Previous and next go to the service only when it is playing our list;
     * otherwise they move the local selection and redraw the rows. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.errorCount = 0;

                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    play.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", trackIndex);
                    play.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                    startService(play);

                    String eventName = getEventName();
                    String itemName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Brings the control bar in line with the service. When the service plays our list with a
     * track: enable the seek bar, set its maximum to the duration, refresh title, times and
     * progress, start the progress tick if playing, and install the seek listener. Otherwise reset
     * to the disabled no-track state and redraw the rows.
     */
    private void updateServiceControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text is saved or
                    // the text is "no track", so a message set earlier by a broadcast is kept.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also fires this callback,
                        // with fromUser false. While the service plays another list, dragging
                        // changes only the time text.
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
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

                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
           }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file; maxAge is in milliseconds, e.g.
     * 86400000 is 24 hours. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.action.LOAD", null, this,
                Audio369729_PlaylistManager.class);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369729_playlist.json");
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Puts the current playlist in the manager's shared slot before starting the SAVE action, so
     * the manager has it to write.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.action.SAVE", null, this,
                Audio369729_PlaylistManager.class);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369729_playlist.json");
        Audio369729_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service list, the new one is handed over directly. When the service list
        // isSameAs the new one but does not pass isEqualTo, the service's current track is found
        // in the new list, first by item then by URI, and made current there: service on b.mp3 at
        // index 3 with b.mp3 at index 5 in the new list makes 5 current. A service list that is
        // not the same is left in place and nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.checkState();
                if (! currentServicePlaylist.isEqualTo((Object) playlist)) {
                    if (! currentServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentServicePlaylistTrackIndex = currentServicePlaylist.getCurrentIndex();
                    if (currentServicePlaylistTrackIndex == -1
                            || ! AudioItem.areSame(currentServicePlaylist.getItem(currentServicePlaylistTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentServicePlaylistTrackIndex = newPlaylist.indexOf(currentAudioItem);
                            if (currentServicePlaylistTrackIndex == -1) {
                                currentServicePlaylistTrackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            currentServicePlaylistTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentServicePlaylistTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentServicePlaylistTrackIndex);
                    }
                }

                // The new list takes the service's playback state before being handed over.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);

            audioService.errorCount = 0;
        }
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded lists are taken from the shared
     * slot, given the stored modes, synced to the service, shown, and handed to the service when
     * it had no list or was on our previous one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // playlistInUse is computed before playlist is replaced, because it compares the
                // service's list with the old one.
                boolean playlistInUse = false;
                playlistInUse = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio369729_PlaylistManager.getSharedPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // The freshly loaded list is written back to the file.
                    savePlaylistFile();

                    if (playlistInUse) {
                        audioService.setPlaylist(playlist);

                        audioService.errorCount = 0;
                    }

                    updateServiceControls();

                    if (audioService != null) {
                        if (isPlayingOurPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is expanded from resources instead.
                expandPlaylist();
            } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistInUse = false;
                playlistInUse = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio369729_PlaylistManager.getSharedPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (playlistInUse) {
                        audioService.setPlaylist(playlist);

                        audioService.errorCount = 0;
                    }
                }
                // Expansion has finished, with or without a new list, so the spinner stops.
                stopRefreshSpinner();
            } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name, and valueOf throws on an unknown one.
                // Only ERROR_EXPANDING needs action, which stops the spinner.
                String statusString = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns playback broadcasts into control bar updates, ignoring all of them unless the service
     * is on our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingOurPlaylist()) {
                return;
            }

            if ("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be a PlaybackState name; a null or unknown value makes
                // valueOf throw.
                String state = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.STATE");
                intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause, the new title and zeroed progress; Stopped zeroes
                    // progress, shows play and blanks the title unless it already reads "no
                    // track"; Playing resyncs the whole bar; Paused shows play and starts the
                    // blink. Rows redraw after every state change.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)Audio369729.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        resetTitleBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateServiceControls();
                        setPlayPauseVisible(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while seekBar is null, i.e. between onStop and the next
                // updateServiceControls.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows "no track"; a non-empty text while stopped blanks the title
                // unless it already reads "no track".
                String nowPlayingText = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && ! statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR".equals(action)) {
                // A service error message is shown in the title area.
                String message = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Background pass that reconciles cache entries with files on disk and with playback. The
     * activity field must be set before execute, and the result is a Boolean telling onPostExecute
     * whether to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio369729 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // With the cache setting off, every file check below counts as missing.
                boolean allowExternal = CacheSettings.isCacheEnabled();

                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside our playlist the current item is AudioItem.empty(), which each row's
                    // isSameAs test compares against.
                    AudioItem currentItem = isCurrentPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on each row so cancel(true) from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String position = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasEntry(position)) {
                                CacheItem cacheItem = activity.cacheService.getItem(position);
                                // File checks: a cached flag without its file clears the flag; a
                                // DOWNLOADED entry gets the flag when its file exists, or drops to
                                // NONE when it does not.
                                if (cacheItem.cached) {
                                    boolean mounted = allowExternal && isCachedFile(activity, cacheItem.fileName);
                                    if (! mounted) {
                                        activity.cacheService.setFlag(position, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean mounted = allowExternal && isCachedFile(activity, cacheItem.fileName);
                                    if (mounted) {
                                        activity.cacheService.setFlag(position, true);
                                    } else {
                                        activity.cacheService.setState(position, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only with auto-download on and
                                // for cacheable, non-stream items; PLAYING or STREAMING on a row
                                // that is not the current one becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (! isCurrentPlaylist
                                            || ! isCurrentItem) {
                                        activity.cacheService.setState(position, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row takes STREAMING, PLAYING or PAUSED from the service
                            // and marks changed so the rows redraw.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(position, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(position, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(position, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String position = item.uri;
                            if (activity.cacheService.hasEntry(position)) {
                                CacheItem cacheItem = activity.cacheService.getItem(position);
                                if (cacheItem.cached) {
                                    boolean mounted = allowExternal && isCachedFile(activity, cacheItem.fileName);
                                    if (! mounted) {
                                        activity.cacheService.setFlag(position, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean mounted = allowExternal && isCachedFile(activity, cacheItem.fileName);
                                    if (mounted) {
                                        activity.cacheService.setFlag(position, true);
                                    } else {
                                        activity.cacheService.setState(position, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task leaves the rows alone.
            if (! isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Overridden with an empty body, so the superclass version is not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set and cleared alongside the other receivers in onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * type is a sound type, 1 ringtone, 2 notification, 4 alarm, as getTypeLabel reads it.
     * Requires mounted external storage and a valid track; live streams, and ringtones on devices
     * without telephony, are refused with a toast. Otherwise SetRingtoneService starts with the
     * item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist pl = playlist;
            if (pl != null) {
                AudioItem pi = null;
                if (pl.isValidIndex(index)) {
                    pi = pl.getItem(index);
                }
                if (pi != null) {
                    if (pi.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (! isPhoneCapable()) {
                        if (type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_ITEM", pi);
                    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are accepted; any other type throws IllegalArgumentException, which is why
     * callers map context group 3 to 4.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Builds share text: the title with any of album, artist and year in parentheses, then the URI
     * when shareable; with no title, the URI alone. Example: title "Song", album "A", artist "B"
     * gives "Song (A, B)", followed by a space and the URI if shareable. The result is always
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                description = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * No telephony service counts as capable; otherwise any phone type other than NONE does, so a
     * device reporting PHONE_TYPE_NONE cannot take a ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * SHUFFLE keeps the current icon in the active tint; SEQUENTIAL and any other value restore
     * the shuffle icon in the inactive tint.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTint,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(themeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTint,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, and ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView imageButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            switch (mode) {
                case OFF:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(secondaryTint,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageButton.setColorFilter(themeTint,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    imageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageButton.setColorFilter(themeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(secondaryTint,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);

                toast.show();
            }
        }
    }

    /**
     * Views are looked up lazily and cached; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the "no track"
     * comparisons stay accurate.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stops the pause blink and forces the time visible so a stop mid-blink cannot leave it
     * hidden; does nothing until currentTimeView has been found.
     */
    private void resetTitleBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static, taking the activity explicitly so the background task can call it. True only with a
     * cache service, a non-empty name and an existing file at the path the service reports for it;
     * callers pass the cache item's file name.
     */
    static boolean isCachedFile(Audio369729 activity,
            String metadataUrl) {
        return (activity.cacheService) != null
                && metadataUrl != null && metadataUrl.length() > 0
                && new File(activity.cacheService.getPath(metadataUrl)).exists();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
