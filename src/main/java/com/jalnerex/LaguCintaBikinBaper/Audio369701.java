/*
 * Runs one audio playlist screen: a RecyclerView of tracks above a control bar (play, pause,
 * previous, next, shuffle, repeat, seek bar, times and title) that drives a bound AudioService
 * through start-service intents. The list is either built at once from the files, titles,
 * descriptions and types resource arrays or, when Playlist.isExpandable says so, obtained from
 * Audio369701_PlaylistManager. That manager answers LOAD and EXPAND requests with local broadcasts
 * caught by PlaylistManagerReceiver and hands lists over through its static current-playlist slot.
 * onStart binds the service and registers the receivers and onStop undoes both, and
 * AudioServiceReceiver drops every broadcast unless the service is playing this activity's list.
 * Shuffle and repeat choices persist in a private preferences file and are pushed to both the
 * activity's list and the service's list, while a per-track context menu fetches metadata, shares
 * a description or sets the track as a system sound after permission steps.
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
import android.graphics.Color;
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

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as click listener for the control-bar buttons and as the adapter's item-click
 * and context-menu listener, so list and button events land in onItemClick, onCreateContextMenu or
 * onClick of this instance.
 */
public class Audio369701 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialogs. showDialog(GETTING_TRACK_INFO_DIALOG) shows a spinner whose
     * onPrepareDialog starts the metadata fetch; onTrackInfoReady then removes it and shows
     * TRACK_INFO_DIALOG with the results.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Context-menu group ids. Each menu entry carries the track position as its item id and the
     * action as its group id. The three sound groups also serve as pendingType values and as
     * permission request codes, which is how onRequestPermissionsResult knows which sound type to
     * set.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE_TRACK = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Station group ids are dispatched in onContextItemSelected alongside the groups above; each
     * expects a playlist position as the item id.
     */
    private static final int MENU_GROUP_STATION_PRECACHE = 11;
    private static final int MENU_GROUP_STATION_CACHE = 12;
    private static final int MENU_GROUP_STATION_UNCACHE = 13;
    private static final int MENU_GROUP_STATION_PLAY = 14;
    private static final int MENU_GROUP_STATION_STREAM = 15;
    private static final int MENU_GROUP_STATION_PAUSE = 16;
    private static final int MENU_GROUP_STATION_STOP = 17;
    private static final int MENU_GROUP_STATION_RESET = 18;
    private static final int MENU_GROUP_STATION_DELETE = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * 86,400,000 ms is 24 hours. Sent as MAX_AGE_MILLISECS with playlist LOAD requests from
     * onCreate and onRestart; onCreate sends 0 instead when a track-info dialog or fetch is being
     * restored.
     */
    private static final long LOAD_INTERVAL_MILLISECS = 86400000L;

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it once from AppStyle.getSourceId, and the share
     * actions use it to get the app name for their fallback text.
     */
    int appStyle = -1;

    /**
     * Hold the sound type (one of the three sound menu groups) and the playlist position while
     * permission dialogs or the settings screen are open. -1 means nothing pending; the outcome
     * paths reset both to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Created on first use by showToast and then reused, so a quick series of shuffle or repeat
     * toggles replaces the visible text instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Gates for the context-menu entries and their handlers; the ringtone entry additionally needs
     * telephony. showShareAction decides whether the toolbar share item is shown or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the track list comes from Audio369701_PlaylistManager rather than being built in
     * onCreate; it decides whether onStop saves and onRestart reloads or re-expands. Saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once both the list and the service are available;
     * refreshPlaylistView and onServiceConnected consume it.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingConfig;
    /**
     * needRefresh keeps the refresh item in the options menu. refreshPending records a request to
     * show refresh progress that arrived before refreshItem existed; onCreateOptionsMenu replays
     * it.
     */
    private boolean needRefresh;
    private boolean refreshPending;
    /**
     * Captured in onCreateOptionsMenu so expandRefreshAction and collapseRefreshAction can show
     * and hide its action view; null when the menu has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * True while the track-info dialog is on screen; saved so the dialog can be re-prepared after
     * recreation, and cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * The activity's list. It may be replaced by the service's list in onServiceConnected when
     * both describe the same playlist, or by the manager's list when a load or expansion finishes.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * bindPending is set when bindService is called and audioBound once onServiceConnected runs;
     * checking both in onStart keeps a second bind from being issued while the first is still in
     * flight. onStop clears both after unbinding.
     */
    private boolean audioBound = false;
    private boolean bindPending = false;

    /**
     * Receivers registered in onStart and unregistered in onStop; a null field means not
     * registered, which makes repeated onStart calls harmless.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Views looked up lazily. onStop clears seekBar and titleView, which ends the one-second
     * progress loop and makes updatePlayerUi re-read the title after the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Toggled by each blinkTimer tick to flash the current-time text while playback is paused.
     * handler posts fetch results and dialog changes onto the main thread.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();

    /**
     * Screen rotation read in onCreate. autoPlayTrack is the AutoPlayTrack extra from the
     * launching intent, -1 for none; it is consumed once by refreshPlaylistView or
     * onServiceConnected.
     */
    private int rotation = -1;
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable()
    {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the screens that may act as parent, read from a string-array resource.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isToolbarEnabled() { return (true); }

    @Override
    protected boolean getHandleCustomWindowColor() { return (false); }

    @Override
    protected boolean isDetailActivity() { return (false); }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return (getString(R.string.Audio369701_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Audio");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty body: the superclass's leave-hint handling is not run for this screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTint)
    {
        LinearLayout layout;

        // A white swatch is treated as no swatch: the control bar keeps its layout background, but
        // colors are still reapplied below using toolbarTint.
        if (swatchColor != Color.WHITE)
        {
            this.swatchColor = swatchColor;

            layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(toolbarTint);
    }

    private static String getEventName()
    {
        // Evaluates to "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        ViewStub stub;
        ImageButton imageButton;
        Intent intent;
        WindowManager wm;
        Display display;
        boolean trackInfoPending;

        super.onCreate(savedInstanceState);

        // Local broadcasts only reach receivers in this process; all three receivers in onStart
        // register through this instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio369701_activity_title);

        // The control bar is a ViewStub replaced by the music_controls layout. With View.NO_ID the
        // inflated root keeps the id given in that layout rather than taking the stub's id;
        // onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout.
        stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause share one spot and are swapped by updatePlayPauseButtons, which reuses
        // these cached fields; the null checks keep a field that is already set.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat are all routed to onClick, which switches on the view
        // id.
        imageButton = (ImageButton)findViewById(R.id.prev);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, so setHasFixedSize lets it
        // skip re-measuring itself on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appStyle == -1)
        {
            appStyle = AppStyle.getSourceId(this);
        }

        // Restores what onSaveInstanceState wrote under the same keys. trackInfoPending becomes
        // true if the info dialog was showing or a fetch item was saved; it only serves to pick a
        // zero max age for the playlist load below.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
            {
                trackInfoPending = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Shows the last title immediately, before the service reconnects and updatePlayerUi
            // replaces it.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // AutoPlayTrack is a playlist index to start once list and service are ready; -1 when
        // absent.
        intent = getIntent();

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // The manager keeps its status across activity instances. If it is idle, decide from the
        // track types and files arrays whether the list needs the manager. Example: after a
        // rotation during an expansion, isLoadingOrExpanding is true, the else branch runs, and
        // only the refresh progress is restored.
        if (!Audio369701_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio369701_track_types,
                    R.array.Audio369701_track_files);

            // Expandable list: ask the manager to load its saved copy; the answer comes back as
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Example: a fresh launch sends maxAge
            // 86,400,000; a restore with the info dialog open sends 0.
            if (playlistExpandable)
            {
                needRefresh = true;
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? LOAD_INTERVAL_MILLISECS : 0L);
            }
            else
            {
                // Plain list: built directly from the parallel files, titles, descriptions and
                // types arrays, with assets looked up under the folder and shuffle and repeat
                // taken from stored preferences. ownerClassName records which screen built the
                // list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio369701/playlist_836796_647284_369701";

                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio369701_track_files,
                        R.array.Audio369701_track_titles,
                        R.array.Audio369701_track_descriptions,
                        R.array.Audio369701_track_types);

                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start recomputes these; after recreation the values restored from the
            // bundle are kept.
            if (savedInstanceState == null)
            {
                needRefresh = Playlist.isExpandable(this,
                        R.array.Audio369701_track_types,
                        R.array.Audio369701_track_files);

                playlistExpandable = needRefresh;
            }

            // Shows the refresh progress, or marks it pending if the options menu has not been
            // created yet.
            if (Audio369701_PlaylistManager.isExpanding(this))
            {
                expandRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        display = wm.getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Color.WHITE asks applyThemeColors to derive colors from the toolbar theme;
        // onToolbarSwatchReady calls it again once a tint is known.
        applyThemeColors(Color.WHITE);
    }

    private void applyThemeColors(int toolbarTint)
    {
        int theme;
        ImageView iv;
        TextView tv;

        // A white tint means no explicit tint: the active color comes from the toolbar theme's
        // foreground. If the theme attribute does not resolve (0), activeColor keeps its previous
        // value, initially the field default.
        if (toolbarTint == Color.WHITE)
        {
            theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (theme != 0)
            {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else
        {
            activeColor = toolbarTint;
        }

        // The inactive color starts equal to the active one and is replaced by the theme's
        // inactive variant when the toolbar theme resolves.
        inactiveColor = activeColor;
        theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        iv = (ImageView)findViewById(R.id.play);

        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);

        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.track_title);

        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }

        tv = (TextView)findViewById(R.id.time_current);

        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView)findViewById(R.id.prev);

        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);

        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when a mode is on.
        iv = (ImageView)findViewById(R.id.indicator_shuffle);

        if (iv != null)
        {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);

        if (iv != null)
        {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);

        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected void onStart()
    {
        Intent intent;

        super.onStart();

        // Re-read on every start so a preference change made elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
        // travel with the bind, and onServiceConnected finishes the setup.
        if (!audioBound && !bindPending)
        {
            bindPending = true;
            intent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts handled by AudioServiceReceiver: state, now-playing text, position,
        // track change and error.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results from SetRingtoneService after setSoundFromTrack starts it.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Manager results: loaded, no saved list, saved, expanded and error.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.Audio369701.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369701.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369701.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date at once; if the service is not bound yet this shows the
        // stopped state, and onServiceConnected calls it again.
        updatePlayerUi();
    }

    @Override
    protected void onRestart()
    {
        PlaylistStatus status;

        super.onRestart();

        // Only manager-built lists are refreshed here. An EXPANDED status re-expands from
        // resources, SAVED reloads the saved file with the 24-hour max age, and any other status
        // leaves the list untouched.
        if (playlistExpandable)
        {
            AdLoader.reset();

            status = Audio369701_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(LOAD_INTERVAL_MILLISECS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves scroll position and playback cursor to the activity's preferences;
        // refreshPlaylistView reads listIndex back.
        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Writes the current list through the manager so the next onRestart or onCreate can load
        // it; skipped while the manager is already saving or expanding.
        if (playlistExpandable &&
                !Audio369701_PlaylistManager.isSavingOrExpanding(this))
        {
            requestPlaylistSave();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds before the receivers go away; the audioService reference itself is kept until
        // onDestroy.
        if (audioBound)
        {
            unbindService(playbackConnection);
            audioBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views ends the progress loop, which stops reposting once seekBar
        // is null, and forces the title to be re-read on the next updatePlayerUi.
        titleView = null;
        seekBar = null;

        // Hides refresh progress; an expansion broadcast sent while the receiver is unregistered
        // is not delivered here.
        collapseRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels an in-flight metadata fetch and drops the references to the pending item and the
        // service.
        if (backgroundTask != null)
        {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        // Stops the pause blink before teardown.
        if (blinkTimer != null) blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is present only while a fetch is pending; onCreate treats its presence as a
        // pending track-info request.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist()
    {
        Intent intent;
        Playlist.PlaylistExpander expander;

        // EXPAND asks the manager to rebuild the list from the resource arrays named in the extras
        // below.
        intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369701.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio369701_PlaylistManager.class);

        // An empty shell carrying folder, load mode, modes and owner is placed in the manager's
        // static slot before the intent is sent; the expanded list comes back through the same
        // slot with PLAYLIST_EXPANDED.
        expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio369701/playlist_836796_647284_369701";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio369701_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio369701_track_files);

        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio369701_track_titles);

        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio369701_track_descriptions);

        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio369701_track_types);

        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME",
                "Audio369701_playlist.json");

        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses
        // it.
        expandRefreshAction();
    }

    void refreshPlaylistView()
    {
        PlaylistAdapter adapter;
        SharedPreferences preferences;
        int index;
        boolean switchNeeded;

        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once and afterwards only handed the new list, so the RecyclerView
        // keeps its adapter across reloads.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio369701));
        }
        else
        {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // restore scroll position
        preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            // listIndex is written by saveListState; 0 when nothing was saved, which scrolls to
            // the top.
            index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both list and service. A one-shot autoPlayTrack wins over autoPlayFirst.
        // Playback starts only if the service is stopped, or paused on a different playlist, so a
        // paused track of this same list is not restarted. Example: service paused on this list,
        // autoPlayTrack 3: switchNeeded is false, nothing plays, and autoPlayTrack is still
        // cleared.
        if (playlist != null &&
                audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                switchNeeded = !playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && switchNeeded))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                switchNeeded = !playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && switchNeeded))
                {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();

        return;
    }

    /**
     * Moves the activity's cursor to position, then, if the adapter has an item there and the
     * service is bound, hands this list to the service and sends its play action with TRACK_INDEX.
     * errorCount is zeroed and auto-play switched off before the intent goes out. With no service
     * nothing plays, but the cursor has still moved.
     */
    private void playTrack(int position)
    {
        AudioItem item = null;
        PlaylistAdapter adapter;
        Intent intent;

        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(position);
        }

        if ((item != null) &&
                (audioService != null))
        {
            audioService.setPlaylist(playlist);

            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes updatePlayerUi replace the title with the service's
            // now-playing text instead of keeping the old one.
            titleView = null;

            // If not bound yet, bind with the same intent and let onServiceConnected update the
            // UI; otherwise update it now.
            if (!audioBound)
            {
                bindPending = true;

                bindService(intent,
                        playbackConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * One preferences file holds REPEAT_MODE and PLAYLIST_MODE; getPreferences, used for scroll
     * state, is a separate per-activity file.
     */
    private SharedPreferences getActivityPreferences()
    {
        return (getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.AudioActivity", MODE_PRIVATE));
    }

    /**
     * Applies repeatMode to the service and the activity's list, updates the indicator, persists
     * the enum name and toasts when a message is given. Menu selections pass null and get no
     * toast; the repeat button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        preferences = getActivityPreferences();

        if (preferences != null)
        {
            editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * The activity's list is shuffled first. The service's list is shuffled separately only when
     * there is no activity list or hasSameOrder reports that the two orders differ, so a list
     * whose order already matches is left as is.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        Playlist list = null;
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            list = audioService.getPlaylist();
        }

        if (list != null)
        {
            list.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !list.hasSameOrder(playlist))
                {
                    list.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        preferences = getActivityPreferences();

        if (preferences != null)
        {
            editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored name, defaulting to OFF. The stored string must be a RepeatMode name, as
     * Enum.valueOf throws IllegalArgumentException otherwise. Without preferences the mode falls
     * back to the activity's list, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences;

        preferences = getActivityPreferences();

        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return (repeatMode);
    }

    /**
     * Same scheme as getRepeatMode with PLAYLIST_MODE: stored name first (default SEQUENTIAL,
     * which must be a ShuffleMode name), then the activity's list, the service, and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences;

        preferences = getActivityPreferences();

        if (preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (shuffleMode);
    }

    // call this from Activity.onPause()
    private void saveListState()
    {
        int index;
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        if (layoutManager != null)
        {
            // First fully visible row; NO_POSITION (-1), for example with an empty list, is stored
            // as 0 so restoring scrolls to the top.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    // Player state and cursor are stored only when a list exists; listIndex is
                    // stored regardless.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater;
        MenuItem shareItem;

        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is forced into the toolbar with its own icon; otherwise the item is
        // removed from the menu.
        if (showShareAction)
        {
            shareItem = (MenuItem)menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null)
            {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefresh is set. Capturing it lets
        // expandRefreshAction show progress in it, and a request that came in before the menu
        // existed (refreshPending) is replayed here.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending)
            {
                expandRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(menuInflater, menu, false));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int resId;

        // Checks the submenu entry matching the stored mode each time the menu opens; any shuffle
        // mode other than SEQUENTIAL checks the on entry.
        item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                shuffleMode = getShuffleMode();

                resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                item = subMenu.findItem(resId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                repeatMode = getRepeatMode();

                // OFF and any unlisted repeat mode check the off entry.
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(resId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        boolean handled = true;

        switch (item.getItemId())
        {
            // Share text prefers what the service reports: its now-playing text, unless it is the
            // no-track placeholder, plus the current item's URI when shareable. Without a service
            // track it describes the activity's current item. Example: now-playing "Song A" with a
            // shareable URI gives the listening_to text for "Song A", a space, then the URI.
            case R.id.share:
            {
                String text = "";

                if (audioService != null &&
                        audioService.hasTrack())
                {
                    String trackDesc = audioService.getNowPlayingText();
                    if (trackDesc != null &&
                            trackDesc.length() > 0 &&
                            !trackDesc.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackDesc);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri())
                    {
                        if (text.length() > 0) text += " ";
                        text += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeTrack(playlist.getCurrentItem());
                }

                // Fallback when nothing could be described: the listening_to text with the app
                // name.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppStyle.getAppName(this, appStyle));

                Intent intent2 = new Intent(Intent.ACTION_SEND);
                intent2.setType("text/plain");
                intent2.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent2);
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                // Shows only the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the scroll position first so refreshPlaylistView can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // handled stays false so the superclass also receives these selections after the mode
            // is applied.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat changes need a list; without one the item goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return (handled);
    }

    /**
     * True only when the service is bound and its list isSameAs the activity's. updatePlayerUi,
     * the play/pause buttons, previous/next routing and AudioServiceReceiver are all gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        AudioItem audioItem;

        // Entries are added only for a valid position, each with the position as item id so
        // onContextItemSelected can find the track. Without an item only the generic header is
        // shown.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as reported by hasTelephony.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(MENU_GROUP_ALARM, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(MENU_GROUP_SHARE_TRACK, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }

        return;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled = true;
        boolean itemsChanged = false;
        AudioItem item;
        AudioItem audioItem;
        PendingIntent pendingIntent;
        Intent intent = null;
        RecyclerView.Adapter recyclerAdapter;
        int index;
        int requestCode;

        // The item id carries the playlist position; -1 goes straight to the superclass.
        index = menuItem.getItemId();

        if (index != -1)
        {
            switch (menuItem.getGroupId())
            {
                // Stores the item and shows the spinner dialog; its onPrepareDialog starts the
                // fetch for trackInfoItem.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                // Sound entries run a chain: without WRITE_SETTINGS the settings screen opens
                // first and onActivityResult continues; with it, storage permission is checked
                // next, and only then does setSoundFromTrack start the service.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(MENU_GROUP_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(MENU_GROUP_NOTIFICATION, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, index);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(MENU_GROUP_ALARM, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(MENU_GROUP_ALARM, index);
                        }
                    }
                    break;

                // The share intent is sent only when the item exists; a missing item or list shows
                // an error toast instead.
                case MENU_GROUP_SHARE_TRACK:
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String text = describeTrack(audioItem);

                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppStyle.getAppName(this, appStyle));

                                Intent intent2 = new Intent(Intent.ACTION_SEND);
                                intent2.setType("text/plain");
                                intent2.putExtra(Intent.EXTRA_TEXT, text);
                                intent = intent2;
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

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_GROUP_STATION_PLAY:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_STATION_STREAM:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service plays this list and the selected row is
                // its current track; other rows are ignored.
                case MENU_GROUP_STATION_PAUSE:
                    if ((audioService != null) &&
                            (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_GROUP_STATION_STOP:
                    if ((audioService != null) &&
                            (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Reset: for the current track of the playing list, seek to 0 and clear its cached
                // progress; for any other row only the cached progress is cleared, and only while
                // the cache service is bound. The list is redrawn when something changed.
                case MENU_GROUP_STATION_RESET:
                    if ((audioService != null) &&
                            (playlist != null))
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))
                        {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            }

                            itemsChanged = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                            itemsChanged = true;
                        }

                        if (itemsChanged)
                        {
                            recyclerAdapter = recyclerView.getAdapter();

                            if (recyclerAdapter != null)
                            {
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Pre-cache a file track and play it once downloaded: a PLAY intent for
                // AudioService with index, player type, playlist id, manager prefix, optional
                // title and a nested PendingIntent that reloads the saved playlist is wrapped in a
                // PendingIntent and handed to the cache download.
                case MENU_GROUP_STATION_PRECACHE:
                    if (playlist != null)
                    {
                        item = playlist.getItem(index);

                        if (item != null &&
                                item.isCacheable() &&
                                !item.type.isLiveStream())
                        {
                            // Fresh request codes keep these PendingIntents apart: with flags 0,
                            // getService returns an existing PendingIntent for an equal intent and
                            // the same request code, keeping its old extras.
                            requestCode = IdGenerator.next();
                            intent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", index);
                            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_ID", playlist.id);

                            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio369701_PlaylistManager.getActionPrefix());

                            String title = item.title;

                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio369701_PlaylistManager.createLoadIntent(this, "Audio369701_playlist.json");

                            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_LOAD_INTENT",
                                    (PendingIntent)PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (pendingIntent != null)
                            {
                                // A bound cache service queues the download directly; otherwise a
                                // DOWNLOAD intent starts AudioCacheService with AUTOPLAY and the
                                // play PendingIntent as extras.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", true);
                                    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only, without auto-play; live streams and non-cacheable items are
                // skipped.
                case MENU_GROUP_STATION_CACHE:
                    if (playlist != null)
                    {
                        item = playlist.getItem(index);

                        if (item != null && item.isCacheable() && !item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri);
                            }
                            else
                            {
                                intent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", item.uri);
                                intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Needs the bound cache service; there is no intent path for cancelling.
                case MENU_GROUP_STATION_UNCACHE:
                    if (playlist != null && audioCacheService != null)
                    {
                        item = playlist.getItem(index);

                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Deletes the cached copy, directly through the bound service or through a DELETE
                // intent.
                case MENU_GROUP_STATION_DELETE:
                    if (playlist != null)
                    {
                        item = playlist.getItem(index);

                        if (item != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(item.uri);
                            }
                            else
                            {
                                intent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(menuItem);
        }

        return (handled);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. Not granted: show the rationale or
     * ask directly, using pendingType as request code so onRequestPermissionsResult can pick the
     * sound type. Granted: set the sound now and clear the pending pair. Example: alarm on row 5
     * with storage granted calls setSoundFromTrack(5, TYPE_ALARM) at once.
     */
    private void requestStoragePermission(int pendingType, int pendingPosition)
    {
        this.pendingType = pendingType;
        this.pendingPosition = pendingPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio369701.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Positive asks the system; negative clears the pending request.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio369701.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            Audio369701.this.pendingType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Audio369701.this.pendingType = -1;
                                    Audio369701.this.pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio369701.this.pendingType = -1;
                            Audio369701.this.pendingPosition = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingType);
            }
        }
        else
        {
            switch (pendingType)
            {
                case MENU_GROUP_RINGTONE:
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION:
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM:
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.pendingType = -1;
            this.pendingPosition = -1;
        }
    }

    private void showPermissionRationale(final String message,
                                         final DialogInterface.OnClickListener mOnClickListener,
                                         final DialogInterface.OnCancelListener mOnCancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by its which argument; back or
        // an outside touch goes to the cancel listener.
        new android.app.AlertDialog.Builder(Audio369701.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, mOnClickListener)
            .setNegativeButton(android.R.string.cancel, mOnClickListener)
            .setOnCancelListener(mOnCancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Request codes 1 to 3 are the sound menu groups. Only the first result is checked because
        // one permission is requested; an empty result array, as from an interrupted request,
        // counts as denied.
        switch (requestCode)
        {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case MENU_GROUP_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromTrack(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending state is cleared whatever the outcome.
        pendingType = -1;
        pendingPosition = -1;
    }

    private void requestWriteSettingsPermission(int pendingType, int pendingPosition)
    {
        this.pendingType = pendingType;
        this.pendingPosition = pendingPosition;

        // Positive opens the system screen for this package's write-settings permission; the
        // pending pair is kept for onActivityResult.
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;

                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalnerex.LaguCintaBikinBaper"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio369701.this.pendingType = -1;
                                Audio369701.this.pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio369701.this.pendingType = -1;
                        Audio369701.this.pendingPosition = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        // Settings.System.canWrite exists from API 23 (Marshmallow); below that the code treats
        // writing as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return (canWriteSettings);
    }

    /**
     * Streams and failed reads have no file tags, so they come through here with null tags.
     */
    void onTrackInfoReady(final AudioItem item, final StreamInfo info)
    {
        onTrackInfoReady(item, info, null);
    }

    // tags are the file's own, from an asset or remote file; null for a stream or unread tags
    void onTrackInfoReady(final AudioItem item, final StreamInfo info, final TrackInfo tags)
    {
        // Clears the fetch state first so a cancel or onPrepareDialog no longer sees a pending
        // fetch; the rest runs on the main thread through handler. The spinner is removed rather
        // than dismissed, so a later showDialog recreates and re-prepares it.
        backgroundTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    applyTrackInfo(item, info, tags);
                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null string; otherwise true when it differs from lastHtml. onPrepareDialog uses
     * it to decide whether a live stream is fetched.
     */
    private boolean isNewHtml(String html)
    {
        return ((html != null) && !html.equals(lastHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progDialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // A fresh view per creation, kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;


            case GETTING_TRACK_INFO_DIALOG:
                dialog = new ProgressDialog(this);
                progDialog = (ProgressDialog)dialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog so a later
                // request starts clean; with no task running, cancel just dismisses it.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (backgroundTask != null)
                        {
                            backgroundTask.cancel(true);
                            backgroundTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;


            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        View view;

        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // Fields come from applyTrackInfo or the restored bundle. Each optional field
                // (artist, album, year, stream status, description) shows its heading, separator
                // and text only when non-empty and hides all three otherwise; the title instead
                // falls back to a placeholder.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (tv != null)
                    {
                        if (trackTitle != null && trackTitle.length() > 0)
                        {
                            tv.setText(trackTitle);
                        }
                        else
                        {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null)
                        {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (tv != null)
                        {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null)
                        {
                            view2.setVisibility(View.GONE);
                        }

                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null)
                        {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (tv != null)
                        {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null)
                        {
                            view2.setVisibility(View.GONE);
                        }

                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null)
                        {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (tv != null)
                        {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null)
                        {
                            view2.setVisibility(View.GONE);
                        }

                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null)
                        {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (tv != null)
                        {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null)
                        {
                            view2.setVisibility(View.GONE);
                        }

                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null)
                        {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (tv != null)
                        {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the dialog lays out the text;
                            // trackInfoScrollY is 0 for a new dialog and the saved offset after
                            // recreation.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null)
                            {
                                scroll.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (view != null)
                        {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null)
                        {
                            view2.setVisibility(View.GONE);
                        }

                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;


            // Preparing this dialog starts the fetch. Live streams use RemoteTrackInfoTask, but only
            // when the URI differs from lastHtml; otherwise they get empty info. Asset tracks are
            // read from the APK, prefixed with the playlist folder if there is one. Everything
            // else uses a remote metadata task. A null item just dismisses the spinner, which can
            // happen after recreation once the fetch has finished.
            case GETTING_TRACK_INFO_DIALOG:
                // Captured as final for the listeners, since trackInfoItem itself is cleared when
                // results arrive.
                final AudioItem item = trackInfoItem;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            trackInfoItem = item;

                            // The result arrives in onTrackInfoReady without file tags.
                            RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ResultListener()
                            {
                                @Override
                                public void onResult(StreamInfo metadata)
                                {
                                    onTrackInfoReady(item, metadata);
                                }
                            });

                            backgroundTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                        else
                        {
                            onTrackInfoReady(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;

                        // File tracks report tags through InfoCallback; their StreamInfo is null,
                        // so applyTrackInfo shows the plain title with the tags.
                        InfoCallback listener = new InfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo metadata)
                            {
                                onTrackInfoReady(item, null, metadata);
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            backgroundTask = assetTask;

                            try
                            {
                                // Example: folder "Audio369701/playlist_836796_647284_369701" and
                                // uri "a.mp3" open
                                // "Audio369701/playlist_836796_647284_369701/a.mp3" from the
                                // assets.
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }

                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e)
                            {
                                // An unopenable asset still yields a dialog: fetch state is
                                // cleared and empty stream info is posted, so only the title and
                                // description show.
                                e.printStackTrace();
                                backgroundTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            onTrackInfoReady(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            backgroundTask = remoteTask;
                            remoteTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }

        return;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen. If writing is now allowed and a request is pending,
        // continue to the storage step; if not, drop the request.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingPosition != -1)
                {
                    requestStoragePermission(pendingType, pendingPosition);
                }
            }
            else
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        // Without a TelephonyManager the device is assumed to have telephony; PHONE_TYPE_NONE, as
        // on devices with no phone radio, means none.
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (mgr != null)
        {
            int type = mgr.getPhoneType();

            if (type == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = false;
            }
        }

        return (hasTelephony);
    }

    private void setSoundFromTrack(int position, int type)
    {
        AudioItem item = null;
        Intent intent;

        // Requires mounted external storage, and each failure path explains itself with a toast.
        // Live streams cannot become sound files, and a ringtone is refused without telephony.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() &&
                            (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService gets the item, the asset folder and the
                        // RingtoneManager type; its results are broadcast to SetRingtoneReceiver.
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type)
    {
        String name;

        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw (new IllegalArgumentException("Invalid type: " + type));
        }

        return (name);
    }

    private String describeTrack(AudioItem audioItem)
    {
        String name;
        boolean haveAlbum;
        boolean haveArtist;
        boolean haveYear;

        // Builds "title (album, artist, year)" keeping only non-empty parts in that order, then
        // appends a shareable URI. Example: title "Rain", album "Blue", no artist, year "1999"
        // gives "Rain (Blue, 1999)". Without a title the URI alone is used, or "" if it is empty;
        // the result is wrapped in the listening_to string.
        name = "";

        if (audioItem != null)
        {
            name = audioItem.title;

            if ((name != null) && (name.length() > 0))
            {
                haveAlbum = (audioItem.album != null) && (audioItem.album.length() > 0);
                haveArtist = (audioItem.artist != null) && (audioItem.artist.length() > 0);
                haveYear = (audioItem.year != null) && (audioItem.year.length() > 0);

                if (haveAlbum || haveArtist || haveYear)
                {
                    name += " (";

                    if (haveAlbum)
                    {
                        name += audioItem.album;

                        if (haveArtist)
                        {
                            name += ", " + audioItem.artist;
                        }

                        if (haveYear)
                        {
                            name += ", " + audioItem.year;
                        }
                    }
                    else if (haveArtist)
                    {
                        name += audioItem.artist;

                        if (haveYear)
                        {
                            name += ", " + audioItem.year;
                        }
                    }
                    else if (haveYear)
                    {
                        name += audioItem.year;
                    }

                    name += ")";
                }

                // A space separates the URI from the title text, which is non-empty here since it
                // starts with the title.
                if (audioItem.hasShareableUri())
                {
                    if (name.length() > 0)
                    {
                        name += " ";
                    }

                    name += audioItem.uri;
                }
            }
            else
            {
                name = audioItem.uri;

                if ((name == null) || (name.length() == 0))
                {
                    name = "";
                }
                else
                {
                    name = audioItem.uri;
                }
            }
        }

        return (getString(R.string.listening_to, name));
    }

    @Override
    public void onClick(View view)
    {
        Intent intent;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        if (view != null)
        {
            int id = view.getId();

            // Play uses the list's current index, or 0 without a list, and hands the service this
            // activity's list first.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }


            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }


            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }


            else if (id == R.id.prev)
            {
                // Previous and next go to the service when it plays this list; otherwise they only
                // move the activity's cursor and redraw the rows, without starting playback.
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceType.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast naming
                // the new state.
                shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles off, one track, all tracks, then off again, toasting
                // the new mode.
                repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));

                        break;

                    default:
                        break;
                }
            }
        }

        return;
    }

    void expandRefreshAction()
    {
        // If the menu exists, show the progress now; otherwise remember the request for
        // onCreateOptionsMenu.
        if (refreshItem != null)
        {
            refreshItem.expandActionView();
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    private void collapseRefreshAction()
    {
        if (refreshItem != null)
        {
            refreshItem.collapseActionView();
        }

        // Also clears any request still waiting for the menu.
        refreshPending = false;
    }

    private void updatePlayerUi()
    {
        // The seek bar is looked up afresh because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Active state: the bar's max is the duration and both times are shown, with -1 from
            // the service shown as 0:00. The one-second progress loop starts only while playing.
            if ((audioService != null) &&
                    isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service when the view was dropped, nothing
                    // was shown yet, or the placeholder is showing; otherwise a title set by a
                    // broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only on this list's track; the time label
                        // follows the drag either way.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }


                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }


                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Inactive state: disabled bar, play button shown, zero times, placeholder title,
                // no blink, and the rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private Runnable progressRunnable = new Runnable()
    {
        // Polls the service position once a second and reposts itself only while playing; it stops
        // once seekBar is null after onStop.
        public void run()
        {
            int position;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void requestPlaylistLoad(long maxAge)
    {
        Intent intent;

        // Asks the manager for the saved list in this file with maxAge as MAX_AGE_MILLISECS; the
        // answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369701.PlaylistManager.action.LOAD", null,
                this, Audio369701_PlaylistManager.class);

        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369701_playlist.json");

        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void requestPlaylistSave()
    {
        Intent intent;

        intent = new Intent(
                "com.jalnerex.LaguCintaBikinBaper.Audio369701.PlaylistManager.action.SAVE",
                null,
                this,
                Audio369701_PlaylistManager.class);

        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME",
                "Audio369701_playlist.json");

        // The list to save is handed over through the manager's static slot before the SAVE intent
        // is sent.
        Audio369701_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Play and pause occupy the same spot and exactly one of them is visible. Playing counts
        // only when the service plays this list.
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton;

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            // SHUFFLE only switches to the active tint and keeps the current icon; the other modes
            // restore the shuffle icon with the inactive tint.
            switch(mode)
            {
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            // OFF and ALL_TRACKS use the same icon and differ only by tint; ONE_TRACK uses the
            // repeat-one icon.
            switch(mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time)
    {
        // Lazy lookup; a missing view makes the call a no-op.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so the title is saved and restored
        // across recreation.
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Handles manager results. The branches that replace the list keep the stored shuffle and
     * repeat modes and move the service onto the new list only if the service had no list or was
     * on the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            PlaylistStatus status;
            String statusText;
            Playlist newList;
            boolean shouldSwitch;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            String action = intent.getAction();

            if ("com.jalnerex.LaguCintaBikinBaper.Audio369701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service is bound and either
                // has no list or its list isSameAs the old activity list. Example: a service
                // playing another screen's list gives false, so that playback is left alone.
                shouldSwitch = audioService != null &&
                        (audioService.getPlaylist() != null ?
                                audioService.getPlaylist().isSameAs(playlist) :
                                true);

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The loaded list is read from the manager's static slot.
                newList = Audio369701_PlaylistManager.getCurrentPlaylist();

                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Transfers the service's current track and state into the new list before the
                    // view and indicators refresh.
                    applyLoadedPlaylist(playlist);

                    refreshPlaylistView();
                    updateIndicators();
                    // Saves the list back through the manager after the stored modes were applied
                    // to it.
                    requestPlaylistSave();

                    if (shouldSwitch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlayerUi();

                    // A paused track of this list resumes the time blink.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlink();
                    }
                }
            }

            else if ("com.jalnerex.LaguCintaBikinBaper.Audio369701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list: rebuild it from resources.
                expandPlaylist();
            }

            else if ("com.jalnerex.LaguCintaBikinBaper.Audio369701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as the load branch, without a save request here; the progress is
                // collapsed whether or not a list came back.
                shouldSwitch = audioService != null &&
                        (audioService.getPlaylist() != null ?
                                audioService.getPlaylist().isSameAs(playlist) :
                                true);

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newList = Audio369701_PlaylistManager.getCurrentPlaylist();

                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshPlaylistView();
                    updateIndicators();

                    if (shouldSwitch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                collapseRefreshAction();
            }

            else if ("com.jalnerex.LaguCintaBikinBaper.Audio369701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }

            else if ("com.jalnerex.LaguCintaBikinBaper.Audio369701.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // statusText is the local declared above, which shadows the activity field, so
                // this does not change the on-screen title. The STATUS extra must be a
                // PlaylistStatus name, as valueOf throws otherwise. Only ERROR_EXPANDING acts, by
                // hiding the refresh progress.
                statusText = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS");

                if (statusText != null)
                {
                    status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this list, so playback of another
     * screen's list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String stateString;
            AudioService.PlaybackState state;
            String text;
            String errorMesage;
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must hold a PlaybackState name.
                stateString = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.STATE");

                intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Preparing: show the coming title and the pause button, stop blinking and
                    // zero the position.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;


                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;


                    // Paused blinks the current time; Stopped resets the progress and blanks the
                    // title unless the placeholder is already shown.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;


                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }


            else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED".equals(action))
            {
                // The SEEK_POSITION extra, default 0, moves the bar and time label; ignored while
                // the seek bar is unset.
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }


            else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                text = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.NOW_PLAYING_TEXT");

                // Empty text shows the placeholder. Text that arrives after a stop while a real
                // title is shown blanks the title instead. Example: state Stopped with "Song A"
                // showing: the new text clears the title.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }


            else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED".equals(action))
            {

            }


            else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR".equals(action))
            {
                // Service errors replace the title; a null message changes nothing.
                errorMesage = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.ERROR_MESSAGE");

                if (errorMesage != null)
                {
                    setTrackTitle(errorMesage);
                }
            }
        }
    }

    /**
     * Set in onServiceConnected and cleared in onDestroy. audioCacheService is set when
     * cacheConnection connects.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder exposes the service through serviceReference; a null result leaves
            // audioService null and skips the service steps below, though audioBound is still set.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

            audioBound = true;

            updatePlayerUi();

            // start blinking if necessary
            if (audioService != null && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startBlink();
            }

            // update the list
            if (playlist != null && audioService != null)
            {
                // Reconciles lists: a non-empty service list describing the same playlist replaces
                // the activity's list so both share one object; a missing or empty service list is
                // replaced by the activity's; a different non-empty list keeps playing as it is.
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.isSameAs(serviceList))
                    {
                        // switch to the service's list
                        playlist = serviceList;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // give the service this activity's list
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending auto-play runs now; autoPlayTrack takes precedence over autoPlayFirst
                // and both are cleared.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Called when the connection to the service is lost, not on unbind; the audioService
            // reference is kept.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect the cache service switches to the shared cache file, then merges this
            // screen's cache file into it.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();

            cacheBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio369701_cache.dat");
        }


        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            metadataLoader = null;
        }
    };

    /**
     * Each tick flips the current-time text; the phase only advances while the view is known.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    private void resetProgress()
    {
        // Re-finds the seek bar if onStop cleared it.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    void resetBlink()
    {
        // Stopping the timer alone could leave the text hidden mid-blink, so it is forced visible.
        if ((blinkTimer != null) &&
                (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Carries the service's playback position into a freshly loaded list. Callers have already
     * assigned loadedList to playlist, so the equality check below compares the service list with
     * the new list itself.
     */
    private void applyLoadedPlaylist(Playlist loadedList)
    {
        int index;
        Playlist serviceList;
        AudioItem currentItem;

        if (audioService != null && loadedList != null)
        {
            serviceList = audioService.getPlaylist();

            if (serviceList != null)
            {
                Playlist.checkState();

                // If the service's list differs from the new one: a different playlist stops here
                // without touching the service, while the same playlist gets its current index
                // mapped. The service's own index is kept when its item matches the service's
                // current item; otherwise that item is searched in the new list, first as an item,
                // then by URI. Example: service index -1 and current item found at 2: cursor set
                // to 2.
                if (!serviceList.isEqualTo(playlist))
                {
                    if (!serviceList.isSameAs(loadedList))
                    {
                        return;
                    }

                    index = serviceList.getCurrentIndex();

                    if ((index == -1) ||
                            !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = loadedList.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = loadedList.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // Invalid indexes, including -1 when nothing matched, leave the new list's
                    // cursor unchanged.
                    if (loadedList.isValidIndex(index))
                    {
                        loadedList.setCurrentIndex(index);
                    }
                }

                // The list mirrors the service's playback state; the service then adopts the list,
                // also when it had none before.
                loadedList.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedList);
            audioService.errorCount = 0;
        }
    }

    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that reconciles cache records for every playlist item with the files on disk
     * and with the service's playback. activity must be assigned before execute, since
     * doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio369701 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Boolean result = false;
            String uri;
            CacheItem cacheItem;
            CacheItem.CacheState state;
            AudioItem loadedItem;
            AudioItem audioItem;
            boolean loadChanged;
            boolean cached;
            boolean enableStreamCache;
            boolean enableQueuedSong;

            // Needs both the list and the bound cache service; otherwise nothing changes and the
            // result is false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                enableStreamCache = CacheSettings.isCacheEnabled();
                enableQueuedSong = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // loadChanged is true when the service plays this list; loadedItem is then its
                    // current item, otherwise AudioItem.empty().
                    loadChanged = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    loadedItem = loadChanged ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        // Cancellation is checked per item, so the cancel from onStop ends the
                        // loop between items.
                        if (isCancelled())
                        {
                            break;
                        }

                        audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            uri = audioItem.uri;

                            boolean isCurrentlyPlaying = audioItem.isSameAs(loadedItem);

                            // first set download states
                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                cacheItem = activity.audioCacheService.getItem(uri);

                                // A cached flag whose file is missing, or with caching disabled,
                                // is cleared. A DOWNLOADED entry gets the flag when its file
                                // exists and falls back to NONE otherwise. Either change sets
                                // result so the list is redrawn.
                                if (cacheItem.cached)
                                {
                                    cached = enableStreamCache && isCachedFile(activity, cacheItem.fileName);

                                    if (!cached)
                                    {
                                        activity.audioCacheService.setFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    cached = enableStreamCache && isCachedFile(activity, cacheItem.fileName);

                                    if (cached)
                                    {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                state = cacheItem.state;

                                // set queued
                                if (enableQueuedSong && (state == CacheItem.CacheState.QUEUED))
                                {
                                    // With auto-download on, a QUEUED entry for a cacheable
                                    // non-live item starts downloading; this alone does not set
                                    // result.
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else
                                if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark on a track the service is not
                                    // playing becomes STOPPED.
                                    if (!loadChanged || !isCurrentlyPlaying)
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING, PLAYING or PAUSED
                            // from the live service state; a stopped service leaves its mark
                            // alone.
                            if (loadChanged && isCurrentlyPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(
                                                uri, CacheItem.CacheState.PLAYING);
                                    }

                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service only the file checks run; continue skips
                    // entries that need no change, so they do not set result.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            uri = audioItem.uri;

                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached)
                                {
                                    cached = enableStreamCache && isCachedFile(activity, cacheItem.fileName);

                                    if (!cached)
                                    {
                                        activity.audioCacheService.setFlag(uri, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    cached = enableStreamCache && isCachedFile(activity, cacheItem.fileName);

                                    if (cached)
                                    {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }

                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return (new Boolean(result));
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean updated = (Boolean)o;

            // A cancelled pass or one with no changes leaves the list as is; otherwise the adapter
            // redraws all rows.
            if (!isCancelled() && updated)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            return;
        }
    }

    private static boolean isCachedFile(Audio369701 activity, String filename)
    {
        // False without a bound cache service or with a null or empty name; otherwise whether a
        // file exists at the service's path for that name.
        boolean cached = activity.audioCacheService != null &&
                filename != null &&
                filename.length() > 0 &&
                new File(activity.audioCacheService.getPath(filename)).exists();

        return (cached);
    }

    /**
     * Fills the fields shown by onPrepareDialog. Without stream info (null, or the object from
     * StreamInfo.empty() compared by reference) the title is the item's and the status block is
     * empty. With it, the song title follows the item title after a blank line, and the status
     * block lists online or offline (non-zero status means online), listeners, peak, maximum and
     * bitrate on separate lines. Tags give artist, album and year, or empty strings when null.
     */
    private void applyTrackInfo(AudioItem audioItem, StreamInfo streamInfo, TrackInfo tags)
    {
        String lineSeparator;

        if ((streamInfo == null) ||
                (streamInfo == StreamInfo.empty()))
        {
            trackTitle = audioItem.title;
            trackShoutcast = "";
        }
        else
        {
            lineSeparator = System.getProperty("line.separator");

            if (streamInfo.getSongTitle().length() > 0)
            {
                trackTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            }
            else
            {
                trackTitle = audioItem.title;
            }

            trackShoutcast =
                    getString(streamInfo.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners,
                            streamInfo.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners,
                            streamInfo.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners,
                            streamInfo.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate,
                            streamInfo.bitrate);
        }

        trackArtist = tags != null ? tags.artist : "";
        trackAlbum = tags != null ? tags.album : "";
        trackYear = tags != null ? tags.year : "";
        trackDescription = audioItem.description;

        return;
    }

    /**
     * Track-info state shared by the dialog callbacks: the running fetch task, the dialog's scroll
     * offset, the displayed fields and the item whose fetch is pending. All but the task are
     * written in onSaveInstanceState.
     */
    TrackInfoTask backgroundTask;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem trackInfoItem;

    /**
     * Compared in isNewHtml with a live stream's URI and carried across recreation under the
     * LastBad7Html key; volatile makes writes visible across threads.
     */
    volatile String lastHtml;
    private View trackInfoView;
    private String statusText;
    /**
     * cacheBound is set and cleared by cacheConnection, which also drops metadataLoader on
     * disconnect. swatchColor holds the last non-white swatch from onToolbarSwatchReady.
     */
    private boolean cacheBound;
    private MetadataLoader metadataLoader;
    private int swatchColor;
}
