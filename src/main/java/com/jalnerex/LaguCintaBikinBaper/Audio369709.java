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

import com.jalnerex.LaguCintaBikinBaper.Playlist.RepeatMode;
import com.jalnerex.LaguCintaBikinBaper.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons, and as item-click and context-menu listener
 * for the PlaylistAdapter rows, so all user input on the screen enters through this one object.
 */
public class Audio369709 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static ActivityParentChecker parentChecker = new ActivityParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    /**
     * The candidate parent activity class names come from a string-array resource rather than from
     * code, so the navigation parent can change without touching this class.
     */
    @Override
    public String[] getParentClassNamesArray()
        { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369709_activity_title);
    }

    /**
     * -1 means not yet resolved; onCreate fills it from AppStyle.getSourceId, and the share
     * actions use it to look up the app name for the fallback share text.
     */
    int themeId = -1;

    /**
     * A sound-setting request waiting on a permission or settings dialog: the PERMISSION_TYPE_*
     * value and the playlist index of the track. -1 in either means nothing is pending; every
     * dialog outcome and permission result resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * True when Playlist.isExpandable reports the track resources need expanding by the playlist
     * manager; then the playlist arrives by broadcast instead of being built in onCreate. Saved in
     * instance state so a recreated activity keeps the same mode.
     */
    private boolean playlistExpandable;
    private Playlist playlist;

    private MetadataLoader cacheListener;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is set once onServiceConnected runs; serviceBinding is set as soon as
     * bindService is called, so a second onStart before the connection arrives does not bind
     * again. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
     * updateAdapter or onServiceConnected first has both a playlist and the service plays it and
     * resets this to -1, so the request fires at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are available;
     * onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is being retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private LocalBroadcastManager broadcastManager;
    /**
     * Read from PodcastPreferences on every onStart, so a changed preference takes effect the next
     * time the activity becomes visible.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created when the activity object is built, so it posts to the main thread; the track-info
     * callbacks use it to move dialog work back onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and dropped in onStop so no cache sync keeps touching the activity after it stops.
     */
    private CacheSyncTask cacheTask;

    /**
     * The track-info dialog's content lives in these fields rather than only in the views, so
     * onPrepareDialog can refill the dialog and onSaveInstanceState can carry it across recreation
     * under matching keys.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose information is being fetched. onSaveInstanceState stores it under
     * "GettingTrackInfo", and a restored non-null value tells onCreate a lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * isHtmlChanged compares a stream URI against this value; a matching URI makes the info dialog
     * skip the remote stream lookup and show empty stream info instead. Stored under the
     * "LastBad7Html" key.
     */
    volatile String lastHtml;

    /**
     * Created lazily by showMessage and then reused, so a new message replaces the text of the
     * current toast instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * The refresh item from the last options menu; null before the menu exists or when the item
     * was removed, in which case showRefreshAction records the request in progressWhenReady
     * instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Tints for the controls: themeColor for the active parts and accentColor for inactive
     * indicators. Both keep these initial values until applyToolbarColors runs.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Records that the refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu shows it once the refresh item is available.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
     * playlists, and it is saved in instance state.
     */
    private boolean refreshNeeded;

    /**
     * These values are also used as the runtime permission request codes, so
     * onRequestPermissionsResult maps a request code straight back to the ringtone, notification
     * or alarm sound type.
     */
    private static final int PERMISSION_TYPE_RINGTONE = 1;
    private static final int PERMISSION_TYPE_NOTIFICATION = 2;
    private static final int PERMISSION_TYPE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the pending sound-setting request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Ids for the managed dialogs passed to showDialog: the finished track-info dialog and the
     * progress dialog shown while information is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * background and complement are -1 when no swatch color is available. A real background tints
     * the music-control bar; the complement, or the theme's foreground when it is -1, becomes the
     * control tint.
     */
    @Override
    protected void onToolbarSwatchReady(final int background, final int complement) {
        if (background != -1) {
            toolbarColor = background;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(complement);
    }

    /**
     * Derives themeColor from the complement or, when complement is -1, from the toolbar theme's
     * foreground color. accentColor starts equal to themeColor and becomes the theme's inactive
     * variant of it when a toolbar theme resolves; for example, complement -1 with no
     * toolbar_theme attribute leaves themeColor unchanged and accentColor equal to it.
     */
    private void applyToolbarColors(final int complement) {
        if (complement == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            themeColor = complement;
        }
        accentColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                themeColor);
        }

        // Each view is null-checked because the control bar comes from an optional stub and a
        // layout may lack any of these views; play, pause, previous, next, title and times get
        // themeColor, while shuffle and repeat start with accentColor.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(themeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(themeColor);
        }
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The setup below depends on the base class having set the content view from audio_main,
        // since every findViewById here reads that layout.
        super.onCreate(savedInstanceState);

        // All receivers in this activity use this local manager, so only broadcasts sent within
        // the app process reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio369709_activity_title);
        // R.id.music_controls names a ViewStub here. An inflated id of -1 is View.NO_ID, which
        // leaves the inflated root with the id declared in the music_controls layout, so later
        // lookups of R.id.music_controls find that root.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            View controls = musicControlsStub.inflate();
            if (controls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // playButton and pauseButton are cached fields that updatePlayPauseButtons also fills
        // lazily; looking them up here lets the click listener be attached once.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the adapter's contents do not change
        // the list's own size, which spares a full layout pass on each update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; the -1 check keeps a value that was already set.
        if (themeId == -1) {
            themeId = AppStyle.getSourceId(this);
        }

        // The class name identifies which activity owns the playlist and is stored as the
        // expander's ownerClassName.
        String playlistId = getClass().getName();
        boolean autoPlay = false;
        // A saved pendingItem means an info lookup was running before recreation; autoPlay then
        // becomes true, and below it only forces the playlist load's maximum age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) { autoPlay = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title text is restored and shown right away, so the title line is not blank
            // until the service reports again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack is -1 when the intent carries no "AutoPlayTrack" extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, the playlist is started here: expandable playlists are
        // requested from the manager, fixed ones are built directly. When the manager is already
        // loading or expanding, its broadcast will supply the playlist, so only the refresh flags
        // are set.
        if (!Audio369709_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio369709_track_types, R.array.Audio369709_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // maxAge is 86400000 ms, that is 24 hours, on a plain start. It drops to 0 when
                // the track-info dialog was showing or a lookup was pending, for example after a
                // rotation with the info dialog open.
                long maxAge = (!showingTrackInfo && !autoPlay ? 86400000L : 0L);
                loadPlaylist(maxAge);
            }
            else {
                // Builds the playlist from the files, titles, descriptions and types arrays, with
                // track files read from the given asset folder and shuffle and repeat modes taken
                // from the stored preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio369709/playlist_836796_647284_369709";
                expander = expander.addTracks(this, R.array.Audio369709_track_files,
                    R.array.Audio369709_track_titles, R.array.Audio369709_track_descriptions,
                    R.array.Audio369709_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = playlistId;
                playlist = expander.build();
                // Installs the adapter and may start a pending auto-play if the service is already
                // bound.
                updateAdapter();
            }
        }
        else {
            // Expandability is computed only on a fresh start; after recreation the value restored
            // from the bundle stays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio369709_track_types, R.array.Audio369709_track_files);
                refreshNeeded = playlistExpandable;
            }
            // While an expansion is running, the refresh progress is shown; if the options menu is
            // not yet built, showRefreshAction defers it through progressWhenReady.
            if (Audio369709_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Allow the device's volume keys to modify the music player's volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // Records the display rotation current at creation in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies colors from the toolbar theme at once, before any toolbar swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if it is not running; the player-type
        // extra is 0 on this start intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.START", null,
                this, AudioService.class);
            serviceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null, so a start/stop cycle never registers one twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Listens for the manager's load, no-load, save, expand and error outcomes, which answer
        // the load, expand and save requests this activity sends.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.jalnerex.LaguCintaBikinBaper.Audio369709.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369709.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369709.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects as well; with audioService null the UI shows the
        // no-track state until onServiceConnected calls this again.
        refreshPlayerState();
    }

    @Override
    protected void onRestart() {
        // Coming back from the stopped state, an expandable playlist is refreshed according to the
        // manager's status: EXPANDED triggers a new expansion and SAVED a load with a 24-hour
        // maximum age; any other status does nothing here.
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio369709_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
    protected void onUserLeaveHint() { }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list scroll position, player state and current track index while the activity
        // is leaving the foreground.
        savePlaylistIndex();

        // Clears the flag that onRetainCustomNonConfigurationInstance sets.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so two
        // writes of the playlist file are not started together.
        if (playlistExpandable && !Audio369709_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding without clearing audioService keeps the last service reference until
        // onDestroy; resetting both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view and seek bar forces setTrackTitle and refreshPlayerState
        // to look them up again after restart.
        titleText = null;
        seekBar = null;
        // Collapses the refresh progress and clears any deferred request, since the manager's
        // broadcasts are no longer received once the receiver is unregistered.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A running info lookup is cancelled so its callback does not post dialog work to a
        // destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;

        // Stops the pause blinking so the timer no longer changes the time view.
        if (blinker != null) blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change rather than
        // finishing.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here match those read back in onCreate. The scroll offset is saved only
        // while the info dialog is showing and its scroll view exists; otherwise the key is absent
        // and onCreate reads the default 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Asks Audio369709_PlaylistManager to expand the playlist from the four track resource arrays
     * and to save the result to Audio369709_playlist.json afterwards. The expanded playlist comes
     * back through the PLAYLIST_EXPANDED broadcast, whose handler reads it from getLastPlaylist.
     */
    private void expandPlaylist() {
        Intent loadOrExpandIntent = new Intent(
            "com.jalnerex.LaguCintaBikinBaper.Audio369709.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio369709_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio369709/playlist_836796_647284_369709";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The template playlist, with folder, load mode, current modes and owner, is placed with
        // the manager before startService runs, so it is set before the service handles the
        // request.
        Audio369709_PlaylistManager.setLastPlaylist(expander.build());
        loadOrExpandIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio369709_track_files);
        loadOrExpandIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio369709_track_titles);
        loadOrExpandIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio369709_track_descriptions);
        loadOrExpandIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio369709_track_types);
        loadOrExpandIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME",
            "Audio369709_playlist.json");
        loadOrExpandIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadOrExpandIntent);
        // Shows the refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshAction();
    }

    /**
     * The first call creates the PlaylistAdapter with this activity as click and context-menu
     * listener; later calls only give the existing adapter the new playlist. It then restores the
     * saved scroll position and handles a pending auto-play.
     */
    private void updateAdapter() {
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio369709));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences(MODE_PRIVATE) is the activity's own preference file, separate from the
        // shared file returned by getPrefs; "listIndex" in it is written by savePlaylistIndex and
        // defaults to 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play runs only when the service is stopped, or paused on a different
                // playlist. A user's own pause on this playlist is not overridden.
                if (audioService.isStopped() || (
                        audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The request is cleared even when the service was playing and nothing started, so
                // it does not fire later and override playback the user chose.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (
                        audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) { return; }

        playTrack(position);
        buildEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns "audio_event": the lowercased activity type with an "_event" suffix.
     */
    private static String buildEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Moves the playlist's current index first, then takes the track from the adapter; with a
     * bound service it hands over the playlist and starts the play action for that index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        // When the adapter has no item at this position nothing is played, though the playlist's
        // current index was already moved.
        if (track == null) { return; }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // Playback of the chosen track starts from position 0, and autoplay is turned off
            // before the play action is sent.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleText makes refreshPlayerState treat the title as unset and show the
            // new now-playing text.
            titleText = null;

            // If the connection was lost, binding again with the play intent lets
            // onServiceConnected refresh the UI; otherwise the UI refreshes at once.
            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerState();
            }
        }
    }

    /**
     * Shared preference file holding the REPEAT_MODE and PLAYLIST_MODE values; it is distinct from
     * the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the playlist, updates the indicator, then persists
     * the mode with commit, which writes synchronously. An empty or null message shows no toast.
     */
    private void setRepeatMode(final RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name so getRepeatMode can turn it back into a RepeatMode with
                // valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * SHUFFLE reorders the activity's playlist; SEQUENTIAL only changes the mode and does not
     * reorder anything here. The mode is then mirrored to the service's playlist, updated on the
     * indicator and persisted.
     */
    private void setShuffleMode(final ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled again only when there is no activity playlist
                // or hasSameOrder reports a different order, so a list already in the activity's
                // order is not reshuffled.
                if (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF. Because getString then returns a non-null
     * name, the fallbacks to the playlist, the service and OFF run only when getPrefs returns
     * null. A stored name that is not a RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode with SEQUENTIAL as default: the fallbacks run only when no
     * preferences object is returned, and an unknown stored name makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffleMode = ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION, -1),
     * together with the playlist's player state name and current index; nothing is written when
     * there is no layout manager.
     */
    private void savePlaylistIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = (index == RecyclerView.NO_POSITION ? 0 : index);

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is kept in the action bar with its icon when share is enabled and removed
     * otherwise. The refresh item stays only when refreshNeeded is set, and a progress request
     * deferred through progressWhenReady is shown once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is reset to null with the item removed, so later showRefreshAction calls
        // fall back to the deferred flag.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu on to the base class's three-argument menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes: shuffle off for SEQUENTIAL, on
     * otherwise; repeat single for ONE_TRACK, all for ALL_TRACKS, off for anything else.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: repeatModeId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatModeId = R.id.repeat_mode_all; break;
                }
                item = submenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always shows the no-current-track toast and reports the item as handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll position first lets updateAdapter restore it when the expanded
                // playlist arrives.
                savePlaylistIndex();
                expandPlaylist();
                buildEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat choices act only when a playlist exists; without one handled stays false
            // and the base class receives the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Builds share text from the service's now-playing text, unless it equals the no-track
            // text, and appends the current item's uri when the item has a title; for example,
            // text "Song A" gives the listening_to text for "Song A", a space, then the uri.
            // Without a service track, the playlist's current item is described instead.
            case R.id.share:
                {
                    String shareText = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String s = audioService.getNowPlayingText();
                        if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, s);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasTitle()) {
                            if (shareText.length() > 0) {
                                s = " ";
                                shareText = shareText + s;
                            }
                            shareText = shareText + audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                    // With nothing to describe, the share text names the app instead.
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to,
                            AppStyle.getAppName(this, this.themeId));
                    }

                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;
            // Both shuffle choices leave handled false, so the base class also receives these
            // items.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Sends the service's stop action when a service is bound and reports the item as
            // handled either way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Group ids encode the action (1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6
     * track info) and the item id carries the track position, which onContextItemSelected reads
     * back. Invalid positions produce an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, as reported by
            // hasPhone.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position set when the menu was built; -1 goes straight to
        // the base class.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Sound entries go through two steps: without permission to write system settings,
                // ensureWriteSettings asks first and onActivityResult continues; with it,
                // ensureStoragePermission checks storage access and then sets the sound.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_TYPE_RINGTONE, index);
                        }
                        else {
                            ensureWriteSettings(PERMISSION_TYPE_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_TYPE_NOTIFICATION, index);
                        }
                        else {
                            ensureWriteSettings(PERMISSION_TYPE_NOTIFICATION, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_TYPE_ALARM, index);
                        }
                        else {
                            ensureWriteSettings(PERMISSION_TYPE_ALARM, index);
                        }
                    }
                    break;
                // Shares the described track, or an app-name text when the description is empty; a
                // missing playlist or item shows an error toast and no share screen.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = describeTrack(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        AppStyle.getAppName(this, this.themeId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The result of isLiveStream is not used; the dialog decides between stream
                            // and file on its own.
                            audioItem.type.isLiveStream();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // for the progress dialog reads it to start the lookup.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                // Download and play: two PendingIntents get separate request codes from
                // IdGenerator, so neither replaces the other. The play intent carries the track
                // index, player type, playlist id, manager prefix, title and a pending load of the
                // playlist file, and fires after the download.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int downloadId = IdGenerator.next();
                            Playlist thePlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.PLAY", null,
                                this, AudioService.class);
                            playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                            if (thePlaylist != null) {
                                playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_ID",
                                    thePlaylist.id);
                            }
                            playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio369709_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio369709_PlaylistManager.createLoadIntent(this,
                                "Audio369709_playlist.json");
                            playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this,
                                downloadId, playIntent, 0);

                            if (playPendingIntent != null) {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent with autoplay extras starts the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri,
                                        false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                        "com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI",
                                        audioItem.uri);
                                    downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                    startService(downloadIntent);
                                }
                                buildEventKey();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, for cacheable items that are not live streams; without a bound
                // cache service a DOWNLOAD intent with autoplay off is sent instead.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one this choice has no effect.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    buildEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);
                    buildEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track, so other rows cannot pause another track.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isPlayingPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isPlayingPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                        }
                    }
                    break;
                // Restart: for the current track of this playlist the service seeks to 0 and the
                // stored progress is reset; for other rows only the stored progress is reset, and
                // only with a bound cache service. The list redraws when anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean notify = false;
                        boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isPlayingPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            notify = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                            notify = true;
                        }
                        if (notify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly through the bound cache service or through a
                // DELETE intent to it.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent cancelIntent = new Intent(
                                    "com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                cancelIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI",
                                    audioItem.uri);
                                startService(cancelIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above reports true, even when its guard skipped the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then: without storage permission, shows a rationale dialog or asks
     * directly, using the sound type as request code so onRequestPermissionsResult can finish;
     * with permission, sets the sound at once and clears the pending request.
     */
    private void ensureStoragePermission(int permisionType, int trackIndex) {
        pendingPermissionType = permisionType;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingPermissionType as request code, which
                                    // matches the parameter unless another request replaced it
                                    // while the dialog was open.
                                    ActivityCompat.requestPermissions(Audio369709.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining the rationale drops the pending request, so a
                                    // later result cannot act on it.
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permisionType);
            }
        }
        else {
            switch (permisionType) {
                case PERMISSION_TYPE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_TYPE_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_TYPE_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One listener serves both the OK and Cancel buttons and tells them apart by the which
     * argument; closing the dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(final String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The request code equals the sound type, and the track comes from pendingPermissionTrack
     * stored before the request. An empty grantResults, as from an interrupted request, sets
     * nothing. The pending request is cleared afterwards in every case, including codes passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Always shows an explanation first; OK opens the system screen that lets this package modify
     * system settings, and the result returns to onActivityResult under
     * WRITE_SETTINGS_REQUEST_CODE.
     */
    private void ensureWriteSettings(int permisionType, int trackIndex) {
        pendingPermissionType = permisionType;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionsIntent.setData(Uri.parse("package:com.jalnerex.LaguCintaBikinBaper"));
                            startActivityForResult(permissionsIntent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }
        );
    }

    /**
     * Before API 23 (M) no special grant exists, and the short-circuit keeps
     * Settings.System.canWrite, added in API 23, from being called on older systems.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Shows track info without file tags, so the artist, album and year sections end up hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo shoutcastInfo) {
        showTrackInfo(item, shoutcastInfo, null);
    }

    // tags are the file's own, from an asset or remote file; null for a stream or unread tags
    void showTrackInfo(final AudioItem item, final StreamInfo shoutcastInfo, final TrackInfo tags) {
        // The lookup state is cleared on the caller's thread, while the dialog work is posted to
        // the handler so it runs on the main thread even when a background task's callback calls
        // this method.
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    // Stream details are shown only for real stream info; empty() counts as
                    // missing.
                    if (shoutcastInfo == null || shoutcastInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // With song title "Tune" on station "Radio", the dialog title becomes
                        // "Radio", a blank line, then "Tune"; an empty song title leaves just the
                        // item title.
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // The stream section lists online or offline status (status other than 0
                        // counts as online), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each on its own line.
                        trackInfoShoutcast =
                            getString(shoutcastInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    }
                    // Artist, album and year come from the file's tags; without tags they are
                    // cleared, so their sections stay hidden.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    // The description comes from the playlist item, not from the tags.
                    trackInfoDescription = item.description;

                    // A new dialog starts scrolled to the top; showingTrackInfo set to true lets
                    // onPrepareDialog fill the views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null value that differs from lastHtml; while lastHtml is null, any
     * non-null uri counts as changed.
     */
    private boolean isHtmlChanged(String html) {
        return html != null && !html.equals(lastHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            // Both OK and cancel clear showingTrackInfo, so the dialog is not
                            // treated as open on the next save or recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_INFO:
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling only cancels an actual lookup; removeDialog then discards the
                        // dialog so the next showDialog builds and prepares it again.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, and for dialogs the activity restores after recreation, so the
        // views are refilled from the fields each time.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the no-title text instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        textView.setText(trackInfoTitle);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section hides its heading, divider line and text when its value is null or
                // empty; the same rule repeats below for album, year, stream info and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog's layout has measured the content; it is restored only when a
                        // description is shown.
                        final ScrollView a = (ScrollView) trackInfoView.findViewById
                            (R.id.scrollview);
                        if (a != null) {
                            a.post(new Runnable() {
                                @Override
                                public final void run() {
                                    a.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_INFO) {
            // Preparing the progress dialog starts the lookup for pendingItem. Live streams get a
            // remote stream-info task unless the uri matches lastHtml, in which case empty info is
            // shown at once; other items get their tags read from an asset file or from a remote
            // file.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isHtmlChanged(item.uri)) {
                        pendingItem = item;
                        final String uri = item.uri;
                        RemoteTrackInfoTask.ResultListener infoCallback =
                                new RemoteTrackInfoTask.ResultListener() {
                            @Override
                            public final void onResult(StreamInfo shoutcastInfo) {
                                showTrackInfo(item, shoutcastInfo);
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(infoCallback);
                        currentTask = task;
                        task.execute(uri);
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    final AudioItem myItem = item;
                    // The callback clears the task and progress dialog, then shows the info with
                    // the tags it received.
                    InfoCallback callback =
                            new InfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            currentTask = null;
                            removeDialog(DIALOG_GETTING_INFO);
                            showTrackInfo(myItem, StreamInfo.empty(), trackInfo);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        currentTask = task;
                        boolean errorOpening = false;
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist's folder: folder "f" and uri "t.mp3" give
                        // "f/t.mp3", while a null or empty folder leaves the uri as is.
                        uri = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        try {
                            // openFd throws IOException when the asset cannot be opened; the
                            // dialog then shows the item without tags.
                            task.execute(getAssets().openFd(uri));
                        }
                        catch (IOException e) {
                            errorOpening = true;
                            e.printStackTrace();
                        }
                        if (errorOpening) {
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        currentTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            }
            else {
                // With no pending item, for example after a restore with nothing to look up, the
                // progress dialog is only dismissed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the permission is checked again instead of trusting
        // resultCode; if it was granted and a request is pending, the storage permission step
        // follows, otherwise the request is dropped.
        switch(requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        ensureStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone radio for ringtones. Only then is SetRingtoneService started with the item, the
     * playlist folder and the RingtoneManager type; every failed check shows a toast instead.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for anything but the three RingtoneManager types; the
     * callers here pass only those.
     */
    private String ringtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * With title "Song", artist "Ann", year "1999" and no album, s becomes "Song (Ann, 1999)",
     * then a space and the uri when hasTitle is true. An item without a title uses its uri alone,
     * and the result is always passed through the listening_to format.
     */
    private String describeTrack(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                s = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    s = s + " (";
                    if (hasAlbum) {
                        s = s + album;
                        if (hasArtist) {
                            s = s + ", " + artist;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasArtist) {
                        s = s + artist;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    s = s + ")";
                }
                if (audioItem.hasTitle()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }
                    s = s + audioItem.uri;
                }
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored.
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Hands this playlist to the service and plays from the playlist's current index, or 0
        // when there is no playlist; without a service the tap does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventKey();
                getActivityTitleForAnalytics();
                return;
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass()));
                return;
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
                return;
            }
        }
        else if (id == R.id.prev) {
            // While the service holds this playlist, previous and next go to the service;
            // otherwise only the local playlist's cursor moves and the list redraws to show it.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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

    /**
     * Expands the refresh item's action view to show progress; before the menu exists the request
     * is kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared even when there is no menu item, so a later menu creation does
     * not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressWhenReady = false;
    }

    /**
     * Looked up again by refreshPlayerState and cleared in onStop; the updater and receivers skip
     * their work while it is null.
     */
    private SeekBar seekBar;
    /**
     * Polls the service position every 1000 ms and reschedules itself only while the service is
     * playing, so the loop ends on pause or stop. A position of -1 shows "0:00"; setProgress
     * clamps values below zero.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progressMillis = audioService.getPosition();
                    if (progressMillis != -1) {
                        seekBar.setProgress(progressMillis);
                        setCurrentTime(TimeFormatter.format(progressMillis));
                    }
                    else {
                        seekBar.setProgress(progressMillis);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Binding to AudioService gives direct access through ServiceBinder. The binder's reference is
     * read once, and audioService may still be null if that reference was cleared.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // After storing the service, the UI is refreshed; a paused service holding this playlist
        // starts the time blinking.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioService =
                (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlayerState();
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // An empty service playlist receives this one. When the service holds the same
            // playlist, the activity adopts the service's instance and gives it to the adapter, so
            // both share one current index and order. A different non-empty playlist is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // A pending auto-play waiting for the service runs here and is cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
            // On connection the cache is switched to audio_cache.dat and then merged with the
            // entries from Audio369709_cache.dat, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio369709" + "_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick toggles the current-time text between visible and invisible; stopBlinking stops
     * the timer and leaves it visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Carries the service's current track and player state over to the given playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist is not equal to the activity's, it must at least be the same
        // playlist as newPlaylist, or the service keeps its own. Otherwise the current index is
        // carried over, first by the service's index and, when that does not hold the service's
        // current item, by finding that item in newPlaylist by item and then by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist before it is handed
                // over; a service with no playlist receives newPlaylist directly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Recognizes the two outcomes of SetRingtoneService; neither branch changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalnerex.LaguCintaBikinBaper.Audio369709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // changed is true when the service has no playlist or already plays this one; it
                // stays false while audioService is null, which keeps the later audioService calls
                // from running without a service.
                boolean changed = false;
                if (audioService != null) {
                    Playlist serviceplaylist = audioService.getPlaylist();
                    changed = serviceplaylist == null || serviceplaylist.isSameAs(playlist);
                }

                // Modes are read before the swap so the loaded playlist takes the user's stored
                // modes.
                RepeatMode mode = getRepeatMode();
                ShuffleMode pmode = getShuffleMode();

                Playlist loadedPlaylist = Audio369709_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = pmode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back through the manager after it has been
                    // adapted to this session.
                    savePlaylist();
                    if (changed) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerState();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.jalnerex.LaguCintaBikinBaper.Audio369709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt by expansion from the
                // resources.
                expandPlaylist();
            }
            else if ("com.jalnerex.LaguCintaBikinBaper.Audio369709.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like a load but without saving here, since the expand request already
                // asked for saving; the refresh progress is hidden afterwards.
                boolean changed = false;
                if (audioService != null) {
                    Playlist serviceplaylist = audioService.getPlaylist();
                    changed = serviceplaylist == null || serviceplaylist.isSameAs(playlist);
                }

                RepeatMode mode = getRepeatMode();
                ShuffleMode pmode = getShuffleMode();

                Playlist loadedPlaylist = Audio369709_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = pmode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (changed) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.jalnerex.LaguCintaBikinBaper.Audio369709.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.jalnerex.LaguCintaBikinBaper.Audio369709.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus value or valueOf throws; only
                // ERROR_EXPANDING changes the UI, by hiding the refresh progress.
                String s = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(s);
                    switch (ps) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All service broadcasts are ignored while the service holds another playlist, so another
     * screen's playback does not change this activity's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be present and name a PlaybackState, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                    intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.STATE"));
                intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                switch (state) {
                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Stopped resets the seek bar and times, shows the play button, and blanks the
                    // title unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Redraws the rows so their per-track indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no-track text; while the service is stopped and the title
                // is not the no-track text, the title is blanked, matching the Stopped branch.
                String nowPlaying = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR".equals(action)) {
                String errorId = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.ERROR_MESSAGE");
                if (errorId != null) {
                    setTrackTitle(errorId);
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
     * Reconciles each track's cache record with the files on disk and with playback, and returns
     * whether any record changed so onPostExecute can redraw the list. The activity field must be
     * set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio369709 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean result = false;
            // Work needs both a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isOnline = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in for the current item when another playlist is
                    // playing, so no row here counts as current.
                    AudioItem currentItem = isPlayingPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int ix = 0; ix < numTracks && !isCancelled(); ++ix) {
                        AudioItem audioItem = activity.playlist.getItem(ix);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            // A record marked cached whose file is missing, or whose file is not
                            // checked because caching is disabled, loses its cached flag. A
                            // DOWNLOADED record not yet marked gains the flag when its file exists
                            // and returns to NONE otherwise.
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (isCacheEnabled) {
                                        String path = cacheItem.fileName;
                                        if (path != null && path.length() > 0) {
                                            File file = new File(
                                                activity.audioCacheService.getPath(path));
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (isCacheEnabled) {
                                            String path = cacheItem.fileName;
                                            if (path != null && path.length() > 0) {
                                                File file = new File(
                                                    activity.audioCacheService.getPath(path));
                                                fileExists = file.exists();
                                            }
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is
                                // enabled and the item is cacheable and not a live stream; a
                                // PLAYING or STREAMING record on a row that is not the service's
                                // current track becomes STOPPED.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !isCurrent) {
                                        activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current row then gets STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused.
                            if (isPlayingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri,
                                        CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri,
                                        CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run; playback states are left as
                    // they are.
                    int numTracks = activity.playlist.size();
                    for (int ix = 0; ix < numTracks && !isCancelled(); ++ix) {
                        AudioItem audioItem = activity.playlist.getItem(ix);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (isCacheEnabled) {
                                        String path = cacheItem.fileName;
                                        if (path != null && path.length() > 0) {
                                            File file = new File(
                                                activity.audioCacheService.getPath(path));
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (isCacheEnabled) {
                                            String path = cacheItem.fileName;
                                            if (path != null && path.length() > 0) {
                                                File file = new File(
                                                    activity.audioCacheService.getPath(path));
                                                fileExists = file.exists();
                                            }
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is boxed because this AsyncTask uses raw Object types; onPostExecute
            // unboxes it.
            return new Boolean(result);
        }
        @Override
        protected final void onPostExecute(final Object o) {
            boolean refresh = ((Boolean)o).booleanValue();
            // Cancelled tasks skip the redraw; a redraw also needs the list view to exist.
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {}
    }

    /**
     * The playlist is placed with the manager before the SAVE request starts, so the manager has
     * it when the request arrives; the PLAYLIST_SAVED answer is ignored.
     */
    private void savePlaylist() {
        Intent loadOrExpandIntent = new Intent(
            "com.jalnerex.LaguCintaBikinBaper.Audio369709.PlaylistManager.action.SAVE", null,
            this, Audio369709_PlaylistManager.class);
        loadOrExpandIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME",
            "Audio369709_playlist.json");
        Audio369709_PlaylistManager.setLastPlaylist(playlist);
        startService(loadOrExpandIntent);
    }

    /**
     * Requests a load of the saved playlist file no older than maxAge milliseconds; the answer
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadOrExpandIntent = new Intent(
            "com.jalnerex.LaguCintaBikinBaper.Audio369709.PlaylistManager.action.LOAD", null,
            this, Audio369709_PlaylistManager.class);
        loadOrExpandIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME",
            "Audio369709_playlist.json");
        loadOrExpandIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadOrExpandIntent);
    }

    /**
     * Cached view references, filled lazily by the setters below so the views are looked up once
     * and looked up again after onStop clears them.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    /**
     * The last text sent to the title line, kept even when the view is missing; it is saved in
     * instance state and compared against the no-track text.
     */
    private String statusText;
    private boolean blinkVisible = false;

    private void updatePlayPauseButtons(boolean playing) {
        // A playing state counts only when the service holds this playlist; exactly one of the
        // play and pause buttons is visible afterwards.
        playing = playing && isPlayingPlaylist() ? true : false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive accent tint; SHUFFLE keeps the current
     * icon and switches to the active theme tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the accent tint, ONE_TRACK the repeat-one icon in the
     * theme tint, and ALL_TRACKS the plain icon in the theme tint, so OFF and ALL differ only by
     * tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * With the service holding this playlist, the seek bar is enabled and set to the track's
     * duration and position, and the time labels and title are updated; otherwise the controls
     * return to the no-track state and the list redraws.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when none is shown yet or it shows the
                    // no-track text, so an error message or stream text already on screen stays.
                    if (titleText == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means none is known and shows "0:00".
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-per-second position updater while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek, and only while the service still holds this
                // playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar progressSeekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private int displayRotation;

    /**
     * Looks the view up once and caches it; a missing view makes the call do nothing.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text is saved and compared even when
     * no title view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Reuses one toast so rapid toggles replace its text instead of queueing several toasts.
     */
    private void showMessage(String message) {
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
     * Does nothing until the time view has been looked up; otherwise it stops the timer and leaves
     * the time visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Most UI updates use this check: a bound service holding a playlist that isSameAs this
     * activity's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

}
