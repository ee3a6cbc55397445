/*
 * Shows an audio playlist in a RecyclerView with transport controls and drives playback through a
 * bound AudioService, while AudioCacheService handles downloaded copies. The playlist is either
 * built at once from resource arrays or requested from Audio369721_PlaylistManager, a service that
 * loads, expands and saves it as JSON, hands the result back through its static current-playlist
 * slot and announces it by local broadcast to PlaylistManagerReceiver. AudioServiceReceiver
 * mirrors playback state into the seek bar, time labels and title, but only while the service
 * plays this activity's playlist. Binding and receiver registration happen in onStart and are
 * undone in onStop; shuffle and repeat modes persist in shared preferences.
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
import android.support.v4.content.LocalBroadcastManager;
import android.app.AlertDialog;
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

public class Audio369721 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the JSON file the playlist manager loads, saves and expands into; it also goes into
     * the load intent attached to the download-then-play request.
     */
    private static final String PLAYLIST_JSON_FILENAME = "Audio369721_playlist.json";
    /**
     * Asset folder set on every expander built here; onPrepareDialog prefixes it, through
     * playlist.folder, to an asset track's uri to open the file for tag reading.
     */
    private static final String DEFAULT_PLAYLIST_FOLDER = "Audio369721/playlist_836796_647284_369721";
    /**
     * Cache index loaded and merged into the cache service right after cacheConnection connects
     * and the service has been pointed at audio_cache.dat.
     */
    private static final String CACHE_JSON_FILENAME = "Audio369721_cache.dat";
    /**
     * This key and the next two live in the activity's own getPreferences file:
     * savePlaylistPosition writes all three, and updatePlaylistAdapter reads the list index back
     * to restore the scroll position.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    /**
     * Name of the separate SharedPreferences file holding the repeat and shuffle modes, so every
     * instance of this activity reads the same modes.
     */
    private static final String ACTIVITY_PREFS = "com.jalnerex.LaguCintaBikinBaper.AudioActivity";
    /**
     * Modes are stored as enum constant names; getRepeatMode and getShuffleMode turn them back
     * with valueOf, which throws IllegalArgumentException for text that is not a constant name.
     */
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Holds the ShuffleMode name; onPrepareOptionsMenu treats every value other than SEQUENTIAL as
     * shuffle on.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    // one day
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
    private static boolean retainEnabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();
    private Toast toast = null;
    /**
     * Foreground color for the active controls and text; applyThemeColors replaces this starting
     * value from the toolbar theme or from the swatch title color.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * Dimmer color for inactive shuffle and repeat indicators, derived from themeColor in
     * applyThemeColors.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; while false, playTrack
     * binds again instead of refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * This flag and the next three decide which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the share action pinned in the options menu; when false, onCreateOptionsMenu removes
     * it instead.
     */
    private boolean shareMenuEnabled = true;
    /**
     * -1 means not yet read; onCreate fills it from AppStyle.getSourceId, and the share fallbacks
     * pass it to AppStyle.getAppName.
     */
    int colorIndex = -1;
    /**
     * Created with the activity on its thread, so runnables posted by showTrackInfo and
     * onPrepareDialog run there whatever thread a task's callback arrives on.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent, -1 for none; consumed and reset to -1 by
     * onServiceConnected or updatePlaylistAdapter, whichever first finds both service and playlist
     * present.
     */
    private int autoPlayTrack = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotationIndex = -1;


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" parent key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369721_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Empty and without a super call, so no work runs here when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before anything else because onStart registers all three receivers through it
        // and onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio369721_activity_title);

        // The controls layout is inflated into the stub; View.NO_ID leaves the inflated root with
        // the id from its own layout instead of replacing it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons swaps their
        // visibility on every state change; each button is null-checked so layouts without it
        // still work.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        // Previous, next, shuffle and repeat are looked up only here; all route to onClick, which
        // tells them apart by view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            repeatButton.setOnClickListener(this);
        }

        // If the size of the list items will not change, just need to set this
        // true to improve performance
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get current theme color index for sharing
        if (-1 == colorIndex) {
            colorIndex = AppStyle.getSourceId(this);
        }

        // Records that a track info fetch was pending before recreation, signalled by a restored
        // trackInfoItem.
        boolean isGettingTrackInfo = false;
        // Each key read here is written by onSaveInstanceState; a missing string key comes back as
        // null and a missing boolean as false.
        if (null != savedInstanceState) {
            // restore track info if present
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(SAVED_INSTANCE_STATE_LAST_HTML);
            // A restored trackInfoItem marks a pending fetch, because onSaveInstanceState stores
            // it only while one was running.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_INSTANCE_STATE_GETTING_TRACK_INFO);
            if (null != trackInfoItem) {
                isGettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_DESCRIPTION);
            // Scroll offset of the track info text, 0 when absent; onPrepareDialog scrolls back to
            // it.
            trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_STATE_TRACK_INFO_SCROLL_Y, 0);

            // restore track title
            statusText = savedInstanceState.getString(SAVED_INSTANCE_STATE_STATUS_TEXT);
            if (null != statusText) {
                // setTrackTitle writes statusText again and updates the title view.
                setTrackTitle(statusText);
            }

            // These three flags keep the refresh action and its animation state across recreation;
            // onCreateOptionsMenu reads them.
            startRefreshWhenReady = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // handle notification intent if present
        Intent intent = getIntent();
        if (null != intent) {
            // -1 when the extra is absent, which means no automatic start.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Cleared on every creation; when set, onServiceConnected and updatePlaylistAdapter start
        // track 0 once both playlist and service exist.
        playFirstPending = false;
        // create or load the playlist unless the playlist manager is already busy with it
        if (!Audio369721_PlaylistManager.isLoadingOrExpanding(this)) {
            // check whether the playlist can be expanded from its resources
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio369721_track_types, R.array.Audio369721_track_files);

            // if expandable, load the saved playlist; force a reload when track info
            // is shown or being fetched, otherwise only when older than a day
            if (playlistExpandable) {
                // Keeps the refresh action in the options menu, since refresh rebuilds an
                // expandable playlist through expandPlaylist.
                refreshNeeded = true;
                // The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
                // the latter makes PlaylistManagerReceiver expand the playlist instead.
                loadPlaylist(showingTrackInfo || isGettingTrackInfo ? 0 : PLAYLIST_MAX_AGE_MILLIS);
            }
            // if can't be expanded, create playlist here
            else {
                // Non-expandable playlists are built synchronously from the file, title,
                // description and type arrays with the persisted shuffle and repeat modes, so the
                // list appears without waiting for any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = DEFAULT_PLAYLIST_FOLDER;
                expander = expander.addTracks(this, R.array.Audio369721_track_files, R.array.Audio369721_track_titles, R.array.Audio369721_track_descriptions, R.array.Audio369721_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Also scrolls to the saved list position and, if the service is already bound,
                // may start a pending track.
                updatePlaylistAdapter();
            }
        }
        // playlist manager is already loading or expanding the playlist
        else {
            // set playlist expandable if assets exist and savedInstanceState is null
            if (null == savedInstanceState) {
                // Chained assignment: both flags get the same result, so the refresh action
                // appears exactly when the playlist is expandable; with a saved state the restored
                // values are kept instead.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio369721_track_types, R.array.Audio369721_track_files);
            }
            // display progress bar if playlist manager is still expanding
            if (Audio369721_PlaylistManager.isExpanding(this)) {
                // If the options menu does not exist yet, this only sets startRefreshWhenReady,
                // and onCreateOptionsMenu starts the animation later.
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into the content container; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, contentAdContainer);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            // Rotation index of the default display, kept in lastRotationIndex.
            lastRotationIndex = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme; the swatch callback
        // later passes a real title color.
        applyThemeColors(-1);
    }

    /**
     * Sets themeColor either from the toolbar theme's foreground (argument -1) or from the
     * argument, derives this.tintColor as its inactive shade and recolors every control. The
     * parameter shadows the field of the same name, so the field is reached through this. Because
     * -1 is the sentinel, an opaque white argument, 0xFFFFFFFF, which is -1 as an int, takes the
     * theme path as well.
     */
    private void applyThemeColors(int tintColor) {
        if (tintColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.themeColor = tintColor;
        }
        // Fallback for the inactive shade when the toolbar theme attribute cannot be resolved.
        this.tintColor = this.themeColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.themeColor);
        }
        // Local lookups that shadow the playButton field and others; each missing view is skipped.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (null != playButton) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (null != pauseButton) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (null != trackTitle) {
            trackTitle.setTextColor(themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (null != currentTime) {
            currentTime.setTextColor(themeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive shade; updateShuffleIndicator and
        // updateRepeatIndicator switch them to themeColor when their mode is on.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            repeatButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (null != totalTime) {
            totalTime.setTextColor(themeColor);
        }
    }

    /**
     * Last toolbar swatch color received; used as the music controls background.
     */
    private int toolbarSwatch;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch was found; the controls keep their background but still take the
        // title color.
        if (-1 != swatchColor) {
            toolbarSwatch = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControls) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(titleColor);
    }

    private static String getAudioEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    /**
     * Set by playerConnection from the binder's reference and cleared in onDestroy; every use
     * checks it for null because binding completes asynchronously.
     */
    private AudioService service;
    /**
     * cacheBound and cacheService track the cache service connection; while cacheService is null,
     * the download and delete actions fall back to starting that service with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Each receiver is non-null while registered, from onStart to onStop, which lets onStart skip
     * ones that already exist.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the strings serve only
     * as keys.
     */
    private static final String SAVED_INSTANCE_STATE_STATUS_TEXT = "StatusText";
    private static final String SAVED_INSTANCE_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_INSTANCE_STATE_LAST_HTML = "LastBad7Html";
    private static final String SAVED_INSTANCE_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_INSTANCE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_INSTANCE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_INSTANCE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_INSTANCE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_INSTANCE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_INSTANCE_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_INSTANCE_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_INSTANCE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * In-process broadcast manager used to register and unregister the three receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The refresh menu item, or null when the menu has not been built or has no refresh entry;
     * startRefreshAnimation and stopRefreshAnimation act on it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation request made before refreshItem existed.
     */
    private boolean startRefreshWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private boolean playFirstPending;
    /**
     * The playlist shown in the list; after onServiceConnected adopts the service's copy it is the
     * same object the service holds.
     */
    private Playlist playlist;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStateTask cacheStateTask;
    private MetadataLoader cacheConnectionState;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * The views below are looked up lazily and cached; onStop resets seekBar and trackTitleView so
     * the next refresh finds them afresh.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // request types for setting a sound, also used as permission request codes
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, kept apart from the permission request
     * codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";      // index of track to play
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";    // true if launching from notification

    /**
     * Binds the audio service; once connected, syncs the playlist with it and
     * starts any pending track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the code below checks service for
            // null before using it.
            ServiceBinder sb = (ServiceBinder) binder;
            service = (AudioService) sb.serviceReference.get();
            serviceBound = true;
            // Redraws the controls now that the service is known; it shows the stopped layout
            // unless the service already plays this playlist.
            refreshPlayerState();
            // A track of this playlist left paused restarts the blinking time display.
            if (null != service && isPlayingPlaylist()) {
                AudioService.PlaybackState state = service.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (null != blinker) {
                        blinker.start();
                    }
                }
            }
            // Synchronises playlists: an empty service receives this one, a service holding the
            // same playlist supplies its own copy to the activity and adapter, and a service
            // playing another playlist is left alone.
            if (null != playlist && null != service) {
                Playlist other = service.getPlaylist();
                if (null == other || other.size() == 0) {
                    // apply persisted play mode settings
                    service.setPlaylist(playlist);
                    // startPosition is reset to 0 and auto play cleared every time the service
                    // receives a playlist from this activity, so it never jumps to a stale start
                    // position on its own.
                    service.startPosition = 0;
                    service.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(other)) {
                        // current playlist matches the service's playlist
                        // use its track data so titles are properly displayed
                        playlist = other;
                        // make sure start index is reset to zero
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        // The adapter then shows the service's copy, so list and service refer to
                        // one object.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(other);
                        }
                    }
                }
                // An index from the launching intent takes priority over playFirstPending, and
                // both requests are cleared whichever one runs; for example AutoPlayTrack 3 plays
                // track 3 and track 0 is not started.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Indicators reflect the persisted modes, which getShuffleMode and getRepeatMode read
            // from preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service field keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * ServiceConnection used to bind and get a reference to the service
     * we are using to cache files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Order matters: the service is switched to audio_cache.dat before the activity's
            // cache file is loaded and merged into it.
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_JSON_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last value, while cacheConnectionState is cleared.
            cacheBound = false;
            cacheConnectionState = null;
        }
    };

   /**
    * Background pass that reconciles the cache entry of every playlist item with the files on disk
    * and, when the service is bound, with its playback state. The activity field must be set
    * before execute, since doInBackground reads everything through it. The result is a Boolean
    * telling onPostExecute whether the list needs redrawing.
    */
   final class CacheStateTask extends AsyncTask {
        Audio369721 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache entry changes, so the adapter is notified only when something
            // visible may have changed.
            boolean needsRefresh = false;

            if (null != activity.playlist && null != activity.cacheService) {
                // Read once per pass; with caching disabled every file existence check below
                // yields false.
                boolean downloadEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (null != activity.service) {
                    // When the service plays another playlist, currentItem is the empty item, so
                    // no track counts as current and every playing or streaming entry is marked
                    // stopped.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.service.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.service.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Checking isCancelled on every item lets cancel(true) from onStop end the
                    // pass early.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (null == item) {
                            continue;
                        }
                        String url = item.uri;
                        boolean sameTrack = item.isSameAs(currentItem);
                        // Only items that already have a cache entry are inspected.
                        if (activity.cacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            // if item is being kept, make sure file still exists
                            if (cacheItem.cached) {
                                // The keep flag survives only while caching is enabled and the
                                // file is still on disk.
                                boolean fileExists = downloadEnabled && activity.cachedFileExists(cacheItem.fileName);
                                // if the keep flag was set, but file does not exist, clear keep flag
                                if (!fileExists) {
                                    activity.cacheService.setFlag(url, false);
                                    needsRefresh = true;
                                }
                            }
                            // not being kept, check for file
                            else {
                                // A finished download without the keep flag is confirmed: the flag
                                // is set if the file exists, otherwise the entry goes back to
                                // NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = downloadEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    // set keep flag if the file exists, otherwise clear the download state
                                    if (fileExists) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                            }
                            // Queued items are downloaded only when auto download is on, the item
                            // is cacheable and it is not a live stream; playing or streaming
                            // entries for a track the service is not on are set to STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            // if queueing is enabled and item is queued, try to download it
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    // queue download
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            // if cache item has a player running but track does not match, stop it
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !sameTrack) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                        }
                        // For the service's current track the cached state mirrors the service:
                        // STREAMING or PLAYING while playing, PAUSED while paused; any other
                        // service state leaves the entry as it is.
                        if (samePlaylist && sameTrack) {
                            // update cached playback state based on service state
                            if (activity.service.isPlaying()) {
                                if (activity.service.isStreaming()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                needsRefresh = true;
                            } else {
                                if (activity.service.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
                // otherwise check for cached files
                else {
                    // Without a service only the file checks run; playback states are left
                    // unchanged.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (null == item) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.cacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean fileExists = downloadEnabled && activity.cachedFileExists(cacheItem.fileName);
                                // if the keep flag was set, but file does not exist, clear keep flag
                                if (!fileExists) {
                                    activity.cacheService.setFlag(url, false);
                                    needsRefresh = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = downloadEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask type passes results as Object.
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; a cancelled task, an unchanged list or a missing RecyclerView
            // skips the redraw.
            boolean needsRefresh = ((Boolean) result).booleanValue();
            if (!isCancelled() && needsRefresh && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Empty, so a cancelled pass discards its result.
         */
        @Override
        protected final void onCancelled() {}
    }


    @Override
    protected void onStart() {
        super.onStart();

        // reset player type
        playerType = PodcastPreferences.getPlayerType(this);

        // connect to the player service
        if (!serviceBound && !serviceBinding) {
            // Binding with BIND_AUTO_CREATE creates the service if needed; onServiceConnected then
            // syncs the playlist. Player type 0 travels as an extra of the binding intent.
            serviceBinding = true;
            Intent audio = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.START", null, this, AudioService.class);
            audio.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
            bindService(audio, playerConnection, BIND_AUTO_CREATE);
        }
        // register receiver for broadcasts
        if (null == serviceReceiver) {
            // The service receiver handles state, now-playing text, position and error actions;
            // TRACK_CHANGED is registered but does nothing in the receiver.
            IntentFilter broadcastFilter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (null != serviceReceiver) {
                broadcastManager.registerReceiver(serviceReceiver, broadcastFilter);
            }
        }

        // register receiver for broadcasts from SetRingtoneService
        if (null == ringtoneReceiver) {
            // Ringtone results are received here, though SetRingtoneReceiver takes no action on
            // either of them.
            IntentFilter broadcastFilter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }
        // register receiver for broadcasts from PlaylistManager
        if (null == playlistReceiver) {
            // Playlist manager results; PLAYLIST_SAVED is registered but has no branch in
            // PlaylistManagerReceiver, so it has no effect.
            IntentFilter broadcastFilter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }
        // update UI
        refreshPlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reconciled on restart: status EXPANDED rebuilds the
        // playlist, requested with SAVE_AFTER_EXPANDING set, while SAVED reloads it with the
        // one-day maximum age. Any other status leaves the list as it is.
        if (playlistExpandable) {
            AdLoader.reset();
            // if the playlist manager already expanded the playlist, expand it here,
            // if it was saved, load it
            PlaylistStatus status = Audio369721_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                // Returns early so the SAVED branch cannot also run.
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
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

    @Override
    protected void onPause() {
        // Saves scroll position, player state and current index each time the activity leaves the
        // foreground.
        super.onPause();
        savePlaylistPosition();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // instance is retained for a configuration change.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdContainer);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // save playlist if it's expandable and wasn't saved before
        if (playlistExpandable) {
            // if not saved or getting saved, do it now
            if (!Audio369721_PlaylistManager.isSavingOrExpanding(this)) {
                // Saved from onStop only when the manager is neither saving nor expanding, so no
                // second save request is queued while one is running.
                savePlaylist();
            }
        }
        // stop checking for cached files
        if (null != cacheStateTask) {
            // cancel(true) may interrupt the background pass, and AsyncTask then runs onCancelled
            // instead of onPostExecute.
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // disconnect from the player service
        if (serviceBound) {
            unbindService(playerConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }
        // unregister receiver
        if (null != serviceReceiver) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        // unregister receiver for broadcasts from SetRingtoneService
        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // unregister receiver for broadcasts from PlaylistManager
        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached title view and seek bar makes the next refreshPlayerState look them
        // up again and rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears any deferred animation request.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // cancel any running track info task
        if (null != currentTask) {
            // Stops a pending track info fetch before the activity goes away.
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        service = null;
        // Stops the pause blinking; the blinker is created with the activity and may still be
        // running.
        if (blinker != null) blinker.stop();
        super.onDestroy();
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the instance is retained for a configuration change; the next onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while a track info fetch is pending, matching the null test in
        // onCreate.
        if (null != trackInfoItem) {
            savedInstanceState.putParcelable(SAVED_INSTANCE_STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(SAVED_INSTANCE_STATE_LAST_HTML, lastHtml);
        savedInstanceState.putBoolean(SAVED_INSTANCE_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise no offset is
        // written and onCreate falls back to 0.
        if (showingTrackInfo) {
            // save scroll position
            if (null != trackInfoView) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (null != scrollView) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(SAVED_INSTANCE_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        // The dialog's text fields are saved whether or not the dialog is up, so they survive
        // recreation together with the showing flag.
        savedInstanceState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_DESCRIPTION, trackDescription);

        savedInstanceState.putBoolean(SAVED_INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY, startRefreshWhenReady);
        savedInstanceState.putBoolean(SAVED_INSTANCE_STATE_NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(SAVED_INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);


        // The last title text, restored in onCreate through setTrackTitle.
        savedInstanceState.putString(SAVED_INSTANCE_STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only calls super; all of this activity's own state is restored in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds an empty playlist carrying folder and persisted modes, publishes it through the
     * manager's static slot, then asks the manager to fill it from the four resource arrays and
     * save it under PLAYLIST_JSON_FILENAME. The refresh animation runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio369721_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = DEFAULT_PLAYLIST_FOLDER;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // This local shadows the playlist field; the field changes only when
        // PlaylistManagerReceiver receives the expanded result.
        Playlist playlist = expander.build();
        // Must happen before startService, since the intent carries only resource ids and the file
        // name, not the playlist itself.
        Audio369721_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369721_track_files);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369721_track_titles);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369721_track_descriptions);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369721_track_types);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, and starts a pending
     * track when the service is bound.
     */
    private void updatePlaylistAdapter() {
        // Nothing happens before onCreate has found the RecyclerView.
        if (null == recyclerView) {
            return;
        }
        if (null == recyclerView.getAdapter()) {
            // The activity fills the first three arguments; it implements both the item click and
            // the context menu listener interfaces of PlaylistAdapter.
            PlaylistAdapter mAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369721);
            recyclerView.setAdapter(mAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (null != settings) {
            // Written by savePlaylistPosition; 0 when nothing was saved yet.
            int index = settings.getInt(PREFS_LIST_INDEX, 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
        // if service is available, check whether a pending track should start
        if (null != playlist && null != service) {
            // start playing here if auto play pending
            if (autoPlayTrack >= 0) {
                // Starts only when the service is stopped, or paused on a different playlist,
                // since && binds tighter than ||; for example a service paused on this same
                // playlist keeps its paused track and the request is dropped.
                Playlist other = service.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(other);
                boolean canStart = service.isStopped() || service.isPaused() && !samePlaylist;
                if (canStart) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when the start was refused, so the intent's track is tried at most
                // once.
                autoPlayTrack = -1;
            }
            // start playing here if play first pending
            else if (playFirstPending) {
                Playlist other = service.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(other);
                boolean canStart = service.isStopped() || service.isPaused() && !samePlaylist;
                if (canStart) {
                    playTrack(0);
                }
            }
            // Cleared whichever branch ran, but only once playlist and service both exist;
            // otherwise the request waits for the next call.
            playFirstPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track, hands the whole playlist to the service with start position 0 and auto
     * play off, and sends a play intent with the track index. The item comes from the adapter, so
     * the position must be valid there; with no item or no service nothing is sent.
     */
    private void playTrack(int position) {
        if (null != playlist) {
            // The index is stored on the playlist even when playback cannot start.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (null != item) {
            if (null != service) {
                // apply persisted play mode settings
                service.setPlaylist(playlist);
                service.startPosition = 0;
                service.setAutoPlay(false);
                // start playing
                Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", position);
                startService(playIntent);
                // make sure label gets refreshed
                trackTitleView = null;
                // if not bound to the service, connect
                if (!serviceBound) {
                    // Binding with the play intent reconnects, and onServiceConnected then
                    // refreshes the UI, so refreshPlayerState is called directly only when already
                    // bound.
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerState();
                }
            }
        }
    }

    private SharedPreferences getActivityPreferences() {
        // Named file shared by all instances, unlike the getPreferences file used for the list
        // position.
        return getSharedPreferences(ACTIVITY_PREFS, MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator,
     * persists the mode, and shows a toast only for a non-empty message; menu selections pass null
     * and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (null != service) {
            service.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
        // show new mode
        updateRepeatIndicator(mode);
        // save new mode
        SharedPreferences prefs = getActivityPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                String name = mode.name();
                editor.putString(PREFS_REPEAT_MODE, name);
                // commit writes synchronously, so a getRepeatMode call right after reads the new
                // value.
                editor.commit();
            }
        }
        // report mode change
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both playlists. SHUFFLE reorders the local playlist, and the service's
     * playlist only when its order differs from the local one; if both are the same object, as
     * after onServiceConnected adopts the service copy, it is shuffled once. SEQUENTIAL only
     * changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist other = null != service ? service.getPlaylist() : null;
        if (null != other) {
            other.shuffleMode = mode;
            boolean rebuild = mode == Playlist.ShuffleMode.SHUFFLE;
            if (rebuild) {
                boolean differs = null != playlist ? !other.hasSameOrder(playlist) : true;
                if (differs) {
                    other.shuffle();
                }
            }
        }
        // show new mode
        updateShuffleIndicator(mode);
        // save new mode
        SharedPreferences prefs = getActivityPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                String name = mode.name();
                editor.putString(PREFS_PLAYLIST_MODE, name);
                editor.commit();
            }
        }
        // report mode change
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preference value first, defaulting to OFF; valueOf never returns null, so the playlist,
     * service and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (null != prefs) {
            String name = prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.repeatMode;
            } else if (null != service) {
                mode = service.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (null != prefs) {
            String name = prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != service) {
                mode = service.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION, e.g. an
     * empty list), plus the player state name and current index when a playlist exists.
     */
    private void savePlaylistPosition() {
        if (null != layoutManager) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (null != settings) {
                SharedPreferences.Editor editor = settings.edit();
                if (null != editor) {
                    editor.putInt(PREFS_LIST_INDEX, index);
                    if (null != playlist) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the menu, pins or removes the share action, and keeps the refresh item only when
     * refreshNeeded; a deferred refresh animation is started once refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (null != shareMenu) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareMenu) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady) {
                // Starts the animation requested before the menu existed, e.g. by onCreate while
                // the manager was still expanding.
                startRefreshAnimation();
            }
        } else {
            // Nulled so the animation helpers do nothing once the item is removed.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the persisted modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playlistMenu = menu.findItem(R.id.shuffle_mode);
        if (null != playlistMenu) {
            SubMenu submenu = playlistMenu.getSubMenu();
            if (null != submenu) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (null != repeatMenu) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (null != submenu) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any unexpected mode check the off entry.
                int id = R.id.repeat_mode_off;
                MenuItem item;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Respond to selection in the actionbar's options menu
     * @param item The MenuItem that was chosen
     * @return true If the item was handled here, otherwise the result of the default handler
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Choose what to do based on the menu item that was chosen
        boolean handled;
        // Refresh saves the scroll position first, because expansion replaces the list and
        // updatePlaylistAdapter restores the position from preferences.
        switch (item.getItemId()) {
            // Refreshes the list
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat entries need a playlist; without one the item falls through to super.
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The result stays false, so super.onOptionsItemSelected also receives the shuffle
                // item.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop goes through an intent to the service, so nothing is sent while unbound.
                if (null != service) {
                    Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text: with a service track, the listening-to line for its now-playing
                // text, skipped when that equals the no-track text, plus a shareable uri;
                // otherwise the description of the playlist's current item; an empty result falls
                // back to the app name in the same phrase.
                String message = "";
                if (null != service && service.hasTrack()) {
                    String playingTitle = service.getNowPlayingText();
                    if (null != playingTitle && playingTitle.length() > 0 && !playingTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, playingTitle);
                    }
                    AudioItem item2 = service.getCurrentItem();
                    if (null != item2 && item2.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else {
                    if (null != playlist && playlist.getCurrentIndex() != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    String format = AppStyle.getAppName(this, colorIndex);
                    message = getString(R.string.listening_to, format);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            default:
                handled = false;
        }
        // if item wasn't handled, try the super method
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist isSameAs
     * it; most UI updates and all receiver handling depend on this.
     */
    private boolean isPlayingPlaylist() {
        return null != service && null != playlist && playlist.isSameAs(service.getPlaylist());
    }

    /**
     * Menu.FIRST is 1, so the groups are 1 ringtone, 2 notification sound, 3 alarm, 4 share and 6
     * track info; every entry stores the list position as its item id, which onContextItemSelected
     * reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int listPosition) {
        if (null != playlist) {
            // An invalid position produces an empty menu.
            if (playlist.isValidIndex(listPosition)) {
                AudioItem item = playlist.getItem(listPosition);
                if (null != item) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(Menu.FIRST + 5, listPosition, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs a phone radio; notification and alarm entries do not.
                if (ringtoneEnabled && isTelephonyAvailable()) {
                    contextMenu.add(Menu.FIRST, listPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(Menu.FIRST + 1, listPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(Menu.FIRST + 2, listPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(Menu.FIRST + 3, listPosition, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set when the entry was added; the group id selects the
        // action.
        int position = item.getItemId();
        int groupId = item.getGroupId();
        boolean handled = false;
        // A -1 position skips every action and goes to super.
        if (position != -1) {
            Intent shareIntent;
            switch (groupId) {
                // Groups 1 to 3 first need write-settings access, checked only on API 23 and
                // later, then setRingtoneWithPermission checks storage permission; the REQUEST_*
                // constants double as request codes.
                case 1:
                    // set ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    // set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    // set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, position);
                        }
                    }
                    handled = true;
                    break;
                // Shares one track using describeTrack's text, with toasts when the playlist or
                // item is missing.
                case 4: {
                    // share item
                    if (shareEnabled) {
                        shareIntent = null;
                        if (null != playlist) {
                            AudioItem item1 = playlist.getItem(position);
                            if (null != item1) {
                                String message = describeTrack(item1);
                                if (message.length() == 0) {
                                    String str = AppStyle.getAppName(this, colorIndex);
                                    message = getString(R.string.listening_to, str);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (null != shareIntent) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Group 19 deletes a cached copy, through the bound service or, when unbound, with
                // a DELETE intent that starts it.
                case 19: {
                    // delete cached file
                    if (null != playlist) {
                        AudioItem item1 = playlist.getItem(position);
                        if (null != item1) {
                            if (null != cacheService) {
                                cacheService.deleteCached(item1.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", item1.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Group 18 resets progress: for the service's current track of this playlist it
                // also seeks to 0, otherwise only the cache's stored progress is zeroed; the list
                // redraws when something changed.
                case 18: {
                    // reset play progress
                    if (null != service && null != playlist) {
                        boolean changed = false;
                        if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            service.startPosition = 0;
                            service.setAutoPlay(false);
                            service.seekTo(0);
                            if (null != cacheService) {
                                String url = playlist.getUri(position);
                                cacheService.setProgress2(url, 0);
                            }
                            changed = true;
                        } else if (null != cacheService) {
                            String url = playlist.getUri(position);
                            cacheService.setProgress2(url, 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Groups 17 and 16 act only on the current track of the playlist the service is
                // playing; other rows do nothing.
                case 17:
                    // stop the current track
                    if (null != service) {
                        boolean isPlaying = isPlayingPlaylist();
                        if (isPlaying) {
                            if (playlist.isCurrentIndex(position)) {
                                service.startPosition = 0;
                                service.setAutoPlay(false);
                                Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 16:
                    // pause the current track
                    if (null != service) {
                        boolean isPlaying = isPlayingPlaylist();
                        if (isPlaying) {
                            if (playlist.isCurrentIndex(position)) {
                                service.startPosition = 0;
                                service.setAutoPlay(false);
                                Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Groups 15 and 14 both play the track at the position.
                case 15:
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 14:
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Group 13 cancels a download, and only through a bound cache service.
                case 13: {
                    // cancel download
                    if (null != playlist && null != cacheService) {
                        AudioItem item1 = playlist.getItem(position);
                        if (null != item1) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                // Group 12 downloads now, for cacheable non-stream items only, through the bound
                // service or a DOWNLOAD intent with auto play off.
                case 12: {
                    // download now
                    if (null != playlist) {
                        AudioItem item1 = playlist.getItem(position);
                        if (null != item1 && item1.isCacheable()) {
                            if (!item1.type.isLiveStream()) {
                                if (null != cacheService) {
                                    cacheService.download(item1.uri);
                                } else {
                                    // otherwise send an intent so the service will be started
                                    Intent serviceIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", item1.uri);
                                    serviceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Group 11 downloads and then plays: a PendingIntent for the player's PLAY action
                // is handed to the cache service, carrying the track index, player type, playlist
                // id, manager prefix, title and a PendingIntent for loading the playlist file.
                case 11: {
                    // download, then play when finished
                    if (null != playlist) {
                        AudioItem item1 = playlist.getItem(position);
                        if (null != item1 && item1.isCacheable()) {
                            if (!item1.type.isLiveStream()) {
                                final String url = item1.uri;
                                // Each PendingIntent gets a fresh request code from IdGenerator;
                                // PendingIntent matching ignores extras, so reusing a code with
                                // flags 0 would return an earlier PendingIntent with its old
                                // extras.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                final String trackTitle = item1.title;
                                // intent that starts playback once the download is done
                                Intent wakeIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.PLAY", null, this, AudioService.class);
                                wakeIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", position);
                                wakeIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                                if (null != currentPlaylist) {
                                    wakeIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                wakeIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_MANAGER_PREFIX", Audio369721_PlaylistManager.getActionPrefix());
                                // A null or empty title is left out of the intent.
                                if (null != trackTitle && !trackTitle.isEmpty()) {
                                    wakeIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TITLE", trackTitle);
                                }
                                // always pass load intent PendingIntent
                                Intent loadIntent = Audio369721_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON_FILENAME);
                                PendingIntent currentLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                wakeIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_LOAD_INTENT", currentLoadIntent);
                                PendingIntent pendingWakeIntent = PendingIntent.getService(this, requestCode, wakeIntent, 0);
                                // A null PendingIntent ends in an error toast instead of a
                                // download.
                                if (null != pendingWakeIntent) {
                                    if (null != cacheService) {
                                        cacheService.enqueueDownload(item1.uri, false, true, pendingWakeIntent);
                                    } else {
                                        // otherwise send an intent so the service will be started
                                        Intent serviceIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", url);
                                        serviceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY_INTENT", pendingWakeIntent);
                                        startService(serviceIntent);
                                    }
                                    getAudioEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Group 6 stores the item and shows the progress dialog; onPrepareDialog then
                // starts the fetch.
                case 6: {
                    // get track info
                    if (null != playlist) {
                        AudioItem item1 = playlist.getItem(position);
                        if (null != item1) {
                            item1.type.isLiveStream();
                            trackInfoItem = item1;
                            showDialog(DIALOG_HOLD_PLEASE);
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Remembers type and position for the permission callbacks, then applies at once if storage
     * permission is granted. Otherwise it asks, after a rationale dialog when the platform
     * suggests one, using the type itself as request code so onRequestPermissionsResult maps it
     * back: 1 ringtone, 2 notification, 3 alarm.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        // if permission is not granted yet, ask for it
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // explain why the permission is needed before asking again
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel clears the pending request so a later result cannot apply
                                // it.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio369721.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps request types to RingtoneManager types; any other type does nothing.
            switch (type) {
                case REQUEST_RINGTONE:
                    applyRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    applyRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    applyRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after applying so stale values never reach onActivityResult.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder = builder.setMessage(message);
        builder = builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder = builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder = builder.setOnCancelListener(onCancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * An empty grantResults, as when the request is interrupted, applies nothing; the pending
     * values are cleared in every case, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * -1 marks no pending request; the two fields are set together and cleared together.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Asks before opening the system write-settings screen; the answer comes back through
     * onActivityResult with REQUEST_WRITE_SETTINGS, which rechecks access and resumes the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        // permission hasn't been granted yet, so ask now
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    // If the user said yes, ask for system settings permission
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI opens the settings page for this app rather than the
                        // general list.
                        Intent changeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        changeSettingsIntent.setData(Uri.parse("package:com.jalnerex.LaguCintaBikinBaper"));
                        startActivityForResult(changeSettingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Canceled or denied - clear requests
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        // Canceled or denied - clear requests
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Canceled or denied - clear requests
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 (M) this access needs no runtime grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Ids for the activity's managed dialogs, a separate number space from the permission request
     * codes even where the values match.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_HOLD_PLEASE = 3;
    /**
     * Track info dialog state; saved in onSaveInstanceState and read by onPrepareDialog.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null only while a fetch is pending.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch in progress, cancelled from the progress dialog or in onDestroy.
     */
    TrackInfoTask currentTask;

    /**
     * Variant without file tags; artist, album and year end up empty.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final StreamInfo info) {
        showTrackInfo(trackInfoItem, info, null);
    }

    // tags are the file's own, from an asset or remote file; null for a stream or unread tags
    void showTrackInfo(final AudioItem trackInfoItem, final StreamInfo info, final TrackInfo tags) {
        // Clears the pending fetch at once on the calling thread; the dialog work is posted to the
        // handler so it runs on the activity's thread.
        currentTask = null;
        this.trackInfoItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_HOLD_PLEASE);
                    // Identity test: only null or the shared empty instance counts as no server
                    // info.
                    if (null == info || info == StreamInfo.empty()) {
                        trackTitle = trackInfoItem.title;
                        trackShoutcast = "";
                    } else {
                        final String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: title "Song" and stream song "Live" give "Song", a blank
                            // line, then "Live".
                            trackTitle = trackInfoItem.title + newline + newline
                                    + info.getSongTitle();
                        } else {
                            trackTitle = trackInfoItem.title;
                        }
                        // Any non-zero status is shown as online.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate.
                        trackShoutcast = status + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Missing tags clear artist, album and year, so values from a previously shown
                    // track do not linger.
                    trackArtist = tags != null ? tags.artist : "";
                    trackAlbum = tags != null ? tags.album : "";
                    trackYear = tags != null ? tags.year : "";
                    trackDescription = trackInfoItem.description;
                    // A freshly shown dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(trackInfoItem.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String url) {
        // A null lastHtml makes any non-null url new; a null url is never new.
        boolean isNew = null != url && !url.equals(lastHtml);
        return isNew;
    }

    /**
     * Saved and restored with the instance state; isNewHtml compares urls against it.
     */
    volatile String lastHtml;

    /**
     * Creates the track info dialog and the progress dialog shown while track info is fetched.
     * @param id The ID of the dialog to return
     * @return The created dialog
     * @see #onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated when the dialog is created and kept, since onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
                builder = builder.setView(trackInfoView);
                // OK and cancel both end the showing state, so onSaveInstanceState stops recording
                // the dialog as showing.
                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_HOLD_PLEASE:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog builds it again.
                        if (null != currentTask) {
                            currentTask.cancel(true);
                            currentTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_HOLD_PLEASE);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog, or starts fetching track info for the progress dialog
     * @param id     The ID of the dialog to display
     * @param dialog The dialog to use
     * @see #onCreateDialog(int)
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);


        // Text sections are filled only while showingTrackInfo is set.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (null != trackInfoView) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != textView) {
                        // A null or empty title shows the no-title text.
                        if (null == trackTitle || trackTitle.length() <= 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(trackTitle);
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section, artist here and then album, year, server info and description,
                    // shows its heading, divider and text when its text is non-empty and hides all
                    // three otherwise.
                    if (null != trackArtist && trackArtist.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (null != trackAlbum && trackAlbum.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (null != trackYear && trackYear.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackShoutcast && trackShoutcast.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (null != trackDescription && trackDescription.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // restore the scroll position once the layout is done
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_HOLD_PLEASE) {
            // Picks the fetch: a live stream whose url differs from lastHtml gets server info from
            // RemoteTrackInfoTask, any other live stream shows at once with empty info, and other
            // items read tags from an asset file or a remote uri.
            final AudioItem item = trackInfoItem;
            if (null != item) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        final RemoteTrackInfoTask.ResultListener streamListener = new RemoteTrackInfoTask.ResultListener() {
                            @Override
                            public final void onResult(StreamInfo result) {
                                // The instanceof test also turns a null result into null.
                                showTrackInfo(item, result instanceof StreamInfo ? (StreamInfo) result : null);
                            }
                        };
                        // fetch the stream's server info
                        RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(streamListener);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream url equal to lastHtml skips the network request.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                // read the track's metadata
                trackInfoItem = item;
                final InfoCallback metadataListener = new InfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo result) {
                        showTrackInfo(item, null, result);
                    }
                };
                // Asset path example: folder "F" and uri "a.mp3" give "F/a.mp3"; a null or empty
                // folder uses the uri alone.
                if (item.isAsset()) {
                    AssetMetadataTask localTask = new AssetMetadataTask(metadataListener);
                    currentTask = localTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = null != folder && !"".equals(folder) ? folder + "/" + url : url;
                        localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e1) {
                        // If the asset cannot be opened, the dialog still shows with title and
                        // description only.
                        e1.printStackTrace();
                        currentTask = null;
                        trackInfoItem = null;
                        if (null != handler) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Every non-asset item is handed to RemoteInfoTask with its uri.
                RemoteInfoTask task = new RemoteInfoTask(metadataListener);
                currentTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // no track selected
            if (null != handler) {
                // With no pending item the progress dialog is simply dismissed.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_HOLD_PLEASE);
                    }
                });
            }
        }
    }

    /**
     * Updates seek bar and current time once a second, rescheduling itself only while the service
     * is playing, so the chain ends on pause or stop; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != service) {
                if (null != seekBar) {
                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        // postDelayed on the seek bar runs the next tick on the UI thread.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // The result code is not consulted; access is rechecked directly, and a granted request
        // resumes through setRingtoneWithPermission, which may still ask for storage permission.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Changing ringtone
            if (canWriteSettings()) {
                // Permission granted for system settings
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Permission not granted - clear requests
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; PHONE_TYPE_NONE, as on devices without a
        // phone radio, does not.
        return null == manager || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for ringtones a phone radio; then SetRingtoneService gets the item, folder and type.
     * Each failed check shows its own toast.
     */
    private void applyRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (null != playlist) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (null != audioItem) {
                    if (!audioItem.type.isLiveStream()) {
                        if (isTelephonyAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are valid, and applyRingtone receives only those;
     * anything else throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, appends a shareable uri after
     * a space, and wraps the result in the listening-to string. Example: title "Song", artist "B",
     * year "Y" and no album give "Song (B, Y)". An item without a title uses its uri alone.
     */
    private String describeTrack(final AudioItem audioItem) {
        String trackDescription = "";
        if (null != audioItem) {
            String title = audioItem.title;
            if (null != title && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                trackDescription = title;
            } else {
                String url = audioItem.uri;
                if (null != url && url.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }
        // The format string is applied even to an empty description.
        trackDescription = getString(R.string.listening_to, trackDescription);
        return trackDescription;
    }

    @Override
    public void onClick(View view) {
        if (null != view) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the playlist to the service and plays its current index, or 0 without
                // a playlist, with player type 0.
                if (null != service) {
                    // apply persisted play mode settings
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    // start playing
                    Intent play = new Intent(service.getPlayAction(), null, this, service.getClass());
                    play.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                    startService(play);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (null != service) {
                    Intent pause = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(pause);
                }
            } else if (viewId == R.id.stop) {
                if (null != service) {
                    Intent stop = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(stop);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, previous and next go to it; otherwise only
                // the local selection moves and the list redraws, without playback.
                if (isPlayingPlaylist()) {
                    Intent prev = new Intent(service.getPreviousAction(), null, this, service.getClass());
                    startService(prev);
                } else if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent next = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(next);
                } else if (null != playlist) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
                // step.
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

    private void startRefreshAnimation() {
        // Expands the refresh item's action view if the item exists; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (null != refreshItem) {
            refreshItem.expandActionView();
            startRefreshWhenReady = false;
        } else {
            startRefreshWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (null != refreshItem) {
            refreshItem.collapseActionView();
        }
        // Always clears the deferred request, so a later menu build does not restart the
        // animation.
        startRefreshWhenReady = false;
    }

    /**
     * Checks the player state and sets up the UI to play
     */
    private void refreshPlayerState() {
        // Gets references to the UI views
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up on every call; without one nothing is updated.
        if (null != seekBar) {
            // The active layout is used only when the service plays this playlist; every other
            // case shows the stopped layout.
            if (null != service && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                boolean hasTrack = service.hasTrack();
                if (hasTrack) {
                    seekBar.setMax(service.getDuration());
                    // The title is rewritten only when no title view is cached, no status text
                    // exists or it is still the no-track text, so a status already shown, such as
                    // an error, is kept.
                    if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    int position = service.getPosition();
                    // Position and duration of -1 show as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = service.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        // Starts the once-a-second ticker while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh; only user drags seek, and only while the
                // service plays this playlist, though the time label follows the drag whenever the
                // service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                        if (fromUser) {
                            if (null != service) {
                                if (isPlayingPlaylist()) {
                                    service.seekTo(progressValue);
                                }
                                setCurrentTimeText(TimeFormatter.format(progressValue));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(service.isPlaying());
            } else {
                // Stopped layout: disabled bar, zero times, no-track title, blinking ended and the
                // list redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // also update adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to read PLAYLIST_JSON_FILENAME with the given maximum age; the answer
        // comes back by broadcast.
        Intent loadIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.action.LOAD", null, this, Audio369721_PlaylistManager.class);
        loadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        loadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.action.SAVE", null, this, Audio369721_PlaylistManager.class);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        // Published before the SAVE request because the intent carries only the file name.
        Audio369721_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing service counts only for this playlist; otherwise play is shown and pause
        // hidden.
        playing = playing && isPlayingPlaylist();
        // play button visible when paused
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (!playing) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        // pause only visible when playing
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each tick flips the current-time label's visibility; it does nothing before that label has
     * been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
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
     * SHUFFLE tints the button with the active color; SEQUENTIAL and any other mode restore the
     * shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            switch (mode) {
                case SEQUENTIAL:
                    // show sequential
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // show shuffle
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // show sequential
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatView) {
            switch (mode) {
                case OFF:
                    // show repeat off
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // show repeat-single
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // show repeat-all
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int highlightColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatView.setColorFilter(highlightColor);
                    repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // show repeat off
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so fast toggling replaces its text instead of queueing new toasts; a
     * null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String time) {
        // Looked up once and cached.
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Last text given to setTrackTitle; compared against the no-track string and saved with the
     * instance state.
     */
    String statusText;

    private void setTrackTitle(String text) {
        statusText = text;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    private void stopBlinking() {
        // Stops only once the time label is known, then forces it visible so blinking never leaves
        // it hidden.
        if (null != blinker && null != currentTimeView) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or with an empty name; otherwise checks the path the
        // cache service builds for the name.
        return null != cacheService && null != fileName && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Hands the loaded playlist to the service, keeping the service's current track
     * selected when the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist loaded) {
        // Acts only when both service and loaded playlist exist; a service holding no playlist
        // receives loaded directly.
        if (null != service && null != loaded) {
            Playlist current = service.getPlaylist();
            if (null != current) {
                Playlist.checkState();
                // Callers assign loaded to the playlist field first, so this compares the
                // service's playlist with loaded; when they differ and are not the same playlist,
                // the method returns and the service keeps its own.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    // Recovers the current track: the service's index is kept if it still points
                    // at the service's current item, otherwise that item is searched in loaded,
                    // first by item and then by uri; e.g. a service at index 4 whose item now sits
                    // at 2 in loaded sets loaded's index to 2.
                    int position = current.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(current.getItem(position), service.getCurrentItem())) {
                        AudioItem item = service.getCurrentItem();
                        if (null != item) {
                            position = loaded.indexOf(item);
                            if (position == -1) {
                                position = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            // Without a current item the index stays unset.
                            position = -1;
                        }
                    }
                    if (loaded.isValidIndex(position)) {
                        loaded.setCurrentIndex(position);
                    }
                }
                // Copies the service's playback state onto the loaded playlist before handing it
                // over.
                loaded.playerState = service.getState();
            }
            service.setPlaylist(loaded);
            // Handing over always resets the start position to 0.
            service.startPosition = 0;
        }
    }

    /**
     * Mirrors service broadcasts into the controls; every broadcast is ignored unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // ignore broadcasts while the service plays another playlist
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.STATE");
                intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                // The state extra is the name of an AudioService.PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title, the pause button and zero progress.
                    case Preparing: {
                        // show the new track title
                        if (null != service) {
                            String title = service.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // reset progress to zero
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets progress and buttons and blanks the title unless it already
                    // reads no-track.
                    case Stopped:
                        // reset progress to zero
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // clear track title in case player is stopped or at
                        // end of queue
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws everything, which also starts the progress ticker.
                    case Playing: {
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and blinks the time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // blink the current time while paused
                        if (null != blinker) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // update adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // After any state change the list redraws so rows show the new state.
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // A missing position counts as 0.
                    int seekPosition = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.NOW_PLAYING_TEXT");
                String titleText;
                // Empty text shows no-track; while the service is stopped a non-empty text blanks
                // the title instead, unless it already reads no-track. Example: stopped service,
                // title "Song", new text "Other" gives "".
                if (null == nowPlayingText || nowPlayingText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    titleText = nowPlayingText;
                    if (null != service && service.getState() == AudioService.PlaybackState.Stopped) {
                        // clear the title while stopped
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            } else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a null message changes nothing.
                String errorMessage = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Empty handler, so nothing it receives has any effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Both ringtone actions are accepted and left without effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing
            } else if ("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR".equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Handles playlist manager results; the playlist itself comes from the manager's static slot,
     * not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // serviceUsesPlaylist is evaluated before the playlist field is replaced, so it
            // compares the service with the old playlist; the persisted modes then override
            // whatever the loaded copy had.
            if ("com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service takes the new playlist if it has none or plays the current one
                boolean serviceUsesPlaylist = null != service && (null == service.getPlaylist() || service.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist other = Audio369721_PlaylistManager.getCurrentPlaylist();
                if (null != other) {
                    // get playlist
                    playlist = other;
                    // update play mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncs the service first, then refreshes the list and indicators.
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved again straight away.
                    savePlaylist();
                    // A service that had no playlist or played the old one now gets the new
                    // object.
                    if (serviceUsesPlaylist) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }

                    refreshPlayerState();
                    // Resumes blinking when the service is paused on this playlist.
                    if (null != service && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = service.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (null != blinker) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist, expand it
                expandPlaylist();
            } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // the service takes the new playlist if it has none or plays the current one
                final boolean serviceUsesPlaylist = null != service && (null == service.getPlaylist() || service.getPlaylist().isSameAs(playlist));
                // Expansion follows the same steps as loading but without saving or refreshing the
                // player state here; the refresh animation ends even when no playlist was
                // published.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist other = Audio369721_PlaylistManager.getCurrentPlaylist();
                if (null != other) {
                    // get playlist
                    playlist = other;
                    // update play mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceUsesPlaylist) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect, ending the refresh animation.
                String statusString = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
